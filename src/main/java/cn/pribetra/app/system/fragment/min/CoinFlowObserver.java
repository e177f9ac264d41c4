/*
 * Fills a vertical container with a coin transaction list when the request returns. A non-empty
 * result becomes one row per non-null item, each with a gold icon tile, a title mapped from the
 * item type, a detail line and a signed amount, separated by hairline dividers. A null or empty
 * list shows an empty-state block. Any error shows a message with a retry button that runs the
 * caller-supplied action. Both paths clear the container first, so a later call replaces what an
 * earlier one drew.
 */
package cn.pribetra.app.system.fragment.min;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.layout.LayoutApplier;
import cn.pribetra.app.entity.learn.CoinTransactionBean;
import cn.pribetra.app.uilts.LogUtils;

import network.DataObserver;

import io.reactivex.disposables.Disposable;

import java.util.List;

// Renders the coin transaction rows, or an empty/error state, into the container.
class CoinFlowObserver extends DataObserver<List<CoinTransactionBean>> {

    /**
     * Supplies the context, dp conversion, string lookup and time formatting used to build every
     * view.
     */
    final MinFragment fragment;
    final LinearLayout container;
    /**
     * Left margin in pixels between the icon tile and the text column of each row; it is used as
     * given, not passed through dp.
     */
    final int marginStart;
    final int verticalMargin;
    /**
     * Holder whose slot 0 is read only when the retry button is clicked, so the caller may fill or
     * replace it after this observer is built; a null slot makes the click do nothing.
     */
    final Runnable[] actions;

    CoinFlowObserver(MinFragment fragment, LinearLayout container, int marginStart, int verticalMargin, Runnable[] actions) {
        this.fragment = fragment;
        this.container = container;
        this.marginStart = marginStart;
        this.verticalMargin = verticalMargin;
        this.actions = actions;
    }

