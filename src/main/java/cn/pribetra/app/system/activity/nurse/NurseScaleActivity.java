/*
 * Builds a Glasgow Coma Scale calculator entirely in code, with no layout file: a header, three
 * tappable option cards (eye, verbal, motor), a total bar and a severity line, all inside a scroll
 * view. The scores map holds the current pick for each component key, and the optionGroups map
 * holds each card's container. A tap stores the new score, restyles that card's rows and
 * recomputes the total and level text. The defaults must be in scores before any card is built,
 * because building a card highlights its selection and the last step of onCreate sums all three
 * keys.
 */
package cn.pribetra.app.system.activity.nurse;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 护士常用评分（GCS）。
 */
public class NurseScaleActivity extends ThemedActivity {
    /**
     * Maps component key E, V or M to the chosen score. All three keys must be present before
     * updateScore runs, because it unboxes each value straight from get.
     */
    private final Map<String, Integer> scores = new HashMap<>();
    /**
     * Maps component key to the card built by createScaleGroup. refreshOptions walks that card's
     * children to restyle the options.
     */
    private final Map<String, LinearLayout> optionGroups = new HashMap<>();

    /**
     * Created in onCreate before the first updateScore call and rewritten by every later call.
     */
    private TextView totalView;
    private TextView levelView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The defaults 3 + 4 + 3 total 10, which falls in the 9–12 band. The page therefore opens
        // with those three rows highlighted and the middle level text shown.
        scores.put("E", 3);
        scores.put("V", 4);
        scores.put("M", 3);

        LinearLayout pageRoot = new LinearLayout(this);
        pageRoot.setOrientation(LinearLayout.VERTICAL);
        pageRoot.setPadding(dp(16), dp(28), dp(16), dp(20));
        pageRoot.setBackgroundResource(R.drawable.bg_nurse_page);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView backView = new TextView(this);
        backView.setText(getString(R.string.copy_java_pomodoro_activity_001));
        backView.setId(R.id.nursesca_back);
        backView.setTextColor(getColorByName("nurse_text_sub"));
        backView.setTextSize(15);
        backView.setPadding(0, dp(4), dp(10), dp(4));
        // The back label simply finishes the activity. No result or state is returned.
        backView.setOnClickListener(v -> onBackClick(v));
        header.addView(backView);

        TextView titleView = new TextView(this);
        titleView.setId(R.id.nursesca_title);
        titleView.setText(getString(R.string.copy_java_nurse_scale_activity_001));
        titleView.setTextSize(20);
        titleView.setTextColor(getColorByName("nurse_text_main"));
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        header.addView(titleView);

        TextView badgeView = new TextView(this);
        badgeView.setId(R.id.nursesca_chip);
        badgeView.setText(getString(R.string.copy_java_nurse_scale_activity_002));
        badgeView.setTextColor(getColorByName("nurse_brand_deep"));
        badgeView.setTextSize(11);
        badgeView.setBackground(createBackground(
                getColorByName("nurse_brand_soft_start"),
                getColorByName("nurse_brand_border_light"),
                dp(14)
        ));
        badgeView.setPadding(dp(10), dp(3), dp(10), dp(3));
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        badgeLp.leftMargin = dp(10);
        header.addView(badgeView, badgeLp);

        pageRoot.addView(header);

        TextView subView = new TextView(this);
        subView.setId(R.id.nursesca_sub);
        subView.setText(getString(R.string.copy_java_nurse_scale_activity_003));
        subView.setTextColor(getColorByName("nurse_text_aux"));
        subView.setTextSize(11);
        pageRoot.addView(subView);

        pageRoot.addView(createSpacer(dp(12)));
        // optionStartId gives each row a resource name nursesca_opt_N, with N equal to the start
        // plus the row index. E uses 1–4, V uses 5–9 and M uses 10–15, so the ranges do not
        // overlap. Each row is a score string followed by its label.
        pageRoot.addView(createScaleGroup("E", "睁眼反应 E（1-4）", R.id.nursesca_gt_e, 1, new String[][]{
                {"4", "自发睁眼"},
                {"3", "呼唤睁眼"},
                {"2", "疼痛刺激睁眼"},
                {"1", "不睁眼"}
        }));

        pageRoot.addView(createSpacer(dp(6)));
        pageRoot.addView(createScaleGroup("V", "语言反应 V（1-5）", R.id.nursesca_gt_v, 5, new String[][]{
                {"5", "正常交谈"},
                {"4", "言语混乱"},
                {"3", "能说单词"},
                {"2", "只能发音"},
                {"1", "无反应"}
        }));

