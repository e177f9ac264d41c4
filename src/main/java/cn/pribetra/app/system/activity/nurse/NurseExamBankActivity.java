/*
 * Builds, entirely in code, a scrolling screen that lists exam question banks as cards and starts
 * a quiz from the one tapped. onCreate stacks a top bar, a hint, one card per CATEGORIES row and a
 * footer note inside a ScrollView. createCategoryCard wires each card's start button to startExam
 * with that row's asset file and exam type. startExam reads the JSON file from assets/qbank and
 * hands its text to SelmeTroActivity.startWithJson, or shows a toast with the error message if
 * anything fails. Colors and per-card view ids are looked up by name at runtime.
 */
package cn.pribetra.app.system.activity.nurse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedActivity;
import cn.pribetra.app.system.activity.learn.SelmeTroActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * 护士端 · 考试题库入口页
 * <p>
 * 5 类职业题库（检验/影像/药师/康复治疗/医师）
 * - 点击"开始考试"加载 assets/qbank/{file}，跳转 {@link SelmeTroActivity}
 */
public class NurseExamBankActivity extends ThemedActivity {

    /**
     * 5 类题库（key、显示名、副标题、文件名、考试类型）
     */
    private static final String[][] CATEGORIES = new String[][]{
            {"laboratory", "检验师",     "5 题示例 · 采血管/Westgard/危急值",       "laboratory.json",   "检验师考试"},
            {"radiology", "影像技师",   "5 题示例 · MRI禁忌/摄影体位/对比剂",       "radiology.json",    "影像技师考试"},
            {"pharmacy", "药师",       "5 题示例 · 麻精处方/华法林/CYP3A4",        "pharmacy.json",    "药师考试"},
            {"rehabilitation", "康复治疗师", "5 题示例 · Brunnstrom/MBI/Bobath",       "rehabilitation.json", "康复治疗师考试"},
            {"physician", "医师",     "5 题示例 · ACS/CPR/上消化道出血",          "physician.json", "医师考试"}
    };

    /**
     * Static entry point for other screens; it starts this activity with a plain explicit intent
     * and passes no extras, so the page needs no input data.
     */
    public static void launch(Context ctx) {
        ctx.startActivity(new Intent(ctx, NurseExamBankActivity.class));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(16), dpToPx(28), dpToPx(16), dpToPx(20));
        root.setBackgroundResource(R.drawable.bg_nurse_page);

