/*
 * Builds a scrolling SBAR handover form in code and turns its contents into a four-line text
 * summary the nurse can copy. onCreate creates the S, B, A and R section cards through
 * createSectionCard and keeps the four EditTexts and the preview TextView in fields, while
 * createRiskSection adds toggle chips whose picks live in selectedRisks. refreshPreview reads
 * those fields and the set, substitutes sample text for blank inputs and writes the result into
 * previewView; it runs at the end of onCreate and again when the generate button is tapped. The
 * copy button puts whatever the preview currently shows on the clipboard.
 */
package cn.pribetra.app.system.activity.nurse;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.system.activity.base.ThemedActivity;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 护士端 · SBAR 沟通工具。
 * <p>
 * 结构（S / B / A / R 四段分组卡片）：
 * <pre>
 *   {@code
 *   ┌─ S · 现状  ────────────────┐  (诊断 / 主诉要点)
 *   ┌─ B · 背景  ────────────────┐  (生命体征 + 导管/输液)
 *   ┌─ A · 评估  ────────────────┐  (5 类风险 chip)
 *   ┌─ R · 建议  ────────────────┐  (接班重点提醒)
 *   └─ 生成按钮  ────────────────┘
 *   ─────────────────────────────
 *   SBAR 预览  [复制到剪贴板]
 *   }
 * </pre>
 */
public class NurseSbarActivity extends ThemedActivity {

    /**
     * 护士端跨页面启动器：跳转到 SBAR 助手页。
     */
    public static void launch(Context ctx) {
        // Starts the page with an explicit intent and no extras; the form opens with its built-in
        // sample values every time.
        ctx.startActivity(new Intent(ctx, NurseSbarActivity.class));
    }

    /* ─────────────── 数据 ─────────────── */

    private static final String[] RISK_LABELS = {
            "疼痛", "跌倒/坠床", "压疮", "导管滑脱", "情绪/心理"
    };
    /**
     * Chip ids by position: RISK_CHIP_IDS[i] goes to the chip labelled RISK_LABELS[i], so both
     * arrays must keep the same length and order.
     */
    private static final int[] RISK_CHIP_IDS = {
            R.id.nursesba_risk_1, R.id.nursesba_risk_2, R.id.nursesba_risk_3,
            R.id.nursesba_risk_4, R.id.nursesba_risk_5
    };
    /**
     * Labels of the currently selected risk chips. A LinkedHashSet keeps them in the order they
     * were selected, so the A line lists risks in tap order rather than table order, and a label
     * appears at most once.
     */
    private final Set<String> selectedRisks = new LinkedHashSet<>();

    /**
     * These fields are assigned in onCreate and read by refreshPreview and copyPreviewToClipboard;
     * they stay null until the section cards are built.
     */
    private EditText sEt;
    private EditText bvEt;
    private EditText bcEt;
    private EditText rEt;
    private TextView previewView;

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
        // Each visible label is registered with bindCopyText under "view." plus its id name,
        // passing the text just set as the default.
        bindCopyText(backBtn, "view.nursesba_back", getString(R.string.copy_java_pomodoro_activity_001));
        backBtn.setId(R.id.nursesba_back);
        backBtn.setTextColor(resolveColor("nurse_text_sub"));
        backBtn.setTextSize(15);
        backBtn.setPadding(0, dpToPx(4), dpToPx(10), dpToPx(4));
        backBtn.setOnClickListener(this::finishActivity);
        topBar.addView(backBtn);

        TextView title = new TextView(this);
        title.setId(R.id.nursesba_title);
        title.setText(getString(R.string.copy_java_nurse_sbar_activity_001));
        bindCopyText(title, "view.nursesba_title", getString(R.string.copy_java_nurse_sbar_activity_001));
        title.setTextSize(20);
        title.setTextColor(resolveColor("nurse_text_main"));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        topBar.addView(title);

        TextView chip = new TextView(this);
        chip.setText(getString(R.string.copy_java_nurse_sbar_activity_002));
        bindCopyText(chip, "view.nursesba_chip", getString(R.string.copy_java_nurse_sbar_activity_002));
        chip.setId(R.id.nursesba_chip);
        chip.setTextColor(resolveColor("nurse_brand_deep"));
        chip.setTextSize(11);
        // The header chip gets a rounded background built in code: soft brand fill, 1 dp light
        // border and 14 dp corner radius.
        chip.setBackground(createRoundedBackground(
                resolveColor("nurse_brand_soft_start"),
                resolveColor("nurse_brand_border_light"),
                dpToPx(14)));
        chip.setPadding(dpToPx(10), dpToPx(3), dpToPx(10), dpToPx(3));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.leftMargin = dpToPx(10);
        chip.setLayoutParams(cp);
        topBar.addView(chip);
        root.addView(topBar);
        root.addView(createSpacer(dpToPx(12)));

