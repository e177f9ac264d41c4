/*
 * Runs a study-coin exchange store with two sections of cards: member grids from the member
 * catalog, and course products paid for in coins. loadData checks the login, resets the per-load
 * flags and starts the balance, catalog and product requests together. Each reply stores its
 * result or sets a failure flag, then calls renderContent, which rebuilds both sections two cards
 * per row and switches among the content, loading, empty and error views. A course card leads
 * through a confirm dialog to purchaseProduct. A member card opens a bottom sheet whose duration
 * rows OptionBinder and OptionClickListener draw, all sharing a one-element selection array,
 * before moving to the order or renew screen.
 */
package cn.pribetra.app.system.activity.perm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.CourseContext;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.container.icon.IconTags;
import cn.pribetra.app.entity.learn.BuyProductBean;
import cn.pribetra.app.entity.learn.CoinBalanceBean;
import cn.pribetra.app.entity.learn.CoinProductBean;
import cn.pribetra.app.entity.learn.MemberCatalogBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.info.SkuOrderActivity;
import cn.pribetra.app.system.activity.info.SkuRenewActivity;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.EventTracker;
import cn.pribetra.app.uilts.GlassToast;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** 学币兑换商城。 */
public class ExchangeStoreActivity extends BaseActivity {
    /**
     * Scene key sent with every exposure and click event, and used by getLabel as the lookup scope
     * for configurable labels.
     */
    private static final String SCENE = "exchange_store";

    /**
     * Bound in initUiAndListener. showState reads the first four views without null checks, so it
     * must not run before they are bound.
     */
    private ScrollView contentScroll;
    private View loadingView;
    private View emptyView;
    private View errorView;
    private TextView emptyText;
    private TextView loginText;
    private TextView retryText;
    private TextView balanceText;
    private LinearLayout moduleContainer;
    /** 当前学科的会员目录与课程商品。 */
    private MemberCatalogBean memberCatalog;
    /**
     * Last product reply, kept across reloads until a new reply replaces it. A render started by
     * the other request may still draw the previous list.
     */
    private CoinProductBean coinProducts;
    /**
     * Coin balance, or -1 while unknown. Every shortfall check is skipped while it is negative. A
     * failed balance request leaves the previous value in place.
     */
    private long coinBalance = -1L;
    /**
     * Set by loadData when no user id is stored. While it is true renderContent does nothing,
     * onResume reloads with the spinner once a user id appears, and only then does the empty view
     * open the login screen.
     */
    private boolean loginRequired;
    /**
     * Cleared at the start of each load. The first render in that load that has cards reports
     * exposure once, although renderContent runs once per finished request.
     */
    private boolean exposureReported;
    /**
     * Failure flags for the two parallel pulls, reset per load. Both set shows the error view; one
     * set makes only that section count as empty.
     */
    private boolean memberLoadFailed;
    private boolean coinLoadFailed;
    /**
     * Resolved in loadData. It is sent with the catalog and product requests and passed on to the
     * order and renew screens.
     */
    private String subjectCode = "";

    /**
     * 按 UiLabels 配置设置文字，取不到时用字符串资源兜底。
     */
    private void applyLabel(View v, String id, int strId) {
        // instanceof is false for null, so a missing view is skipped as well as a view of another
        // type.
        if (!(v instanceof TextView)) return;
        // A failure while setting the text is logged and leaves whatever text the view already
        // had.
        try { ((TextView) v).setText(getLabel(id, strId)); }
        catch (Throwable t) { LogUtils.logError(t); }
    }