    /**
     * Passes non-null errors to the base handler, then draws the same error state that a network
     * failure gets.
     */
    @Override
    public void onError(Throwable e) {
        if (e != null) {
            super.onError(e);
        }
        onNetError(-1, null);
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    /**
     * Builds the error state: a bold line, a secondary line and a 40dp-tall retry button, centred
     * in a padded wrapper. An exception while building is logged and leaves the container as far
     * as it got, which may be empty since it is cleared first.
     */
    @Override
    public void onNetError(int code, String msg) {
        try {
            container.removeAllViews();
            LinearLayout wrapper = new LinearLayout(fragment.context);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            wrapper.setGravity(Gravity.CENTER);
            wrapper.setPadding(0, fragment.dp(24), 0, fragment.dp(24));

            TextView iconView = new TextView(fragment.context);
            iconView.setText(iconView.getContext().getString(R.string.copy_java_min_fragment_009));
            iconView.setTextSize(11.0f);
            iconView.setTypeface(null, Typeface.BOLD);
            iconView.setTextColor(fragment.context.getResources().getColor(R.color.color_text_main));
            iconView.setGravity(Gravity.CENTER);
            wrapper.addView(iconView);

            TextView titleView = new TextView(fragment.context);
            titleView.setText(titleView.getContext().getString(R.string.copy_java_min_fragment_010));
            titleView.setTextSize(11.0f);
            titleView.setTextColor(fragment.context.getResources().getColor(R.color.color_text_aux));
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(0, fragment.dp(4), 0, fragment.dp(10));
            wrapper.addView(titleView);

            TextView retryView = new TextView(fragment.context);
            retryView.setText(retryView.getContext().getString(R.string.copy_java_min_fragment_011));
            retryView.setTextSize(13.0f);
            retryView.setTypeface(null, Typeface.BOLD);
            retryView.setTextColor(fragment.context.getResources().getColor(R.color.color_text_sub));
            retryView.setGravity(Gravity.CENTER);
            retryView.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_v2);
            retryView.setPadding(fragment.dp(18), 0, fragment.dp(18), 0);
            // The click goes through runSafely, so a missing or failing retry action cannot throw
            // out of the click handler.
            retryView.setOnClickListener(v -> runSafely(actions, v));
            wrapper.addView(retryView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    fragment.dp(40)
            ));
            container.addView(wrapper);
        } catch (Exception ignored) {
            LogUtils.logIgnored(ignored);
        }
    }

    /**
     * Null and empty lists both get the empty state and return early; otherwise divider and row
     * pairs are appended in list order.
     */
    @Override
    public void onSuccess(List<CoinTransactionBean> transactions) {
        try {
            // Cleared up front so a refresh replaces the rows of an earlier result instead of
            // appending to them.
            container.removeAllViews();
            if (transactions == null || transactions.isEmpty()) {
                LinearLayout emptyWrapper = new LinearLayout(fragment.context);
                emptyWrapper.setOrientation(LinearLayout.VERTICAL);
                emptyWrapper.setGravity(Gravity.CENTER_HORIZONTAL);
                emptyWrapper.setPadding(0, fragment.dp(26), 0, fragment.dp(26));

                ImageView emptyIcon = new ImageView(fragment.context);
                emptyIcon.setImageResource(R.drawable.ic_coin_gold_v2);
                emptyIcon.setAlpha(0.55f);
                emptyWrapper.addView(emptyIcon, new LinearLayout.LayoutParams(fragment.dp(40), fragment.dp(40)));

                TextView emptyTitle = new TextView(fragment.context);
                emptyTitle.setText(emptyTitle.getContext().getString(R.string.copy_java_min_fragment_007));
                emptyTitle.setTextSize(11.0f);
                emptyTitle.setTypeface(null, Typeface.BOLD);
                emptyTitle.setTextColor(fragment.context.getResources().getColor(R.color.color_text_main));
                emptyTitle.setGravity(Gravity.CENTER);
                emptyTitle.setPadding(0, fragment.dp(10), 0, 0);
                emptyWrapper.addView(emptyTitle);

                TextView emptyDesc = new TextView(fragment.context);
                emptyDesc.setText(emptyDesc.getContext().getString(R.string.copy_java_min_fragment_008));
                emptyDesc.setTextSize(11.0f);
                emptyDesc.setTextColor(fragment.context.getResources().getColor(R.color.color_text_aux));
                emptyDesc.setGravity(Gravity.CENTER);
                emptyDesc.setPadding(0, fragment.dp(4), 0, 0);
                emptyWrapper.addView(emptyDesc);
                container.addView(emptyWrapper, new LinearLayout.LayoutParams(-1, -2));
                return;
            }

            // Tracks whether a row has been added yet; null items are skipped before it changes,
            // so the first visible row never gets a divider above it.
            boolean first = true;
            for (CoinTransactionBean item : transactions) {
                if (item == null) {
                    continue;
                }

                // A null type falls back to a fixed label that matches none of the keywords below,
                // so it ends in the last branch as that label after the fixed prefix.
                String rawType = item.getType() == null ? "明细" : item.getType();
                int amount = item.getAmount();
                // Only non-negative amounts get an explicit plus, and negative ints print their
                // own minus, so 5 shows as +5, 0 as +0 and -3 as -3.
                String amountText = amount >= 0 ? "+" : "";
                String title;
                // Branches are checked in order and the first substring match wins, so a type
                // containing both "sign" and "exchange" gets the sign-in title. Most branches
                // accept an English keyword or its Chinese counterpart; the last two match English
                // only. Only the newbie title comes from a string resource, and unmatched types
                // are shown raw after a fixed prefix.
                if (rawType.contains("sign") || rawType.contains("签到")) {
                    title = "签到奖励";
                } else if (rawType.contains("task") || rawType.contains("任务")) {
                    title = "领币奖励";
                } else if (rawType.contains("recharge") || rawType.contains("充值")) {
                    title = "学币充值";
                } else if (rawType.contains("exchange") || rawType.contains("兑换")) {
                    title = "商城兑换";
                } else if (rawType.contains("earn_invite")) {
                    title = "邀请奖励";
                } else if (rawType.contains("newbie")) {
                    title = fragment.context.getString(R.string.copy_coin_flow_type_newbie);
                } else {
                    title = "学币" + rawType;
                }

                LinearLayout row = new LinearLayout(fragment.context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);

                LinearLayout iconBox = new LinearLayout(fragment.context);
                iconBox.setOrientation(LinearLayout.HORIZONTAL);
                iconBox.setGravity(Gravity.CENTER);
                // Gold gradient from top-left to bottom-right with 9dp rounded corners behind the
                // coin icon; the tile and icon sizes come from LayoutApplier in dp.
                GradientDrawable iconBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                        fragment.context.getResources().getColor(R.color.color_gold_light),
                        fragment.context.getResources().getColor(R.color.color_gold_mid)
                });
                iconBg.setCornerRadius(fragment.dp(9));
                iconBox.setBackground(iconBg);

                ImageView iconView = new ImageView(fragment.context);
                iconView.setImageResource(R.drawable.ic_coin_gold_v2);
                iconBox.addView(iconView, new LinearLayout.LayoutParams(fragment.dp(LayoutApplier.tileIconDp()), fragment.dp(LayoutApplier.tileIconDp())));
                row.addView(iconBox, new LinearLayout.LayoutParams(fragment.dp(LayoutApplier.tileDp()), fragment.dp(LayoutApplier.tileDp())));

                LinearLayout textBox = new LinearLayout(fragment.context);
                textBox.setOrientation(LinearLayout.VERTICAL);

                TextView titleView = new TextView(fragment.context);
                titleView.setText(title);
                titleView.setTextSize(11.0f);
                titleView.setTextColor(fragment.context.getResources().getColor(R.color.color_text_main));
                titleView.setTypeface(null, Typeface.BOLD);
                textBox.addView(titleView);

                // Joins the formatted creation time and the reference number with a middle dot,
                // skipping any part that is null or empty; a refId alone gives the ref label and
                // id with no leading separator.
                StringBuilder detail = new StringBuilder();
                if (item.getCreatedAt() != null && !item.getCreatedAt().isEmpty()) {
                    detail.append(MinFragment.formatServerTime(item.getCreatedAt()));
                }
                if (item.getRefId() != null && !item.getRefId().isEmpty()) {
                    if (detail.length() > 0) {
                        detail.append(" · ");
                    }
                    detail.append("单号 ").append(item.getRefId());
                }

                TextView detailView = new TextView(fragment.context);
                // When both parts are missing, the detail line falls back to a string resource
                // instead of staying blank.
                detailView.setText(detail.length() == 0 ? fragment.getString(R.string.copy_java_min_fragment_077) : detail.toString());
                detailView.setTextSize(11.0f);
                detailView.setTextColor(fragment.context.getResources().getColor(R.color.color_text_aux));
                detailView.setPadding(0, fragment.dp(2), 0, 0);
                textBox.addView(detailView);

                // Zero width with weight 1 lets the text column take all the space left after the
                // icon tile, which pushes the amount to the right edge.
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                textParams.leftMargin = marginStart;
                row.addView(textBox, textParams);

                TextView amountView = new TextView(fragment.context);
                amountView.setText(amountText + amount + " " + fragment.getString(R.string.copy_coin_unit));
                amountView.setTextSize(13.0f);
                amountView.setTypeface(null, Typeface.BOLD);
                // The colour follows the same sign rule as the plus prefix: success colour for
                // zero and above, main text colour below zero.
                amountView.setTextColor(amount >= 0
                        ? fragment.context.getResources().getColor(R.color.color_score_success)
                        : fragment.context.getResources().getColor(R.color.color_text_main));
                row.addView(amountView);

                // Dividers go only between rows, so N visible rows get N-1 dividers, each 1dp tall
                // and inset 38dp from the left.
                if (!first) {
                    View divider = new View(fragment.context);
                    divider.setBackgroundColor(fragment.context.getResources().getColor(R.color.color_hairline));
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, fragment.dp(1));
                    dividerParams.leftMargin = fragment.dp(38);
                    container.addView(divider, dividerParams);
                }

                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.topMargin = verticalMargin;
                rowParams.bottomMargin = verticalMargin;
                container.addView(row, rowParams);
                first = false;
            }
        } catch (Exception ignored) {
            // A failure partway through the loop is logged and leaves the rows built so far in the
            // container.
            LogUtils.logIgnored(ignored);
        }
    }

    @Override
    public void onFinal() {
    }

    /**
     * Runs the action in slot 0 only if one is set, and logs any exception it throws instead of
     * rethrowing it.
     */
    private static void runSafely(Runnable[] actions, View v) {
        try {
            if (actions[0] != null) {
                actions[0].run();
            }
        } catch (Exception ignored) {
            LogUtils.logIgnored(ignored);
        }
    }
}