        /* ── S · 现状 ── */
        sEt = createInputField(R.id.nursesba_et_s,
                "诊断 / 主诉要点", "12床 · 术后第2天，切口渗液待观察");
        LinearLayout sCard = createSectionCard("S · 现状", R.id.nursesba_sec_s_t, sEt);
        sCard.setId(R.id.nursesba_sec_s);
        root.addView(sCard);

        /* ── B · 生命体征 + 导管/输液 ── */
        bvEt = createInputField(R.id.nursesba_et_bv,
                "最近生命体征 T/P/R/BP/SpO2", "T37.0 P80 R20 BP120/80 SpO2 98%");
        bcEt = createInputField(R.id.nursesba_et_bc,
                "导管 / 输液情况", "CVC 通畅 · 外周滴速 40gtt/min");
        // The background section holds two inputs, vital signs then lines and infusions;
        // createSectionCard stacks them under one heading in argument order.
        LinearLayout bCard = createSectionCard("B · 背景", R.id.nursesba_sec_b_t, bvEt, bcEt);
        bCard.setId(R.id.nursesba_sec_b);
        root.addView(bCard);

        /* ── A · 评估 + 风险 chips ── */
        LinearLayout riskInner = createRiskSection();
        LinearLayout aCard = createSectionCard("A · 评估", R.id.nursesba_sec_a_t, riskInner);
        aCard.setId(R.id.nursesba_sec_a);
        root.addView(aCard);

        /* ── R · 建议 ── */
        rEt = createInputField(R.id.nursesba_et_r,
                "接班重点提醒", "夜间每 2h 巡视，观察切口渗液");
        LinearLayout rCard = createSectionCard("R · 建议", R.id.nursesba_sec_r_t, rEt);
        rCard.setId(R.id.nursesba_sec_r);
        root.addView(rCard);

