/*
 * Presents a bottom-anchored unlock sheet that offers a coin payment, membership, a membership
 * comparison screen and, for exam sources, a trial preview, and reports the user's choice through
 * a Listener. The constructor fixes the prices, balance and labels. The optional setters must run
 * before the dialog is first shown, because onCreate reads unlockType, trialTag and the member
 * fields when it builds the views. onCreate wires every row, then starts a member-price request
 * whose success overwrites the member card's default texts. The coin row either dismisses toward
 * recharge or swaps the main panel for a confirmation panel in the same window, and that panel's
 * buttons swap back.
 */
package cn.pribetra.app.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.MemberCatalogBean;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * 权限解锁弹窗（dialog_perm930_unlock）。
 *
 * 主面板：金币解锁行、会员卡、会员对比入口、试题预览行（仅 exam 来源）、取消。
 *   金币余额足：点金币行切到二次确认面板（替换主面板，非新弹窗）；
 *   金币余额不足：点金币行关窗并回调 onRecharge。
 * 二次确认面板：余额 / 解锁后 / 本次扣除；返回（→主面板）/ 确认（→ onCoin）。
 */
public class Perm930UnlockDialog extends Dialog {

    /**
     * Callbacks for the routes out of the sheet. The listener may be null or set late, so each
     * call site checks it at click time.
     */
    public interface Listener {
        void onCoin();       // 二次确认面板点确认
        void onRecharge();   // 金币不足时点金币行
        void onEarn();
        void onMember();     // 点会员卡或会员 CTA
        void onTask();
    }

    private final String title;          // 权限标题
    private final int coinCost;          // 金币单价
    private final int coinBalance;       // 金币余额
    private final boolean coinEnabled;   // 是否允许金币解锁
    private final boolean earnEnabled;   // 是否允许免费赚
    private final String unlockLabel;    // 解锁行标签
    private final int level;             // 级别
    private final boolean showTry;       // 试题预览行显隐
    private final String balanceText;    // 副标题文案；空则按单价与余额拼出
    /**
     * Read only inside click handlers, so setListener can be called before or after show.
     */
    private Listener listener;

    public Perm930UnlockDialog(Context context, String title,
                               int coinCost, int coinBalance, boolean coinEnabled, boolean earnEnabled,
                               String unlockLabel, int level) {
        this(context, title, coinCost, coinBalance, coinEnabled, earnEnabled, unlockLabel, level, false, "");
    }

    /** balanceText 非空时直接用作副标题（缺"余额"字样且有单价时补上余额尾）。 */
    public Perm930UnlockDialog(Context context, String title,
                               int coinCost, int coinBalance, boolean coinEnabled, boolean earnEnabled,
                               String unlockLabel, int level, boolean showTry, String balanceText) {
        super(context, R.style.choose_dialog_style);
        // Null strings become empty here so that later isEmpty and contains checks need no null
        // guard.
        this.title = title == null ? "" : title;
        this.coinCost = coinCost;
        this.coinBalance = coinBalance;
        this.coinEnabled = coinEnabled;
        this.earnEnabled = earnEnabled;
        this.unlockLabel = unlockLabel == null ? "" : unlockLabel;
        this.level = level;
        this.showTry = showTry;
        this.balanceText = balanceText == null ? "" : balanceText;
    }

    public void setListener(Listener l) { this.listener = l; }

    /**
     * Whether the trial row is visible and whether the member request is sent are both decided
     * once in onCreate, so these fields must be set before the first show to have that effect.
     */
    private String unlockType = "";        // 来源类型；"exam" 时可显示试题预览
    private String trialTag = "";          // 试题预览目标 tag
    private String memberProductId = "";   // 会员价查询用；空则不查
    private String memberGridCode = "";    // 优先选 gridCodes 含此码的年卡 SKU
    private String trialSource = "";       // 传给试题预览页的来源
    /** 设置来源类型与试题预览 tag（均去首尾空白，null 记为空）。 */
    public void setSourceInfo(String actionKey, String partList) {
        this.unlockType = actionKey == null ? "" : actionKey.trim();
        this.trialTag = partList == null ? "" : partList.trim();
    }
    /** 设置传给试题预览页的来源。 */
    public void setTrialSource(String source) { this.trialSource = source == null ? "" : source.trim(); }

    /** 注入会员价格查询参数；productId 为空时不发起请求。 */
    public void setMemberProduct(String productId, String gridCode) {
        this.memberProductId = productId == null ? "" : productId.trim();
        this.memberGridCode = gridCode == null ? "" : gridCode.trim();
    }

