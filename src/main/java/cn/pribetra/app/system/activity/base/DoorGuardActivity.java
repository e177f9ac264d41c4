/*
 * Shows one single-choice question as a gate screen built entirely in code: onCreate puts the
 * question from the guard_question JSON extra, or a built-in fallback, into the exam field, and
 * renderExam turns it into a view tree set as the whole content view. Every option row's click
 * handler shares one answered flag and the row, label and letter lists, so only the first pick
 * grades the question, recolours every row and appends a result card and a continue button.
 * Continue, and exit from the empty state, store today's date under door_guard_date before
 * finishing; reload swaps in the fallback question and rebuilds the screen.
 */
package cn.pribetra.app.system.activity.base;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.pribetra.app.R;
import cn.pribetra.app.container.layout.LayoutApplier;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 门禁测试页。
 *
 * <p>题目来源（{@link #onCreate}）：优先读取启动意图里的 {@code guard_question}（题目 JSON），
 * 无则使用本地内置的测试题兜底。
 *
 * <p>页面由代码构建：标题区、可选材料卡、题干、选项列表（无选项时显示空态与重新加载/退出按钮）。
 * 作答后高亮正确/错误选项，追加结果与解析，以及“继续”按钮。返回键被拦截。
 */
public class DoorGuardActivity extends ThemedActivity {

    /** 当前展示的门禁测试题。 */
    private ExamJsonBean exam;

    /**
     * Order matters here: exam must be non-null before renderExam runs, because the option section
     * reads exam.getLstQuestionAnswer() directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 题目来源：优先取启动意图里的 guard_question（题目 JSON），无则用内置测试题。
        String guardQuestion = getIntent().getStringExtra("guard_question");
        // An empty extra is treated the same as a missing one and goes straight to the fallback
        // question.
        if (guardQuestion != null && !guardQuestion.isEmpty()) {
            try {
                Gson gson = new Gson();
                // Malformed JSON throws and is only logged, leaving exam null; JSON that parses to
                // null also leaves it null, and both cases fall through to the fallback below.
                exam = gson.fromJson(guardQuestion, ExamJsonBean.class);
            } catch (Exception e) {
                LogUtils.logIgnored(e);
            }
        }
        if (exam == null) {
            exam = createDemoExam();
        }

        renderExam();
    }

    /** 构建并装配整张测试卡片 UI。 */
    private void renderExam() {
        // 根容器
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding is left 16, top 48, right 16 and bottom 24 dp, each converted to pixels for the
        // device density.
        root.setPadding(dpToPx(16), dpToPx(48), dpToPx(16), dpToPx(24));
        root.setBackgroundColor(resolveColor(R.color.color_page_bg));

        // ===== 1. 标题区：圆盒盾徽 + 标题 + 副文 =====
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(-1, -2);
        headerLp.topMargin = dpToPx(20);
        header.setLayoutParams(headerLp);

        LinearLayout shieldTile = new LinearLayout(this);
        shieldTile.setOrientation(LinearLayout.VERTICAL);
        // Tile size, inner padding and icon size are dp values taken from LayoutApplier and
        // converted to pixels here with dpToPx.
        shieldTile.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(LayoutApplier.tileDp()), dpToPx(LayoutApplier.tileDp())));
        shieldTile.setBackgroundResource(R.drawable.bg_tile_v2);
        shieldTile.setGravity(Gravity.CENTER);
        shieldTile.setPadding(dpToPx(LayoutApplier.tilePaddingDp()), dpToPx(LayoutApplier.tilePaddingDp()),
                dpToPx(LayoutApplier.tilePaddingDp()), dpToPx(LayoutApplier.tilePaddingDp()));
        ImageView shieldIc = new ImageView(this);
        shieldIc.setImageResource(R.drawable.ic_door_guard_shield_v2);
        shieldIc.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(LayoutApplier.tileIconDp()), dpToPx(LayoutApplier.tileIconDp())));
        shieldTile.addView(shieldIc);
        header.addView(shieldTile);

        TextView title = new TextView(this);
        title.setId(R.id.doorguar_gtitle);
        title.setText(title.getContext().getString(R.string.copy_java_door_guard_activity_001));
        // getDimen already returns pixels, so the unit must be COMPLEX_UNIT_PX; the plain
        // setTextSize(float) would read the value as sp and scale it a second time.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimen(R.dimen.ts_screen));
        title.setTextColor(resolveColor(R.color.color_text_main));
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setPadding(0, dpToPx(14), 0, 0);
        header.addView(title);

        TextView sub = new TextView(this);
        sub.setId(R.id.doorguar_gsub);
        sub.setText(sub.getContext().getString(R.string.copy_java_door_guard_activity_002));
        sub.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimen(R.dimen.ts_aux));
        sub.setTextColor(resolveColor(R.color.color_text_aux));
        sub.setPadding(0, dpToPx(6), 0, 0);
        header.addView(sub);
        root.addView(header);

        // ===== 2. 材料卡（可选）=====
        String material = exam != null && exam.getIsMaterial() == 1 && exam.getMaterialContent() != null
                ? exam.getMaterialContent().trim()
                : "";
        // material has text only when isMaterial equals 1 and the trimmed content is non-empty, so
        // whitespace-only material produces no card.
        if (!material.isEmpty()) {
            TextView materialView = new TextView(this);
            materialView.setId(R.id.doorguar_mat);
            materialView.setText(getString(R.string.copy_exam_material_label) + material);
            styleText(materialView, R.dimen.ts_body, R.color.color_table_title, false);
            materialView.setLineSpacing(0, 1.7f);
            materialView.setBackgroundResource(R.drawable.bg_card_soft);
            int pad = dpToPx(10);
            materialView.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams materialLp = new LinearLayout.LayoutParams(-1, -2);
            materialLp.topMargin = dpToPx(24);
            materialView.setLayoutParams(materialLp);
            root.addView(materialView);
        }

        // ===== 3. 题干 =====
        TextView question = new TextView(this);
        question.setText(exam == null ? "" : exam.getContent());
        styleText(question, R.dimen.ts_body, R.color.color_text_main, true);
        question.setLineSpacing(0, 1.9f);
        LinearLayout.LayoutParams questionLp = new LinearLayout.LayoutParams(-1, -2);
        questionLp.topMargin = dpToPx(24);
        question.setLayoutParams(questionLp);
        root.addView(question);

        // ===== 4. 选项列表（或空态）=====
        List<ExamJsonBean.LstQuestionAnswerBean> options = exam.getLstQuestionAnswer() == null
                ? new ArrayList<>()
                : exam.getLstQuestionAnswer();
        // A null or empty option list shows the empty state instead of options, leaving reload or
        // exit as the only ways forward.
        if (options.isEmpty()) {
            addEmptyState(root);
        } else {
            // 已作答标记
            final boolean[] answered = {false};
            // The one-element array is a mutable flag the row lambdas can all share. Each
            // renderExam call creates a fresh flag and fresh lists, so a rebuilt screen starts
            // unanswered. currentExam pins the question the rows were built from, even if the exam
            // field is replaced later.
            final ExamJsonBean currentExam = exam;

            // These lists are filled in the same loop order, so index i in each refers to the same
            // option; onOptionSelected depends on that alignment.
            List<LinearLayout> optRows = new ArrayList<>();
            List<TextView> letters = new ArrayList<>();
            List<TextView> optTexts = new ArrayList<>();
            List<String> labels = new ArrayList<>();

            LinearLayout optionBox = new LinearLayout(this);
            optionBox.setId(R.id.doorguar_optsbox);
            optionBox.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams optionBoxLp = new LinearLayout.LayoutParams(-1, -2);
            optionBoxLp.topMargin = dpToPx(16);
            optionBox.setLayoutParams(optionBoxLp);

            for (int i = 0; i < options.size(); i++) {
                ExamJsonBean.LstQuestionAnswerBean option = options.get(i);
                // A null label or content becomes an empty string, so the grading comparisons
                // later never receive a null label.
                String label = option.getLabel() == null ? "" : option.getLabel();
                String text = option.getContent() == null ? "" : option.getContent();
                labels.add(label);

                // 选项行：卡片
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dpToPx(13), dpToPx(11), dpToPx(13), dpToPx(11));
                row.setBackgroundResource(R.drawable.opt_normal_v2);
                row.setMinimumHeight(dpToPx(52));
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
                // Only rows after the first get a 10 dp gap; the option box's own 16 dp top margin
                // spaces the first row from the question.
                if (i > 0) {
                    rowLp.topMargin = dpToPx(10);
                }
                row.setLayoutParams(rowLp);

                TextView letter = new TextView(this);
                letter.setText(label);
                letter.setBackgroundResource(R.drawable.opt_letter_v2);
                letter.setTextColor(resolveColor(R.color.color_brand_deep));
                // The letter size is dp converted to pixels and set as pixels, so it follows
                // screen density but ignores the user's font-scale setting.
                letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(10));
                letter.setGravity(Gravity.CENTER);
                letter.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                row.addView(letter, new LinearLayout.LayoutParams(dpToPx(26), dpToPx(26)));

                TextView optionText = new TextView(this);
                optionText.setText(text);
                styleText(optionText, R.dimen.ts_body, R.color.color_text_main, true);
                optionText.setPadding(dpToPx(12), 0, 0, 0);
                // Width 0 with weight 1 lets the option text fill the space left beside the fixed
                // 26 dp letter badge and wrap inside it.
                row.addView(optionText, new LinearLayout.LayoutParams(0, -2, 1));

                optRows.add(row);
                letters.add(letter);
                optTexts.add(optionText);
                optionBox.addView(row);

                // label is fixed per iteration, while the shared flag and lists are the same
                // objects for every row; view is the row that was tapped.
                row.setOnClickListener(view ->
                        onOptionSelected(answered, currentExam, label, optRows, labels, letters, root, view));
            }
            root.addView(optionBox);
        }

        // The new tree replaces the whole content view, which is how a reload rebuilds the screen
        // from scratch instead of patching it.
        setContentView(root);
    }

    /** 颜色兼容取值。 */
    private int resolveColor(int colorId) {
        return ContextCompat.getColor(this, colorId);
    }

    /** 兜底的内置测试题：成人腋下体温正常范围。 */
    private ExamJsonBean createDemoExam() {
        // Grading compares the answer field B with option labels; only option B has rightAnswer 1,
        // and the rightAnswer and sort values are not read anywhere in this class.
        ExamJsonBean exam = new ExamJsonBean();
        exam.setId("demo1");
        exam.setType("1");
        exam.setContent("成人腋下体温正常范围是？");

        ExamJsonBean.LstQuestionAnswerBean optionA = new ExamJsonBean.LstQuestionAnswerBean();
        optionA.setLabel("A");
        optionA.setContent("35-36℃");
        optionA.setRightAnswer("0");
        optionA.setSort(0);

        ExamJsonBean.LstQuestionAnswerBean optionB = new ExamJsonBean.LstQuestionAnswerBean();
        optionB.setLabel("B");
        optionB.setContent("36-37℃");
        optionB.setRightAnswer("1");
        optionB.setSort(1);

        ExamJsonBean.LstQuestionAnswerBean optionC = new ExamJsonBean.LstQuestionAnswerBean();
        optionC.setLabel("C");
        optionC.setContent("37-38℃");
        optionC.setRightAnswer("0");
        optionC.setSort(2);

        List<ExamJsonBean.LstQuestionAnswerBean> answers = new ArrayList<>();
        answers.add(optionA);
        answers.add(optionB);
        answers.add(optionC);

        exam.setLstQuestionAnswer(answers);
        exam.setAnswer("B");
        exam.setAnalysis("腋下体温正常 36-37℃。");
        return exam;
    }

    /** dp → px。 */
    private int dpToPx(int dp) {
        // Rounds to the nearest pixel by adding 0.5 before the int cast: at density 2.75, 10 dp
        // gives 27.5 + 0.5 = 28 px, and at density 2.0, 16 dp gives 32.5, which truncates to 32
        // px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 点击作答后的“继续”按钮：记录当天日期并关闭页面。 */
    private void onContinueClick(View v) {
        // Together with the empty-state exit, this is the only path in this class that finishes
        // the activity, since back is intercepted.
        markGuardShownToday(this);
        finish();
    }

    /** 点击“重新加载”：换成内置测试题并重绘。 */
    private void onReloadClick(View v) {
        // Reload always uses the built-in question rather than the launch extra, so the rebuilt
        // screen has three options and leaves the empty state.
        exam = createDemoExam();
        renderExam();
    }

    /** 点击空态里的退出按钮：记录当天日期并关闭页面。 */
    private void onExitClick(View v) {
        markGuardShownToday(this);
        finish();
    }

    /** 点选一个选项：提示对错，高亮选项，追加结果卡与“继续”按钮；只响应第一次点选。 */
    private void onOptionSelected(boolean[] answered, ExamJsonBean currentExam, String selectLabel,
                                  List<LinearLayout> optRows, List<String> labels,
                                  List<TextView> letters, LinearLayout root, View row) {
        // Guards against repeat taps: after the first pick, every later click on any row returns
        // here, so the toast, highlights and appended cards happen only once.
        if (answered[0]) {
            return;
        }
        answered[0] = true;

        // Grading trims the stored answer and ignores case, so an answer of " b " matches label B.
        // A null answer makes every pick count as wrong.
        boolean isCorrect = currentExam.getAnswer() != null && currentExam.getAnswer().trim().equalsIgnoreCase(selectLabel);
        Toast.makeText(this, isCorrect
                ? getString(R.string.copy_java_door_guard_activity_009)
                : getString(R.string.copy_java_door_guard_activity_010) + currentExam.getAnswer(), Toast.LENGTH_SHORT).show();

        // 逐选项重置样式：命中答案高亮正确，点错的标错，其余恢复常态。
        for (int i = 0; i < optRows.size(); i++) {
            // Each row is checked against the answer on its own, so the correct row is highlighted
            // even when the user picked another; if two options share the answer's label, both
            // light up.
            boolean isCurrentCorrect = currentExam.getAnswer() != null && currentExam.getAnswer().trim().equalsIgnoreCase(labels.get(i));
            LinearLayout row2 = optRows.get(i);
            if (isCurrentCorrect) {
                row2.setBackgroundResource(R.drawable.opt_correct_v2);
                letters.get(i).setBackgroundResource(R.drawable.opt_lt_correct_v2);
                letters.get(i).setTextColor(resolveColor(R.color.white));
            } else if (selectLabel.equals(labels.get(i))) {
                row2.setBackgroundResource(R.drawable.opt_wrong_v2);
                letters.get(i).setBackgroundResource(R.drawable.opt_lt_wrong_v2);
                letters.get(i).setTextColor(resolveColor(R.color.white));
            } else {
                // Normal rows keep the letter text colour set when they were built, so only the
                // backgrounds are reset here.
                row2.setBackgroundResource(R.drawable.opt_normal_v2);
                letters.get(i).setBackgroundResource(R.drawable.opt_letter_v2);
            }
        }

        // The result card and then the continue button are appended at the end of root, below the
        // options, in that order.
        addResultCard(root, isCorrect, currentExam);
        addContinueButton(root);
    }

    /**
     * 追加结果区：对错标记（分色）、答错时的正确答案、解析正文。
     */
    private void addResultCard(LinearLayout root, boolean isCorrect, ExamJsonBean currentExam) {
        LinearLayout anaBox = new LinearLayout(this);
        anaBox.setId(R.id.doorguar_anabox);
        anaBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams anaLp = new LinearLayout.LayoutParams(-1, -2);
        anaLp.topMargin = dpToPx(16);
        anaBox.setLayoutParams(anaLp);
        anaBox.setPadding(0, dpToPx(14), 0, 0);

        // 分割线
        View divider = new View(this);
        divider.setBackgroundColor(resolveColor(R.color.color_hairline));
        // A 1 dp hairline at the top of the result box separates it from the options.
        anaBox.addView(divider, new LinearLayout.LayoutParams(-1, dpToPx(1)));

        // 结果行：对错标记 + 正确答案
        LinearLayout wordRow = new LinearLayout(this);
        wordRow.setOrientation(LinearLayout.HORIZONTAL);
        wordRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView word = new TextView(this);
        word.setId(R.id.doorguar_word);
        word.setText(getString(isCorrect ? R.string.copy_pr_right : R.string.copy_java_door_guard_activity_011));
        word.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(15));
        word.setTextColor(resolveColor(isCorrect ? R.color.color_score_success : R.color.color_danger));
        word.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        word.setPadding(0, dpToPx(10), 0, 0);
        wordRow.addView(word);

        // 答错时标出正确答案
        if (!isCorrect && currentExam.getAnswer() != null) {
            // The correct-answer hint is added only for a wrong pick when an answer is known.
            TextView right = new TextView(this);
            right.setId(R.id.doorguar_okey);
            right.setText(getString(R.string.copy_java_do_error_adapter_001) + currentExam.getAnswer());
            styleText(right, R.dimen.ts_aux, R.color.color_text_sub, true);
            right.setPadding(dpToPx(8), dpToPx(10), 0, 0);
            wordRow.addView(right);
        }
        anaBox.addView(wordRow);

        // 解析正文
        TextView ana = new TextView(this);
        // A null analysis shows as empty text, so the result card always has a body line.
        ana.setText(currentExam.getAnalysis() == null ? "" : currentExam.getAnalysis());
        ana.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(11));
        ana.setTextColor(resolveColor(R.color.color_text_body_soft));
        ana.setLineSpacing(0, 1.9f);
        ana.setPadding(0, dpToPx(4), 0, 0);
        anaBox.addView(ana);

        root.addView(anaBox);
    }

    /**
     * 追加作答后的“继续”按钮，点击后记录当天日期并关闭页面。
     */
    private void addContinueButton(LinearLayout root) {
        TextView go = new TextView(this);
        go.setId(R.id.doorguar_go);
        go.setText(go.getContext().getString(R.string.copy_java_door_guard_activity_003));
        go.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(13));
        go.setTextColor(resolveColor(R.color.btn_primary_text));
        go.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        go.setGravity(Gravity.CENTER);
        go.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_btn_big_v2, 0);
        go.setCompoundDrawablePadding(dpToPx(7));
        go.setBackgroundResource(R.drawable.bg_btn_shadow_primary_selector_v2);
        // Wrap-content width and a fixed 40 dp height; the layout gravity centres the button
        // horizontally inside the vertical root.
        LinearLayout.LayoutParams goLp = new LinearLayout.LayoutParams(-2, dpToPx(40));
        goLp.topMargin = dpToPx(22);
        goLp.gravity = Gravity.CENTER_HORIZONTAL;
        go.setLayoutParams(goLp);
        // The continue button is the only way out after answering, since back only shows a hint.
        go.setOnClickListener(this::onContinueClick);
        root.addView(go);
    }

    /** 追加空态：凹井图 + 标题 + 副文 + 重新加载按钮 + 退出按钮。 */
    private void addEmptyState(LinearLayout root) {
        LinearLayout emptyBox = new LinearLayout(this);
        emptyBox.setId(R.id.doorguar_center);
        emptyBox.setOrientation(LinearLayout.VERTICAL);
        emptyBox.setGravity(Gravity.CENTER);
        emptyBox.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

        View emptyGlyph = new View(this);
        emptyGlyph.setBackgroundResource(R.drawable.bg_empty_well_v2);
        emptyBox.addView(emptyGlyph, new LinearLayout.LayoutParams(dpToPx(92), dpToPx(92)));

        TextView emptyTitle = new TextView(this);
        emptyTitle.setId(R.id.doorguar_et);
        emptyTitle.setText(emptyTitle.getContext().getString(R.string.copy_java_door_guard_activity_004));
        emptyTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(14));
        emptyTitle.setTextColor(resolveColor(R.color.color_text_strong));
        emptyTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        emptyTitle.setPadding(0, dpToPx(16), 0, 0);
        emptyBox.addView(emptyTitle);

        TextView emptySub = new TextView(this);
        emptySub.setId(R.id.doorguar_es);
        emptySub.setText(emptySub.getContext().getString(R.string.copy_java_door_guard_activity_005));
        // The size comes straight from the dimen resource in pixels, the same value getDimen would
        // return.
        emptySub.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.ts_body));
        emptySub.setTextColor(resolveColor(R.color.color_text_aux));
        emptySub.setGravity(Gravity.CENTER);
        emptySub.setLineSpacing(0, 1.75f);
        emptySub.setPadding(0, dpToPx(6), 0, 0);
        emptyBox.addView(emptySub);

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(0, dpToPx(18), 0, 0);

        TextView reload = new TextView(this);
        reload.setId(R.id.doorguar_reload);
        reload.setText(reload.getContext().getString(R.string.copy_java_door_guard_activity_006));
        reload.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(13));
        reload.setTextColor(resolveColor(R.color.btn_primary_text));
        reload.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        reload.setGravity(Gravity.CENTER);
        reload.setBackgroundResource(R.drawable.bg_btn_shadow_primary_selector_v2);
        btnRow.addView(reload, new LinearLayout.LayoutParams(-2, dpToPx(40)));

        TextView exit = new TextView(this);
        exit.setId(R.id.doorguar_exit);
        exit.setText(exit.getContext().getString(R.string.copy_java_door_guard_activity_007));
        exit.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(12));
        exit.setTextColor(resolveColor(R.color.color_brand_deep));
        exit.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        exit.setGravity(Gravity.CENTER);
        exit.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_v2);
        // A 10 dp left margin keeps the exit button apart from reload in the centred row.
        LinearLayout.LayoutParams exitLp = new LinearLayout.LayoutParams(-2, dpToPx(42));
        exitLp.leftMargin = dpToPx(10);
        btnRow.addView(exit, exitLp);

        // Listeners are attached after both buttons exist; reload rebuilds the screen, and exit
        // stores the date and closes.
        reload.setOnClickListener(this::onReloadClick);
        exit.setOnClickListener(this::onExitClick);
        emptyBox.addView(btnRow);
        root.addView(emptyBox);
    }

    /**
     * 把今日日期（yyyyMMdd）保存到 {@link AppPreferences} 的 door_guard_date。
     */
    public static void markGuardShownToday(Context context) {
        // The yyyyMMdd pattern gives an eight-digit day string in the device's default time zone,
        // so the stored value changes at local midnight.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Each call overwrites the previous value under the same key, so only the most recent day
        // is kept.
        AppPreferences.getInstance().putString("door_guard_date", today);
    }

    /** 统一给 TextView 设字号/颜色/可选粗体。 */
    private void styleText(TextView textView, int textSizeRes, int colorRes, boolean bold) {
        // Sizes from dimen resources are already in pixels, hence COMPLEX_UNIT_PX; a non-bold call
        // leaves the view's existing typeface unchanged.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimen(textSizeRes));
        textView.setTextColor(resolveColor(colorRes));
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
    }

    /** 取字号资源对应的像素值。 */
    private float getDimen(int resId) {
        return this.getResources().getDimension(resId);
    }

    /** 拦截返回键，只弹出提示。 */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back only shows the hint and the activity stays
        // open; leaving needs continue or exit.
        Toast.makeText(this, getString(R.string.copy_java_door_guard_activity_008), Toast.LENGTH_SHORT).show();
    }
}