        /* ── 顶部栏 ── */
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);

        TextView backBtn = new TextView(this);
        backBtn.setText(getString(R.string.copy_java_pomodoro_activity_001));
        backBtn.setId(R.id.nurseexa_back);
        backBtn.setTextColor(resolveColor("nurse_text_sub"));
        backBtn.setTextSize(15);
        backBtn.setPadding(0, dpToPx(4), dpToPx(10), dpToPx(4));
        // The back label just finishes this activity, returning to whichever screen launched it.
        backBtn.setOnClickListener(this::finishActivity);
        topBar.addView(backBtn);

        TextView title = new TextView(this);
        title.setId(R.id.nurseexa_title);
        title.setText(getString(R.string.copy_java_nurse_exam_bank_activity_001));
        title.setTextSize(22);
        title.setTextColor(resolveColor("nurse_text_main"));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        topBar.addView(title);
        root.addView(topBar);

        TextView hint = new TextView(this);
        hint.setId(R.id.nurseexa_sub);
        hint.setText(getString(R.string.copy_java_nurse_exam_bank_activity_002));
        hint.setTextColor(resolveColor("nurse_text_aux"));
        hint.setTextSize(11);
        root.addView(hint);
        root.addView(createSpacer(dpToPx(12)));

        // idx is 1-based, so the first card's ids are built from "nurseexa_p1n" and
        // "nurseexa_p1d". Each CATEGORIES row is read by position, c[0] to c[4] being key, name,
        // subtitle, asset file and exam type, so reordering the table's columns changes what each
        // card shows and loads.
        int idx = 0;
        for (String[] c : CATEGORIES) {
            idx++;
            root.addView(createCategoryCard(idx, c[0], c[1], c[2], c[3], c[4]));
        }

        TextView disc = new TextView(this);
        disc.setId(R.id.nurseexa_disc);
        disc.setText(getString(R.string.copy_java_nurse_exam_bank_activity_003));
        disc.setTextColor(resolveColor("nurse_text_muted"));
        disc.setTextSize(11);
        disc.setPadding(0, dpToPx(16), 0, 0);
        root.addView(disc);

        // fillViewport stretches root to at least the screen height, so the page background
        // reaches the bottom even when the content is shorter than the screen.
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sv.addView(root);
        setContentView(sv);
    }

    /* ─────────────── 题库卡片 ─────────────── */

    private LinearLayout createCategoryCard(int idx,
                                            String key, String name, String desc,
                                            String file, String examType) {
        // Builds one bank card: bold name, smaller subtitle and a full-width 44 dp start button.
        // The click lambda captures this row's file and examType, so each button opens its own
        // bank even though every card comes from the same loop.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
        card.setBackgroundResource(R.drawable.bg_nurse_card);

        TextView n = new TextView(this);
        // resolveId looks the id up by name at runtime; for idx 2 it asks for the resource id
        // named "nurseexa_p2n".
        n.setId(resolveId("nurseexa_p" + idx + "n"));
        n.setText(name);
        n.setTextColor(resolveColor("nurse_text_main"));
        n.setTextSize(16);
        n.setTypeface(null, android.graphics.Typeface.BOLD);
        card.addView(n);

        TextView d = new TextView(this);
        d.setId(resolveId("nurseexa_p" + idx + "d"));
        d.setText(desc);
        d.setTextColor(resolveColor("nurse_text_aux"));
        d.setTextSize(12);
        d.setPadding(0, dpToPx(3), 0, 0);
        card.addView(d);

        TextView btn = new TextView(this);
        btn.setId(R.id.nurseexa_start);
        btn.setText(getString(R.string.copy_qbd_start));
        btn.setTextSize(14);
        btn.setGravity(Gravity.CENTER);
        btn.setTextColor(resolveColor("nurse_brand_deep"));
        btn.setBackgroundResource(R.drawable.bg_nurse_btn_ghost);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(44));
        bp.topMargin = dpToPx(10);
        btn.setLayoutParams(bp);
        btn.setOnClickListener(v -> onStartExamClick(file, examType, v));
        card.addView(btn);

        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.bottomMargin = dpToPx(12);
        card.setLayoutParams(cp);
        return card;
    }

    /* ─────────────── 开始考试 ─────────────── */

    /**
     * 按钮点击入口的代理方法，方便在 OnClickListener 里引用 file/examType。
     */
    private void onStartExamClick(String file, String examType, View v) {
        startExam(file, examType);
    }

    /**
     * 加载 assets/qbank/{file} → 跳转 {@link SelmeTroActivity}。
     */
    private void startExam(String file, String examType) {
        try {
            // Opens the bundled asset, e.g. "qbank/pharmacy.json" for the pharmacy row. readLine
            // drops line terminators and the lines are appended as they are, so the JSON reaches
            // the next screen as one line of text.
            InputStream is = getAssets().open("qbank/" + file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            // The whole file text, the exam type label and 0 are passed on; parsing the JSON and
            // starting the quiz happen inside SelmeTroActivity.startWithJson.
            SelmeTroActivity.startWithJson(this, sb.toString(), examType, 0);
        } catch (Exception e) {
            // Any exception in this block, such as a missing asset or a read error, becomes a
            // short toast whose text ends with the exception message, and the user stays on this
            // page.
            Toast.makeText(this,
                    getString(R.string.copy_java_nurse_exam_bank_activity_004) + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /* ─────────────── 工具方法 ─────────────── */

    private TextView createSpacer(int heightPx) {
        TextView s = new TextView(this);
        s.setHeight(heightPx);
        return s;
    }

    private int resolveColor(String name) {
        // Maps a color resource name such as "nurse_text_main" to its value by looking up the
        // identifier in this app's package at runtime.
        return getResources().getColor(getResources().getIdentifier(name, "color", getPackageName()));
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 15 dp at density 1.5 is
        // 22.5, plus 0.5 gives 23.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void finishActivity(View view) {
        finish();
    }

    private int resolveId(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }
}
