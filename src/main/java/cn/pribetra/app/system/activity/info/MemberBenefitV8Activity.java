/*
 * Shows a membership benefit card for one of five tiers, with a row of chips that switch between
 * the tiers. The starting tier comes from the intent's "benefit" extra, matched without regard to
 * case against TAB_KEYS, with index 1 as the fallback. onCreate builds the chips first and then
 * calls selectTier, which refills the seven card text views from the chosen BenefitTier and
 * restyles every chip. Tapping a chip calls selectTier again. The call-to-action button reads the
 * stored course code and opens MemberOpenV9Activity.
 */
package cn.pribetra.app.system.activity.info;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.uilts.AppPreferences;

/**
 * v8 会员权益页：权益卡片 + 5 个能力 Tab 切换。
 */
public class MemberBenefitV8Activity extends ThemedAppCompatActivity {
    /**
     * TAB_KEYS and TIERS are parallel arrays: the key at position i selects TIERS[i], so both must
     * keep the same order and length.
     */
    private static final String[] TAB_KEYS = new String[]{"all", "analysis", "download", "export", "report"};
    /**
     * Starts at 1, the "analysis" entry, which matches the fallback in parseTabIndex; onCreate
     * overwrites it before anything is drawn.
     */
    private int selectedIndex = 1;
    /**
     * Sized to five to match TIERS. Slots stay null until buildChips runs, and selectTier skips
     * null slots.
     */
    private final TextView[] chipViews = new TextView[5];

    private static final BenefitTier[] TIERS = new BenefitTier[]{
            new BenefitTier(R.string.v8_b_all_title, R.string.v8_b_all_sub, R.string.v8_b_all_b1, R.string.v8_b_all_b2, R.string.v8_b_all_b3, R.string.v8_b_all_free, R.string.v8_b_all_member),
            new BenefitTier(R.string.v8_b_analysis_title, R.string.v8_b_analysis_sub, R.string.v8_b_analysis_b1, R.string.v8_b_analysis_b2, R.string.v8_b_analysis_b3, R.string.v8_b_analysis_free, R.string.v8_b_analysis_member),
            new BenefitTier(R.string.v8_b_download_title, R.string.v8_b_download_sub, R.string.v8_b_download_b1, R.string.v8_b_download_b2, R.string.v8_b_download_b3, R.string.v8_b_download_free, R.string.v8_b_download_member),
            new BenefitTier(R.string.v8_b_export_title, R.string.v8_b_export_sub, R.string.v8_b_export_b1, R.string.v8_b_export_b2, R.string.v8_b_export_b3, R.string.v8_b_export_free, R.string.v8_b_export_member),
            new BenefitTier(R.string.v8_b_report_title, R.string.v8_b_report_sub, R.string.v8_b_report_b1, R.string.v8_b_report_b2, R.string.v8_b_report_b3, R.string.v8_b_report_free, R.string.v8_b_report_member)
    };

    /**
     * Holds the seven string resource ids that fill the card for one tier: the title (also used as
     * the chip label), the subtitle, three bullets, and the free and member descriptions.
     */
    private static final class BenefitTier {
        final int titleRes;
        final int subRes;
        final int bullet1Res;
        final int bullet2Res;
        final int bullet3Res;
        final int freeRes;
        final int memberRes;

        BenefitTier(int titleRes, int subRes, int bullet1Res, int bullet2Res, int bullet3Res, int freeRes, int memberRes) {
            this.titleRes = titleRes;
            this.subRes = subRes;
            this.bullet1Res = bullet1Res;
            this.bullet2Res = bullet2Res;
            this.bullet3Res = bullet3Res;
            this.freeRes = freeRes;
            this.memberRes = memberRes;
        }
    }

    /**
     * Returns the position of tab in TAB_KEYS, ignoring case, or 1 for null or any unknown value;
     * for example "Export" gives 3, while "" or "vip" give 1.
     */
    private int parseTabIndex(String tab) {
        if (tab == null) {
            return 1;
        }
        for (int i = 0; i < TAB_KEYS.length; i++) {
            if (TAB_KEYS[i].equalsIgnoreCase(tab)) {
                return i;
            }
        }
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_benefit_v8);

