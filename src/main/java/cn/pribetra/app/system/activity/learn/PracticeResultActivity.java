/*
 * Shows the outcome of a finished practice from the values its caller put in the launch intent,
 * and hands a chosen question index back through the activity result. The report arrives as JSON
 * and is parsed here with Gson. The score line needs only the three counts, so it is shown even
 * when the report is absent or cannot be read.
 */
package cn.pribetra.app.system.activity.learn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.gson.Gson;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.PracticeReportBean;
import cn.pribetra.app.system.activity.base.ThemedActivity;

/**
 * Practice report: right answers out of the questions, the score by question type, and every
 * question with its state. Tapping a question returns its index as "review_index" so the practice
 * screen opens it with answers shown; closing returns none.
 */
public class PracticeResultActivity extends ThemedActivity {

    /**
     * Launches the screen for a result so that the caller's onActivityResult receives
     * review_index. correct, count and total appear together in the score line, and reportJson
     * feeds the per-type and per-question rows.
     */
    public static void start(Activity activity, String title, int total, int correct, int count,
                             String reportJson, int requestCode) {
        Intent intent = new Intent(activity, PracticeResultActivity.class)
                .putExtra("title", title)
                .putExtra("total", total)
                .putExtra("correct", correct)
                .putExtra("count", count)
                .putExtra("report_json", reportJson);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        LinearLayout column = ScreenViews.page(this, R.string.practice_result_title);
        ScreenViews.text(column, in.getStringExtra("title"));
        // The format receives correct, count and total in that order; a missing extra reads as 0.
        ScreenViews.text(column, getString(R.string.practice_result_score,
                in.getIntExtra("correct", 0), in.getIntExtra("count", 0), in.getIntExtra("total", 0)));
        PracticeReportBean report = null;
        try {
            report = new Gson().fromJson(in.getStringExtra("report_json"), PracticeReportBean.class);
        } catch (RuntimeException ignored) {
            // An unreadable report leaves only the score.
        }
        if (report != null && report.getTypeStats() != null) {
            for (PracticeReportBean.TypeStat s : report.getTypeStats()) {
                ScreenViews.text(column, getString(R.string.practice_result_type, s.getTypeName(), s.getRight(), s.getTotal()));
            }
        }
        if (report != null && report.getQuestions() != null) {
            for (PracticeReportBean.QuestionItem q : report.getQuestions()) {
                // Report indexes start at 0 but are shown from 1: a question with index 4 is
                // listed as 5 and returns review_index 4.
                ScreenViews.text(column, getString(R.string.practice_result_question, q.getIndex() + 1,
                        getString(stateText(q.getState()))))
                        .setOnClickListener(v -> {
                            setResult(RESULT_OK, new Intent().putExtra("review_index", q.getIndex()));
                            finish();
                        });
            }
        }
        ScreenViews.button(column, getString(R.string.practice_result_done), v -> finish());
    }

    /** State 1 is right, 2 wrong, 3 not answered. */
    static int stateText(int state) {
        // Any state other than 1 or 2, such as 0, falls through to not answered.
        return state == 1 ? R.string.srs_right : state == 2 ? R.string.practice_result_wrong : R.string.practice_result_unanswered;
    }
}
