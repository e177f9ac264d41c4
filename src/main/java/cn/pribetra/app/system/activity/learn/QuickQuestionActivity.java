/*
 * Shows a one-question daily quiz whose whole view tree is built in code. The question is picked
 * from a fixed table by day of year and shown on a card with a read-aloud button, above lettered
 * option rows. The first tap on a row sets answered, toasts right or wrong and recolours every row
 * as correct, chosen-wrong or disabled. It then appends a button that finishes the activity. The
 * answered flag also governs back: before answering, back only shows a toast.
 */
package cn.pribetra.app.system.activity.learn;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedActivity;
import cn.pribetra.app.uilts.TtsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class QuickQuestionActivity extends ThemedActivity {

    private LinearLayout rootLayout;

    /**
     * Set in onCreate before buildContent reads it.
     */
    private String[] currentQuestion = null;
    /**
     * Starts false, becomes true on the first option tap and is never reset, so later taps are
     * ignored.
     */
    private boolean answered = false;

    /**
     * Each entry holds the question, its options joined by "|", and the correct option text. The
     * correct text must equal one option exactly, because answers are checked with equals.
     */
    private static final String[][] questions = {
            {"成人正常血压收缩压范围是？", "90-139mmHg|140-160mmHg|80-120mmHg", "90-139mmHg"},
            {"无菌包打开后超过多久不可再用？", "12小时|24小时|48小时", "24小时"},
            {"皮下注射的进针角度约为？", "5度|30-40度|90度", "30-40度"},
            {"成人每分钟正常呼吸频率约？", "12-20次|25-30次|8-10次", "12-20次"},
            {"抢救过敏性休克首选哪种药物？", "肾上腺素|地塞米松|阿托品", "肾上腺素"},
            {"测量体温前，腋下应擦干后夹紧至少几分钟？", "3分钟|10分钟|5分钟", "10分钟"},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DAY_OF_YEAR runs 1 to 366, so modulo 6 gives indexes 0 to 5. For example, day 40 gives
        // 40 % 6 = 4, the fifth question. The question stays the same all day.
        int idx = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                % questions.length;
        currentQuestion = questions[idx];
        // buildContent depends on currentQuestion already being chosen.
        buildContent();
    }

    private void buildContent() {
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setPadding(toPx(16), toPx(56), toPx(16), toPx(24));
        rootLayout.setBackgroundColor(resolveColor(R.color.color_page_bg));

        // 标题
        TextView t = new TextView(this);
        t.setId(R.id.quickque_title);
        t.setText(t.getContext().getString(R.string.copy_java_quick_question_activity_001));
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, resolveDimen(R.dimen.ts_screen));
        t.setTextColor(resolveColor(R.color.color_text_main));
        t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t.setLetterSpacing(0.02f);
        rootLayout.addView(t);

        // 日期
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1; March 5 gives "3月5日".
        String dateStr = (cal.get(Calendar.MONTH) + 1) + "月" + cal.get(Calendar.DAY_OF_MONTH) + "日";
        SpannableString spannable = new SpannableString(dateStr + " · 今日一题");
        // Both spans cover only the date part, e.g. the first 4 characters of "3月5日", so the
        // suffix keeps the plain aux colour.
        spannable.setSpan(new ForegroundColorSpan(resolveColor(R.color.color_brand_deep)),
                0, dateStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, dateStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView dt = new TextView(this);
        dt.setId(R.id.quickque_dt);
        dt.setText(spannable);
        dt.setTextSize(TypedValue.COMPLEX_UNIT_PX, resolveDimen(R.dimen.ts_aux));
        dt.setTextColor(resolveColor(R.color.color_text_aux));
        dt.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        dt.setPadding(0, toPx(2), 0, 0);
        rootLayout.addView(dt);

        // 题目卡片
        LinearLayout qCard = new LinearLayout(this);
        qCard.setId(R.id.quickque_qcard);
        qCard.setOrientation(LinearLayout.VERTICAL);
        qCard.setPadding(toPx(16), toPx(16), toPx(16), toPx(16));
        qCard.setBackgroundResource(R.drawable.bg_card_surface_v2);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams qLp = new LinearLayout.LayoutParams(-1, -2);
        qLp.topMargin = toPx(16);
        qCard.setLayoutParams(qLp);

        TextView qText = new TextView(this);
        qText.setText(currentQuestion[0]);
        styleText(qText, R.dimen.ts_body, R.color.color_text_main, true);
        qText.setLineSpacing(0, 1.9f);
        qCard.addView(qText);

        TextView speakBtn = TtsManager.createSpeakButton(this, "朗读题干", currentQuestion[0]);
        LinearLayout.LayoutParams speakLp = new LinearLayout.LayoutParams(-2, -2);
        speakLp.topMargin = toPx(8);
        qCard.addView(speakBtn, speakLp);
        rootLayout.addView(qCard);

        // 选项
        String[] opts = currentQuestion[1].split("\\|");
        String correct = currentQuestion[2];
        // Parallel lists indexed by option position, walked together by the click handler;
        // optLetters holds each option's text, not its letter.
        List<LinearLayout> optRows = new ArrayList<>();
        List<TextView> optLetterTvs = new ArrayList<>();
        List<TextView> optTextTvs = new ArrayList<>();
        List<String> optLetters = new ArrayList<>();

        LinearLayout optsBox = new LinearLayout(this);
        optsBox.setId(R.id.quickque_optsbox);
        optsBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams obLp = new LinearLayout.LayoutParams(-1, -2);
        obLp.topMargin = toPx(16);
        optsBox.setLayoutParams(obLp);

        for (int i = 0; i < opts.length; i++) {
            final String optText = opts[i];

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(toPx(13), toPx(11), toPx(13), toPx(11));
            row.setBackgroundResource(R.drawable.opt_normal_v2);
            row.setMinimumHeight(toPx(52));
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            // Only rows after the first get a gap above them.
            if (i > 0) rowLp.topMargin = toPx(10);
            row.setLayoutParams(rowLp);

            // 字母
            TextView letter = new TextView(this);
            // The letter follows option position, e.g. i = 2 gives 'C'.
            letter.setText("" + (char) ('A' + i));
            letter.setBackgroundResource(R.drawable.opt_letter_v2);
            letter.setTextColor(resolveColor(R.color.color_brand_deep));
            // This size comes from toPx rather than a dimen resource, so it scales only with
            // density.
            letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPx(10));
            letter.setGravity(Gravity.CENTER);
            letter.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            row.addView(letter, new LinearLayout.LayoutParams(toPx(26), toPx(26)));

            // 文字
            TextView txt = new TextView(this);
            txt.setText(optText);
            styleText(txt, R.dimen.ts_body, R.color.color_text_main, true);
            txt.setPadding(toPx(12), 0, 0, 0);
            // Zero width with weight 1 lets the text fill whatever the fixed 26dp letter leaves.
            LinearLayout.LayoutParams txtLp = new LinearLayout.LayoutParams(
                    0, -2, 1f);
            row.addView(txt, txtLp);

            // 收集以便切换时更新
            optRows.add(row);
            optLetterTvs.add(letter);
            optTextTvs.add(txt);
            optLetters.add(optText);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Limits the result toast, recolouring and done button to the first tap.
                    if (answered) return;
                    answered = true;

                    String chosen = optText;
                    // Options are matched by text, not by letter or position.
                    boolean isRight = correct.equals(chosen);
                    // A wrong answer's message has the correct option text appended.
                    Toast.makeText(QuickQuestionActivity.this,
                            isRight ? getString(R.string.copy_java_quick_question_activity_004) : getString(R.string.copy_java_quick_question_activity_005) + correct,
                            Toast.LENGTH_LONG).show();

                    for (int j = 0; j < optRows.size(); j++) {
                        LinearLayout r = optRows.get(j);
                        // The correct row is checked first, so a right choice gets correct
                        // styling. A wrong choice gets wrong styling, and every other row is
                        // muted, text included.
                        if (correct.equals(optLetters.get(j))) {
                            r.setBackgroundResource(R.drawable.opt_correct_v2);
                            optLetterTvs.get(j).setBackgroundResource(R.drawable.opt_lt_correct_v2);
                            optLetterTvs.get(j).setTextColor(resolveColor(R.color.white));
                        } else if (chosen.equals(optLetters.get(j))) {
                            r.setBackgroundResource(R.drawable.opt_wrong_v2);
                            optLetterTvs.get(j).setBackgroundResource(R.drawable.opt_lt_wrong_v2);
                            optLetterTvs.get(j).setTextColor(resolveColor(R.color.white));
                        } else {
                            r.setBackgroundResource(R.drawable.opt_disabled_v2);
                            optLetterTvs.get(j).setBackgroundResource(R.drawable.opt_letter_v2);
                            optLetterTvs.get(j).setTextColor(resolveColor(R.color.color_text_muted));
                            optTextTvs.get(j).setTextColor(resolveColor(R.color.color_text_muted));
                        }
                    }

                    // The done button is added at the end of rootLayout, below the options.
                    addDoneButton();
                }
            });

            optsBox.addView(row);
        }
        rootLayout.addView(optsBox);

        setContentView(rootLayout);
    }

    private void addDoneButton() {
        TextView done = new TextView(this);
        done.setId(R.id.quickque_done);
        done.setText(done.getContext().getString(R.string.copy_java_quick_question_activity_002));
        done.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPx(13));
        done.setTextColor(resolveColor(R.color.btn_primary_text));
        done.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        done.setGravity(Gravity.CENTER);
        done.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_btn_big_v2, 0);
        done.setCompoundDrawablePadding(toPx(7));
        done.setBackgroundResource(R.drawable.bg_btn_shadow_primary_selector_v2);
        LinearLayout.LayoutParams doneLp = new LinearLayout.LayoutParams(-2, toPx(40));
        doneLp.topMargin = toPx(20);
        doneLp.gravity = Gravity.CENTER_HORIZONTAL;
        doneLp.leftMargin = toPx(16);
        doneLp.rightMargin = toPx(16);
        done.setLayoutParams(doneLp);
        // Finishing here is the main way out once the question is answered.
        done.setOnClickListener(v -> finish());
        rootLayout.addView(done);
    }

    private void styleText(TextView tv, int tsRes, int colorRes, boolean bold) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resolveDimen(tsRes));
        tv.setTextColor(resolveColor(colorRes));
        if (bold) tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    private int resolveColor(int resId) {
        return ContextCompat.getColor(this, resId);
    }

    /**
     * getDimension already returns pixels, which is why callers use COMPLEX_UNIT_PX.
     */
    private float resolveDimen(int resId) {
        return getResources().getDimension(resId);
    }

    /**
     * Rounds to the nearest pixel. For example, 13dp at density 2.75 gives 35.75 + 0.5 = 36.25,
     * which truncates to 36.
     */
    private int toPx(int dp) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (dp * d + 0.5f);
    }

    @Override
    public void onBackPressed() {
        // Until a row is tapped, back only shows a toast, so the question cannot be skipped with
        // back.
        if (answered) {
            finish();
        } else {
            Toast.makeText(this, getString(R.string.copy_java_quick_question_activity_003),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
