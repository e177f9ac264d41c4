/*
 * Shows a quiz that must be solved to silence a ringing alarm. The screen is built entirely in
 * code, asks SubjectQuestionSource for questions and shows them one at a time, rebuilding
 * everything below the three header views for each question. A correct answer moves the shared
 * questionIndex forward and adds either a next button or the unlock button. Unlock stops the alarm
 * through AlarmFireService, grants study credit and may schedule a follow-up alarm. Every question
 * screen also offers snooze, which reschedules the alarm through AlarmManager, and an 8-second
 * timer stops the alarm and closes the screen if nothing was ever drawn.
 */
package cn.pribetra.app.system.activity.learn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.study.StudyCredit;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedActivity;
import cn.pribetra.app.system.alarm.AlarmFireService;
import cn.pribetra.app.system.alarm.AlarmReceiver;
import cn.pribetra.app.uilts.AppConfig;
import cn.pribetra.app.uilts.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class AlarmUnlockActivity
        extends ThemedActivity {
    /**
     * Starts with the unsolved text; it is rebuilt with buildSubtitle(true) once the current
     * question is solved or the quiz is over.
     */
    private TextView subTitle;
    /**
     * Root vertical layout; children 0 to 2 are the title, subTitle and statusText, which
     * showQuestion keeps, and every child after them belongs to the current question.
     */
    private LinearLayout container;
    /**
     * Filled only in the loader's onReady callback, which replaces the whole list.
     */
    private final List<SubjectQuestionSource.QuestionItem> questions = new ArrayList<>();
    /**
     * Source tag passed back by the loader and turned into a label by getSourceLabel; it stays
     * "builtin" until the callback runs.
     */
    private String sourceName = "builtin";
    /**
     * Position of the shown question; checkAnswer advances it on a correct answer, so Next only
     * has to redraw at the new index.
     */
    private int questionIndex = 0;
    /**
     * Reset for each question; from the third wrong tap on, the toast reveals the correct option.
     */
    private int wrongCount = 0;
    /**
     * Once true, checkAnswer ignores taps, so a solved question or one with no known answer cannot
     * be answered again.
     */
    private boolean answered = false;
    /**
     * Parallel to optionTexts; the list index equals the option index used by checkAnswer.
     */
    private final List<LinearLayout> optionViews = new ArrayList<>();
    private final List<TextView> optionTexts = new ArrayList<>();
    /**
     * Bound to the main looper, so timeoutTask runs on the same thread as the draw listener and
     * can call finish directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // If the screen was never drawn, stop the alarm and close after the delay.
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (drawn) return;
            AlarmFireService.stopAlarm(AlarmUnlockActivity.this);
            finish();
        }
    };
    private TextView statusText;
    /**
     * Set by the draw listener in initViews and read by timeoutTask, both on the main thread.
     */
    private boolean drawn = false;

    /**
     * Maps "srs" and "special" to their own labels; any other value, including null, gets the
     * built-in label.
     */
    private String getSourceLabel(String src) {
        return getString(
                "srs".equals(src)     ? R.string.st_src_srs
            :   "special".equals(src) ? R.string.st_src_special
            :                           R.string.st_src_builtin
        );
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen only when no alarm is active; while it rings, the user must
        // answer, unlock or snooze.
        if (!AlarmFireService.isAlarmActive()) {
            finish();
            return;
        }
        Toast.makeText(this, getString(R.string.copy_java_alarm_unlock_activity_005), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(128);
        // initViews must run first because loadQuestions writes to statusText, which initViews
        // creates.
        initViews();
        loadQuestions();
        // Posted last, giving the first frame 8000 ms to draw before timeoutTask acts.
        handler.postDelayed(timeoutTask, 8000L);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending timeout so it cannot stop the alarm or call finish after the screen
        // is gone.
        handler.removeCallbacks(timeoutTask);
        super.onDestroy();
    }

    /**
     * Creates exactly three header views; showQuestion depends on that count when it strips the
     * old question.
     */
    private void initViews() {
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(40));
        container.setBackgroundColor(resolveColor(R.color.color_page_bg));

        TextView title = new TextView(this);
        title.setId(R.id.alarmunl_title);
        title.setText(title.getContext().getString(R.string.copy_java_alarm_unlock_activity_001));
        setTextSizeFromDimen(title, R.dimen.ts_screen);
        title.setTextColor(resolveColor(R.color.color_text_main));
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setLetterSpacing(0.02f);
        container.addView(title);

        subTitle = new TextView(this);
        subTitle.setId(R.id.alarmunl_sub);
        subTitle.setText(buildSubtitle(false));
        setTextSizeFromDimen(subTitle, R.dimen.ts_aux);
        subTitle.setTextColor(resolveColor(R.color.color_text_aux));
        subTitle.setLineSpacing(0f, 1.7f);
        LinearLayout.LayoutParams subP = new LinearLayout.LayoutParams(
                -2, -2);
        subP.topMargin = dpToPx(4);
        subTitle.setLayoutParams(subP);
        container.addView(subTitle);

        statusText = new TextView(this);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getDimensionSize(R.dimen.ts_label));
        statusText.setTextColor(resolveColor(R.color.color_text_aux));
        LinearLayout.LayoutParams statusP = new LinearLayout.LayoutParams(
                -2, -2);
        statusP.topMargin = dpToPx(6);
        statusText.setLayoutParams(statusP);
        container.addView(statusText);

        setContentView(container);
        ViewTreeObserver vto = container.getViewTreeObserver();
        // Fires on every draw; only the first one matters, since drawn never goes back to false.
        vto.addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
                drawn = true;
            }
        });
    }

    private void loadQuestions() {
        // The loading text stays until onReady calls showQuestion, which overwrites statusText.
        statusText.setText(getString(R.string.st_pomo_guard_loading));

        String mission = AppConfig.getAlarmMissionType();
        // Any mission other than "quiz" only shows a toast naming it; the quiz is still loaded and
        // shown.
        if (!"quiz".equals(mission)) {
            Toast.makeText(this,
                    getString(R.string.st_alarm_mission_todo, mission),
                    Toast.LENGTH_LONG).show();
        }
        SubjectQuestionSource.loadQuestions(this,
                AppConfig.getAlarmQuizCount(),
                new SubjectQuestionSource.Callback() {
                    @Override
                    public void onReady(List<SubjectQuestionSource.QuestionItem> list,
                                        String src) {
                        questions.clear();
                        // A null list leaves questions empty, which makes showQuestion go straight
                        // to the unlock and snooze buttons.
                        if (list != null) questions.addAll(list);
                        sourceName = src;
                        questionIndex = 0;
                        showQuestion();
                    }
                });
    }

    private void showQuestion() {
        // Removes everything after the three header views, including the old options and buttons.
        while (container.getChildCount() > 3) {
            container.removeViewAt(3);
        }
        optionViews.clear();
        optionTexts.clear();
        wrongCount = 0;
        answered = false;

        // With no questions, the subtitle keeps its unsolved text; with questions but the index
        // past the end, it switches to the done text. Either way, only unlock and snooze are
        // shown.
        if (questions.isEmpty() || questionIndex >= questions.size()) {
            statusText.setText("");
            if (!questions.isEmpty()) {
                subTitle.setText(buildSubtitle(true));
            }
            addGoButton();
            addSnoozeButton();
            return;
        }

        SubjectQuestionSource.QuestionItem q =
                questions.get(questionIndex);

        // Shows the position starting at one; for example, index 0 of 5 questions is shown as 1
        // and 5.
        statusText.setText(getString(R.string.st_alarm_source_fmt,
                SubjectQuestionSource.currentCourseName(),
                getSourceLabel(sourceName),
                questionIndex + 1, questions.size()));

        TextView stem = new TextView(this);
        stem.setId(R.id.alarmunl_stem);
        stem.setText(q.content);
        setTextSizeFromDimen(stem, R.dimen.ts_body);
        stem.setTextColor(resolveColor(R.color.color_text_main));
        stem.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        stem.setLineSpacing(0f, 1.9f);
        LinearLayout.LayoutParams stemP = new LinearLayout.LayoutParams(
                -1, -2);
        stemP.topMargin = dpToPx(24);
        stem.setLayoutParams(stemP);
        container.addView(stem);

        for (int i = 0; i < q.options.length; i++) {
            // Copied to a final local so each row's click lambda keeps its own option index.
            final int idx = i;
            LinearLayout opt = new LinearLayout(this);
            opt.setOrientation(LinearLayout.HORIZONTAL);
            opt.setGravity(Gravity.CENTER_VERTICAL);
            opt.setPadding(dpToPx(13), dpToPx(11), dpToPx(13), dpToPx(11));
            opt.setBackgroundResource(R.drawable.opt_normal_v2);
            opt.setMinimumHeight(dpToPx(54));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    -1, -2);
            // The first row sits 16 dp below the stem, and later rows 10 dp below the row before.
            lp.topMargin = dpToPx(i == 0 ? 16 : 10);
            opt.setLayoutParams(lp);

            TextView label = new TextView(this);
            // Option letters A, B, C, ...
            label.setText("" + (char) (i + 'A'));
            label.setBackgroundResource(R.drawable.opt_letter_v2);
            label.setTextColor(resolveColor(R.color.color_brand_deep));
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(12));
            label.setGravity(Gravity.CENTER);
            label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            opt.addView(label, new LinearLayout.LayoutParams(
                    dpToPx(26), dpToPx(26)));

            TextView optText = new TextView(this);
            optText.setText(q.getOption(i));
            setTextSizeFromDimen(optText, R.dimen.ts_body);
            optText.setTextColor(resolveColor(R.color.color_text_main));
            optText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            optText.setPadding(dpToPx(12), 0, 0, 0);
            opt.addView(optText, new LinearLayout.LayoutParams(
                    0, -2, 1f));

            optionViews.add(opt);
            optionTexts.add(optText);
            container.addView(opt);
            opt.setOnClickListener(v -> onOptionClicked(q, idx, v));
        }

        // No known answer: treat the question as already solved.
        if (q.answerIndex < 0) {
            // Marking the question answered makes checkAnswer ignore option taps, so the unlock
            // button is the only way forward.
            answered = true;
            subTitle.setText(buildSubtitle(true));
            addGoButton();
        }

        // Added for every question, after the unlock button when there is one; Next, if added
        // later, appears below it.
        addSnoozeButton();
    }

    /**
     * The clicked view is not needed, because checkAnswer finds the row in optionViews by idx.
     */
    private void onOptionClicked(SubjectQuestionSource.QuestionItem q,
                                  int idx, View v) {
        checkAnswer(q, idx);
    }

    /**
     * On a correct answer, all rows are dimmed to 0.62, the chosen row is restored and marked
     * correct, and questionIndex is advanced. A wrong answer marks that row and counts it; wrong
     * rows can be tapped again, and each tap counts.
     */
    private void checkAnswer(SubjectQuestionSource.QuestionItem q,
                              int idx) {
        if (answered) return;
        if (q.answerIndex == idx) {
            answered = true;
            for (LinearLayout ov : optionViews) {
                ov.setAlpha(0.62f);
            }
            optionViews.get(idx).setAlpha(1f);
            optionViews.get(idx).setBackgroundResource(R.drawable.opt_correct_v2);
            subTitle.setText(buildSubtitle(true));
            Toast.makeText(this, getString(R.string.st_alarm_right), Toast.LENGTH_SHORT).show();
            questionIndex++;
            // Example: with 3 questions, a correct answer at index 2 makes questionIndex 3, which
            // is not below 3, so unlock is offered.
            if (questionIndex < questions.size()) {
                addNextButton();
            } else {
                addGoButton();
            }
        } else {
            wrongCount++;
            optionViews.get(idx).setBackgroundResource(R.drawable.opt_wrong_v2);
            // The third and every later wrong tap on this question show a hint with the correct
            // option's text.
            if (wrongCount >= 3) {
                String ans = q.getOption(q.answerIndex);
                Toast.makeText(this,
                        getString(R.string.st_pomo_guard_hint, ans),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this,
                        getString(R.string.st_pomo_guard_wrong),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onNextClicked(View v) {
        // showQuestion removes this button along with the old rows before drawing the question at
        // the new index.
        showQuestion();
    }

    private void addNextButton() {
        TextView next = new TextView(this);
        next.setText(getString(R.string.st_pomo_guard_next));
        next.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(13));
        next.setTextColor(resolveColor(R.color.btn_primary_text));
        next.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        next.setGravity(Gravity.CENTER);
        next.setBackgroundResource(R.drawable.bg_btn_shadow_primary_selector_v2);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(
                -2, dpToPx(40));
        np.topMargin = dpToPx(18);
        np.gravity = Gravity.CENTER_HORIZONTAL;
        np.leftMargin = dpToPx(16);
        np.rightMargin = dpToPx(16);
        next.setLayoutParams(np);
        next.setOnClickListener(this::onNextClicked);
        container.addView(next);
    }

    private void onUnlockClicked(View v) {
        // The alarm is stopped before credit is granted and any follow-up alarm is scheduled, and
        // the screen closes last.
        AlarmFireService.stopAlarm(this);
        StudyCredit.grantStudyCredit(this, "alarm", 1, 0);

        int antiSleep = AppConfig.getAlarmAntiSleepMin();
        // A follow-up alarm is scheduled only for a positive setting; for example, 5 minutes sets
        // a trigger about 300000 ms from now.
        if (antiSleep > 0) {
            scheduleAlarm(antiSleep);
            String msg = getString(R.string.st_alarm_anti_sleep_armed, antiSleep);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }

        finish();
    }

    /**
     * Reached in three ways: the quiz is over or empty, a question has no known answer, or the
     * last question was answered correctly.
     */
    private void addGoButton() {
        TextView go = new TextView(this);
        go.setId(R.id.alarmunl_go);
        go.setText(go.getContext().getString(R.string.copy_java_alarm_unlock_activity_002));
        go.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(13));
        go.setTextColor(resolveColor(R.color.color_brand_deep));
        go.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        go.setGravity(Gravity.CENTER);
        go.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_btn_big_v2, 0);
        go.setCompoundDrawablePadding(dpToPx(7));
        go.setBackgroundResource(R.drawable.bg_btn_shadow_primary_selector_v2);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                -2, dpToPx(40));
        gp.topMargin = dpToPx(20);
        gp.gravity = Gravity.CENTER_HORIZONTAL;
        gp.leftMargin = dpToPx(16);
        gp.rightMargin = dpToPx(16);
        go.setLayoutParams(gp);
        go.setOnClickListener(this::onUnlockClicked);
        container.addView(go);
    }

    /**
     * minutes was captured when the button was built, so a setting changed while the screen is
     * open is not used.
     */
    private void onSnoozeClicked(int minutes, View v) {
        AlarmFireService.stopAlarm(this);
        scheduleAlarm(minutes);
        finish();
    }

    private void addSnoozeButton() {
        // Read again on each showQuestion call, so the label and the value it uses always match.
        int min = AppConfig.getAlarmSnoozeMin();
        TextView snooze = new TextView(this);
        snooze.setId(R.id.alarmunl_snooze);
        snooze.setText(getString(R.string.st_alarm_escape, min));
        snooze.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(13));
        snooze.setTextColor(resolveColor(R.color.color_brand_deep));
        snooze.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        snooze.setGravity(Gravity.CENTER);
        snooze.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_v2);
        snooze.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                -2, dpToPx(44));
        sp.topMargin = dpToPx(20);
        sp.gravity = Gravity.CENTER_HORIZONTAL;
        snooze.setLayoutParams(sp);
        snooze.setOnClickListener(v -> onSnoozeClicked(min, v));
        container.addView(snooze);
    }

    private void scheduleAlarm(int minutesFromNow) {
        try {
            AlarmManager am = (AlarmManager)
                    getSystemService(ALARM_SERVICE);
            if (am == null) return;

            // Every call uses the same action and request code with FLAG_UPDATE_CURRENT, so the
            // PendingIntent matches and AlarmManager replaces any alarm set earlier here.
            Intent it = new Intent(this, AlarmReceiver.class);
            it.setAction("cn.pribetra.app.action.ALARM_FIRE");
            PendingIntent pi = PendingIntent.getBroadcast(this,
                    20260927, it,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);

            // Delays below one minute are clamped to one, so 0 or a negative value becomes 60000
            // ms.
            long triggerAt = System.currentTimeMillis()
                    + Math.max(1, minutesFromNow) * 60 * 1000L;

            try {
                // An exact idle alarm can throw SecurityException when exact alarms are not
                // allowed; the fallback sets an inexact alarm for the same time.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        triggerAt, pi);
            } catch (SecurityException e) {
                am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            }
        } catch (Exception e) {
            // Any other failure is logged and nothing is scheduled; callers still finish the
            // screen.
            LogUtils.logException(e);
        }
    }

    private SpannableString buildSubtitle(boolean completed) {
        String head = getString(R.string.st_alarm_sub_head);
        String kw = getString(R.string.st_alarm_sub_kw);
        String tail = completed
                ? getString(R.string.st_alarm_sub_tail_done)
                : getString(R.string.st_alarm_sub_tail);
        String full = head + kw + tail;
        SpannableString ss = new SpannableString(full);
        // Only the keyword gets color and bold: with a 6-character head and a 4-character keyword,
        // both spans cover characters 6 to 10.
        ss.setSpan(new ForegroundColorSpan(resolveColor(R.color.color_brand_deep)),
                head.length(), head.length() + kw.length(),
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD),
                head.length(), head.length() + kw.length(),
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    private void setTextSizeFromDimen(TextView tv, int dimenId) {
        // getDimension already returns pixels, so the size is set in pixel units to avoid scaling
        // it twice.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimensionSize(dimenId));
    }

    private float getDimensionSize(int dimenId) {
        return getResources().getDimension(dimenId);
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 13 dp at density 2.75 is 35.75, which becomes
        // 36.
        return (int) (dp * density + 0.5f);
    }

    private int resolveColor(int colorId) {
        return ContextCompat.getColor(this, colorId);
    }
}
