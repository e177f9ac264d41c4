/*
 * Builds and shows the coin exchange store dialog when the goods list arrives, acting as the
 * network callback for that request. onSuccess assembles the whole view tree in code: a header
 * with records, rules and close entries, a balance bar with a recharge link, a fixed-height
 * scrolling list of item rows, and a bottom button. It then wraps the tree in an AlertDialog,
 * shows it, and only after that requests the coin balance. The one-element mineCoin array starts
 * at -1 and is handed both to CoinBalanceObserver and to every row's click handler. An empty list,
 * a failure while building, or a network error each ends in a short toast instead of a dialog.
 */
package cn.pribetra.app.system.fragment.min;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.container.layout.LayoutApplier;
import cn.pribetra.app.entity.learn.CoinExchangeBean;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;
import cn.pribetra.app.uilts.GlassToast;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.List;

/*package*/ class CoinExchangeObserver extends DataObserver<List<CoinExchangeBean>> {
        /**
         * Used for toasts, the dialog builder, string lookups and the activity passed on to
         * exchange and rules flows. View construction uses the fragment's own activity instead.
         */
        final Activity activity;
        /**
         * Supplies dp conversion, view construction context, userId for the balance request,
         * string formatting and the exchange confirmation and rules flows.
         */
        final MinFragment fragment;

        /**
         * Only stores both references; nothing is built until onSuccess runs.
         */
        CoinExchangeObserver(MinFragment fragment, Activity activity) {
            this.fragment = fragment;
            this.activity = activity;
        }

        /**
         * The Disposable is not kept, so this observer gives no way to cancel the goods request.
         */
        @Override
        public void onSubscribe(Disposable d) { }

        /**
         * Everything below runs inside one try block, so an exception at any step is logged and
         * turned into the failure toast by the catch at the end.
         */
        @Override
        public void onSuccess(List<CoinExchangeBean> goods) {
            // 兑换商店弹框:头部 / 余额横条(+充值)/ 可滚动商品列表 / 底部按钮
            try {
                // A null or empty list shows the "nothing to exchange" style toast and builds no
                // dialog at all.
                if (goods == null || goods.isEmpty()) {
                    Toast.makeText(activity, activity.getString(R.string.copy_java_min_fragment_061), Toast.LENGTH_SHORT).show();
                    return;
                }
                // ─── 样式常量(紧凑) ───
                final int pL = fragment.dp(16);          // 弹框水平内边距
                fragment.dp(14);
                final int pB = fragment.dp(12);          // 弹框上下内边距 / 通用间距
                fragment.dp(10);
                final int coinsPad = fragment.dp(8);     // 小间距
                // An array is used because lambdas and the balance observer need one shared,
                // mutable slot, and a plain local long could not be reassigned from inside a
                // lambda. Any negative value makes row clicks skip the balance check.
                final long[] mineCoin = new long[]{-1L}; // 金币余额,-1 表示尚未加载

                // ─── 外壳 ───
                LinearLayout root = new LinearLayout(fragment.activity);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setPadding(pL, pB, pL, pB);

                // ─── 头部(两端对齐:标题左边 + ×关闭右边) ───
                LinearLayout header = new LinearLayout(fragment.activity);
                header.setOrientation(LinearLayout.HORIZONTAL);
                header.setGravity(Gravity.CENTER_VERTICAL);

                TextView title = new TextView(fragment.activity);
                title.setText(title.getContext().getString(R.string.copy_java_min_fragment_027));
                title.setTextSize(14);
                title.setTextColor(fragment.activity.getResources().getColor(R.color.color_text_main));
                title.setTypeface(null, android.graphics.Typeface.BOLD);
                // Width 0 with weight 1 gives the title all leftover space, which pushes records,
                // rules and the close icon to the right end of the header.
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1F);
                header.addView(title, tlp);

                // 历史兑换入口
                TextView records = new TextView(fragment.activity);
                records.setText(UiLabels.copy2(activity, "mine_page", "view.copy_coin_records_entry", R.string.copy_coin_records_entry));
                records.setTextSize(11);
                records.setTextColor(fragment.activity.getResources().getColor(R.color.color_text_aux));
                records.setPadding(fragment.dp(8), fragment.dp(4), fragment.dp(10), fragment.dp(4));
                records.setClickable(true);
                records.setOnClickListener(new RetryClickListener(this));
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.rightMargin = fragment.dp(4);
                header.addView(records, rlp);

                // 兑换规则入口
                TextView rules = new TextView(fragment.activity);
                rules.setText(UiLabels.copy2(activity, "mine_page", "view.copy_coin_rules_entry", R.string.copy_task2_rules_entry));
                rules.setTextSize(11);
                rules.setTextColor(fragment.activity.getResources().getColor(R.color.color_text_aux));
                rules.setPadding(fragment.dp(8), fragment.dp(4), fragment.dp(10), fragment.dp(4));
                rules.setClickable(true);
                // The rules entry gets its click listener later, next to the dialog's own
                // listeners, once the dialog exists.
                LinearLayout.LayoutParams rpl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rpl.rightMargin = fragment.dp(8);
                header.addView(rules, rpl);

                // × 关闭按钮
                ImageView close = new ImageView(fragment.activity);
                close.setImageResource(R.drawable.ic_close_v2);
                close.setColorFilter(fragment.activity.getResources().getColor(R.color.color_text_aux));
                close.setPadding(0, fragment.dp(4), 0, fragment.dp(4));
                // The close icon gets no listener here because dismissing needs the dialog
                // reference, which is only created further down.
                header.addView(close, new LinearLayout.LayoutParams(
                        fragment.dp(20), fragment.dp(20)));
                root.addView(header);

                // ─── 分割线 ───
                View div0 = new View(fragment.activity);
                div0.setBackgroundColor(fragment.activity.getResources().getColor(R.color.color_hairline));
                LinearLayout.LayoutParams divLp0 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, fragment.dp(1));
                // The small margin sits above the hairline and the larger common spacing below it,
                // separating the header from the balance bar.
                divLp0.topMargin = coinsPad;
                divLp0.bottomMargin = pB;
                root.addView(div0, divLp0);

                // 金币余额横条 — hint(左) + 数值 + 充值(右)
                LinearLayout coinsBar = new LinearLayout(fragment.activity);
                coinsBar.setOrientation(LinearLayout.HORIZONTAL);
                coinsBar.setGravity(Gravity.CENTER_VERTICAL);
                coinsBar.setPadding(pB, fragment.dp(9), pB, fragment.dp(9));
                // Two-color diagonal gradient from top-left to bottom-right; together with the
                // 12dp corners and 1dp hairline stroke it gives the balance bar its card look.
                android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                        new int[]{
                                fragment.activity.getResources().getColor(R.color.white),
                                fragment.activity.getResources().getColor(R.color.color_surface_card)
                        });
                bg.setCornerRadius(fragment.dp(12));
                bg.setStroke(fragment.dp(1), fragment.activity.getResources().getColor(R.color.color_hairline));
                coinsBar.setBackground(bg);

                // 左:提示文案
                TextView coinsHint = new TextView(fragment.activity);
                coinsHint.setText(coinsHint.getContext().getString(R.string.copy_java_min_fragment_028));
                coinsHint.setTextSize(11);
                coinsHint.setTextColor(fragment.activity.getResources().getColor(R.color.color_text_aux));
                coinsBar.addView(coinsHint, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // 中:金币余额数值,14sp 粗体,异步加载
                TextView coinsCount = new TextView(fragment.activity);
                // Placeholder shown until the balance arrives; this same TextView is passed to
                // CoinBalanceObserver when the balance request is made.
                coinsCount.setText("--");
                coinsCount.setTextSize(14);
                coinsCount.setTypeface(null, android.graphics.Typeface.BOLD);
                coinsCount.setTextColor(fragment.activity.getResources().getColor(R.color.color_gold_deep));
                LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                countLp.leftMargin = coinsPad;
                coinsBar.addView(coinsCount, countLp);

                // 充值(右:去充值 → 跳充值中心 Activity)
                TextView recharge = new TextView(fragment.activity);
                recharge.setText(this.fragment.getString(R.string.copy_mine_coin_recharge_entry));
                recharge.setTextSize(11);
                recharge.setTypeface(null, android.graphics.Typeface.BOLD);
                recharge.setTextColor(fragment.activity.getResources().getColor(R.color.color_brand_deep));
                recharge.setGravity(Gravity.END);
                recharge.setPadding(coinsPad, fragment.dp(4), fragment.dp(4), fragment.dp(4));
                // Width 0 with weight 1 makes the recharge text fill the rest of the bar, and
                // Gravity.END pushes its text to the right edge while the hint and count stay at
                // the left.
                recharge.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
                // Opens the recharge screen without dismissing the store dialog.
                recharge.setOnClickListener(v -> startRecharge(v));
                coinsBar.addView(recharge);
                root.addView(coinsBar);

                // ─── 可滚动兑换列表(设固定高度,内容超出自动滚动)───
                LinearLayout content = new LinearLayout(fragment.activity);
                content.setOrientation(LinearLayout.VERTICAL);
                // A ScrollView takes a single child, so every row and divider goes into the
                // vertical content layout instead of the ScrollView itself.
                ScrollView sv = new ScrollView(fragment.activity);
                sv.addView(content, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The fixed 260dp height caps the dialog's size no matter how many items there
                // are; a longer list scrolls inside this area.
                LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, fragment.dp(260));
                svLp.topMargin = pB;
                root.addView(sv, svLp);

                // ─── 填充商品行 ───
                boolean isFirst = true;
                for (int i = 0; i < goods.size(); i++) {
                    CoinExchangeBean g = goods.get(i);
                    if (g == null) continue;
                        if (!isFirst) {
                            // 行间分割线
                            View div = new View(fragment.activity);
                            div.setBackgroundColor(fragment.activity.getResources().getColor(R.color.color_hairline));
                            LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, fragment.dp(1));
                            // The divider is indented from the left rather than spanning the full
                            // row width.
                            divLp.leftMargin = fragment.dp(52);
                            content.addView(div, divLp);
                        }
                        isFirst = false;
                        LinearLayout row = new LinearLayout(fragment.activity);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setGravity(Gravity.CENTER_VERTICAL);

                        // 左:渐变底块 + 文档图标
                        LinearLayout iconWrap = new LinearLayout(fragment.activity);
                        iconWrap.setOrientation(LinearLayout.HORIZONTAL);
                        iconWrap.setGravity(Gravity.CENTER);
                        // Each row's icon sits on a rounded diagonal gradient tile, built per row
                        // because a drawable instance is given to a single view here.
                        android.graphics.drawable.GradientDrawable iconBg = new android.graphics.drawable.GradientDrawable(
                                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                                new int[]{
                                        fragment.activity.getResources().getColor(R.color.color_brand_soft),
                                        fragment.activity.getResources().getColor(R.color.color_brand_soft_b)
                                });
                        iconBg.setCornerRadius(fragment.dp(12));
                        iconWrap.setBackground(iconBg);
                        ImageView iconImg = new ImageView(fragment.activity);
                        iconImg.setImageResource(R.drawable.ic_doc_v2);
                        // Icon and tile sizes come from LayoutApplier in dp and are converted
                        // through the fragment, so the same row layout can be resized from that
                        // one place.
                        iconWrap.addView(iconImg, new LinearLayout.LayoutParams(
                                fragment.dp(LayoutApplier.tileIconDp()), fragment.dp(LayoutApplier.tileIconDp())));
                        row.addView(iconWrap, new LinearLayout.LayoutParams(
                                fragment.dp(LayoutApplier.tileDp()), fragment.dp(LayoutApplier.tileDp())));

                        // 中:名称 + 说明
                        LinearLayout mid = new LinearLayout(fragment.activity);
                        mid.setOrientation(LinearLayout.VERTICAL);
                        TextView nm = new TextView(fragment.activity);
                        nm.setText(g.getName());
                        nm.setTextSize(11);
                        nm.setTextColor(fragment.activity.getResources().getColor(R.color.color_text_main));
                        nm.setTypeface(null, android.graphics.Typeface.BOLD);
                        mid.addView(nm);
                        // The description line is added only when it has non-blank text, and it is
                        // shown trimmed. Otherwise the row shows just the name.
                        String tip = g.getDescText();
                        if (tip != null && !tip.trim().isEmpty()) {
                            TextView sub = new TextView(fragment.activity);
                            sub.setText(tip.trim());
                            sub.setTextSize(11);
                            sub.setTextColor(fragment.activity.getResources().getColor(R.color.color_text_aux));
                            sub.setPadding(0, fragment.dp(2), 0, 0);
                            mid.addView(sub);
                        }
                        LinearLayout.LayoutParams midLp = new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
                        midLp.leftMargin = pB;
                        row.addView(mid, midLp);

                        // 右:所需金币(+参考价)+ 日限 + VIP 专属标记
                        LinearLayout right = new LinearLayout(fragment.activity);
                        right.setOrientation(LinearLayout.VERTICAL);
                        right.setGravity(Gravity.END);
                        TextView cost = new TextView(fragment.activity);
                        // Cost text is the coin cost, a space and the unit string. When refPrice
                        // is positive, two spaces and the formatted reference price are appended,
                        // so cost 100 with refPrice 5 reads "100 <unit>  <ref text for 5>".
                        String costText = g.getCoinCost() + " " + fragment.getString(R.string.copy_coin_unit);
                        if (g.getRefPrice() > 0) {
                            costText += "  " + fragment.getString(R.string.copy_coin_exchange_ref_fmt, g.getRefPrice());
                        }
                        cost.setText(costText);
                        cost.setTextSize(11);
                        cost.setTypeface(null, android.graphics.Typeface.BOLD);
                        cost.setTextColor(fragment.activity.getResources().getColor(R.color.color_gold_deep));
                        right.addView(cost);
                        // A daily limit of zero or below adds no line, so only positive limits are
                        // shown.
                        if (g.getDailyLimit() > 0) {
                            TextView limit = new TextView(fragment.activity);
                            limit.setText(fragment.getString(R.string.copy_coin_exchange_limit_fmt, g.getDailyLimit()));
                            limit.setTextSize(11);
                            limit.setTextColor(fragment.activity.getResources().getColor(R.color.color_text_aux));
                            limit.setPadding(0, fragment.dp(2), 0, 0);
                            right.addView(limit);
                        }
                        // Only the value 1 adds the VIP-exclusive line; any other value shows
                        // nothing.
                        if (g.getVipExclusive() == 1) {
                            TextView vipExcl = new TextView(fragment.activity);
                            vipExcl.setText(fragment.getString(R.string.copy_coin_exchange_vip_exclusive));
                            vipExcl.setTextSize(11);
                            vipExcl.setTextColor(fragment.activity.getResources().getColor(R.color.color_text_aux));
                            vipExcl.setPadding(0, fragment.dp(2), 0, 0);
                            right.addView(vipExcl);
                        }
                        row.addView(right);

                        row.setPadding(fragment.dp(2), fragment.dp(12), fragment.dp(2), fragment.dp(12));
                        row.setClickable(true);
                        // The lambda captures the shared mineCoin array rather than its value, so
                        // a click reads whatever balance is stored at click time, not at build
                        // time.
                        row.setOnClickListener(v -> onExchangeClicked(mineCoin, g, activity, v));
                        content.addView(row, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                }

                // ─── 底部按钮行 ───
                LinearLayout rRow = new LinearLayout(fragment.activity);
                rRow.setOrientation(LinearLayout.HORIZONTAL);
                // Right gravity keeps the single bottom button against the right edge.
                rRow.setGravity(Gravity.RIGHT);

                TextView gotIt = new TextView(fragment.activity);
                gotIt.setText(gotIt.getContext().getString(R.string.copy_java_min_fragment_029));
                gotIt.setTextSize(13);
                gotIt.setTextColor(fragment.activity.getResources().getColor(R.color.color_text_sub));
                gotIt.setTypeface(null, android.graphics.Typeface.BOLD);
                gotIt.setGravity(Gravity.CENTER);
                gotIt.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_v2);
                gotIt.setPadding(fragment.dp(22), 0, fragment.dp(22), 0);
                LinearLayout.LayoutParams gotLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, fragment.dp(40));
                gotLp.topMargin = pB;
                rRow.addView(gotIt, gotLp);
                root.addView(rRow);

                // ─── 创建并显示弹框 ───
                final android.app.AlertDialog d = new android.app.AlertDialog.Builder(activity)
                        .setView(root)
                        .create();
                // One listener instance serves both the close icon and the bottom button, and both
                // simply dismiss the dialog.
                View.OnClickListener dismissCb = v -> dismissDialog(d, v);
                close.setOnClickListener(dismissCb);
                gotIt.setOnClickListener(dismissCb);

                rules.setOnClickListener(v -> openCoinRules(activity, v));
                // Showing before the balance request means the dialog appears at once with the
                // placeholder balance.
                d.show();

                // 异步加载金币余额并刷新横条
                ApiClients.getInstance().getCoinBalance(fragment.userId)
                        .compose(RxSchedulers.applySchedulers())
                        .subscribe(new CoinBalanceObserver(this, coinsCount, mineCoin));
            } catch (Exception ex) {
                // Logs the exception message, or the exception's class name when the message is
                // null, then shows a generic failure toast.
                LogUtils.logDebug("showExchangeStore error " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()));
                Toast.makeText(activity, activity.getString(R.string.copy_java_min_fragment_062), Toast.LENGTH_SHORT).show();
            }
        }

        /** 金币不足提示里的"去充值"动作:跳充值中心。 */
        private void startRechargeFromDialog() {
            try { fragment.startActivity(new Intent(fragment.activity, CoinRechargeActivity.class)); } catch (Throwable t) { LogUtils.logIgnored(t); }
        }

        /** 余额横条"+ 充值" */
        private void startRecharge(View v) {
            try { fragment.startActivity(new Intent(fragment.activity, CoinRechargeActivity.class)); } catch (Throwable t) { LogUtils.logIgnored(t); }
        }

        /** 点击商品行:余额已加载且不足时提示去充值,否则交给 fragment 兑换。 */
        private void onExchangeClicked(long[] mineCoin, CoinExchangeBean g, Activity act, View anchor) {
            if (mineCoin[0] >= 0 && mineCoin[0] < g.getCoinCost()) {
                long diff = g.getCoinCost() - mineCoin[0];
                GlassToast.showToastInternal(act, fragment.getString(R.string.copy_coin_exchange_lack_fmt, diff),
                        fragment.getString(R.string.copy_mine_coin_recharge_entry),
                        () -> startRechargeFromDialog());
                return;
            }
            fragment.showExchangeConfirm(act, g, mineCoin[0]);
        }

        /**
         * Static because it needs only the dialog. Any exception from dismiss is logged and
         * ignored.
         */
        private static void dismissDialog(android.app.AlertDialog d, View v) {
            try { d.dismiss(); } catch (Exception ex) { LogUtils.logIgnored(ex); }
        }

        /** 兑换规则入口点击 */
        private void openCoinRules(Activity act, View anchor) {
            fragment.showExchangeRules(act);
        }

        /**
         * No cleanup on completion; the dialog's lifetime is managed by its own buttons.
         */
        @Override
        public void onFinal() { }

        /**
         * The error code and message are ignored. One generic toast is shown, and no dialog is
         * built.
         */
        @Override
        public void onNetError(int code, String msg) {
            Toast.makeText(activity, activity.getString(R.string.copy_java_min_fragment_063), Toast.LENGTH_SHORT).show();
        }
    }
