/*
 * Shows the detail page for a single member right, built entirely in code from the intent extras
 * right_name, unlock_level, cur_level and category. onCreate appends four cards to the root layout
 * in order: a title with a level pill, a category description, the places where the right can be
 * used, and a footer note, all made with the createCard and text helpers. Only the content and
 * service categories get clickable rows. Each row carries a destination number that onNavClick
 * turns into an activity launch.
 */
package cn.pribetra.app.system.activity.info;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.FeedbackActivity;
import cn.pribetra.app.system.activity.base.AppContext;
import cn.pribetra.app.system.activity.rhyme.KoujueReciteActivity;
import cn.pribetra.app.uilts.StatusBarPadding;
import cn.pribetra.app.uilts.LogUtils;

/**
 * 单项会员权益详情页，界面全部由代码构建：
 *   ① 标题卡：权益名 + 等级档（来自 cur_level / unlock_level）
 *   ② 权益是什么：category 对应一句描述
 *   ③ 去哪儿用：按 category 给出可点落点；无落点时显示说明
 *   ④ 底部说明卡
 */
public class MemberRightDetailActivity extends AppContext {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_right_detail);
        ((ImageView) findViewById(R.id.img_member_right_detail_back))
                .setOnClickListener(v -> onBackClick(v));

        StatusBarPadding.applyTopSafeArea(this);

        // The cast requires the root to be a LinearLayout, which matches the
        // LinearLayout.LayoutParams that each card sets.
        final LinearLayout root = (LinearLayout) findViewById(R.id.ll_member_right_detail_root);
        final Intent intent = getIntent();
        // Missing extras fall back to a null name and level 0. The content category is used only
        // when there is no intent at all; an intent without a category yields null.
        final String rightName = intent == null ? null : intent.getStringExtra("right_name");
        final int unlockLevel = intent == null ? 0 : intent.getIntExtra("unlock_level", 0);
        final int curLevel = intent == null ? 0 : intent.getIntExtra("cur_level", 0);
        // describeCategory describes a null category as content, but null matches neither branch
        // of the where-card, so that card shows the no-landing note.
        final String category = intent == null ? "content" : intent.getStringExtra("category");

        // ① 标题卡 —— 权益名 + 等级档
        final LinearLayout titleCard = createCard();
        // A null right name falls back to the generic page title.
        titleCard.addView(createTitleText(rightName != null ? rightName
                : getString(R.string.member_right_detail_title)));
        final LinearLayout lvlRow = new LinearLayout(this);
        lvlRow.setOrientation(LinearLayout.HORIZONTAL);
        final LinearLayout.LayoutParams lvlLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lvlLp.topMargin = dp(8);
        lvlRow.setLayoutParams(lvlLp);
        // Unlocking needs a positive unlock level that the current level has reached. Unlock 3
        // with current 4 shows the current-level pill; unlock 0 always shows the locked pill with
        // level 0.
        final boolean unlocked = unlockLevel > 0 && curLevel >= unlockLevel;
        final String lvTxt = unlocked
                ? getString(R.string.member_right_detail_cur_fmt, curLevel)
                : getString(R.string.member_right_detail_lock_fmt, unlockLevel);
        lvlRow.addView(createPill(lvTxt, unlocked));
        titleCard.addView(lvlRow);
        root.addView(titleCard);

        // ② 权益是什么 —— category 对应一句话
        final LinearLayout whatCard = createCard();
        whatCard.addView(createTitleText(getString(R.string.member_right_detail_what)));
        whatCard.addView(createSubText(describeCategory(category)));
        root.addView(whatCard);

        // ③ 去哪儿用 —— 可点落点；无落点时显示说明
        final LinearLayout whereCard = createCard();
        whereCard.addView(createTitleText(getString(R.string.member_right_detail_where)));
        // Counts the rows added. The count decides whether the no-landing note appears and is
        // logged as wired.
        int landings = 0;
        if ("content".equals(category)) {
            // onNavClick reads the destination numbers: 1 opens MainActivity, 2 the recite page
            // and 3 the feedback page.
            whereCard.addView(createNavRow(getString(R.string.member_right_detail_go_qb),
                    getString(R.string.member_right_detail_go_qb_sub), 1));
            whereCard.addView(createNavRow(getString(R.string.member_right_detail_go_rhyme),
                    getString(R.string.member_right_detail_go_rhyme_sub), 2));
            landings = 2;
        } else if ("service".equals(category)) {
            whereCard.addView(createNavRow(getString(R.string.member_right_detail_go_service),
                    getString(R.string.member_right_detail_go_service_sub), 3));
            landings = 1;
        }
        if (landings == 0) {
            whereCard.addView(createSubText(getString(R.string.member_right_detail_where_none)));
        }
        root.addView(whereCard);

        // ④ 底部说明卡
        final LinearLayout footCard = createCard();
        footCard.addView(createSubText(getString(R.string.member_right_detail_foot)));
        root.addView(footCard);

        // 轨迹打点
        Log.e("yhzj", "MEMBER_RIGHT_DETAIL right=" + rightName
                + " cat=" + category
                + " unlock=" + unlockLevel + " cur=" + curLevel
                + " wired=" + landings);
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * 落点跳转：2 → KoujueReciteActivity；3 → FeedbackActivity；
     * 其余 → MainActivity（CLEAR_TOP | SINGLE_TOP）。
     */
    private void onNavClick(int dest, View v) {
        // Any error from building or starting the intent is caught and logged, and this page stays
        // open. The trace log is written only after a successful start.
        try {
            Intent intent;
            if (dest == 2) {
                intent = new Intent(this, KoujueReciteActivity.class);
            } else if (dest == 3) {
                intent = new Intent(this, FeedbackActivity.class);
            } else {
                intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instance and finishes
                // the activities above it instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            startActivity(intent);
            // 轨迹打点
            Log.e("yhzj", "MEMBER_RIGHT_DETAIL_GO dest=" + dest);
        } catch (Throwable e) {
            LogUtils.logError(e);
        }
    }

    /**
     * Builds a centred TextView. The size is applied in pixels because getDimension has already
     * converted the dp or sp value to pixels.
     */
    private TextView createText(String text, int colorRes, int sizeRes, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(getResources().getColor(colorRes));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(sizeRes));
        tv.setGravity(Gravity.CENTER);
        if (bold) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return tv;
    }

    /** 左对齐 TextView */
    private TextView createLeftText(String text, int colorRes, int sizeRes, boolean bold) {
        TextView tv = createText(text, colorRes, sizeRes, bold);
        tv.setGravity(Gravity.START);
        return tv;
    }

    /** 卡片容器 —— 竖向排列，带衬底、内边距与外边距 */
    private LinearLayout createCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_vip_card_gold_a6);
        // Padding and margins come from dimension resources in pixels. The layout params assume
        // the card is added to a vertical LinearLayout.
        int gap = (int) getResources().getDimension(R.dimen.gap_card_in);
        card.setPadding(gap, gap, gap, gap);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = (int) getResources().getDimension(R.dimen.gap_page);
        lp.topMargin = (int) getResources().getDimension(R.dimen.gap_card_gap);
        card.setLayoutParams(lp);
        return card;
    }

    /** 段级标题 —— 主色加粗 */
    private TextView createTitleText(String text) {
        return createLeftText(text, R.color.color_text_main, R.dimen.ts_module, true);
    }

    /** 说明段 —— 次色 6dp top */
    private TextView createSubText(String text) {
        TextView tv = createLeftText(text, R.color.color_text_sub, R.dimen.ts_aux, false);
        // Top-only padding of 6dp separates the text from whatever comes before it.
        tv.setPadding(0, dp(6), 0, 0);
        return tv;
    }

    /** 等级档 pill —— 已解锁与未解锁用不同字色和底 */
    private TextView createPill(String text, boolean active) {
        TextView pill = createText(text,
                active ? R.color.color_brand_deep : R.color.color_text_aux,
                R.dimen.ts_label, true);
        pill.setBackgroundResource(active ? R.drawable.bg_member_pill_rose : R.drawable.bg_member_note_card);
        pill.setPadding(dp(12), dp(4), dp(12), dp(4));
        return pill;
    }

    /**
     * Converts dp to pixels and adds 0.5 to round: at density 2.75, dp(6) is 16.5 + 0.5 = 17.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /** 落点目的地行 —— 标题 + 副标题，右侧箭头，点击按 dest 跳转 */
    private View createNavRow(String title, String sub, int dest) {
        RelativeLayout wrap = new RelativeLayout(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. LinearLayout params are used because the
        // row is added to a card, which is a LinearLayout.
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(-1, -2);
        wlp.topMargin = dp(12);
        wrap.setLayoutParams(wlp);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(createLeftText(title, R.color.color_text_main, R.dimen.ts_body, true));
        col.addView(createLeftText(sub, R.color.color_text_aux, R.dimen.ts_label, false));
        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(-1, -2);
        clp.addRule(RelativeLayout.ALIGN_PARENT_START);
        clp.addRule(RelativeLayout.CENTER_VERTICAL);
        wrap.addView(col, clp);
        // The caret is pinned to the end and the text column to the start, both centred
        // vertically.
        TextView caret = createText("›", R.color.color_text_muted, R.dimen.ts_module, false);
        RelativeLayout.LayoutParams carlp = new RelativeLayout.LayoutParams(-2, -2);
        carlp.addRule(RelativeLayout.ALIGN_PARENT_END);
        carlp.addRule(RelativeLayout.CENTER_VERTICAL);
        wrap.addView(caret, carlp);
        // The whole row, not only the caret, is the click target, and the lambda captures dest.
        wrap.setClickable(true);
        wrap.setFocusable(true);
        wrap.setOnClickListener(v -> onNavClick(dest, v));
        return wrap;
    }

    /**
     * category → 一句描述：quota / service / identity 各有其文案，其余按 content 处理。
     */
    private String describeCategory(String category) {
        // Unknown and null categories fall through to the content description.
        if ("quota".equals(category)) return getString(R.string.member_right_detail_quota_what);
        if ("service".equals(category)) return getString(R.string.member_right_detail_service_what);
        if ("identity".equals(category)) return getString(R.string.member_right_detail_identity_what);
        return getString(R.string.member_right_detail_content_what);
    }
}
