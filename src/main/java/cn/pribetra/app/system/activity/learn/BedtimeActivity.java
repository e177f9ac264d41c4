/*
 * Runs a short quiz. onCreate builds the page and asks SubjectQuestionSource for QUESTION_COUNT
 * questions. showQuestion then draws one question at a time, and the option buttons advance index
 * and count right answers. When index passes the last question, the totals go to BedtimeReporter
 * and a close button appears.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.reminder.BedtimeReporter;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Bedtime review: a few questions before sleep, answered one at a time. When the last one is
 * answered the day's total and right counts are saved for the next morning's report.
 */
public class BedtimeActivity extends ThemedActivity {
    static final int QUESTION_COUNT = 5;

    private LinearLayout column;
    private TextView status;
    private LinearLayout questionBox;
    private final List<SubjectQuestionSource.QuestionItem> questions = new ArrayList<>();
    /**
     * index and right persist between showQuestion calls but belong to this instance only, so a
     * re-created screen loads questions again and starts from zero.
     */
    private int index = 0;
    private int right = 0;

    public static void start(Context context) {
        Intent intent = new Intent(context, BedtimeActivity.class);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        column = ScreenViews.page(this, R.string.bedtime_title);
        status = ScreenViews.text(column, getString(R.string.bedtime_loading));
        questionBox = new LinearLayout(this);
        questionBox.setOrientation(LinearLayout.VERTICAL);
        column.addView(questionBox);
        SubjectQuestionSource.loadQuestions(this, QUESTION_COUNT, (list, source) -> {
            // The callback can arrive after the user has left; a finishing activity ignores it.
            if (isFinishing()) return;
            questions.clear();
            questions.addAll(list);
            showQuestion();
        });
    }

    private void showQuestion() {
        questionBox.removeAllViews();
        // This branch is also reached at once when the source returns an empty list, and the
        // report is then saved as 0 of 0.
        if (index >= questions.size()) {
            BedtimeReporter.saveReportStats(this, questions.size(), right);
            status.setText(getString(R.string.bedtime_done, right, questions.size()));
            ScreenViews.button(questionBox, getString(R.string.bedtime_close), v -> finish());
            return;
        }
        SubjectQuestionSource.QuestionItem q = questions.get(index);
        status.setText(getString(R.string.bedtime_progress, index + 1, questions.size()));
        ScreenViews.text(questionBox, q.content);
        // The null check covers questions without options; for those, only the text is drawn.
        for (int i = 0; q.options != null && i < q.options.length; i++) {
            final int picked = i;
            ScreenViews.button(questionBox, q.getOption(i), v -> {
                // Compares the button's position with answerIndex, so picking the third option is
                // right only when answerIndex is 2.
                if (picked == q.answerIndex) right++;
                index++;
                // Redraws from scratch: the next question, or the summary once index reaches the
                // list size.
                showQuestion();
            });
        }
    }
}
