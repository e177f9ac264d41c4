/*
 * Builds a nurse calculator screen entirely in code, inside a ScrollView: a header, a
 * sideways-scrolling row with one tab per CALCULATORS entry, a form card, a calculate button, the
 * result and note texts and a disclaimer. Choosing a tab stores its key in selectedKey, and
 * buildInputs recreates one labelled decimal EditText per field of that calculator's spec,
 * prefilled with the default. calculate reads those fields back through findInput, which derives
 * each view id from the field key, then switches on selectedKey and writes the result and a
 * formula note. Unparsable input makes readInput show a toast and throw IllegalArgumentException,
 * which calculate catches, leaving the shown result untouched.
 */
package cn.pribetra.app.system.activity.nurse;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedActivity;
import cn.pribetra.app.uilts.LogUtils;

/**
 * 护理实用计算器，界面在运行时构建。
 */
public class NurseCalcActivity extends ThemedActivity {

    /**
     * Each row is {key, tab title, field spec}. A spec is fields separated by ';', each written
     * 'key|label|unit|default'. The field keys must match the keys calculate passes to readInput.
     * Keys like w and h can repeat across rows because only one form exists at a time.
     */
    private static final String[][] CALCULATORS = {
            {"drip", "输液滴速",
                    "vol|输液总量|mL|500;factor|滴系数|gtt/mL|20;min|输液时间|min|120"},
            {"dilute", "配药抽吸",
                    "need|所需剂量|mg|80;conc|药液浓度|mg/mL|10"},
            {"fluid", "维持液4-2-1",
                    "w|体重|kg|20"},
            {"bmi", "BMI(中国)",
                    "w|体重|kg|70;h|身高|cm|175"},
            {"bsa", "体表面积BSA",
                    "h|身高|cm|175;w|体重|kg|70"},
    };

    /**
     * Must equal a CALCULATORS key; its starting value decides which tab is styled as selected and
     * which form opens first.
     */
    private String selectedKey = "drip";

