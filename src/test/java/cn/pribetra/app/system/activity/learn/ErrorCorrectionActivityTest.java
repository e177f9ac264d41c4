/*
 * Builds ErrorCorrectionActivity straight from an intent carrying exam_id 501, and open() waits
 * until the feedback types are listed. setUp signs out, so only a test that signs in by itself
 * sends a correction the backend accepts. The signed-out test covers the refused path.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/**
 * Question correction, opened as its intent says (nothing in the app starts it; the exam screen reports inline): the
 * feedback types load from the stand-in, the button waits for a type or five characters, and a sent correction is
 * stored and shown back with its receipt number; a refused one leaves the form for a retry.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorCorrectionActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.signOut();
    }

    @After
    public void tearDown() {
        LearnTestSupport.signOut();
        LearnTestSupport.stopServer(server);
    }

    private ErrorCorrectionActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorCorrectionActivity.class).putExtra("exam_id", "501");
        ErrorCorrectionActivity a = Robolectric.buildActivity(ErrorCorrectionActivity.class, intent).setup().get();
        // The types arrive after setup, so the page is returned only once 答案有误 is in the list.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(a.recycler, "答案有误") != null);
        return a;
    }

    @Test
    public void aCheckedTypeIsSentStoredAndGetsAReceiptNumber() {
        LearnTestSupport.signIn("1");
        ErrorCorrectionActivity a = open();
        // This text is six characters with its spaces but four once trimmed, and the button stays
        // disabled, so the five-character rule counts the trimmed text.
        a.edErrorContent.setText(" abcd ");
        assertFalse(a.tvSubmit.isEnabled());
        // Rows exist only after layout; waiting for it lets findViewByPosition find row 1.
        LearnTestSupport.waitUntil(() -> !a.recycler.isLayoutRequested());
        a.recycler.getLayoutManager().findViewByPosition(1).performClick();
        assertTrue(a.tvSubmit.isEnabled());

        a.edErrorContent.setText("正确答案应为 B");
        a.tvSubmit.performClick();
        View page = a.findViewById(android.R.id.content);
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(page, "编号 FB-") != null);
        String no = LearnTestSupport.find(page, "编号 FB-").getText().toString();
        // The receipt reads "编号 FB-", then eight digits, a hyphen and one or more digits.
        assertTrue(no, no.matches("编号 FB-\\d{8}-\\d+"));
        assertTrue(LearnTestSupport.find(page, "提交成功") != null);
    }

    @Test
    public void aRefusedSubmissionKeepsTheFormForARetry() {
        ErrorCorrectionActivity a = open();
        // Six characters is enough to enable the button without picking any type.
        a.edErrorContent.setText("题干缺少条件");
        a.tvSubmit.performClick();
        // With nobody signed in, the server's refusal comes back as this toast, and the button is
        // enabled again for a retry.
        LearnTestSupport.waitUntil(() -> "userId 不能为空".equals(ShadowToast.getTextOfLatestToast()));
        LearnTestSupport.waitUntil(a.tvSubmit::isEnabled);
        assertNull(LearnTestSupport.find(a.findViewById(android.R.id.content), "提交成功"));
        assertEquals(View.VISIBLE, a.tvSubmit.getVisibility());
    }
}