    /** 课程卡：图标 + 标签 + 名称 / 描述 + 价格 + 兑换按钮。 */
    private View createCoinCard(LayoutInflater inflater, final CoinProductBean.Product product, List<String> labels) {
        // The container is passed only so the layout params can be built; the card is not attached
        // here, and the caller adds it to a row.
        View item = inflater.inflate(R.layout.item_es_mall_card, moduleContainer, false);
        // Replaces the inflated params with zero width and weight 1, so two cards split a row
        // evenly.
        applyCardLayout(item);
        IconTags.applyTree(item);
        ImageView icon = item.findViewById(R.id.es_card_icon);
        icon.setImageResource(R.drawable.b215_ic_doc_v2);
        TextView tag = item.findViewById(R.id.es_card_tag);
        TextView name = item.findViewById(R.id.es_card_name);
        TextView meta = item.findViewById(R.id.es_card_meta);
        TextView price = item.findViewById(R.id.es_card_price);
        TextView unit = item.findViewById(R.id.es_card_unit);
        TextView dur = item.findViewById(R.id.es_card_dur);
        TextView status = item.findViewById(R.id.es_card_status);
        TextView btn = item.findViewById(R.id.es_card_btn);

        tag.setText(R.string.copy_coinmall_tag_course);
        name.setText(product.getName());
        // A null description becomes empty and surrounding whitespace is trimmed. If nothing is
        // left and days is positive, the days format is used instead; with neither, the meta line
        // is hidden.
        String desc = product.getDescText() == null ? "" : product.getDescText().trim();
        if (desc.isEmpty() && product.getDays() > 0) {
            desc = getString(R.string.copy_coinmall_course_meta_days_fmt, product.getDays());
        }
        meta.setText(desc);
        meta.setVisibility(desc.isEmpty() ? View.GONE : View.VISIBLE);
        // A cost of zero or below shows the free text and hides the coin unit.
        if (product.getCoinCost() > 0) {
            price.setText(formatCoin(product.getCoinCost()));
            unit.setText(R.string.copy_coinmall_unit_coin);
            unit.setVisibility(View.VISIBLE);
        } else {
            price.setText(R.string.copy_parity215_gridm_free);
            unit.setVisibility(View.GONE);
        }
        // Course cards never show the duration badge.
        dur.setVisibility(View.GONE);

        // Owned products get a ghost button, and the listeners on both the button and the card are
        // removed, so taps do nothing.
        if (product.isPurchased()) {
            status.setText(R.string.copy_coinmall_btn_owned);
            btn.setText(R.string.copy_coinmall_btn_owned);
            btn.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_sm_selector_v2);
            btn.setTextColor(getResources().getColor(R.color.color_text_sub));
            btn.setOnClickListener(null);
            btn.setClickable(false);
            item.setOnClickListener(null);
        } else {
            status.setText("");
            btn.setText(R.string.copy_coinmall_btn_exchange);
            View.OnClickListener buy = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 余额不足时提示差额并引导充值
                    if (coinBalance >= 0 && coinBalance < product.getCoinCost()) {
                        GlassToast.showAction(ExchangeStoreActivity.this, getString(
                                R.string.copy_coin_exchange_lack_fmt, product.getCoinCost() - coinBalance),
                                getString(R.string.copy_mine_coin_recharge_entry), new GlassToast.Action() {
                                    @Override
                                    public void run() {
                                        openCoinRecharge();
                                    }
                                });
                        return;
                    }
                    showExchangeConfirm(product);
                }
            };
            // The whole card and its button share one listener.
            item.setOnClickListener(buy);
            btn.setOnClickListener(buy);
        }
        // The "cm_p" plus id label is collected for the exposure event. purchaseProduct reports a
        // click under the same label.
        labels.add("cm_p" + product.getId());
        return item;
    }

    /** 会员卡：各档最低价作起价，点击打开时长选择弹层。 */
    private View createMemberCard(LayoutInflater inflater, final MemberCatalogBean.Grid grid, List<String> labels) {
        View item = inflater.inflate(R.layout.item_es_mall_card, moduleContainer, false);
        applyCardLayout(item);
        IconTags.applyTree(item);
        // SKUs are matched to this grid by the first code in each SKU's grid list. The same list
        // feeds the start price, the badge, the content count and the sheet.
        final List<MemberCatalogBean.Sku> skus = skusForGrid(memberCatalog, grid.getGridCode());
        final String gridName = grid.getGridName();
        // Leading digits and spaces are removed. If nothing is left, the subject code is shown
        // instead.
        final String subjectName = stripLeadingDigits(memberCatalog.getSubjectName());
        // 学科名为空时用学科代码
        final String subjectLabel = TextUtils.isEmpty(subjectName) ? memberCatalog.getSubjectCode() : subjectName;
        // A ticket naming this grid, or a "*" ticket, marks the card as owned. That switches the
        // tag, the status line and the button to the renew wording.
        final MemberCatalogBean.Ticket ticket = findTicket(memberCatalog, grid.getGridCode());
        final boolean owned = ticket != null;

        ImageView icon = item.findViewById(R.id.es_card_icon);
        icon.setImageResource(gridIconRes(grid));
        TextView tag = item.findViewById(R.id.es_card_tag);
        TextView name = item.findViewById(R.id.es_card_name);
        TextView meta = item.findViewById(R.id.es_card_meta);
        TextView price = item.findViewById(R.id.es_card_price);
        TextView unit = item.findViewById(R.id.es_card_unit);
        TextView dur = item.findViewById(R.id.es_card_dur);
        TextView status = item.findViewById(R.id.es_card_status);
        TextView btn = item.findViewById(R.id.es_card_btn);

        name.setText(getString(R.string.copy_coinmall_member_title_fmt, gridName));
        // Content count comes from the year SKU, or from the first SKU if there is none. A count
        // of zero leaves only the subject label.
        int yearSize = yearContentCount(skus);
        String base = subjectLabel == null ? "" : subjectLabel;
        meta.setText(yearSize > 0 ? getString(R.string.copy_coinmall_member_meta_fmt, base, formatCoin(yearSize)) : base);

        // The lowest positive SKU price is shown with the "from" unit. When no SKU has a positive
        // price, the free text is shown.
        int minPrice = minCoinPrice(skus);
        if (minPrice > 0) {
            price.setText(formatCoin(minPrice));
            unit.setText(R.string.copy_coinmall_unit_from);
            unit.setVisibility(View.VISIBLE);
        } else {
            price.setText(R.string.copy_parity215_gridm_free);
            unit.setVisibility(View.GONE);
        }
        dur.setText(R.string.copy_coinmall_dur_badge);
        // The badge shows only when month, quarter and year options are all present.
        dur.setVisibility(hasAllDurations(skus) ? View.VISIBLE : View.GONE);

        tag.setText(owned ? R.string.copy_coinmall_tag_owned : R.string.copy_coinmall_tag_member);
        if (owned) {
            // The owned status line shows the ticket end, cut by formatEndDate.
            status.setText(getString(R.string.copy_coinmall_owned_fmt, formatEndDate(ticket.getEndAt())));
            btn.setText(R.string.copy_coinmall_btn_renew);
        } else {
            status.setText(R.string.copy_coinmall_open_now);
            btn.setText(R.string.copy_coinmall_btn_exchange);
        }

        // The card and its button both report a click under the grid label, then open the sheet.
        // The sheet's own button reports the same label again when it goes on.
        View.OnClickListener openSheet = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick("cm_g" + grid.getGridCode());
                showPurchaseSheet(grid, skus, gridName, subjectLabel);
            }
        };
        item.setOnClickListener(openSheet);
        btn.setOnClickListener(openSheet);
        // The exposure label for this card matches the label reportClick uses for it.
        labels.add("cm_g" + grid.getGridCode());
        return item;
    }

    /** 去掉学科名开头的数字与空格。 */
    private static String stripLeadingDigits(String s) {
        if (s == null) {
            return "";
        }
        // Skips only leading spaces and ASCII digits. Example: "12 Math" becomes "Math"; a name
        // made only of digits and spaces becomes empty, and createMemberCard then falls back to
        // the subject code.
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ' ' || (c >= '0' && c <= '9')) {
                i++;
            } else {
                break;
            }
        }
        return s.substring(i);
    }

    /** 弹出兑换确认框，确认后兑换。 */
    private void showExchangeConfirm(final CoinProductBean.Product product) {
        // The meta line shows the day count only when days is positive; otherwise it is empty.
        String meta = product.getDays() > 0 ? getString(R.string.copy_coinmall_course_meta_days_fmt, product.getDays()) : "";
        // The dialog gets the balance cast to int, which is -1 while unknown. purchaseProduct runs
        // only through the confirm callback.
        Perm930Gate.showExchangeConfirm(this, product.getName(), product.getCoinCost(),
                (int) coinBalance, Integer.MIN_VALUE, meta, new Runnable() {
                    @Override
                    public void run() {
                        purchaseProduct(product);
                    }
                });
    }

    /** 时长选择弹层：选中档位后购买或续费。 */
    private void showPurchaseSheet(final MemberCatalogBean.Grid grid, final List<MemberCatalogBean.Sku> skus, final String gridName, final String subjectLabel) {
        // Nothing opens for a null or empty SKU list, or while the activity is finishing.
        if (skus == null || skus.isEmpty() || isFinishing()) {
            return;
        }
        // 按时长从短到长排序
        final List<MemberCatalogBean.Sku> optionSkus = new ArrayList<>(skus);
        Collections.sort(optionSkus, new Comparator<MemberCatalogBean.Sku>() {
            @Override
            public int compare(MemberCatalogBean.Sku a, MemberCatalogBean.Sku b) {
                return a.getDurationDays() - b.getDurationDays();
            }
        });
        // Ownership is looked up again from the current catalog at the moment the sheet opens.
        final boolean owned = findTicket(memberCatalog, grid.getGridCode()) != null;
        // The translucent no-title theme, transparent background, bottom gravity, full width and
        // 0.45 dim make the dialog sit as a bottom sheet over a dimmed screen.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        View root = LayoutInflater.from(this).inflate(R.layout.dialog_es_mall_sheet, null, false);
        dialog.setContentView(root);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.dimAmount = 0.45f;
            w.setAttributes(lp);
        }
        IconTags.applyTree(root);
        ((ImageView) root.findViewById(R.id.es_sheet_icon)).setImageResource(gridIconRes(grid));
        TextView name = root.findViewById(R.id.es_sheet_name);
        TextView meta = root.findViewById(R.id.es_sheet_meta);
        final TextView balance = root.findViewById(R.id.es_sheet_balance);
        final TextView btn = root.findViewById(R.id.es_sheet_btn);
        name.setText(getString(R.string.copy_coinmall_member_title_fmt, gridName));
        // Uses the unsorted list, as the card does. Since the fallback is the first SKU, the card
        // and the sheet show the same count.
        int yearSize = yearContentCount(skus);
        String base = subjectLabel == null ? "" : subjectLabel;
        meta.setText(yearSize > 0 ? getString(R.string.copy_coinmall_member_meta_fmt, base, formatCoin(yearSize)) : base);
        btn.setText(owned ? R.string.copy_coinmall_sheet_btn_renew : R.string.copy_coinmall_sheet_btn);

        // 选项条：默认选中首项，点选后刷新高亮与余额
        final LinearLayout optsLayout = root.findViewById(R.id.ll_es_sheet_opts);
        // One-element array shared with OptionBinder and every OptionClickListener, so tapping a
        // row changes the index this button reads. It starts at -1 and is set to 0 before the
        // first bind, so the shortest duration is highlighted.
        final int[] selected = new int[]{-1};
        // OptionBinder is used as a Runnable and run once here to build the rows.
        Runnable bindOpts = new OptionBinder(this, optsLayout, optionSkus, selected, balance);
        selected[0] = 0;
        bindOpts.run();
        // Fills the balance line for the default first option before any tap.
        updateSheetBalance(balance, optionSkus, selected[0]);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Math.max keeps a -1 selection from indexing the list.
                MemberCatalogBean.Sku target = optionSkus.get(Math.max(0, selected[0]));
                // Skipped while the balance is unknown. Example: balance 250 and price 400 give a
                // shortfall toast of 150, and the sheet stays open.
                if (coinBalance >= 0 && coinBalance < target.getPriceCoin()) {
                    GlassToast.showAction(ExchangeStoreActivity.this, getString(R.string.copy_coinmall_sheet_lack_fmt,
                                    formatCoin(target.getPriceCoin() - coinBalance)),
                            getString(R.string.copy_mine_coin_recharge_entry), new GlassToast.Action() {
                                @Override
                                public void run() {
                                    openCoinRecharge();
                                }
                            });
                    return;
                }
                // A failed dismiss is logged and does not stop the navigation.
                try {
                    dialog.dismiss();
                } catch (Throwable t) {
                    LogUtils.logError(t);
                }
                reportClick("cm_g" + grid.getGridCode());
                // Owned grids go to the renew screen with only the subject code. Other grids go to
                // the order screen with the selected SKU's fields plus the subject and grid names.
                if (owned) {
                    Intent intent = new Intent(ExchangeStoreActivity.this, SkuRenewActivity.class);
                    intent.putExtra("subjectCode", subjectCode);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ExchangeStoreActivity.this, SkuOrderActivity.class);
                    intent.putExtra("skuCode", target.getSkuCode());
                    intent.putExtra("skuName", target.getSkuName());
                    intent.putExtra("priceCoin", target.getPriceCoin());
                    intent.putExtra("durationDays", target.getDurationDays());
                    intent.putExtra("subjectCode", subjectCode);
                    intent.putExtra("subjectName", subjectLabel);
                    intent.putExtra("gridName", gridName);
                    intent.putExtra("contentCount", target.getContentCount());
                    startActivity(intent);
                }
            }
        });
        dialog.show();
    }

    /** 月 / 季 / 年按名称展示，其它天数套「{0} 天」格式。 */
    final String durationLabel(int days) {
        // Only exactly 30, 90 and 365 get named labels. Example: 180 is passed through the days
        // format.
        if (days == 30) return getString(R.string.copy_coinmall_sheet_month);
        if (days == 90) return getString(R.string.copy_coinmall_sheet_quarter);
        if (days == 365) return getString(R.string.copy_coinmall_sheet_year);
        return getString(R.string.copy_coinmall_sheet_days_fmt, days);
    }

    /** 展示余额，以及按所选档位兑换后的结余或差额。 */
    final void updateSheetBalance(TextView balance, List<MemberCatalogBean.Sku> opts, int selection) {
        if (balance == null || opts == null || opts.isEmpty()) {
            return;
        }
        // The selection is clamped into range. Example: -1 picks the first option, and 9 with
        // three options picks the third.
        MemberCatalogBean.Sku sku = opts.get(Math.max(0, Math.min(selection, opts.size() - 1)));
        // With an unknown balance, only the unknown text is shown and no difference is computed.
        if (coinBalance < 0) {
            balance.setText(getString(R.string.copy_coinmall_sheet_balance_fmt,
                    getString(R.string.copy_perm930c_es_balance_unknown)));
            return;
        }
        // Example: balance 1000 and price 300 leave 700, shown as the balance followed by the
        // after-exchange amount. A price of 1200 leaves -200, shown as a shortfall of 200.
        long after = coinBalance - sku.getPriceCoin();
        String tail = after >= 0
                ? getString(R.string.copy_coinmall_sheet_balance_fmt, formatCoin(coinBalance))
                + " · " + getString(R.string.copy_coinmall_sheet_after_fmt, formatCoin(after))
                : getString(R.string.copy_coinmall_sheet_balance_fmt, formatCoin(coinBalance))
                + " · " + getString(R.string.copy_coinmall_sheet_lack_fmt, formatCoin(-after));
        balance.setText(tail);
    }

    /** 刷新选项高亮：选中项深色字与实心点，未选项灰字空心点。 */
    final void highlightOptions(LinearLayout layout, List<MemberCatalogBean.Sku> opts, int selection) {
        // Only restyles rows that already exist and stops at the shorter of the row count and the
        // list size. The colours and dots match those OptionBinder applies.
        for (int i = 0; i < layout.getChildCount() && i < opts.size(); i++) {
            View opt = layout.getChildAt(i);
            boolean sel = i == selection;
            View dot = opt.findViewById(R.id.es_opt_dot);
            TextView optPrice = opt.findViewById(R.id.es_opt_price);
            if (dot != null) {
                dot.setBackgroundResource(sel ? R.drawable.bg_coinmall_dot_on : R.drawable.bg_coinmall_dot);
            }
            if (optPrice != null) {
                optPrice.setTextColor(getResources().getColor(sel ? R.color.color_brand_deep : R.color.color_text_strong));
            }
        }
    }

    private void purchaseProduct(final CoinProductBean.Product product) {
        // Nothing happens for a null product or while finishing.
        if (product == null || isFinishing()) {
            return;
        }
        final String userId = currentUserId();
        // Without a user id no request is sent and no login prompt is shown.
        if (userId.isEmpty()) {
            return;
        }
        // The click is reported before the request, whatever its outcome.
        reportClick("cm_p" + product.getId());
        ApiClients.getInstance().buyCoinProduct(userId, product.getId())
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<BuyProductBean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposables(disposable);
                    }

                    @Override
                    public void onSuccess(BuyProductBean bean) {
                        // Success needs a non-null reply whose success flag is set.
                        if (bean != null && bean.isSuccess()) {
                            GlassToast.show(ExchangeStoreActivity.this, getString(R.string.copy_coinmall_ok_toast));
                            // The returned balance is stored at once. The balance and the lists
                            // are then fetched again without the spinner, so the card can switch
                            // to owned.
                            try {
                                CoinManager.setBalance(ExchangeStoreActivity.this, bean.getBalance());
                            } catch (Throwable t) {
                                LogUtils.logError(t);
                            }
                            loadBalance(userId);
                            loadData(false);
                            return;
                        }
                        // A reply that is not successful shows the general failure toast.
                        GlassToast.show(ExchangeStoreActivity.this, getString(R.string.copy_perm930c_es_fail_toast));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport errors are passed on as a net error with a null message, which
                        // ends in the network-failure toast.
                        onNetError(-1, null);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // 学币不足时提示差额并引导充值；余额未知时取商品全价
                        if (msg != null && msg.contains("学币不足")) {
                            // Example: cost 500 and balance 320 give a shortfall of 180; an
                            // unknown balance gives 500. Math.max keeps the shortfall at zero or
                            // above.
                            int lack = coinBalance >= 0
                                    ? Math.max(0, product.getCoinCost() - (int) coinBalance)
                                    : product.getCoinCost();
                            GlassToast.showAction(ExchangeStoreActivity.this, getString(R.string.copy_coin_exchange_lack_fmt, lack),
                                    getString(R.string.copy_mine_coin_recharge_entry), new GlassToast.Action() {
                                        @Override
                                        public void run() {
                                            openCoinRecharge();
                                        }
                                    });
                            return;
                        }
                        // Any other error message shows the network-failure toast.
                        GlassToast.show(ExchangeStoreActivity.this, getString(R.string.copy_perm930c_es_net_fail_toast));
                    }

                    @Override
                    public void onFinal() {
                    }
                });
    }

    /** 场景曝光（一次加载只报一次）。 */
    private void reportExposure(List<String> labels) {
        // Returns at once after the first report, until loadData clears the flag.
        if (exposureReported) {
            return;
        }
        exposureReported = true;
        try {
            // The labels are the card ids gathered while the sections were built.
            EventTracker.trackSceneExposure(SCENE, labels, "");
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }

    private String getLabel(String labelId, int fallbackResId) {
        return getScopedLabel(SCENE, labelId, fallbackResId);
    }

    /**
     * Any failure in the label lookup falls back to the string resource.
     */
    private String getScopedLabel(String scene, String labelId, int fallbackResId) {
        try {
            return UiLabels.copy2(this, scene, labelId, fallbackResId);
        } catch (Throwable t) {
            return getString(fallbackResId);
        }
    }

    /**
     * Empty or null shows a dash. A longer value is cut to its first 10 characters; shorter ones
     * pass through unchanged.
     */
    private static String formatEndDate(String endAt) {
        if (TextUtils.isEmpty(endAt)) {
            return "—";
        }
        return endAt.length() > 10 ? endAt.substring(0, 10) : endAt;
    }

    /** grid_codes 可能是 "gridA" 或 "gridA,gridB"，主展示只认首个码。 */
    private static String firstGridCode(String gridCodes) {
        // Null or empty gives "". Nothing is trimmed, so "a,b" gives "a", while " a,b" keeps the
        // leading space.
        if (TextUtils.isEmpty(gridCodes)) {
            return "";
        }
        int comma = gridCodes.indexOf(',');
        return comma >= 0 ? gridCodes.substring(0, comma) : gridCodes;
    }

    private int getDimenPixels(int dimenId) {
        return getResources().getDimensionPixelSize(dimenId);
    }

    /**
     * A failed launch is logged.
     */
    private void openCoinRecharge() {
        try {
            startActivity(new Intent(this, CoinRechargeActivity.class));
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }

    /** 取首个格子码等于 gridCode 的 SKU。 */
    private static List<MemberCatalogBean.Sku> skusForGrid(MemberCatalogBean catalog, String gridCode) {
        // Always returns a new list, which is empty when the catalog, its SKU list or the code is
        // missing. An SKU that lists this grid only after another code is left out.
        List<MemberCatalogBean.Sku> out = new ArrayList<>();
        if (catalog == null || catalog.getSkus() == null || TextUtils.isEmpty(gridCode)) {
            return out;
        }
        for (MemberCatalogBean.Sku sku : catalog.getSkus()) {
            if (sku != null && gridCode.equals(firstGridCode(sku.getGridCodes()))) {
                out.add(sku);
            }
        }
        return out;
    }

    /** 月 / 季 / 年三档是否齐全。 */
    private static boolean hasAllDurations(List<MemberCatalogBean.Sku> skus) {
        // Needs exact day counts. Extra durations such as 180 neither help nor block the result.
        boolean month = false;
        boolean quarter = false;
        boolean year = false;
        if (skus != null) {
            for (MemberCatalogBean.Sku sku : skus) {
                int days = sku.getDurationDays();
                if (days == 30) {
                    month = true;
                } else if (days == 90) {
                    quarter = true;
                } else if (days == 365) {
                    year = true;
                }
            }
        }
        return month && quarter && year;
    }

    /** 按格子名配图标：名师精讲→视频 / 速记口诀→记事本 / 学霸笔记→任务簿 / 看图→图片 /
     * 模拟→时钟（预测→图表）/ 历年真题→方格四 / 错题→警告三角；
     * 都不命中时按 contentType 兜底。 */
    private int gridIconRes(MemberCatalogBean.Grid grid) {
        // The name and the code are joined by "|", so a keyword matches in either one; null parts
        // become empty.
        String text = (grid.getGridName() == null ? "" : grid.getGridName())
                + "|" + (grid.getGridCode() == null ? "" : grid.getGridCode());
        // The checks run in order and the first hit wins. Example: a name with both 视频 and 真题 gets
        // the play icon.
        if (text.contains("名师精讲") || text.contains("视频") || text.contains("video")) {
            return R.drawable.b215_ic_play_circle_v2;
        }
        if (text.contains("速记口诀") || text.contains("口诀") || text.contains("koujue") || text.contains("rhyme")) {
            return R.drawable.ic_note_pen_v2;
        }
        if (text.contains("学霸笔记") || text.contains("笔记") || text.contains("知识点") || text.contains("knowledge")) {
            return R.drawable.ic_task_book_v2;
        }
        if (text.contains("看图")) {
            return R.drawable.b215_ic_image_v2;
        }
        if (text.contains("模拟") || text.contains("押题") || text.contains("预测")) {
            // Inside this branch, 预测 picks the chart; any other match picks the clock.
            return text.contains("预测") ? R.drawable.b215_ic_chart_v2 : R.drawable.b215_ic_clock_v2;
        }
        if (text.contains("历年") || text.contains("真题")) {
            return R.drawable.b215_ic_grid4_v2;
        }
        if (text.contains("错题")) {
            return R.drawable.b215_ic_warn_v2;
        }
        if (text.contains("章节") || text.contains("练习") || text.contains("exam")) {
            return R.drawable.b215_ic_doc_v2;
        }
        // contentType is used only when no keyword matched. An unknown or missing type gets the
        // grid-of-four icon.
        String covered = grid.getContentType() == null ? "" : grid.getContentType();
        if ("video".equals(covered)) return R.drawable.b215_ic_play_circle_v2;
        if ("koujue".equals(covered)) return R.drawable.ic_note_pen_v2;
        if ("knowledge".equals(covered)) return R.drawable.ic_task_book_v2;
        if ("exam".equals(covered)) return R.drawable.b215_ic_doc_v2;
        return R.drawable.b215_ic_grid4_v2;
    }

    private void applyCardLayout(View card) {
        // Zero width with weight 1. A lone last card in a row is the only weighted child there, so
        // it spans the full row.
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        cardParams.leftMargin = getDimenPixels(R.dimen.gap_4);
        cardParams.rightMargin = getDimenPixels(R.dimen.gap_4);
        cardParams.bottomMargin = getDimenPixels(R.dimen.gap_8);
        card.setLayoutParams(cardParams);
    }

    /** 正价档位中的最低价作起价；没有则为 0。 */
    private static int minCoinPrice(List<MemberCatalogBean.Sku> skus) {
        // Example: prices 0, 300 and 200 give 200. Zero or negative prices are ignored; if none
        // are left the result is 0, which the card shows as free.
        int min = Integer.MAX_VALUE;
        if (skus != null) {
            for (MemberCatalogBean.Sku sku : skus) {
                if (sku.getPriceCoin() > 0 && sku.getPriceCoin() < min) {
                    min = sku.getPriceCoin();
                }
            }
        }
        return min == Integer.MAX_VALUE ? 0 : min;
    }

    static String formatCoin(long coin) {
        // Groups thousands for the China locale. Example: 12345 gives "12,345".
        return String.format(Locale.CHINA, "%,d", Long.valueOf(coin));
    }

    /** 取量用年档，找不到年档就取首条。 */
    private static int yearContentCount(List<MemberCatalogBean.Sku> skus) {
        // Null or empty gives 0, which hides the count on the card.
        if (skus == null || skus.isEmpty()) {
            return 0;
        }
        MemberCatalogBean.Sku year = null;
        // Takes the first 365-day SKU in list order.
        for (MemberCatalogBean.Sku sku : skus) {
            if (sku.getDurationDays() == 365) {
                year = sku;
                break;
            }
        }
        if (year == null) {
            year = skus.get(0);
        }
        return year.getContentCount();
    }

    private static MemberCatalogBean.Ticket findTicket(MemberCatalogBean catalog, String gridCode) {
        // Returns the first matching ticket in list order. A "*" ticket matches any grid; other
        // code lists are split on commas and each part is trimmed before comparing.
        if (catalog == null || catalog.getMyTickets() == null || TextUtils.isEmpty(gridCode)) {
            return null;
        }
        for (MemberCatalogBean.Ticket ticket : catalog.getMyTickets()) {
            String ticketCodes = ticket.getGridCodes();
            if ("*".equals(ticketCodes)) {
                return ticket;
            }
            if (!TextUtils.isEmpty(ticketCodes)) {
                String[] codes = ticketCodes.split(",");
                for (String code : codes) {
                    if (gridCode.equals(code.trim())) {
                        return ticket;
                    }
                }
            }
        }
        return null;
    }

    private void reportClick(String labelId) {
        try {
            // Tracking failures are logged and never stop the click.
            EventTracker.trackSceneClick(SCENE, labelId, "");
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }

    private String currentUserId() {
        try {
            // Never returns null. An empty result means no user is logged in, and a read failure
            // is treated the same way.
            String value = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            return value == null ? "" : value;
        } catch (Throwable t) {
            return "";
        }
    }

    private LinearLayout addRow(LayoutInflater inflater) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The row margin is the page gap minus each card's gap_4 side margin, so card edges line
        // up with the page gap.
        rowParams.leftMargin = getDimenPixels(R.dimen.gap_page) - getDimenPixels(R.dimen.gap_4);
        rowParams.rightMargin = getDimenPixels(R.dimen.gap_page) - getDimenPixels(R.dimen.gap_4);
        row.setLayoutParams(rowParams);
        moduleContainer.addView(row);
        return row;
    }

    private void addEmptyHint(LayoutInflater inflater, int textResId) {
        TextView hint = new TextView(this);
        // Placed under the section header with page-gap side margins.
        hint.setText(textResId);
        hint.setTextColor(getResources().getColor(R.color.color_text_sub));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_body_s));
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.leftMargin = getDimenPixels(R.dimen.gap_page);
        hintParams.rightMargin = getDimenPixels(R.dimen.gap_page);
        hintParams.bottomMargin = getDimenPixels(R.dimen.gap_8);
        moduleContainer.addView(hint, hintParams);
    }

    /** 节标题栏：左标 + 标题 + 右灰说明。 */
    private void addSectionHeader(LayoutInflater inflater, int titleViewId, String titleLabelId, int titleResId, int metaResId) {
        // The header spans the width with page-gap sides and extra top spacing to separate
        // sections.
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.leftMargin = getDimenPixels(R.dimen.gap_page);
        headerParams.rightMargin = getDimenPixels(R.dimen.gap_page);
        headerParams.topMargin = getDimenPixels(R.dimen.gap_16);
        headerParams.bottomMargin = getDimenPixels(R.dimen.gap_8);
        header.setLayoutParams(headerParams);

        View leftBar = new View(this);
        leftBar.setBackgroundResource(R.drawable.bg_mhead_bar_v2);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                getDimenPixels(R.dimen.dp_3), getDimenPixels(R.dimen.dp_14));
        header.addView(leftBar, barParams);

        TextView title = new TextView(this);
        title.setId(titleViewId);
        // The title goes through configurable labels; the grey meta text comes straight from
        // resources.
        title.setText(getLabel(titleLabelId, titleResId));
        title.setTextColor(getResources().getColor(R.color.color_text_strong));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_module));
        title.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = getDimenPixels(R.dimen.gap_8);
        header.addView(title, titleParams);

        TextView meta = new TextView(this);
        meta.setText(metaResId);
        meta.setTextColor(getResources().getColor(R.color.color_text_sub));
        meta.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_micro));
        // The meta text takes the remaining width with weight 1 and is aligned to the end.
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        metaParams.leftMargin = getDimenPixels(R.dimen.gap_8);
        meta.setGravity(Gravity.END);
        header.addView(meta, metaParams);
        moduleContainer.addView(header);
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_perm930c_es_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_perm930_exchange_store;
    }

    @Override
    protected void initUiAndListener() {
        // Views must be bound before any label, listener or loadData call below uses them.
        contentScroll = findViewById(R.id.sv_es_content);
        loadingView = findViewById(R.id.ll_es_loading);
        emptyView = findViewById(R.id.ll_es_empty);
        errorView = findViewById(R.id.ll_es_error);
        emptyText = findViewById(R.id.tv_es_empty);
        loginText = findViewById(R.id.tv_es_login);
        retryText = findViewById(R.id.tv_es_retry);
        balanceText = findViewById(R.id.tv_es_balance);
        moduleContainer = findViewById(R.id.ll_es_modules);
        // Each static label takes its configured text when there is one, else the string resource.
        applyLabel(findViewById(R.id.tv_es_title), "view.tv_es_title", R.string.copy_perm930c_es_title);
        applyLabel(findViewById(R.id.tv_es_records), "view.tv_es_records", R.string.copy_coin_records_entry);
        applyLabel(findViewById(R.id.tv_es_notice), "view.tv_es_notice", R.string.copy_perm930c_es_notice);
        applyLabel(findViewById(R.id.tv_es_error), "view.tv_es_error", R.string.copy_perm930c_es_error);
        View note = findViewById(R.id.b217_es_note);
        if (note instanceof TextView) {
            ((TextView) note).setText(R.string.copy_coinmall_note);
        }

        // Every click target is optional and is wired only when the layout contains it.
        View back = findViewById(R.id.iv_es_back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        View records = findViewById(R.id.tv_es_records);
        if (records != null) {
            records.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRecords();
                }
            });
        }
        View notice = findViewById(R.id.tv_es_notice);
        if (notice != null) {
            notice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Perm930Gate.showExchangeNotice(ExchangeStoreActivity.this);
                }
            });
        }
        View cvip = findViewById(R.id.tv_es_cvip);
        if (cvip != null) {
            cvip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CoinVipStoreActivity.start(ExchangeStoreActivity.this);
                }
            });
        }
        View milestone = findViewById(R.id.tv_es_milestone);
        if (milestone != null) {
            milestone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConsumeMilestoneActivity.start(ExchangeStoreActivity.this);
                }
            });
        }
        View recharge = findViewById(R.id.tv_es_recharge);
        if (recharge != null) {
            recharge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCoinRecharge();
                }
            });
        }
        // Retry and a tap on the error view both reload with the spinner.
        if (retryText != null) {
            retryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadData(true);
                }
            });
        }
        if (errorView != null) {
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadData(true);
                }
            });
        }
        // The empty view is shared by the login prompt and the no-cards state. It opens the login
        // screen only in the login state.
        if (emptyView != null) {
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loginRequired) {
                        try {
                            Intent intent = new Intent(ExchangeStoreActivity.this, LoginActivity.class);
                            intent.putExtra("login_tag", true);
                            startActivity(intent);
                        } catch (Throwable t) {
                            LogUtils.logError(t);
                        }
                    }
                }
            });
        }
        // The first load shows the spinner.
        loadData(true);
    }

    @Override
    protected void net() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the login prompt, a stored user id triggers a full reload with the spinner. An
        // already logged-in user gets a quiet refresh of the balance and both lists. With no user
        // id, nothing changes.
        boolean noUser = currentUserId().isEmpty();
        if (loginRequired && !noUser) {
            loadData(true);
        } else if (!noUser) {
            loadBalance(currentUserId());
            loadData(false);
        }
    }

    /** 未登录时显示登录提示，否则重新拉取余额、会员目录与课程。 */
    private void loadData(boolean showLoading) {
        String userId = currentUserId();
        // No user id shows the login prompt in the empty state. renderContent then ignores any
        // late replies.
        if (userId.isEmpty()) {
            loginRequired = true;
            showLoginPrompt();
            showState(2);
            return;
        }
        loginRequired = false;
        // Flags are reset per load, so exposure can be reported again and old failures no longer
        // count.
        exposureReported = false;
        memberLoadFailed = false;
        coinLoadFailed = false;
        // The subject falls back to a fixed default code when none resolves.
        subjectCode = CourseContext.resolve(null);
        if (TextUtils.isEmpty(subjectCode)) {
            subjectCode = "7000";
        }
        if (showLoading) {
            showState(1);
        }
        // The three requests run in parallel and can finish in any order. Each list reply renders
        // on its own.
        loadBalance(userId);
        loadMemberCatalog(userId);
        loadCoinProducts(userId);
    }

    /** 加载学币余额。 */
    private void loadBalance(final String userId) {
        ApiClients.getInstance().getCoinBalance(userId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<CoinBalanceBean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposables(disposable);
                    }

                    @Override
                    public void onSuccess(CoinBalanceBean bean) {
                        // A null reply changes nothing.
                        if (bean != null) {
                            coinBalance = bean.getBalance();
                            // The balance is also stored as an int in CoinManager.
                            CoinManager.setBalance(ExchangeStoreActivity.this, (int) coinBalance);
                            if (balanceText != null) {
                                balanceText.setText(String.valueOf(coinBalance));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        onNetError(-1, null);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // Failure shows the unknown text but keeps coinBalance at its previous
                        // value.
                        if (balanceText != null) {
                            balanceText.setText(getString(R.string.copy_perm930c_es_balance_unknown));
                        }
                    }

                    @Override
                    public void onFinal() {
                    }
                });
    }

    /** 拉取课程列表。 */
    private void loadCoinProducts(final String userId) {
        ApiClients.getInstance().getCoinProducts(userId, subjectCode)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<CoinProductBean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposables(disposable);
                    }

                    @Override
                    public void onSuccess(CoinProductBean bean) {
                        // A null reply is stored too; addCoinSection treats it as no products.
                        coinProducts = bean;
                        renderContent();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport errors and server errors both mark the course pull as failed.
                        coinLoadFailed = true;
                        renderContent();
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        coinLoadFailed = true;
                        renderContent();
                    }

                    @Override
                    public void onFinal() {
                    }
                });
    }

    /** 拉取会员目录。 */
    private void loadMemberCatalog(String userId) {
        ApiClients.getInstance().getMemberCatalog(userId, subjectCode)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<MemberCatalogBean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposables(disposable);
                    }

                    @Override
                    public void onSuccess(MemberCatalogBean bean) {
                        // A null catalog makes the member section empty.
                        memberCatalog = bean;
                        renderContent();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport errors and server errors both mark the member pull as failed.
                        memberLoadFailed = true;
                        renderContent();
                    }

                    @Override
                    public void onFinal() {
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        memberLoadFailed = true;
                        renderContent();
                    }
                });
    }

    /** 渲染会员与课程两个分区。 */
    private void renderContent() {
        // Replies that arrive during the login prompt, or before views are bound, are dropped.
        if (moduleContainer == null || loginRequired) {
            return;
        }
        // 两拉取都失败才显示错误页；任一成功就展示可用分区，失败的分区当空。
        if (memberLoadFailed && coinLoadFailed) {
            showState(3);
            return;
        }
        // Cards from the previous render are removed, so each reply redraws both sections from the
        // stored fields.
        moduleContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        List<String> labels = new ArrayList<>();
        // The member section is drawn first, then courses. Their card labels go into one list.
        int memberCount = addMemberSection(inflater, labels);
        int coinCount = addCoinSection(inflater, labels);
        // With no cards the empty state is shown, even when a course header and hint were added.
        if (memberCount == 0 && coinCount == 0) {
            showEmpty();
            showState(2);
            return;
        }
        showState(0);
        // Content is shown, then exposure is reported unless it was already sent in this load.
        reportExposure(labels);
    }

    /** 渲染课程分区，返回卡片数。 */
    private int addCoinSection(LayoutInflater inflater, List<String> labels) {
        // A failed pull adds nothing, not even a header.
        if (coinLoadFailed) {
            return 0;
        }
        List courses = new ArrayList<CoinProductBean.Product>();
        if (coinProducts != null && coinProducts.getProducts() != null) {
            for (CoinProductBean.Product product : coinProducts.getProducts()) {
                // Only products of type 2 with a non-empty name become cards.
                if (product != null && product.getType() == 2 && !TextUtils.isEmpty(product.getName())) {
                    courses.add(product);
                }
            }
        }
        // Once the pull succeeds the header always appears, followed by a hint if no course
        // qualifies.
        addSectionHeader(inflater, R.id.tv_es_sec_course, "view.tv_es_sec_course",
                R.string.copy_coinmall_sec_course, R.string.copy_coinmall_sec_course_hint);
        if (courses.isEmpty()) {
            addEmptyHint(inflater, R.string.copy_coinmall_empty_sec);
            return 0;
        }
        LinearLayout row = null;
        int shown = 0;
        for (int i = 0; i < courses.size(); i++) {
            // A new row starts at every even index. Example: three courses give one row of two and
            // one row with a single full-width card.
            if (i % 2 == 0) {
                row = addRow(inflater);
            }
            row.addView(createCoinCard(inflater, (CoinProductBean.Product) courses.get(i), labels));
            shown++;
        }
        return shown;
    }

    /** 渲染会员分区：展示当前学科下可用的格子，没有时不占位。 */
    private int addMemberSection(LayoutInflater inflater, List<String> labels) {
        // A null or failed catalog adds nothing.
        if (memberCatalog == null || memberLoadFailed) {
            return 0;
        }
        List grids = new ArrayList<MemberCatalogBean.Grid>();
        if (memberCatalog.getGrids() != null) {
            for (MemberCatalogBean.Grid grid : memberCatalog.getGrids()) {
                // A grid shows only when its status is 1, its subject-bound flag is 1 and it has a
                // name.
                if (grid != null && grid.getStatus() == 1
                        && grid.getSubjectBound() == 1 && !TextUtils.isEmpty(grid.getGridName())) {
                    grids.add(grid);
                }
            }
        }
        // Unlike the course section, no header is added when no grid qualifies.
        if (grids.isEmpty()) {
            return 0;
        }
        addSectionHeader(inflater, R.id.tv_es_sec_member, "view.tv_es_sec_member",
                R.string.copy_coinmall_sec_member, R.string.copy_coinmall_sec_member_hint);
        LinearLayout row = null;
        int shown = 0;
        for (int i = 0; i < grids.size(); i++) {
            if (i % 2 == 0) {
                row = addRow(inflater);
            }
            row.addView(createMemberCard(inflater, (MemberCatalogBean.Grid) grids.get(i), labels));
            shown++;
        }
        return shown;
    }

    /**
     * Both empty-state texts live in the same empty view. This one hides the login text and shows
     * the no-content text.
     */
    private void showEmpty() {
        if (loginText != null) {
            loginText.setVisibility(View.GONE);
        }
        if (emptyText != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getLabel("view.tv_es_empty", R.string.copy_perm930c_es_empty));
        }
    }

    private void showLoginPrompt() {
        // Hides the no-content text and shows the login text in the same empty view.
        if (emptyText != null) {
            emptyText.setVisibility(View.GONE);
        }
        if (loginText != null) {
            loginText.setVisibility(View.VISIBLE);
            loginText.setText(getLabel("view.tv_es_login", R.string.copy_perm930c_es_login));
        }
    }

    private void showState(int state) {
        // 0 shows content, 1 loading, 2 the empty or login view, and 3 the error view. Exactly one
        // of the four is visible.
        contentScroll.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
    }

    public static void start(Context context) {
        // A null context is ignored.
        if (context == null) return;
        try {
            Intent intent = new Intent(context, ExchangeStoreActivity.class);
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK. A failed launch is logged.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }

    private void openRecords() {
        // Does nothing while the activity is finishing.
        if (isFinishing()) return;
        ExchangeRecordsActivity.start(this);
    }
}