        View btnBack = findViewById(R.id.btn_benefit_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        // A missing intent yields "" and a missing extra yields null; both fall through
        // parseTabIndex to index 1.
        String tab = getIntent() == null ? "" : getIntent().getStringExtra("benefit");
        selectedIndex = parseTabIndex(tab);
        // The chips must exist before selectTier runs, otherwise its highlight pass would find
        // only null slots and leave every chip unstyled.
        buildChips();
        selectTier(selectedIndex);

        View cta = findViewById(R.id.tv_benefit_cta);
        if (cta != null) {
            cta.setOnClickListener(v -> {
                // The course code is read when the button is tapped, not when the page is created,
                // so a value saved after the page opened is still used; an absent value is passed
                // as "".
                String courseCode = AppPreferences.getInstance().getStringOrDefault(
                        "user_choose_course_code", "");
                MemberOpenV9Activity.start(this, courseCode, "chapter", "历年真题");
            });
        }
    }

    /**
     * Does nothing if the layout has no chip row, which leaves chipViews all null. Clearing the
     * row first keeps the chips from doubling if this is called again.
     */
    private void buildChips() {
        LinearLayout row = findViewById(R.id.ll_benefit_chips);
        if (row == null) {
            return;
        }
        row.removeAllViews();
        for (int i = 0; i < TIERS.length; i++) {
            TextView chip = new TextView(this);
            chip.setText(TIERS[i].titleRes);
            chip.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_label));
            chip.setGravity(Gravity.CENTER);
            chip.setIncludeFontPadding(false);
            chip.setPadding(dp(9), dp(4), dp(9), dp(4));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(8);
            chip.setLayoutParams(lp);
            // Copied into a final local so each click lambda captures its own index.
            final int index = i;
            chip.setOnClickListener(v -> selectTier(index));
            chipViews[i] = chip;
            row.addView(chip);
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: with density 2.75, 9 dp is 24.75, and
     * adding 0.5 then truncating gives 25.
     */
    private int dp(int v) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (v * density + 0.5f);
    }

    /**
     * Ignores out-of-range indexes. Otherwise it updates selectedIndex and rebinds all card texts
     * from the tier. The chosen chip gets the "on" background and deep brand text color; every
     * other chip gets the champagne background and warm ink color.
     */
    private void selectTier(int index) {
        if (index < 0 || index >= TIERS.length) {
            return;
        }
        selectedIndex = index;
        BenefitTier tier = TIERS[index];
        bindText(R.id.tv_benefit_title, tier.titleRes);
        bindText(R.id.tv_benefit_sub, tier.subRes);
        bindText(R.id.tv_benefit_b1, tier.bullet1Res);
        bindText(R.id.tv_benefit_b2, tier.bullet2Res);
        bindText(R.id.tv_benefit_b3, tier.bullet3Res);
        bindText(R.id.tv_benefit_free, tier.freeRes);
        bindText(R.id.tv_benefit_member, tier.memberRes);
        for (int i = 0; i < chipViews.length; i++) {
            TextView chip = chipViews[i];
            if (chip == null) {
                continue;
            }
            if (i == index) {
                chip.setBackgroundResource(R.drawable.bg_tier_on_v9);
                chipViews[i].setTextColor(getResources().getColor(R.color.color_brand_deep));
            } else {
                chip.setBackgroundResource(R.drawable.bg_chip_champagne_v9);
                chipViews[i].setTextColor(getResources().getColor(R.color.color_warm_ink));
            }
        }
    }

    /**
     * A missing view is skipped, so a layout without one of the card fields still binds the rest.
     */
    private void bindText(int viewId, int resId) {
        TextView tv = findViewById(viewId);
        if (tv != null) {
            tv.setText(resId);
        }
    }
}