        pageRoot.addView(createSpacer(dp(6)));
        pageRoot.addView(createScaleGroup("M", "运动反应 M（1-6）", R.id.nursesca_gt_m, 10, new String[][]{
                {"6", "遵嘱动作"},
                {"5", "疼痛定位"},
                {"4", "疼痛回缩"},
                {"3", "异常屈曲（去皮层）"},
                {"2", "异常伸直（去大脑）"},
                {"1", "无反应"}
        }));

        pageRoot.addView(createSpacer(dp(14)));

        LinearLayout scoreBar = new LinearLayout(this);
        scoreBar.setOrientation(LinearLayout.HORIZONTAL);
        scoreBar.setGravity(Gravity.CENTER_VERTICAL);
        scoreBar.setBackgroundResource(R.drawable.bg_nurse_score_strip);
        scoreBar.setPadding(dp(16), dp(14), dp(16), dp(14));

        TextView hintView = new TextView(this);
        hintView.setId(R.id.nursesca_tlab);
        hintView.setText(getString(R.string.copy_java_nurse_scale_activity_004));
        hintView.setTextColor(getColorByName("nurse_text_body_soft"));
        hintView.setTextSize(14);
        hintView.setTypeface(null, android.graphics.Typeface.BOLD);
        scoreBar.addView(hintView);

