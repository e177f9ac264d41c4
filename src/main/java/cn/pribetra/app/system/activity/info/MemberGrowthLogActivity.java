/*
 * Shows the growth history page as a fixed empty state: a card with an icon tile, a title, a
 * subtitle and a button that returns to the main screen so the user can answer questions and earn
 * growth. No records are loaded. The card is built entirely in onCreate and added to the root
 * layout after the top safe-area padding is applied. The button brings back an existing
 * MainActivity rather than stacking a new one.
 */
package cn.pribetra.app.system.activity.info;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.container.icon.IconRegistry;
import cn.pribetra.app.container.layout.LayoutApplier;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.uilts.StatusBarPadding;
import cn.pribetra.app.uilts.LogUtils;

/**
 * 等级履历页：
 * - 显示成长记录的空状态引导
 * - 引导底部一个 CTA 跳首页去刷题增加成长值
 */
public class MemberGrowthLogActivity extends ThemedAppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_growth_log);
        ((ImageView) findViewById(R.id.img_member_growth_back)).setOnClickListener(v -> onBackClick(v));
        StatusBarPadding.applyTopSafeArea(this);
        ViewGroup root = findViewById(R.id.ll_member_growth_root);

        // Content is centered horizontally. Vertical padding is a fixed 32 dp, while side padding
        // comes from the card-inner dimension.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackgroundResource(R.drawable.bg_vip_card_gold_a6);
        int pad = (int) getResources().getDimension(R.dimen.gap_card_in);
        card.setPadding(pad, dp(32), pad, dp(32));
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.topMargin = dp(24);
        cardLp.leftMargin = (int) getResources().getDimension(R.dimen.gap_page);
        cardLp.rightMargin = (int) getResources().getDimension(R.dimen.gap_page);
        card.setLayoutParams(cardLp);

        // 图标
        LinearLayout iconWrap = new LinearLayout(this);
        iconWrap.setGravity(Gravity.CENTER);
        iconWrap.setBackgroundResource(R.drawable.bg_tile_v2);
        ImageView ic = new ImageView(this);
        // The icon is looked up by key; when the registry returns 0 the ImageView stays empty and
        // untinted, but the tile is still drawn.
        int res = IconRegistry.resOf("vip_rights_report");
        if (res != 0) {
            ic.setImageResource(res);
            ic.setColorFilter(getResources().getColor(R.color.color_brand));
        }
        // Tile and icon sizes from LayoutApplier are treated as dp and converted to pixels here;
        // the icon is centered inside its tile.
        int tile = LayoutApplier.tileDp();
        int icon = LayoutApplier.tileIconDp();
        LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(dp(icon), dp(icon));
        iconWrap.addView(ic, iLp);
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(dp(tile), dp(tile));
        card.addView(iconWrap, tLp);

        // 文案
        TextView t1 = makeText(getString(R.string.member_growth_empty_title), R.color.color_text_main, R.dimen.ts_module, true);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.topMargin = dp(14);
        card.addView(t1, lp1);

        TextView t2 = makeText(getString(R.string.member_growth_empty_sub), R.color.color_text_aux, R.dimen.ts_aux, false);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.topMargin = dp(6);
        card.addView(t2, lp2);

        // Fixed 44 dp height with 24 dp side padding; the width wraps the text.
        TextView cta = makeText(getString(R.string.member_growth_empty_cta), R.color.color_brand_deep, R.dimen.ts_body, true);
        cta.setBackgroundResource(R.drawable.bg_btn_vip_cta_a6);
        cta.setPadding(dp(24), 0, dp(24), 0);
        LinearLayout.LayoutParams ctaLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
        ctaLp.topMargin = dp(18);
        cta.setClickable(true);
        cta.setFocusable(true);
        cta.setOnClickListener(v -> onCtaClick(v));
        card.addView(cta, ctaLp);

        root.addView(card);
        Log.e("yhzj", "MEMBER_GROWTH_LOG render empty=1");
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Logs the tap, then opens MainActivity. SINGLE_TOP with CLEAR_TOP reuses an existing instance
     * and closes the activities above it, and any failure to start is logged and ignored.
     */
    private void onCtaClick(View view) {
        Log.e("yhzj", "MEMBER_GROWTH_LOG cta question_bank");
        try {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * Creates centered text with its pixel size read from a dimension resource and an optional
     * default bold typeface.
     */
    private TextView makeText(String text, int colorRes, int sizePixelRes, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(getResources().getColor(colorRes));
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(sizePixelRes));
        tv.setGravity(Gravity.CENTER);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    /**
     * Rounds dp to the nearest pixel: at density 2.5, 6 dp is 15.0, and adding 0.5 then truncating
     * gives 15.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
