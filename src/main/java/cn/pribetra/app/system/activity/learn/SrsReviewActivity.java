/*
 * Drives a review loop over a list fetched once in net, showing one question at a time.
 * showQuestion fills the screen for the current index and starts the timer. answer reveals the
 * verdict and the rating row. rate sends the rating with the time spent and, once the call ends,
 * shows Next, which moves to the next index and starts the loop again. index and shownAt are
 * shared between these steps, so for each question the calls must come in that order.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.SrsDailyBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.CommonTitleBar;

import io.reactivex.disposables.Disposable;
import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Daily spaced-repetition review: the questions due today, one at a time. The user picks an
 * option, sees whether it was right with the analysis, then rates how well it was remembered
 * (again, hard, good, easy: ratings 1 to 4), which is sent to the server before the next one.
 */
public class SrsReviewActivity extends BaseActivity {

    /**
     * Upper limit, sent to the server, on how many due questions one session fetches.
     */
    static final int DAILY_LIMIT = 20;

    CommonTitleBar title_bar;
    TextView tvProgress;
    TextView tvQuestion;
    LinearLayout llOptions;
    LinearLayout llResult;
    TextView tvResult;
    TextView tvAnalysis;
    LinearLayout llRel;
    LinearLayout llRating;
    TextView tvNext;
    TextView tvRatingAgain;
    TextView tvRatingHard;
    TextView tvRatingGood;
    TextView tvRatingEasy;

    private String userId;
    /**
     * Filled only by the daily request. index points into this list and may equal its size, which
     * means the session is over.
     */
    private final List<SrsDailyBean.Question> questions = new ArrayList<>();
    private int index = 0;
    /**
     * Monotonic time at which the current question was shown; rate reads it to measure how long
     * the question took.
     */
    private long shownAt;

    public static void start(Context context) {
        start(context, "user");
    }

    public static void start(Context context, String scope) {
        context.startActivity(new Intent(context, SrsReviewActivity.class).putExtra("scope", scope));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_srs_review;
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.srs_title);
    }

    @Override
    protected void initUiAndListener() {
        userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        title_bar.setOnBackClickListener(v -> finish());
        tvRatingAgain.setOnClickListener(v -> rate(1));
        tvRatingHard.setOnClickListener(v -> rate(2));
        tvRatingGood.setOnClickListener(v -> rate(3));
        tvRatingEasy.setOnClickListener(v -> rate(4));
        tvNext.setOnClickListener(v -> showQuestion(index + 1));
        llResult.setVisibility(View.GONE);
        llRating.setVisibility(View.GONE);
        tvNext.setVisibility(View.GONE);
    }

    @Override
    protected void net() {
        String course = scopeCourseCode();
        // An empty course code from scopeCourseCode is sent as null rather than as an empty
        // string.
        ApiClients.getIpService().getSrsDaily(userId, DAILY_LIMIT, TextUtils.isEmpty(course) ? null : course)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<SrsDailyBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(SrsDailyBean data) {
                        questions.clear();
                        if (data != null && data.getQuestions() != null) questions.addAll(data.getQuestions());
                        // Shows the first question only when the view field is set, so the session
                        // starts from index 0.
                        if (tvQuestion != null) showQuestion(0);
                    }
                });
    }

    private void showQuestion(int i) {
        index = i;
        llOptions.removeAllViews();
        llResult.setVisibility(View.GONE);
        llRating.setVisibility(View.GONE);
        tvNext.setVisibility(View.GONE);
        // Past the last question the progress reads n of n. With no questions due it shows 0 of 0
        // and the none-due text; otherwise it shows the done text.
        if (index >= questions.size()) {
            tvProgress.setText(getString(R.string.srs_progress, questions.size(), questions.size()));
            tvQuestion.setText(questions.isEmpty() ? R.string.srs_none_due : R.string.srs_done);
            return;
        }
        SrsDailyBean.Question q = questions.get(index);
        tvProgress.setText(getString(R.string.srs_progress, index + 1, questions.size()));
        tvQuestion.setText(q.getContent());
        if (q.getOptions() != null) {
            for (SrsDailyBean.Option o : q.getOptions()) {
                TextView opt = new TextView(this);
                int pad = getResources().getDimensionPixelSize(R.dimen.gap_12);
                opt.setPadding(pad, pad, pad, pad);
                opt.setText(o.getLabel() + ". " + o.getContent());
                opt.setOnClickListener(v -> answer(q, o.getLabel()));
                llOptions.addView(opt);
            }
        }
        // Timing starts only after the options are in place, so the measured time includes reading
        // the analysis before rating.
        shownAt = SystemClock.elapsedRealtime();
    }

    /** Right when the chosen labels match the answer, letters in any order and case. */
    static boolean isCorrect(String answer, String chosen) {
        if (answer == null || chosen == null) return false;
        // Example: answer "a, C" and chosen "CA" both reduce to "AC", so they count as right. A
        // null on either side is always wrong.
        return sortedLetters(answer).equals(sortedLetters(chosen));
    }

    private static String sortedLetters(String s) {
        // Drops every non-letter, uppercases the rest, then sorts, so order, case, spaces and
        // separators never affect the comparison.
        char[] c = s.replaceAll("[^A-Za-z]", "").toUpperCase().toCharArray();
        java.util.Arrays.sort(c);
        return new String(c);
    }

    private void answer(SrsDailyBean.Question q, String chosen) {
        boolean right = isCorrect(q.getAnswer(), chosen);
        tvResult.setText(right ? getString(R.string.srs_right) : getString(R.string.srs_wrong, q.getAnswer()));
        tvAnalysis.setText(q.getAnalysis());
        llResult.setVisibility(View.VISIBLE);
        llRating.setVisibility(View.VISIBLE);
        // Disabling the options stops a second tap from replacing the verdict already shown.
        for (int i = 0; i < llOptions.getChildCount(); i++) llOptions.getChildAt(i).setEnabled(false);
    }

    private void rate(int rating) {
        // A rating after the session has ended has no question to refer to, so it is ignored.
        if (index >= questions.size()) return;
        SrsDailyBean.Question q = questions.get(index);
        // Example: a question shown at 10 000 ms and rated at 25 500 ms sends 15 500 ms.
        // elapsedRealtime is not affected by changes to the wall clock.
        long duration = SystemClock.elapsedRealtime() - shownAt;
        // Hiding the row at once prevents a second rating from being sent for the same question.
        llRating.setVisibility(View.GONE);
        ApiClients.getIpService().srsReview(userId, q.getQuestionId(), rating, duration)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(Boolean ok) {
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        // Next is revealed from onFinal, after the rating call ends, rather than
                        // from the empty onSuccess. The null check skips this when the view field
                        // is not set.
                        if (tvNext != null) tvNext.setVisibility(View.VISIBLE);
                    }
                });
    }
}