        totalView = new TextView(this);
        totalView.setTextColor(getColorByName("nurse_brand_deep"));
        totalView.setTypeface(null, android.graphics.Typeface.BOLD);
        totalView.setGravity(Gravity.RIGHT);
        // Zero width with weight 1 makes the total fill the bar's remaining width, and right
        // gravity pushes the number to the far edge.
        LinearLayout.LayoutParams totalLp = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        );
        totalView.setLayoutParams(totalLp);
        scoreBar.addView(totalView);
        scoreBar.setId(R.id.nursesca_tot);
        pageRoot.addView(scoreBar);

        levelView = new TextView(this);
        levelView.setTextColor(getColorByName("nurse_brand_deep"));
        levelView.setTextSize(12);
        levelView.setBackgroundResource(R.drawable.bg_nurse_score_bar);
        levelView.setPadding(dp(12), dp(9), dp(12), dp(9));
        LinearLayout.LayoutParams levelLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        levelLp.topMargin = dp(10);
        levelView.setLayoutParams(levelLp);
        levelView.setId(R.id.nursesca_lvl);
        pageRoot.addView(levelView);

        TextView moreView = new TextView(this);
        moreView.setId(R.id.nursesca_more);
        moreView.setText(getString(R.string.copy_java_nurse_scale_activity_005));
        moreView.setTextColor(getColorByName("nurse_text_aux"));
        moreView.setTextSize(11);
        moreView.setPadding(0, dp(12), 0, 0);
        pageRoot.addView(moreView);

        TextView discView = new TextView(this);
        discView.setId(R.id.nursesca_disc);
        discView.setText(getString(R.string.copy_java_nurse_scale_activity_006));
        discView.setTextColor(getColorByName("nurse_text_muted"));
        discView.setTextSize(11);
        discView.setPadding(0, dp(10), 0, 0);
        pageRoot.addView(discView);

        ScrollView scrollView = new ScrollView(this);
        // fillViewport stretches the page to at least the screen height when its content is
        // shorter.
        scrollView.setFillViewport(true);
        pageRoot.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        scrollView.addView(pageRoot);
        setContentView(scrollView);

        // Called only after totalView and levelView exist, so the first render shows the default
        // total.
        updateScore();
    }

    /**
     * Builds one card: a title at child 0, then one TextView per option row. Each row's tag holds
     * its integer score, and refreshOptions compares that tag with the stored selection. The card
     * is registered in optionGroups before refreshOptions runs, which lets the initial highlight
     * find it.
     */
    private LinearLayout createScaleGroup(
            String key,
            String title,
            int titleId,
            int optionStartId,
            String[][] options
    ) {
        LinearLayout group = new LinearLayout(this);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setBackground(createBackground(
                getColorByName("nurse_surface_bg"),
                getColorByName("nurse_hairline"),
                dp(16)
        ));
        group.setPadding(dp(14), dp(10), dp(14), dp(12));

        TextView titleView = new TextView(this);
        titleView.setId(titleId);
        titleView.setText(title);
        titleView.setTextColor(getColorByName("nurse_text_body_soft"));
        titleView.setTextSize(13);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        group.addView(titleView);

        for (int i = 0; i < options.length; i++) {
            // The first cell of each row must be a plain integer string, or Integer.parseInt
            // throws NumberFormatException.
            int optionScore = Integer.parseInt(options[i][0]);
            String optionName = options[i][1];
            TextView optionView = new TextView(this);
            // getIdentifier returns 0 when no id resource has this name, and the view then keeps
            // id 0.
            optionView.setId(getIdByName("nursesca_opt_" + (optionStartId + i)));
            // The row text is the prefix string, the score digit, an ideographic space (U+3000)
            // and then the option name.
            optionView.setText(getString(R.string.copy_java_nurse_scale_activity_007)
                    + options[i][0]
                    + "\u3000"
                    + optionName);
            optionView.setTag(optionScore);
            optionView.setTextSize(13);
            optionView.setPadding(dp(12), dp(9), dp(12), dp(9));
            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            itemLp.topMargin = dp(6);
            optionView.setLayoutParams(itemLp);
            // The lambda captures this row's key and score, so a tap needs no lookup to know what
            // was chosen.
            optionView.setOnClickListener(v -> onOptionClick(key, optionScore, options, v));
            group.addView(optionView);
        }
        optionGroups.put(key, group);
        refreshOptions(key, options);
        return group;
    }

    /**
     * Order matters here: the score is stored first because both refreshOptions and updateScore
     * read it from the scores map.
     */
    private void onOptionClick(String key, int optionScore, String[][] allOptions, View clicked) {
        scores.put(key, optionScore);
        refreshOptions(key, allOptions);
        updateScore();
    }

    private void onBackClick(View clicked) {
        finish();
    }

    private void refreshOptions(String key, String[][] allOptions) {
        // -1 matches no row tag, since all scores are 1 or more, so a missing key leaves every row
        // unhighlighted.
        int selected = scores.containsKey(key) ? scores.get(key) : -1;
        LinearLayout group = optionGroups.get(key);
        // Returns without restyling when the key has no registered card.
        if (group == null) {
            return;
        }
        // child 0 is the group title; options follow
        for (int i = 1; i < group.getChildCount(); i++) {
            View optionChild = group.getChildAt(i);
            if (!(optionChild instanceof TextView)) {
                continue;
            }
            TextView optionView = (TextView) optionChild;
            Object tagValue = optionView.getTag();
            // Skips children without an Integer tag, so only option rows are styled.
            if (!(tagValue instanceof Integer)) {
                continue;
            }
            // The stored tag is unboxed, so the check compares numbers, not Integer identity.
            boolean selectedOption = ((Integer) tagValue) == selected;
            optionView.setTextColor(getColorByName(selectedOption ? "nurse_brand_deep" : "nurse_text_main"));
            optionView.setTypeface(null, selectedOption ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            optionView.setBackgroundResource(selectedOption ? R.drawable.bg_nurse_option_on : R.drawable.bg_nurse_option);
        }
    }

    private void updateScore() {
        // The total ranges from 3 to 15. For example, E4 V5 M6 gives 15, the first band, while E2
        // V2 M4 gives 8, the last band.
        int total = scores.get("E") + scores.get("V") + scores.get("M");
        totalView.setText(total + getString(R.string.copy_java_nurse_scale_activity_008));
        String level;
        // The bands are checked from the top down: 13 or more, then 9–12, and everything below
        // falls to 3–8.
        if (total >= 13) {
            level = "轻型（13-15）：轻中度意识障碍，动态复查。";
        } else if (total >= 9) {
            level = "中型（9-12）：中度障碍，警惕恶化，动态复查。";
        } else {
            level = "重型（3-8）：≤8 常视为昏迷，立即按流程处理。";
        }
        levelView.setText(level);
    }

    private TextView createSpacer(int heightPx) {
        TextView spacer = new TextView(this);
        spacer.setHeight(heightPx);
        return spacer;
    }

    /**
     * Builds a rounded rectangle filled with fillColor. When a stroke color is given, it also
     * draws a 1dp border in that color.
     */
    private GradientDrawable createBackground(int fillColor, int strokeColor, int cornerRadiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        // A stroke color of 0 (fully transparent) means no border is drawn.
        if (strokeColor != 0) {
            drawable.setStroke(dp(1), strokeColor);
        }
        drawable.setCornerRadius(cornerRadiusPx);
        return drawable;
    }

    private int getColorByName(String colorName) {
        // Resolves a color resource by name at runtime. An unknown name yields id 0, and getColor
        // then throws Resources.NotFoundException.
        return getResources().getColor(getResources().getIdentifier(colorName, "color", getPackageName()));
    }

    /**
     * Looks up an id resource by name and returns 0 when none exists.
     */
    private int getIdByName(String idName) {
        return getResources().getIdentifier(idName, "id", getPackageName());
    }

    private int dp(int dpValue) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 14dp at density
        // 2.625 gives 36.75 + 0.5 = 37.25, which becomes 37 px.
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * Opens the screen with an explicit intent and no extras. Scores are not carried in, so every
     * launch starts from the defaults set in onCreate.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, NurseScaleActivity.class));
    }
}