    /** 向上解析所属 Activity（dialog context 可能是 ContextWrapper）。 */
    private Activity findActivity(Context context) {
        // Walks the getBaseContext chain. For a themed wrapper around an Activity, the loop
        // unwraps once and returns that Activity. A chain ending in a context that is not a
        // wrapper yields null, and the trial row then opens nothing.
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** 会员 SKU 选定：优先 gridCodes 含当前 gridCode 的年卡(365 天)，否则取第一个年卡。 */
    private MemberCatalogBean.Sku pickSku(List<MemberCatalogBean.Sku> skus) {
        // Only 365-day SKUs qualify. Example: with skus [30-day A, 365-day B with codes "k1",
        // 365-day C with codes "g7"] and gridCode "g7", B becomes the fallback and C matches and
        // is returned. With an empty gridCode there is no early return, so B is returned. With no
        // yearly SKU or an empty list, the result is null. Matching is a substring test.
        MemberCatalogBean.Sku fallback = null;
        for (MemberCatalogBean.Sku s : skus) {
            if (s == null || s.getDurationDays() != 365) continue;
            if (fallback == null) fallback = s;
            String cg = s.getGridCodes() == null ? "" : s.getGridCodes();
            if (!memberGridCode.isEmpty() && cg.contains(memberGridCode)) return s;
        }
        return fallback;
    }

    /** 查询会员价并渲染当前价/原价/节省/描述/CTA。 */
    private void bindMemberPrices(TextView tvPrice, TextView tvOrig, TextView tvSave, TextView tvDesc, TextView tvCta) {
        String user_id = "";
        // The preference read is wrapped so that a failure leaves user_id empty, which then skips
        // the request.
        try { user_id = AppPreferences.getInstance().getStringOrDefault("user_id", ""); }
        catch (Throwable ignored) { LogUtils.logIgnored(ignored); }
        // Without a user id or a product id no request is sent, and the default member texts set
        // in onCreate remain.
        if (user_id == null || user_id.isEmpty() || memberProductId.isEmpty()) return;
        try {
            // The request times out after 8 seconds, and only onSuccess changes the views here.
            // Any exception thrown while building the chain is logged and swallowed.
            ApiClients.getIpService()
                    .getMemberCatalog(user_id, memberProductId)
                    .timeout(8, java.util.concurrent.TimeUnit.SECONDS)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<MemberCatalogBean>() {
                        @Override public void onSubscribe(Disposable d) {}
                        @Override public void onFinal() {}
                        @Override public void onSuccess(MemberCatalogBean data) {
                            if (data == null || data.getSkus() == null) return;
                            MemberCatalogBean.Sku s = pickSku(data.getSkus());
                            // A SKU priced at zero or less counts as unusable, so the defaults
                            // stay.
                            if (s == null || s.getPriceCoin() <= 0) return;
                            int price = s.getPriceCoin();
                            int count = s.getContentCount();
                            double od = data.getDiscounts() == null ? 0 : data.getDiscounts().getMemberDiscount();
                            // The original price is back-computed from the member discount ratio,
                            // and only when that ratio lies strictly between 0 and 1. Example:
                            // price 300 and discount 0.6 give round(500.0) = 500 as the original
                            // and 200 as the saving. A missing, zero or 1.0 discount gives orig 0,
                            // so save is clamped to 0 and both the struck-through and saving
                            // labels are hidden.
                            int orig = (od > 0 && od < 1) ? (int) Math.round(price / od) : 0;
                            int save = Math.max(0, orig - price);
                            if (tvPrice != null) tvPrice.setText(formatCoin(price));
                            if (tvOrig != null) {
                                if (orig > price) { tvOrig.setText(formatCoin(orig));
                                    tvOrig.setPaintFlags(tvOrig.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                    tvOrig.setVisibility(View.VISIBLE); }
                                else tvOrig.setVisibility(View.GONE);
                            }
                            if (tvSave != null) {
                                if (save > 0) { tvSave.setText(getContext().getString(R.string.copy_v9_member_save_fmt, formatCoin(save)));
                                    tvSave.setVisibility(View.VISIBLE); }
                                else tvSave.setVisibility(View.GONE);
                            }
                            // The description keeps its fallback text unless the SKU reports a
                            // positive content count.
                            if (tvDesc != null && count > 0)
                                tvDesc.setText(getContext().getString(R.string.copy_v9_member_desc_fmt, count));
                            if (tvCta != null)
                                tvCta.setText(getContext().getString(R.string.copy_v9_member_cta_fmt, formatCoin(price)));
                        }
                    });
        } catch (Throwable ignored) { LogUtils.logIgnored(ignored); }
    }

    /**
     * Groups thousands with commas under the China locale, for example 12345 becomes "12,345".
     */
    private String formatCoin(int n) { return String.format(java.util.Locale.CHINA, "%,d", n); }

    /**
     * Fills the confirmation figures each time the panel is opened, then hides the main panel and
     * shows the confirm panel inside the same dialog window. Example: balance 120 and cost 50 show
     * balance 120, after 70 and deduct 50. The max clamps the after value to 0 if the cost exceeds
     * the balance.
     */
    private void showConfirmPanel(View mainPanel, View confirmPanel) {
        if (mainPanel == null || confirmPanel == null) return;
        TextView tvConfirmSubResolved = findViewById(R.id.tv_confirm_sub);
        if (tvConfirmSubResolved != null) {
            // The exact title "查看试卷" is shortened to "查看" in the sentence; any other title is used
            // as is.
            String actionTitle = "查看试卷".equals(title) ? "查看" : title;
            tvConfirmSubResolved.setText(getContext().getString(R.string.copy_v9_confirm_sub_fmt, actionTitle, coinCost));
        }
        TextView tvConfirmBalance = findViewById(R.id.b214_confirm_balance_val);
        if (tvConfirmBalance != null) tvConfirmBalance.setText(getContext().getString(R.string.copy_v9_coin_val_fmt, coinBalance));
        TextView tvConfirmAfter = findViewById(R.id.b214_confirm_after_val);
        if (tvConfirmAfter != null) tvConfirmAfter.setText(getContext().getString(R.string.copy_v9_coin_val_fmt, Math.max(0, coinBalance - coinCost)));
        TextView tvConfirmDeduct = findViewById(R.id.b214_confirm_deduct_val);
        if (tvConfirmDeduct != null) tvConfirmDeduct.setText(getContext().getString(R.string.copy_v9_coin_val_fmt, coinCost));
        TextView tvConfirmOk = findViewById(R.id.b214_confirm_ok);
        if (tvConfirmOk != null) tvConfirmOk.setText(getContext().getString(R.string.copy_v9_confirm_ok_fmt, coinCost));
        mainPanel.setVisibility(View.GONE);
        confirmPanel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any of the findViewById calls below.
        setContentView(R.layout.dialog_perm930_unlock);
        ThemeApplier.applyToWindow(getWindow());

        Window window = getWindow();
        // A transparent background, bottom gravity, full width and wrap-content height together
        // make the dialog sit as a sheet along the screen's bottom edge.
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        setCanceledOnTouchOutside(true);

        final View mainPanel = findViewById(R.id.b214_930_main);
        final View confirmPanel = findViewById(R.id.b214_930_confirm);

        // 副标题：优先 balanceText，否则按单价/余额拼出
        TextView tvUnlockSub = findViewById(R.id.tv_unlock_sub);
        if (tvUnlockSub != null) {
            String sub;
            // Example: with balanceText given, cost 30, balance 1200 and no "余额" in the text, a
            // balance suffix showing "1,200" is appended. With an empty balanceText and cost 0,
            // only the title is formatted, since there is no price to show.
            if (!balanceText.isEmpty()) {
                sub = balanceText;
                // 已含"余额"字样则不再重复拼余额尾
                if (coinCost > 0 && !sub.contains("余额"))
                    sub = sub + getContext().getString(R.string.copy_v9_balance_suffix_fmt, formatCoin(coinBalance));
            } else if (coinCost > 0) {
                sub = getContext().getString(R.string.copy_v9_unlock_sub_fmt, title, coinCost, formatCoin(coinBalance));
            } else {
                sub = getContext().getString(R.string.copy_perm930_unlock_sub_fmt, title);
            }
            tvUnlockSub.setText(sub);
        }

        // 金币行
        boolean coinLacking = coinEnabled && coinCost > 0 && coinBalance < coinCost;
        // The coin row is shown only when coin unlock is enabled and priced above zero. Lacking is
        // a subset of that case and is true when the balance is below the cost. Example: cost 50
        // and balance 30 count as lacking, so the row shows the shortfall 20 and a click goes to
        // recharge. A balance of 50 is enough and opens the confirm panel.
        boolean showCoin = coinEnabled && coinCost > 0;
        View rowCoin = findViewById(R.id.b214_row_coin);
        TextView tvTitle = findViewById(R.id.tv_unlock_by_coin);
        TextView tvPrice = findViewById(R.id.tv_unlock_coin_val);
        if (rowCoin != null) {
            rowCoin.setVisibility(showCoin ? View.VISIBLE : View.GONE);
            if (tvTitle != null) {
                // 余额不足→"金币不足"类标题；否则显示单价行标题
                tvTitle.setText(coinLacking
                        ? getContext().getString(R.string.b214_930_row_coin)
                        : getContext().getString(R.string.copy_v9_coin_row_fmt, coinCost));
            }
            if (tvPrice != null) {
                // 余额不足→显示差额；否则显示单价
                tvPrice.setText(coinLacking
                        ? getContext().getString(R.string.copy_v9_coin_lack_fmt, Math.max(0, coinCost - coinBalance))
                        : getContext().getString(R.string.copy_v9_coin_val_fmt, coinCost));
            }
            // The lambda captures a value decided once here, so later balance changes elsewhere do
            // not reach this row.
            final boolean lacking = coinLacking;
            rowCoin.setOnClickListener(v -> {
                if (lacking) {
                    // 余额不足：关窗去充值
                    dismiss();
                    if (listener != null) listener.onRecharge();
                } else {
                    // 余额足：切到二次确认面板
                    showConfirmPanel(mainPanel, confirmPanel);
                }
            });
        }
        // 会员卡：默认文案，随后由会员价查询结果覆盖
        TextView tvMemberRowTitle = findViewById(R.id.tv_unlock_by_member);
        if (tvMemberRowTitle != null) tvMemberRowTitle.setText(R.string.b214_930_row_member);
        TextView tvMemberPrice = findViewById(R.id.tv_member_price);
        TextView tvMemberOrig = findViewById(R.id.tv_member_orig);
        TextView tvMemberSave = findViewById(R.id.tv_member_save);
        TextView tvMemberDesc = findViewById(R.id.tv_member_desc);
        TextView tvMemberCta = findViewById(R.id.tv_member_cta);
        if (tvMemberDesc != null) tvMemberDesc.setText(R.string.copy_v9_member_desc_fallback);
        if (tvMemberCta != null) tvMemberCta.setText(R.string.b214_930_row_member);
        // 会员行与 CTA 共用同一点击：关窗并回调 onMember
        View.OnClickListener memberClick = v -> {
            dismiss();
            if (listener != null) listener.onMember();
        };
        View rowMember = findViewById(R.id.row_unlock_member);
        if (rowMember != null) rowMember.setOnClickListener(memberClick);
        if (tvMemberCta != null) tvMemberCta.setOnClickListener(memberClick);
        // 会员对比：关窗并打开 MemberCompareActivity
        TextView tvCompare = findViewById(R.id.tv_member_compare);
        if (tvCompare != null) {
            tvCompare.setOnClickListener(v -> {
                dismiss();
                // Launch failures are logged and swallowed; the dialog is already dismissed at
                // that point.
                try {
                    getContext().startActivity(new android.content.Intent(
                            getContext(), cn.pribetra.app.system.activity.info.MemberCompareActivity.class));
                } catch (Throwable ignored) { LogUtils.logIgnored(ignored); }
            });
        }
        // 试题预览行：仅 exam 来源、有 trialTag 且有金币单价时显示
        View rowTry = findViewById(R.id.row_unlock_try);
        // setSourceInfo trims the key, so it must equal "exam" exactly after trimming, and the
        // comparison is case-sensitive.
        boolean showTryRow = "exam".equals(unlockType) && !trialTag.isEmpty() && coinCost > 0;
        if (rowTry != null) {
            rowTry.setVisibility(showTryRow ? View.VISIBLE : View.GONE);
            if (showTryRow) {
                rowTry.setOnClickListener(v -> {
                    dismiss();
                    Context ctx = getContext();
                    // dialog context 可能是包装过的 Context，需向上解析 Activity
                    Activity act = findActivity(ctx);
                    if (act != null) {
                        // trialTag, title, trialSource and memberGridCode are read when the row is
                        // clicked, not when the listener was bound.
                        cn.pribetra.app.system.activity.info.TrialV9Activity.start(
                                act, trialTag, title, trialSource, memberGridCode);
                    }
                });
            }
        }

        View cancel = findViewById(R.id.tv_unlock_cancel);
        if (cancel != null) cancel.setOnClickListener(v -> dismiss());

        // 二次确认面板：返回(→主面板) / 确认(→ onCoin)
        TextView cfCancel = findViewById(R.id.b214_confirm_cancel);
        // Back returns to the main panel without any callback, and the dialog stays open.
        if (cfCancel != null) cfCancel.setOnClickListener(v -> {
            confirmPanel.setVisibility(View.GONE);
            mainPanel.setVisibility(View.VISIBLE);
        });
        TextView cfOk = findViewById(R.id.b214_confirm_ok);
        // Confirm restores the main panel before calling onCoin and does not dismiss the dialog,
        // so if the dialog remains showing it presents the main panel again.
        if (cfOk != null) cfOk.setOnClickListener(v -> {
            confirmPanel.setVisibility(View.GONE);
            mainPanel.setVisibility(View.VISIBLE);
            if (listener != null) listener.onCoin();
        });

        // 查询会员价并渲染价格/原价/节省/描述/CTA
        bindMemberPrices(tvMemberPrice, tvMemberOrig, tvMemberSave, tvMemberDesc, tvMemberCta);
    }
}
