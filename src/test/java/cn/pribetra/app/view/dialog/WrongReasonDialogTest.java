/*
 * Commits an exam answer with one wrong question to BackendServer, reads back the id of the
 * resulting wrong-question record, and opens WrongReasonDialog on a Robolectric activity with that
 * id and user "1". The dialog is expected to fill its recommended list with two rows, the first
 * labelled as asserted. A typed reason, once submitted, should reach the listener as "custom" and
 * close the dialog.
 */
package cn.pribetra.app.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.ExamAnswerCommit;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import java.util.Collections;

import network.ApiClients;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** The wrong-reason dialog as the exam pages open it for a question in the user's wrong-question book. */
@RunWith(RobolectricTestRunner.class)
public class WrongReasonDialogTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void offersTheRecommendedReasonsAndSavesATypedOne() {
        ExamAnswerCommit.ErrorWQuestion wrong = new ExamAnswerCommit.ErrorWQuestion();
        wrong.setQuestionId("502");
        wrong.setUserAnswer("A");
        ExamAnswerCommit paper = new ExamAnswerCommit();
        paper.setUserId("1");
        paper.setExamId("401");
        paper.setErrorWQuestionDTO(Collections.singletonList(wrong));
        // blockingFirst makes the commit finish before the query runs. The query then takes the
        // first record's id, so it assumes this commit is the only wrong question stored for exam
        // 401 and user 1.
        ApiClients.getIpService().commitUserAnswer(paper).blockingFirst();
        String qid = ApiClients.getIpService().queryErrorDetail("", "", "401", "1").blockingFirst().getValue().get(0)
                .getIncorrectQuestionId();

        WrongReasonDialog dialog = new WrongReasonDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.setReasonIds("1", qid);
        // A one-element array, because the lambda can only capture effectively final locals; the
        // listener writes into it.
        String[] picked = {null};
        dialog.setOnReasonSelected(reason -> picked[0] = reason);
        dialog.show();
        LinearLayout recommended = dialog.findViewById(R.id.ll_reason_ai_list);
        // The recommended reasons arrive asynchronously, so the test polls until both rows exist
        // before reading the first.
        MineTestSupport.waitUntil(() -> recommended.getChildCount() == 2);
        assertEquals("记忆混淆", ((TextView) recommended.getChildAt(0)).getText().toString());

        ((EditText) dialog.findViewById(R.id.et_reason_custom)).setText("记混了剂量");
        dialog.findViewById(R.id.tv_reason_custom_submit).performClick();
        // Submission reports asynchronously too; the dialog is checked as closed only after the
        // listener has fired.
        MineTestSupport.waitUntil(() -> "custom".equals(picked[0]));
        assertFalse(dialog.isShowing());
    }
}