        /* ── 生成按钮 ── */
        TextView gen = new TextView(this);
        gen.setId(R.id.nursesba_gen);
        gen.setText(getString(R.string.copy_java_nurse_sbar_activity_003));
        bindCopyText(gen, "view.nursesba_gen", getString(R.string.copy_java_nurse_sbar_activity_003));
        gen.setTextSize(16);
        gen.setGravity(Gravity.CENTER);
        gen.setTextColor(resolveColor("nurse_brand_deep"));
        gen.setBackgroundResource(R.drawable.bg_nurse_btn_primary_selector);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(52));
        gp.topMargin = dpToPx(6);
        gen.setLayoutParams(gp);
        // Generate only re-renders the preview; edits and chip taps leave the preview unchanged
        // until this is tapped.
        gen.setOnClickListener(this::onGenerateClick);
        root.addView(gen);

        /* ── SBAR 预览卡片 ── */
        previewView = new TextView(this);
        previewView.setId(R.id.nursesba_preview);
        previewView.setTextColor(resolveColor("nurse_text_body_soft"));
        previewView.setTextSize(12);
        previewView.setLineSpacing(0, 1.5f);
        previewView.setBackgroundResource(R.drawable.bg_nurse_card);
        previewView.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.topMargin = dpToPx(12);
        previewView.setLayoutParams(pp);
        root.addView(previewView);

        /* ── 复制按钮 ── */
        TextView copy = new TextView(this);
        copy.setId(R.id.nursesba_copy);
        copy.setText(getString(R.string.copy_java_nurse_sbar_activity_004));
        bindCopyText(copy, "view.nursesba_copy", getString(R.string.copy_java_nurse_sbar_activity_004));
        copy.setTextSize(14);
        copy.setGravity(Gravity.CENTER);
        copy.setTextColor(resolveColor("nurse_brand_deep"));
        copy.setBackgroundResource(R.drawable.bg_nurse_btn_ghost);
        LinearLayout.LayoutParams cg = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(44));
        cg.topMargin = dpToPx(10);
        copy.setLayoutParams(cg);
        copy.setOnClickListener(this::onCopyClick);
        root.addView(copy);

        TextView disc = new TextView(this);
        disc.setId(R.id.nursesba_disc);
        disc.setText(getString(R.string.copy_java_nurse_sbar_activity_005));
        bindCopyText(disc, "view.nursesba_disc", getString(R.string.copy_java_nurse_sbar_activity_005));
        disc.setTextColor(resolveColor("nurse_text_muted"));
        disc.setTextSize(11);
        disc.setPadding(0, dpToPx(12), 0, 0);
        root.addView(disc);

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sv.addView(root);
        setContentView(sv);
        // Must run after every input field and previewView exist, since refreshPreview
        // dereferences each of them; it renders the starting values, and the A line shows "—"
        // because no risk is selected yet.
        refreshPreview();
    }

    /* ─────────────── 工具方法 ─────────────── */
    private void bindCopyText(TextView view, String resourceKey, CharSequence defaultText) {
        // Passes the view, this activity, the fixed screen name "NurseSbarActivity", the key and
        // the default text on to RenderConfigProvider.bindCopy.
        RenderConfigProvider.bindCopy(view, this, "NurseSbarActivity", resourceKey, defaultText);
    }

    private TextView createSpacer(int heightPx) {
        TextView s = new TextView(this);
        s.setHeight(heightPx);
        return s;
    }

    private int resolveColor(String name) {
        return getResources().getColor(getResources().getIdentifier(name, "color", getPackageName()));
    }

    private void copyPreviewToClipboard() {
        // Copies the preview as it currently stands, which reflects the last refresh and not
        // necessarily the current field contents; the clip is labelled "sbar" and a toast confirms
        // the copy.
        String text = previewView.getText().toString();
        ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cb.setPrimaryClip(ClipData.newPlainText("sbar", text));
        Toast.makeText(this, getString(R.string.copy_java_nurse_sbar_activity_007), Toast.LENGTH_SHORT).show();
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 is 44.0, plus 0.5 truncates to 44.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /* ─────────────── 预览刷新 ─────────────── */


    private void refreshPreview() {
        // Each blank or whitespace-only field falls back to a sample string; the lines and
        // infusions fallback "CVC 通畅" is shorter than that field's starting text.
        String s = textOrDefault(sEt, "12床 · 术后第2天，切口渗液待观察");
        String bv = textOrDefault(bvEt, "T37.0 P80 R20 BP120/80 SpO2 98%");
        String bc = textOrDefault(bcEt, "CVC 通畅");
        // Selected risks are joined with the Chinese enumeration comma: picking 压疮 then 疼痛 gives
        // "压疮、疼痛"; with none selected the line shows "—".
        String a = selectedRisks.isEmpty() ? "—" : String.join("、", selectedRisks);
        String r = textOrDefault(rEt, "夜间每 2h 巡视，观察切口渗液");

        // Four lines, one per SBAR letter, with the two background inputs joined by " ｜ " on the B
        // line.
        String preview =
                "S：" + s +
                        "\nB：" + bv + " ｜ " + bc +
                        "\nA：重点问题 = " + a +
                        "\nR：" + r;

        previewView.setText(preview);
    }


    private void finishActivity(View view) {
        finish();
    }

    /**
     * 生成完整 SBAR（更新预览卡片）。
     */
    private void onGenerateClick(View v) {
        refreshPreview();
    }

    /**
     * 复制预览到剪贴板，并 Toast 提示。
     */
    private void onCopyClick(View v) {
        copyPreviewToClipboard();
    }

    /* ─────────────── 风险 chips 切换 ─────────────── */

    /**
     * 风险 chip 切换选中状态。
     */
    private void toggleRisk(String label, TextView chip, View v) {
        // Flips this label's membership: a second tap removes it, and adding it again moves it to
        // the end of the set's order. Only the tapped chip's style changes; the preview waits for
        // generate.
        if (selectedRisks.contains(label)) selectedRisks.remove(label);
        else selectedRisks.add(label);
        updateChipStyle(chip, label);
    }

    private void updateChipStyle(TextView chip, String label) {
        // Selected chips get the brand-deep text color and the on drawable, unselected ones the
        // soft body color and the off drawable.
        boolean selected = selectedRisks.contains(label);
        chip.setTextColor(resolveColor(selected ? "nurse_brand_deep" : "nurse_text_body_soft"));
        chip.setBackgroundResource(selected ? R.drawable.bg_nurse_chip_on : R.drawable.bg_nurse_chip_off);
    }

    /* ─────────────── 风险 section ─────────────── */

    private LinearLayout createRiskSection() {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);

        TextView lab = new TextView(this);
        lab.setId(R.id.nursesba_lab);
        lab.setText(getString(R.string.copy_java_nurse_sbar_activity_006));
        bindCopyText(lab, "view.nursesba_lab", getString(R.string.copy_java_nurse_sbar_activity_006));
        lab.setTextColor(resolveColor("nurse_text_body_soft"));
        lab.setTextSize(12);
        wrap.addView(lab);

        LinearLayout chipsRow = new LinearLayout(this);
        chipsRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = dpToPx(6);
        chipsRow.setLayoutParams(rp);

        // i and label are copied into final locals so the click lambda captures this chip's own
        // label. The same index picks the id from RISK_CHIP_IDS, and the copy keys run from
        // "view.nursesba_risk_1" to "view.nursesba_risk_5".
        for (int i = 0; i < RISK_LABELS.length; i++) {
            final int idx = i;
            final String label = RISK_LABELS[i];
            TextView chip = new TextView(this);
            chip.setText(label);
            bindCopyText(chip, "view.nursesba_risk_" + (idx + 1), label);
            chip.setId(RISK_CHIP_IDS[idx]);
            chip.setTextSize(12);
            chip.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.rightMargin = dpToPx(8);
            cp.bottomMargin = dpToPx(6);
            chip.setLayoutParams(cp);
            chip.setOnClickListener(v -> toggleRisk(label, chip, v));
            chipsRow.addView(chip);
        }
        // The chip row sits in a HorizontalScrollView, so chips that don't fit the width scroll
        // sideways instead of wrapping.
        HorizontalScrollView chipsScroll = new HorizontalScrollView(this);
        chipsScroll.addView(chipsRow);
        wrap.addView(chipsScroll);
        return wrap;
    }

    /* ─────────────── 背景 / 卡片 / 输入框 ─────────────── */

    /**
     * 圆角 GradientDrawable：填充色，可选 1dp 描边（strokeColor 为 0 时不描边），圆角半径。
     */
    private GradientDrawable createRoundedBackground(int fillColor, int strokeColor, int radius) {
        // A strokeColor of 0 means no border at all; radius is applied as pixels, so callers pass
        // dpToPx values, e.g. dpToPx(14) for the header chip.
        GradientDrawable d = new GradientDrawable();
        d.setColor(fillColor);
        if (strokeColor != 0) {
            d.setStroke(dpToPx(1), strokeColor);
        }
        d.setCornerRadius(radius);
        return d;
    }

    /**
     * 通用 section 卡片：卡片背景 + 竖条 + 标题 + 子元素。
     */
    private LinearLayout createSectionCard(String title, int titleId, View... children) {
        // Cards are spaced by a 10 dp top margin; the heading row comes first, then each child in
        // the order given.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_nurse_card);
        card.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.topMargin = dpToPx(10);
        card.setLayoutParams(cp);

        /* ── 标题行 (竖条 + 标题文字) ── */
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);

        View bar = new View(this);
        bar.setBackgroundResource(R.drawable.bg_nurse_sbar_bar);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dpToPx(5), dpToPx(14));
        bar.setLayoutParams(bp);
        head.addView(bar);

        TextView t = new TextView(this);
        t.setText(title);
        // The copy key comes from the title id's entry name, e.g. R.id.nursesba_sec_s_t gives
        // "view.nursesba_sec_s_t"; getResourceEntryName throws if titleId is not a real resource
        // id.
        bindCopyText(t, "view." + getResources().getResourceEntryName(titleId), title);
        t.setId(titleId);
        t.setTextColor(resolveColor("nurse_text_main"));
        t.setTextSize(14);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        t.setPadding(dpToPx(8), 0, 0, 0);
        head.addView(t);
        card.addView(head);

        /* ── 子元素 (输入框 / 风险 chips) ── */
        for (View c : children) {
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ip.topMargin = dpToPx(10);
            c.setLayoutParams(ip);
            card.addView(c);
        }
        return card;
    }

    /**
     * 字段输入框：统一 hint、初始值、背景与内边距。
     */
    private EditText createInputField(int id, String hint, String initialValue) {
        EditText et = new EditText(this);
        // An id of 0 leaves the view without an id and skips bindCopyText, because the copy key
        // needs a resource entry name and 0 has none.
        if (id != 0) et.setId(id);
        et.setHint(hint);
        et.setText(initialValue);
        if (id != 0) {
            bindCopyText(et, "view." + getResources().getResourceEntryName(id), initialValue);
        }
        et.setTextSize(13);
        et.setTextColor(resolveColor("nurse_text_main"));
        et.setHintTextColor(resolveColor("nurse_text_muted"));
        // Single-line plain text entry, so each value is typed on one line.
        et.setSingleLine(true);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setBackgroundResource(R.drawable.bg_nurse_input);
        et.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
        return et;
    }

    private String textOrDefault(EditText et, String fallback) {
        // A null Editable counts as empty, and the text is trimmed, so an input of only spaces
        // also yields the fallback.
        String s = et.getText() == null ? "" : et.getText().toString().trim();
        return s.isEmpty() ? fallback : s;
    }
}