    /**
     * Form rows are rebuilt inside this container on every tab change.
     */
    private LinearLayout formContainer;
    private TextView resultText;
    private TextView noteText;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, NurseCalcActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(16), dpToPx(28), dpToPx(16), dpToPx(20));
        root.setBackgroundResource(R.drawable.bg_nurse_page);

        // ── header row ──
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView backBtn = new TextView(this);
        backBtn.setText(getString(R.string.copy_java_pomodoro_activity_001));
        backBtn.setId(R.id.nursecal_back);
        backBtn.setTextColor(colorByName("nurse_text_sub"));
        backBtn.setTextSize(15);
        backBtn.setPadding(0, dpToPx(4), dpToPx(10), dpToPx(4));
        backBtn.setOnClickListener(this::onBackClick);
        headerRow.addView(backBtn);

        TextView titleText = new TextView(this);
        titleText.setId(R.id.nursecal_title);
        titleText.setText(getString(R.string.copy_java_nurse_calc_activity_001));
        titleText.setTextSize(20);
        titleText.setTextColor(colorByName("nurse_text_main"));
        titleText.setTypeface(null, Typeface.BOLD);
        headerRow.addView(titleText);

        TextView hintText = new TextView(this);
        hintText.setId(R.id.nursecal_tip);
        hintText.setText(getString(R.string.copy_java_nurse_calc_activity_002));
        hintText.setTextColor(colorByName("nurse_text_aux"));
        hintText.setTextSize(11);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hintParams.leftMargin = dpToPx(8);
        hintText.setLayoutParams(hintParams);
        hintText.setGravity(Gravity.BOTTOM);
        headerRow.addView(hintText);

        root.addView(headerRow);
        root.addView(createSpacer(dpToPx(12)));

        // ── tab row ──
        LinearLayout tabRow = new LinearLayout(this);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);

        int tabIndex = 0;
        for (String[] calc : CALCULATORS) {
            String key = calc[0];
            TextView tab = new TextView(this);
            // Tab ids come from resources named nursecal_f1, nursecal_f2 and so on by position;
            // getIdentifier returns 0 when a name is missing.
            tab.setId(idByName("nursecal_f" + (tabIndex + 1)));
            tab.setText(calc[1]);
            tab.setTextSize(12);
            tab.setPadding(dpToPx(13), dpToPx(7), dpToPx(13), dpToPx(7));
            // Selection styling is applied here from selectedKey at build time.
            tab.setTextColor(key.equals(selectedKey) ? colorByName("nurse_brand_deep") : colorByName("nurse_text_body_soft"));
            tab.setBackgroundResource(key.equals(selectedKey) ? R.drawable.bg_nurse_chip_on : R.drawable.bg_nurse_chip_off);
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tabParams.rightMargin = dpToPx(8);
            tabParams.bottomMargin = dpToPx(4);
            tab.setLayoutParams(tabParams);
            // Each lambda captures its own key, so a tap selects that calculator.
            tab.setOnClickListener(v -> onTabSelected(key, v));
            tabRow.addView(tab);

            tabIndex++;
        }

        // Five chips can be wider than the screen, so the row scrolls sideways.
        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        tabScroll.addView(tabRow);
        root.addView(tabScroll);
        root.addView(createSpacer(dpToPx(6)));

        // ── form container ──
        formContainer = new LinearLayout(this);
        formContainer.setOrientation(LinearLayout.VERTICAL);
        // Rounded 16dp card with a hairline stroke, unless that color resolves to 0.
        formContainer.setBackground(createCardBackground(colorByName("nurse_surface_bg"), colorByName("nurse_hairline"), dpToPx(16)));
        formContainer.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
        root.addView(formContainer);

        root.addView(createSpacer(dpToPx(12)));

        // ── 计算按钮 ──
        TextView calcBtn = new TextView(this);
        calcBtn.setId(R.id.nursecal_calcbtn);
        calcBtn.setText(getString(R.string.copy_java_nurse_calc_activity_003));
        calcBtn.setTextSize(16);
        calcBtn.setGravity(Gravity.CENTER);
        calcBtn.setTextColor(colorByName("nurse_brand_deep"));
        calcBtn.setBackgroundResource(R.drawable.bg_nurse_btn_primary_selector);
        calcBtn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(52)));
        calcBtn.setOnClickListener(this::onCalcClick);
        root.addView(calcBtn);

        // ── result area ──
        resultText = new TextView(this);
        resultText.setTextSize(28);
        resultText.setTextColor(colorByName("nurse_brand_deep"));
        resultText.setTypeface(null, Typeface.BOLD);
        resultText.setBackgroundResource(R.drawable.bg_nurse_result);
        resultText.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(6));
        resultText.setText("—");
        resultText.setId(R.id.nursecal_result);
        root.addView(resultText);

        noteText = new TextView(this);
        noteText.setTextColor(colorByName("nurse_text_aux"));
        noteText.setTextSize(11);
        noteText.setLineSpacing(0, 1.3f);
        noteText.setId(R.id.nursecal_note);
        root.addView(noteText);

        // ── disclaimer ──
        TextView discText = new TextView(this);
        discText.setId(R.id.nursecal_disc);
        discText.setText(getString(R.string.copy_java_nurse_calc_activity_004));
        discText.setTextColor(colorByName("nurse_text_muted"));
        discText.setTextSize(11);
        discText.setPadding(0, dpToPx(14), 0, 0);
        root.addView(discText);

        ScrollView scrollView = new ScrollView(this);
        // fillViewport stretches the content to at least the screen height when it is shorter.
        scrollView.setFillViewport(true);
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        scrollView.addView(root);
        setContentView(scrollView);

        // Runs last because it writes into formContainer, resultText and noteText, which exist
        // only from this point.
        buildInputs();
    }

    // ── handlers ──

    private void onBackClick(View view) {
        finish();
    }

    private void onTabSelected(String key, View view) {
        // Switching tabs rebuilds the form, which also resets the result and note.
        selectedKey = key;
        buildInputs();
    }

    private void onCalcClick(View view) {
        calculate();
    }

    private static void onInputFocusChanged(View changedView, boolean focused) {
        // intentionally empty
    }

    private void buildInputs() {
        // Old rows go first and the result falls back to the dash, so a value from another
        // calculator never stays next to new fields.
        formContainer.removeAllViews();
        resultText.setText("—");
        noteText.setText("");

        String spec = findSpec(selectedKey);
        // An unknown key leaves the form empty.
        if (spec == null) return;
        String[] fields = spec.split(";");
        int row = 0;
        for (String f : fields) {
            String[] parts = f.split("\\|");
            // A field with fewer than four parts gets no row; the row counter only counts rows
            // actually built.
            if (parts.length < 4) continue;

            String fk = parts[0];
            String flabel = parts[1];
            String funit = parts[2];
            String fdef = parts[3];

            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);

            TextView lbl = new TextView(this);
            // Label and unit ids come from resources nursecal_lab_N and nursecal_unit_N, with N
            // counting from 1.
            lbl.setId(idByName("nursecal_lab_" + (row + 1)));
            lbl.setText(flabel);
            lbl.setTextSize(13);
            lbl.setTextColor(colorByName("nurse_text_main"));
            lbl.setTypeface(null, Typeface.BOLD);
            rowLayout.addView(lbl);

            EditText et = new EditText(this);
            // The id is the hash of "et" plus the field key, e.g. "etvol".hashCode() for the
            // volume field. findInput computes the same hash, so both must use the same prefix.
            et.setId(("et" + fk).hashCode());
            et.setText(fdef);
            // Decimal digits without the signed flag, so the keyboard offers no minus sign.
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            et.setGravity(Gravity.RIGHT);
            et.setHint("0");
            et.setTextColor(colorByName("nurse_text_main"));
            et.setTextSize(16);
            et.setSingleLine(true);
            et.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // A null background drops the default EditText underline.
            et.setBackground(null);
            et.setOnFocusChangeListener((View v, boolean hasFocus) -> NurseCalcActivity.onInputFocusChanged(v, hasFocus));
            // Zero width with weight 1 lets the input take the space left between label and unit.
            LinearLayout.LayoutParams etParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            et.setLayoutParams(etParams);
            rowLayout.addView(et);

            TextView unitLabel = new TextView(this);
            unitLabel.setId(idByName("nursecal_unit_" + (row + 1)));
            unitLabel.setText(funit);
            unitLabel.setTextSize(11);
            unitLabel.setTextColor(colorByName("nurse_text_aux"));
            unitLabel.setPadding(dpToPx(6), 0, 0, 0);
            rowLayout.addView(unitLabel);

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = dpToPx(10);
            rowLayout.setLayoutParams(rowParams);
            formContainer.addView(rowLayout);

            row++;
        }
    }

    private void calculate() {
        try {
            // An unmatched key leaves c at this starting value and falls through to default, which
            // returns without touching the texts.
            char c = 65535;

            String note;
            switch (selectedKey) {
                case "bmi":
                    c = 1;
                    break;
                case "bsa":
                    c = 2;
                    break;
                case "dilute":
                    c = 3;
                    break;
                case "drip":
                    c = 4;
                    break;
                case "fluid":
                    c = 5;
                    break;
            }

            String result;
            switch (c) {
                case 1: {
                    float w = readInput("w", "体重");
                    float h = readInput("h", "身高");
                    // Height is in cm. For 70 kg and 175 cm: 70 ÷ 1.75² = 22.857, shown as 22.9
                    // and judged normal because it is at least 18.5 and below 24.
                    float bmi = w / ((h / 100f) * (h / 100f));
                    String judge;
                    if (bmi < 18.5f) judge = "偏瘦";
                    else if (bmi < 24f) judge = "正常";
                    else if (bmi < 28f) judge = "超重";
                    else judge = "肥胖";
                    result = String.format("%.1f kg/m² · %s", bmi, judge);
                    note = "中国标准：<18.5 偏瘦 / 18.5-23.9 正常 / 24-27.9 超重 / ≥28 肥胖（待核）";
                    break;
                }
                case 2: {
                    float h = readInput("h", "身高");
                    float w = readInput("w", "体重");
                    // For 175 cm and 70 kg: √(12250 ÷ 3600) = √3.403 ≈ 1.845, shown as 1.84 with
                    // two decimals.
                    float bsa = (float) Math.sqrt(h * w / 3600.0);
                    result = String.format("%.2f m²", bsa);
                    note = "BSA = √(身高cm × 体重kg ÷ 3600)（Mosteller）";
                    break;
                }
                case 3:
                    float drugMg = readInput("need", "所需剂量");
                    float conc = readInput("conc", "药液浓度");
                    // 80 mg at 10 mg/mL gives 8.0. The float is concatenated without formatting,
                    // so the text reads 8.0 mL.
                    float ml = drugMg / conc;
                    result = ml + " mL";
                    note = "抽吸量 = 所需剂量 ÷ 药液浓度（例 80÷10 = 8）";
                    break;
                case 4: {
                    float vol = readInput("vol", "输液总量");
                    float factor = readInput("factor", "滴系数");
                    float time = readInput("min", "输液时间");
                    // 500 mL × 20 gtt/mL ÷ 120 min = 83.33, rounded to 83 drops per minute.
                    float drips = vol * factor / time;
                    result = Math.round(drips) + " 滴/min";
                    note = "滴/min = 总量 × 滴系数 ÷ 时间（例 500×20÷120 ≈ 83）";
                    break;
                }
                case 5: {
                    float totalMlPerDay;
                    float w2 = readInput("w", "体重");
                    // Piecewise per day: 8 kg gives 800 mL, 15 kg gives 1000 + 5 × 50 = 1250 mL,
                    // the default 20 kg gives 1500, and 25 kg gives 1500 + 5 × 20 = 1600.
                    if (w2 <= 10f) {
                        totalMlPerDay = w2 * 100f;
                    } else if (w2 <= 20f) {
                        totalMlPerDay = 1000f + (w2 - 10f) * 50f;
                    } else {
                        totalMlPerDay = 1500f + (w2 - 20f) * 20f;
                    }
                    result = Math.round(totalMlPerDay) + " mL/日";
                    note = "4-2-1 维持液：≤10kg 100ml/kg；10-20kg +50/kg；>20kg +20/kg";
                    break;
                }
                default:
                    return;
            }

            // Reached only when every input of the chosen calculator parsed.
            resultText.setText(result);
            noteText.setText(note);
        } catch (IllegalArgumentException e) {
            // readInput has already shown a toast naming the field, so the exception is only
            // logged here.
            LogUtils.logIgnored(e);
        }
    }

    // ── helpers ──

    private TextView createSpacer(int h) {
        // An empty TextView with a fixed pixel height serves as a vertical gap.
        TextView s = new TextView(this);
        s.setHeight(h);
        return s;
    }

    private int colorByName(String name) {
        // Looks up a color resource by name. A missing name gives id 0, and getColor then throws
        // Resources.NotFoundException.
        return getResources().getColor(getResources().getIdentifier(name, "color", getPackageName()));
    }

    private int idByName(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    private float readInput(String key, String label) {
        // A missing field makes et null, and its dereference inside the try also lands in the
        // catch.
        EditText et = findInput(key);
        try {
            String text = et.getText().toString().trim();
            // Padded text such as " 12.5 " parses after trimming; an empty field throws
            // NumberFormatException.
            return Float.parseFloat(text);
        } catch (Exception e) {
            // The toast text is a resource string followed by the field label, and the label also
            // becomes the exception message.
            Toast.makeText(this, getString(R.string.copy_java_nurse_calc_activity_005) + label, Toast.LENGTH_SHORT).show();
            throw new IllegalArgumentException(label);
        }
    }

    private EditText findInput(String key) {
        // Must stay in step with the id formula in buildInputs. Only fields of the current form
        // exist, so a shared key resolves to the visible input.
        return findViewById(("et" + key).hashCode());
    }

    private String findSpec(String key) {
        for (String[] calc : CALCULATORS) {
            // Linear search; an unknown key returns null.
            if (calc[0].equals(key)) return calc[2];
        }
        return null;
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before the int cast rounds to nearest: 13dp at density 2.75 is 35.75 + 0.5,
        // giving 36 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private GradientDrawable createCardBackground(int fillColor, int strokeColor, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fillColor);
        // A color int of 0 skips the stroke, leaving only the fill and rounded corners.
        if (strokeColor != 0) {
            shape.setStroke(dpToPx(1), strokeColor);
        }
        shape.setCornerRadius(radius);
        return shape;
    }
}
