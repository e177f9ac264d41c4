/*
 * Shows a store page where a signed-in user browses coin-priced products, filters them by tab and
 * keyword, selects one and buys it with study coins. loadCoinProducts fills the products field
 * from the server. renderProducts passes it through filterProducts and inflates one card per item,
 * and card taps go through selectProduct to set selectedProduct and the price bar. The buy button
 * runs purchaseSelected, which checks the coin balance and asks for confirmation; buyProduct then
 * calls the server, grants VIP rights for products not of type 2 and reloads the list. A
 * configurable shortcut grid and two member-entry price labels are filled from render
 * configuration and separate catalog requests, while showState switches between list, loading,
 * empty, error, disabled and login views.
 */
package cn.pribetra.app.system.activity.min;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.ScenesConfig;
import cn.pribetra.app.container.ToolCenter;
import cn.pribetra.app.container.VipTouch;
import cn.pribetra.app.container.page.BlockGrid;
import cn.pribetra.app.container.route.ActionRouter;
import cn.pribetra.app.container.route.PageCarrierMap;
import cn.pribetra.app.entity.learn.BundleBean;
import cn.pribetra.app.entity.learn.BuyProductBean;
import cn.pribetra.app.entity.learn.CoinBalanceBean;
import cn.pribetra.app.entity.learn.CoinProductBean;
import cn.pribetra.app.entity.learn.MemberCatalogBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.info.GridMemberActivity;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.uilts.AppContext;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.ContentAccessUtils;
import cn.pribetra.app.uilts.EventTracker;
import cn.pribetra.app.uilts.GlassToast;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.MemberChecker;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.disposables.Disposable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 商品中心页。
 */
public class GoodsCenterActivity extends BaseActivity {

    /** 默认的商品入口网格（key 与默认标题）。 */
    private static final String[][] goodsCategories = new String[][]{
            {"gc_course", "课程商品"},
            {"gc_exam", "题库商品"},
            {"gc_notes", "资料商品"},
            {"gc_vip", "会员套餐"},
            {"gc_coin", "学币包"},
            {"gc_goods", "实体周边"},
            {"gc_bundle", "打包组合"},
            {"gc_coupon", "优惠券"},
            {"gc_all", "全部商品"},
    };
    /** 购买学币商品后逐项授予开通的科目。 */
    private static final String[] vipSubjects = {
            "exam", "koujue", "video", "knowledge"
    };

    /**
     * Methods below null-check each of these bound views before touching them.
     */
    @BindView(R.id.et_gc_search)
    EditText etSearch;
    @BindView(R.id.copy_gc_tab_all)
    TextView tabAll;
    @BindView(R.id.copy_gc_tab_course)
    TextView tabCourse;
    @BindView(R.id.copy_gc_tab_pack)
    TextView tabPack;
    /**
     * Container for the non-list states; showState hides it only in state 0, when llGcList is
     * shown instead.
     */
    @BindView(R.id.ll_goods_state)
    LinearLayout llGoodsState;
    @BindView(R.id.copy_gc_loading)
    TextView tvLoading;
    @BindView(R.id.copy_gc_empty)
    TextView tvEmpty;
    @BindView(R.id.copy_gc_login_hint)
    TextView tvLoginHint;
    @BindView(R.id.copy_gc_error)
    TextView tvError;
    @BindView(R.id.copy_gc_disabled)
    TextView tvDisabled;
    @BindView(R.id.ll_gc_list)
    LinearLayout llGcList;
    /**
     * tvSelPrice, tvPriceUnit and tvBuy form the bottom price bar, which refreshPriceBar drives
     * from selectedProduct.
     */
    @BindView(R.id.tv_gc_sel_price)
    TextView tvSelPrice;
    @BindView(R.id.copy_gc_price_unit)
    TextView tvPriceUnit;
    @BindView(R.id.copy_gc_buy)
    TextView tvBuy;
    /** 进入会员网格卡片：点击打开会员商品网格页。 */
    @BindView(R.id.ll_gc_member_entry)
    LinearLayout llMemberEntry;
    /** 标准商品 网格（图标+标题，按配置渲染，无配置回落）。 */
    @BindView(R.id.ll_goods_grid)
    LinearLayout llGoodsGrid;
    /** 会员网格入口文案，无匹配 SKU 时隐藏。 */
    @BindView(R.id.tv_gc_member_grid)
    TextView tvMemberGrid;
    /** 批量套餐入口文案，无价格时隐藏。 */
    @BindView(R.id.tv_gc_member_batch)
    TextView tvMemberBatch;

    /**
     * Collects every subscription this page makes, so onDestroy can dispose of all pending
     * requests in one call.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Full, unfiltered result of the last successful loadCoinProducts with null items dropped;
     * filterProducts derives the visible list from it on every render.
     */
    private final List<CoinProductBean.Product> products = new ArrayList<>();
    /**
     * Cards currently in llGcList, in render order; each card's tag is its Product, so
     * refreshCardSelection can compare by identity.
     */
    private final List<View> productViews = new ArrayList<>();

    /**
     * The product the buy button acts on; reset to null on reload, tab change and search edits,
     * and set only by selectProduct for owned or positively priced items.
     */
    private CoinProductBean.Product selectedProduct;
    /**
     * Tab filter: 0 shows all, 1 shows only type 2 products, 2 shows everything except type 2; see
     * filterProducts.
     */
    private int filterType = 0;
    private String searchKeyword = "";
    /**
     * True exactly while state 1 is current; bindSearch skips re-rendering during a load so the
     * loading view is not replaced by a partial list.
     */
    private boolean loading = false;
    /**
     * Set when a load found no user id; onResume uses it to reload once a user id appears, such as
     * after returning from the login screen.
     */
    private boolean needsLogin = false;
    /**
     * Re-applies the configurable search hint and rebuilds the shortcut grid whenever render
     * configuration changes; registered in initUiAndListener and removed in onDestroy.
     */
    private final RenderConfigProvider.OnConfigChanged configListener = new RenderConfigProvider.OnConfigChanged() {
        @Override
        public void onConfigChanged() {
            refreshSearchHint();
            buildGoodsGrid();
        }
    };

    /**
     * 标准卡片 网格：按服务端 cell 渲染，无配置时回落 goodsCategories。
     */
    private void buildGoodsGrid() {
        if (llGoodsGrid == null) {
            return;
        }
        // cells and res are parallel lists: entry i holds {key, label} and the icon resource for
        // the same tile, and the cell factory reads res by that index.
        List<String[]> cells = new ArrayList<>();
        final List<Integer> res = new ArrayList<>();
        boolean cfg = false;
        try {
            // Configured cells come back keyed and in insertion order, which becomes the tile
            // order.
            LinkedHashMap<String, JSONObject> cmap =
                    RenderConfigProvider.keyedCells(this, "goods_center", "goods_grid");
            if (cmap != null && !cmap.isEmpty()) {
                for (Map.Entry<String, JSONObject> e : cmap.entrySet()) {
                    String key = e.getKey();
                    JSONObject it = e.getValue();
                    String lab = it == null ? null : it.optString("label", null);
                    // A cell without a label is skipped before anything is added, so it takes
                    // neither a tile nor an icon slot and the two lists stay aligned.
                    if (lab == null || lab.isEmpty()) {
                        continue;
                    }
                    // The default icon comes from the key. A non-URL icon name from config
                    // replaces it only when ScenesConfig resolves it to a positive id, so http or
                    // https icons and unknown names keep the key's icon.
                    int rid = ToolCenter.iconOf(key);
                    String icon = it == null ? null : it.optString("icon", null);
                    if (icon != null && !icon.isEmpty()
                            && !icon.startsWith("http://") && !icon.startsWith("https://")) {
                        int m = ScenesConfig.iconOf(icon);
                        if (m > 0) {
                            rid = m;
                        }
                    }
                    cells.add(new String[]{key, lab});
                    res.add(rid);
                }
                // Config counts as used only if at least one labelled cell survived; a map whose
                // cells all lack labels falls through to the built-in defaults.
                cfg = !cells.isEmpty();
            }
        } catch (Throwable e) {
            // An exception here leaves cfg false, so the built-in default list is appended below.
            LogUtils.logIgnored(e);
        }
        if (!cfg) {
            // Fallback path: each default key keeps its built-in title unless a non-empty copy
            // override exists for that key; for example, gc_vip shows its override if set,
            // otherwise 会员套餐.
            for (String[] k : goodsCategories) {
                String ov = RenderConfigProvider.copyOverride(this, "goods_center", k[0]);
                cells.add(new String[]{k[0], (ov == null || ov.isEmpty()) ? k[1] : ov});
                res.add(ToolCenter.iconOf(k[0]));
            }
        }
        // Lays the tiles out three per row; the remaining arguments go to BlockGrid as given.
        BlockGrid.fill(this, llGoodsGrid, cells, 3, "portal", false, "", new BlockGrid.CellFactory() {
            @Override
            public View cell(Context ctx, int idx, final String[] it) {
                final String key = it[0];
                // Looks the icon up by tile index, falling back to the key's default icon when the
                // index is outside res or the entry is null.
                int iconRes = (idx >= 0 && idx < res.size() && res.get(idx) != null)
                        ? res.get(idx) : ToolCenter.iconOf(key);
                View cell = ToolCenter.buildTileRes(ctx, it[1], key, "goods_center", iconRes, null);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The jump is resolved at tap time in handleGoodsTap, so a config change
                        // after rendering still affects what a tap does.
                        handleGoodsTap(key);
                    }
                });
                return cell;
            }
        });
    }

    // 发起购买，
    // 购买前先查学币余额，明确不足给出引导。
    private void purchaseSelected() {
        // Guards run in a fixed order: nothing selected, already owned, unpriced, then not logged
        // in. Only a priced, unowned selection with a user id reaches the balance request.
        if (selectedProduct == null) {
            String hint = getString(R.string.copy_gc_select_first);
            GlassToast.showBriefToast(this, hint);
            return;
        }
        if (selectedProduct.isPurchased()) {
            GlassToast.showBriefToast(this, textOrDefault("view.copy_gc_owned", R.string.copy_gc_owned));
            return;
        }
        if (selectedProduct.getCoinCost() <= 0) {
            GlassToast.showToast(this, textOrDefault("view.copy_gc_disabled", R.string.copy_gc_disabled));
            return;
        }
        String userId = currentUserId();
        if (userId.isEmpty()) {
            GlassToast.showBriefToast(this, getString(R.string.copy_java_goods_center_activity_010));
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        // Captures the selection in a final local so the callback buys the product chosen now,
        // even if selectedProduct is cleared before the balance reply arrives.
        final CoinProductBean.Product product = selectedProduct;
        ApiClients.getIpService().getCoinBalance(userId)
                .timeout(12L, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<CoinBalanceBean>() {
                    @Override
                    public void onSuccess(CoinBalanceBean data) {
                        // A null reply counts as balance 0, which sends any priced product to the
                        // insufficient-coins dialog. For example, cost 50 with balance 30 shows
                        // that dialog, while a balance of 50 or more goes on to confirmation.
                        int balance = data == null ? 0 : data.getBalance();
                        if (balance < product.getCoinCost()) {
                            showInsufficientCoinsDialog(getString(R.string.copy_java_goods_center_activity_006, productDisplayName(product), product.getCoinCost(), balance));
                        } else {
                            showPurchaseConfirm(product);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // A failed balance check shows a generic failure toast and never opens the
                        // confirmation dialog.
                        GlassToast.showToast(GoodsCenterActivity.this, getString(R.string.copy_java_goods_center_activity_011));
                    }

                    @Override
                    public void onFinal() {
                    }
                });
    }

    /**
     * Shows the product name and coin cost; only the positive button starts buyProduct, and the
     * negative button just dismisses.
     */
    private void showPurchaseConfirm(final CoinProductBean.Product product) {
        // Any error while building or showing the dialog is logged and swallowed, so the purchase
        // simply does not proceed.
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.copy_java_goods_center_activity_001)
                    .setMessage(getString(R.string.copy_java_goods_center_activity_002, productDisplayName(product), product.getCoinCost()))
                    .setPositiveButton(R.string.copy_java_goods_center_activity_004, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            buyProduct(product);
                        }
                    })
                    .setNegativeButton(R.string.copy_java_goods_center_activity_005, null)
                    .show();
        } catch (Throwable th) {
            LogUtils.logIgnored(th);
        }
    }

    /**
     * Returns the copy override for key under the goods_center scene, or the bundled string
     * resource when the override is null or empty.
     */
    private String textOrDefault(String key, int resId) {
        String override = RenderConfigProvider.copyOverride(this, "goods_center", key);
        return override == null || override.isEmpty() ? getString(resId) : override;
    }

    /** 已选课程代码，未选时为空串。 */
    private String getSavedCourseCode() {
        // Used for analytics calls, which receive an empty string when no course is chosen.
        String code = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        return code == null ? "" : code;
    }

    /** 已选课程代码，未选时回落 7000。 */
    private String getSavedCourseCodeOrDefault() {
        // Used for catalog requests and the member grid page, which always get a code; 7000 is
        // passed whenever the preference is null or empty.
        String code = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        return TextUtils.isEmpty(code) ? "7000" : code;
    }

    /**
     * 点标准卡片：解析跳转并交给路由，未命中给出提示。
     */
    private void handleGoodsTap(String key) {
        // done records whether any route handled the tap and decides whether the failure toast is
        // shown at the end.
        boolean done = false;
        try {
            JSONObject jump = RenderConfigProvider.keyedJump(this, "goods_center", key);
            if (jump != null) {
                String type = jump.optString("type", "");
                // The payload is trimmed so surrounding whitespace does not break the exact
                // class-name comparisons below.
                String payload = jump.optString("payload", "").trim();
                // skipRouter marks ACTIVITY jumps that name some other class ending in Activity;
                // these bypass ActionRouter and end in the failure toast.
                boolean skipRouter = false;
                // 会员中心走 VipTouch 统一入口，学币充值直接打开充值页。
                if ("ACTIVITY".equalsIgnoreCase(type) && !payload.isEmpty() && "VipCenterActivity".equals(payload)) {
                    VipTouch.goVipCenter(this, "goods_center");
                    done = true;
                } else if ("ACTIVITY".equalsIgnoreCase(type) && !payload.isEmpty() && "CoinRechargeActivity".equals(payload)) {
                    Intent intent = new Intent(this, CoinRechargeActivity.class);
                    startActivity(intent);
                    done = true;
                } else if ("ACTIVITY".equalsIgnoreCase(type) && !payload.isEmpty() && payload.endsWith("Activity")) {
                    // 其余 Activity 类名不交给路由，按打开失败处理。
                    skipRouter = true;
                }
                // All other jumps go to ActionRouter, whose boolean result decides success. This
                // includes non-ACTIVITY types and ACTIVITY payloads that are empty or do not end
                // in Activity.
                if (!done && !skipRouter) {
                    done = ActionRouter.dispatch(this, jump);
                }
            }
        } catch (Throwable th) {
            LogUtils.logIgnored(th);
        }
        // Failure copy tries the open_fail override first, then the view.copy_gc_open_fail
        // override, then the bundled string.
        if (!done) {
            String msg = RenderConfigProvider.copyOverride(this, "goods_center", "open_fail");
            if (msg == null || msg.isEmpty()) {
                msg = textOrDefault("view.copy_gc_open_fail", R.string.copy_gc_open_fail);
            }
            GlassToast.showToast(this, msg);
        }
    }

    /**
     * Reached only from the confirmation dialog, after purchaseSelected has found a user id; the
     * id is read again here and sent with the product id.
     */
    private void buyProduct(final CoinProductBean.Product product) {
        // Kept final so the success callback grants VIP to the same user id that made the
        // purchase.
        final String userId = currentUserId();
        ApiClients.getIpService().buyCoinProduct(userId, product.getId())
                .timeout(12L, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<BuyProductBean>() {
                    @Override
                    public void onSuccess(BuyProductBean data) {
                        // Success needs both a non-null reply and its success flag; any other
                        // reply shows the generic failure toast even though the request completed.
                        if (data != null && data.isSuccess()) {
                            GlassToast.showBriefToast(GoodsCenterActivity.this, getString(R.string.copy_java_goods_center_activity_003, productDisplayName(product), data.getBalance()));
                            // 类型 2 以外的商品按 days 授予 VIP 开通。
                            if (product.getType() != 2) {
                                grantVipAccess(userId, product.getDays());
                            }
                            loadCoinProducts();  // 刷新商品列表。
                        } else {
                            GlassToast.showToast(GoodsCenterActivity.this, getString(R.string.copy_java_goods_center_activity_011));
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // A server message containing 学币不足 is the only error mapped to the
                        // insufficient-coins dialog; all other errors get the generic toast.
                        if (msg != null && msg.contains("学币不足")) {
                            showInsufficientCoinsDialog(getString(R.string.copy_java_goods_center_activity_007));
                        } else {
                            GlassToast.showToast(GoodsCenterActivity.this, getString(R.string.copy_java_goods_center_activity_011));
                        }
                    }

                    @Override
                    public void onFinal() {
                    }
                });
    }

    /**
     * Reports an exposure event listing the key of every product just rendered, together with the
     * saved course code; nothing is stored on this page, and failures are logged without affecting
     * rendering.
     */
    private void cacheProducts(List<CoinProductBean.Product> value) {
        try {
            List<String> codes = new ArrayList<>();
            for (CoinProductBean.Product item : value) {
                codes.add(productKey(item));
            }
            EventTracker.trackSceneExposure("goods_center", codes, getSavedCourseCode());
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * Applies the tab filter first, then a case-insensitive keyword match on name or description.
     */
    private List<CoinProductBean.Product> filterProducts() {
        List<CoinProductBean.Product> result = new ArrayList<>();
        // Lowercasing with Locale.ROOT on both sides keeps matching independent of the device
        // language.
        String keyword = searchKeyword == null ? "" : searchKeyword.toLowerCase(Locale.ROOT);
        for (CoinProductBean.Product item : products) {
            if (item == null) {
                continue;
            }
            // 筛选分组：0=全部，1=只看类型 2，2=排除类型 2。
            if (filterType == 1 && item.getType() != 2) {
                continue;
            }
            if (filterType == 2 && item.getType() == 2) {
                continue;
            }
            // An empty keyword matches everything. For example, keyword vip keeps a product named
            // VIP Month, or one whose description contains vip.
            if (!keyword.isEmpty()) {
                String name = item.getName() == null ? "" : item.getName().toLowerCase(Locale.ROOT);
                String desc = item.getDescText() == null ? "" : item.getDescText().toLowerCase(Locale.ROOT);
                if (!name.contains(keyword) && !desc.contains(keyword)) {
                    continue;
                }
            }
            result.add(item);
        }
        return result;
    }

    /** 商品的点击/曝光统计键。 */
    private String productKey(CoinProductBean.Product item) {
        // Keys are gc_p followed by the id, so id 12 gives gc_p12; a null product gives an empty
        // key.
        return item == null ? "" : "gc_p" + item.getId();
    }

    /**
     * 拉会员商品目录，填充进入会员卡的网格/组合 驱动文案（有则显示价格）。
     */
    private void loadMemberEntries() {
        // Both requests use the same subject and run independently. Each label hides on its own
        // failure, so one can show while the other stays hidden.
        String subject = getSavedCourseCodeOrDefault();
        ApiClients.getIpService().getMemberCatalog(currentUserId(), subject)
                .timeout(12L, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<MemberCatalogBean>() {
                    @Override
                    public void onSuccess(MemberCatalogBean data) {
                        showGridEntry(data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // 拉取失败时隐藏网格文案。
                        if (tvMemberGrid != null) {
                            tvMemberGrid.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }
                });
        ApiClients.getIpService().getBundles(currentUserId(), subject)
                .timeout(12L, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<BundleBean>() {
                    @Override
                    public void onSuccess(BundleBean data) {
                        showBatchEntry(data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // 接口异常时隐藏批量文案。
                        if (tvMemberBatch != null) {
                            tvMemberBatch.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }
                });
    }

    /**
     * Entry point for every list load. Without a user id it shows the login hint and sets
     * needsLogin instead of calling the server.
     */
    private void loadCoinProducts() {
        String userId = currentUserId();
        if (userId.isEmpty()) {
            needsLogin = true;
            showLoginHint();
            return;
        }
        needsLogin = false;
        // Shows the loading state, which also sets loading so that search edits wait for the
        // result.
        showState(1);
        // The course code is sent as stored, empty when unset, unlike the catalog requests, which
        // fall back to 7000.
        String courseCode = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        if (courseCode == null) {
            courseCode = "";
        }
        ApiClients.getIpService().getCoinProducts(userId, courseCode)
                .timeout(12L, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<CoinProductBean>() {
                    @Override
                    public void onSuccess(CoinProductBean data) {
                        // The list is replaced as a whole on success, so products from an earlier
                        // load never mix with new ones.
                        products.clear();
                        if (data != null && data.getProducts() != null) {
                            for (CoinProductBean.Product item : data.getProducts()) {
                                if (item != null) {
                                    products.add(item);
                                }
                            }
                        }
                        try {
                            // 用商品响应同步内容权限。
                            ContentAccessUtils.applyProductAccess(GoodsCenterActivity.this, data);
                        } catch (Throwable th) {
                            LogUtils.logIgnored(th);
                        }
                        // VIP expiry is synced only when the reply carries a non-empty end value.
                        if (data != null && data.getVipEnd() != null && !data.getVipEnd().isEmpty()) {
                            try {
                                MemberChecker.syncVipExpiry(GoodsCenterActivity.this, data.getVipEnd());
                            } catch (Throwable th) {
                                LogUtils.logIgnored(th);
                            }
                        }
                        // The selection is cleared because the old Product objects are gone, and
                        // the identity check in refreshCardSelection would no longer match them.
                        selectedProduct = null;
                        renderProducts();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // super.onError runs only for a non-null error; in either case the page
                        // switches to the error state, whose view retries on click.
                        if (e != null) {
                            super.onError(e);
                        }
                        showState(3);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // Network errors also land in the retryable error state.
                        showState(3);
                    }

                    @Override
                    public void onFinal() {
                    }
                });
    }

    private String productDisplayName(CoinProductBean.Product product) {
        // Falls back to the product-center title when the product is null or its decoded name is
        // empty.
        String name = product == null ? "" : AppContext.decodeHtmlEntities(product.getName());
        return name.isEmpty() ? getString(R.string.copy_mine_product_center) : name;
    }

    /** 打开会员网格页。 */
    private void openMemberGrid() {
        Intent intent = new Intent(this, GridMemberActivity.class);
        // Passes the course code, with the 7000 fallback, as subjectCode.
        intent.putExtra("subjectCode", getSavedCourseCodeOrDefault());
        startActivity(intent);
    }

    private void refreshCardSelection() {
        for (View itemView : productViews) {
            // Compares by reference against the tag set in bindProductCell, so only the card
            // holding the exact selected object is highlighted; with no selection, every card gets
            // the plain surface background.
            boolean selected = itemView.getTag() == selectedProduct;
            itemView.setBackgroundResource(selected ? R.drawable.bg_card_sel_v2 : R.drawable.bg_card_surface_v2);
        }
    }

    private void styleTab(TextView view, boolean selected) {
        if (view == null) {
            return;
        }
        // Selected tabs get the on chip, brand colour and bold text, and others revert;
        // refreshTabs calls this for all three so exactly one looks selected.
        view.setBackgroundResource(selected ? R.drawable.bg_chip_master_on_v2 : R.drawable.bg_chip_master_off_v2);
        view.setTextColor(ContextCompat.getColor(this, selected ? R.color.color_brand_deep : R.color.color_text_sub));
        view.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    private void refreshTabs() {
        // filterType 0, 1 and 2 map to the all, course and pack tabs respectively.
        styleTab(tabAll, filterType == 0);
        styleTab(tabCourse, filterType == 1);
        styleTab(tabPack, filterType == 2);
    }

    private void showEmptyState() {
        showState(2);
    }

    private void renderProducts() {
        if (llGcList == null) {
            return;
        }
        // Old cards and their tracking list are cleared together, so productViews always mirrors
        // llGcList.
        llGcList.removeAllViews();
        productViews.clear();
        List<CoinProductBean.Product> data = filterProducts();
        if (data.isEmpty()) {
            showEmptyState();
            return;
        }
        // Chooses between the list and the disabled state: if no visible product is owned or
        // priced, state 4 replaces the cards. For example, two unowned products that both cost 0
        // give the disabled view.
        boolean available = false;
        for (CoinProductBean.Product item : data) {
            if (item.isPurchased() || item.getCoinCost() > 0) {
                available = true;
                break;
            }
        }
        if (!available) {
            showState(4);
            return;
        }
        showState(0);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final CoinProductBean.Product item : data) {
            View itemView = inflater.inflate(R.layout.item_goods_center, llGcList, false);
            bindProductCell(itemView, item);
            llGcList.addView(itemView);
            productViews.add(itemView);
        }
        refreshCardSelection();
        // Exposure is reported only after cards are shown; the empty and disabled outcomes return
        // before this point.
        cacheProducts(data);
    }

    private void showLoginHint() {
        // State 5 shows the hint view, whose click listener in bindStateClicks opens the login
        // screen.
        showState(5);
        if (tvLoginHint != null) {
            tvLoginHint.setText(textOrDefault("view.copy_gc_login_hint", R.string.copy_gc_login_hint));
        }
    }

    /** 显示批量套餐入口文案。 */
    private void showBatchEntry(BundleBean data) {
        if (tvMemberBatch == null) {
            return;
        }
        // A price of zero or less hides the label; otherwise the label shows the price with
        // grouping separators, so 1999 becomes 1,999.
        int price = BundleBean.quansceneYearPrice(data);
        if (price <= 0) {
            tvMemberBatch.setVisibility(View.GONE);
            return;
        }
        tvMemberBatch.setText(getString(R.string.copy_gc_member_entry_batch_fmt, formatNumber(price)));
        tvMemberBatch.setVisibility(View.VISIBLE);
    }

    /**
     * 显示会员网格入口文案：只取 30 天、价格大于 0 的 SKU，
     * 优先当前课程的 {@code chapter.month.<课程>}，否则取首个 grid 范围的 SKU。
     */
    private void showGridEntry(MemberCatalogBean data) {
        if (tvMemberGrid == null) {
            return;
        }
        // best ends as the exact course match if one exists, and otherwise as the first 30-day,
        // priced SKU whose scope type is grid.
        MemberCatalogBean.Sku best = null;
        if (data != null && data.getSkus() != null) {
            for (MemberCatalogBean.Sku s : data.getSkus()) {
                if (s == null) {
                    continue;
                }
                if (s.getPriceCoin() <= 0) {
                    continue;
                }
                // 只取 30 天档。
                if (s.getDurationDays() != 30) {
                    continue;
                }
                // With no saved course, the target code is chapter.month.7000.
                String cur = "chapter.month." + getSavedCourseCodeOrDefault();
                // 完全匹配当前课程 30 天网格，最优。
                if (cur.equals(s.getSkuCode())) {
                    best = s;
                    break;
                }
                // 记下首个 30 天网格作兜底（如课程码对不上时，仍能展示 30 天）。
                if (best == null && "grid".equals(s.getScopeType())) {
                    best = s;
                }
            }
        }
        if (best == null) {
            tvMemberGrid.setVisibility(View.GONE);
            return;
        }
        tvMemberGrid.setText(getString(R.string.copy_gc_member_entry_grid_fmt,
                formatNumber(best.getPriceCoin())));
        tvMemberGrid.setVisibility(View.VISIBLE);
    }

    /**
     * Single switch for page states: 0 list, 1 loading, 2 empty, 3 error, 4 disabled, 5 login
     * hint. At most one state view is visible, and the state container is hidden only in state 0.
     */
    private void showState(int state) {
        // Any state other than 1 ends the loading flag.
        loading = state == 1;
        if (llGoodsState != null) {
            llGoodsState.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
        }
        if (llGcList != null) {
            llGcList.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
        }
        if (tvLoading != null) {
            tvLoading.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        }
        if (tvEmpty != null) {
            tvEmpty.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        }
        if (tvLoginHint != null) {
            tvLoginHint.setVisibility(state == 5 ? View.VISIBLE : View.GONE);
        }
        if (tvError != null) {
            tvError.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
        }
        if (tvDisabled != null) {
            tvDisabled.setVisibility(state == 4 ? View.VISIBLE : View.GONE);
        }
    }

    /** 开通到期时间格式。 */
    private static final class DateFormatHolder {
        /**
         * Holder class, so the formatter is created when grantVipAccess first uses it and is
         * shared by later calls.
         */
        static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    }

    /**
     * 购买学币商品后按 days（缺省 30 天）逐科目授予 VIP 开通，
     * 到期时间按上海时区格式化。
     */
    private void grantVipAccess(String userId, int days) {
        // Without a user id no rights are granted.
        if (userId == null || userId.isEmpty()) {
            return;
        }
        try {
            Calendar cal = Calendar.getInstance();
            // Expiry is now plus days, or plus 30 when days is zero or negative; for example, days
            // 90 gives a timestamp 90 days ahead.
            cal.add(Calendar.DAY_OF_MONTH, days > 0 ? days : 30);
            DateFormat fmt = DateFormatHolder.timestampFormat;
            // The time zone is set on the shared formatter before each format, so the expiry
            // string is always in Asia/Shanghai time.
            fmt.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            String expire = fmt.format(cal.getTime());
            // Sends one rightOpen request per entry in vipSubjects, four in all, each independent.
            // Results and errors are ignored, so if some requests fail, only part of the subjects
            // end up granted and the user is not told.
            for (String subject : vipSubjects) {
                ApiClients.getIpService()
                        .rightOpen(userId, "1", "VIP", subject, "", expire)
                        .compose(RxSchedulers.ioToMain())
                        .subscribe(new DataObserver<Boolean>() {
                            @Override
                            public void onSuccess(Boolean data) {
                            }

                            @Override
                            public void onSubscribe(Disposable d) {
                                disposables.add(d);
                            }

                            @Override
                            public void onNetError(int code, String msg) {
                                // 失败时不提示。
                            }

                            @Override
                            public void onFinal() {
                            }
                        });
            }
        } catch (Throwable th) {
            LogUtils.logIgnored(th);
        }
    }

    // 选中商品：不可购买的给出提示，
    // 否则刷新选中态与价格栏。
    private void selectProduct(CoinProductBean.Product product) {
        if (product == null) {
            return;
        }
        // The click is reported before the purchasability check, so taps on disabled products are
        // tracked too.
        saveSelectedProduct(product);
        // An unowned product costing 0 or less is never selected; the previous selection and price
        // bar stay as they were.
        if (!product.isPurchased() && product.getCoinCost() <= 0) {
            GlassToast.showToast(this, textOrDefault("view.copy_gc_disabled", R.string.copy_gc_disabled));
            return;
        }
        // Owned products can be selected, but refreshPriceBar then hides the price and dims the
        // buy button.
        selectedProduct = product;
        refreshCardSelection();
        refreshPriceBar();
    }

    private void selectTab(int type) {
        // The selection is dropped before re-rendering, so the buy button never acts on a product
        // hidden by the new filter.
        filterType = type;
        selectedProduct = null;
        refreshTabs();
        refreshPriceBar();
        renderProducts();
    }

    private void bindSearch() {
        if (etSearch == null) {
            return;
        }
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 关键词变化后清除选中，避免误买。
                searchKeyword = s == null ? "" : s.toString().trim();
                selectedProduct = null;
                refreshPriceBar();
                // While a load is running, the keyword is only stored; the renderProducts call at
                // the end of that load applies it.
                if (!loading) {
                    renderProducts();
                }
            }
        });
    }

    private void bindStateClicks() {
        // The error view doubles as a retry button that runs loadCoinProducts again.
        if (tvError != null) {
            tvError.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadCoinProducts();
                }
            });
        }
        if (tvLoginHint != null) {
            tvLoginHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(GoodsCenterActivity.this, LoginActivity.class));
                }
            });
        }
    }

    private void bindTabs() {
        if (tabAll != null) {
            tabAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(0);
                }
            });
        }
        if (tabCourse != null) {
            tabCourse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(1);
                }
            });
        }
        if (tabPack != null) {
            tabPack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(2);
                }
            });
        }
        // Applies the initial styling for the starting filterType of 0.
        refreshTabs();
    }

    /**
     * Offers three choices: recharge opens CoinRechargeActivity, the neutral button tries to
     * switch to the mine_page main tab, and the negative button dismisses.
     */
    private void showInsufficientCoinsDialog(String message) {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.copy_java_goods_center_activity_007)
                    .setMessage(message + "\n" + getString(R.string.copy_java_goods_center_activity_013))
                    .setPositiveButton(R.string.copy_java_goods_center_activity_008, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(GoodsCenterActivity.this, CoinRechargeActivity.class));
                        }
                    })
                    .setNeutralButton(R.string.copy_java_goods_center_activity_009, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // If the tab cannot be opened, a brief toast repeats the guidance
                                // string that was appended to the dialog message.
                                if (!PageCarrierMap.openMainTab(GoodsCenterActivity.this, "mine_page")) {
                                    GlassToast.showBriefToast(GoodsCenterActivity.this, getString(R.string.copy_java_goods_center_activity_013));
                                }
                            } catch (Throwable th) {
                                LogUtils.logIgnored(th);
                            }
                        }
                    })
                    .setNegativeButton(R.string.copy_java_goods_center_activity_005, null)
                    .show();
        } catch (Throwable th) {
            LogUtils.logIgnored(th);
        }
    }

    private String formatNumber(long value) {
        // Adds grouping separators using the China locale, so 12000 becomes 12,000.
        return String.format(Locale.CHINA, "%,d", value);
    }

    /** 上报商品点击。 */
    private void saveSelectedProduct(CoinProductBean.Product item) {
        try {
            // Tracking failures are logged and swallowed, so a tap still goes on to selection.
            EventTracker.trackSceneClick("goods_center", productKey(item), getSavedCourseCode());
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    private void refreshPriceBar() {
        // The price shows only for an unowned selection with a positive cost. Otherwise the price
        // and unit hide and the buy button drops to 60% opacity; the button stays clickable, and
        // purchaseSelected then shows the matching toast.
        boolean hasPrice = selectedProduct != null
                && !selectedProduct.isPurchased()
                && selectedProduct.getCoinCost() > 0;
        if (tvSelPrice != null) {
            if (hasPrice) {
                tvSelPrice.setText(String.valueOf(selectedProduct.getCoinCost()));
                tvSelPrice.setVisibility(View.VISIBLE);
            } else {
                tvSelPrice.setText(null);
                tvSelPrice.setVisibility(View.GONE);
            }
        }
        if (tvPriceUnit != null) {
            tvPriceUnit.setVisibility(hasPrice ? View.VISIBLE : View.GONE);
        }
        if (tvBuy != null) {
            tvBuy.setAlpha(hasPrice ? 1.0f : 0.6f);
        }
    }

    private String currentUserId() {
        // A null preference becomes an empty string, so callers only need to test for emptiness.
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        return userId == null ? "" : userId;
    }

    private void refreshSearchHint() {
        if (etSearch == null) {
            return;
        }
        etSearch.setHint(textOrDefault("view.copy_gc_search_hint", R.string.copy_gc_search_hint));
    }

    private void bindCopyText(int viewId, String key, CharSequence fallback) {
        // Binds copy for the goods_center scene to the view with the given id, using the caller's
        // fallback text.
        RenderConfigProvider.bindCopy((TextView) findViewById(viewId), this, "goods_center", key, fallback);
    }

    private void bindProductCell(View itemView, final CoinProductBean.Product product) {
        // This tag is what refreshCardSelection compares against selectedProduct.
        itemView.setTag(product);
        TextView tvName = (TextView) itemView.findViewById(R.id.tv_gc_name);
        TextView tvDesc = (TextView) itemView.findViewById(R.id.tv_gc_desc);
        TextView tvMeta = (TextView) itemView.findViewById(R.id.tv_gc_meta);
        TextView tvPrice = (TextView) itemView.findViewById(R.id.tv_gc_price);
        String name = AppContext.decodeHtmlEntities(product.getName());
        tvName.setText(name.isEmpty() ? getString(R.string.copy_mine_product_center) : name);
        String desc = AppContext.decodeHtmlEntities(product.getDescText());
        tvDesc.setText(desc);
        tvDesc.setVisibility(desc.isEmpty() ? View.GONE : View.VISIBLE);
        // The duration line appears only for positive days; for example, days 30 fills the
        // duration format with 30.
        if (product.getDays() > 0) {
            tvMeta.setText(getString(R.string.copy_java_goods_center_activity_012, product.getDays()));
            tvMeta.setVisibility(View.VISIBLE);
        } else {
            tvMeta.setVisibility(View.GONE);
        }
        // Uses the same purchasable test as refreshPriceBar. Unowned products with a positive cost
        // show the cost plus the coin unit, with coin and arrow icons; others show owned or
        // disabled copy with no icons.
        if (!product.isPurchased() && product.getCoinCost() > 0) {
            tvPrice.setText(product.getCoinCost() + getString(R.string.copy_coin_unit));
            tvPrice.setBackgroundResource(R.drawable.bg_tag_slot_v2);
            tvPrice.setTextColor(ContextCompat.getColor(this, R.color.color_gold_deep));
            tvPrice.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_slot_coin_v2, 0,
                    R.drawable.ic_arrow_tag_v2, 0);
        } else {
            // 已拥有或不可购买：显示状态文案。
            String label = product.isPurchased()
                    ? textOrDefault("view.copy_gc_owned", R.string.copy_gc_owned)
                    : textOrDefault("view.copy_gc_disabled", R.string.copy_gc_disabled);
            tvPrice.setText(label);
            tvPrice.setBackgroundResource(R.drawable.bg_tag_price_v2);
            tvPrice.setTextColor(ContextCompat.getColor(this, R.color.color_text_aux));
            tvPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // Card clicks go through selectProduct, which decides whether the card actually becomes
        // selected.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectProduct(product);
            }
        });
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_mine_product_center);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_goods_center;
    }

    @Override
    protected void initUiAndListener() {
        // Applies copy overrides to static labels, with bundled strings as fallback.
        bindCopyText(R.id.copy_gc_title, "view.copy_gc_title", getString(R.string.copy_mine_product_center));
        bindCopyText(R.id.copy_gc_tab_all, "view.copy_gc_tab_all", getString(R.string.copy_gc_tab_all));
        bindCopyText(R.id.copy_gc_tab_course, "view.copy_gc_tab_course", getString(R.string.copy_gc_tab_course));
        bindCopyText(R.id.copy_gc_tab_pack, "view.copy_gc_tab_pack", getString(R.string.copy_gc_tab_pack));
        bindCopyText(R.id.copy_gc_price_unit, "view.copy_gc_price_unit", getString(R.string.copy_gc_price_unit));
        bindCopyText(R.id.copy_gc_buy, "view.copy_gc_buy", getString(R.string.copy_gc_buy));
        bindCopyText(R.id.copy_gc_sold_out, "view.copy_gc_sold_out", getString(R.string.copy_gc_sold_out));
        bindCopyText(R.id.copy_gc_empty, "view.copy_gc_empty", getString(R.string.copy_gc_empty));
        bindCopyText(R.id.copy_gc_error, "view.copy_gc_error", getString(R.string.copy_gc_error));
        bindCopyText(R.id.copy_gc_disabled, "view.copy_gc_disabled", getString(R.string.copy_gc_disabled));
        bindCopyText(R.id.copy_gc_loading, "view.copy_gc_loading", getString(R.string.copy_gc_loading));
        refreshSearchHint();
        // Paired with removeConfigListener in onDestroy.
        RenderConfigProvider.addConfigListener(configListener);
        buildGoodsGrid();      // 标准卡片 网格：服务端 cell 渲染，无配置 回落 goodsCategories。
        bindTabs();
        bindSearch();
        bindStateClicks();
        // Starts in the loading state before any request is made; refreshPriceBar hides the price
        // because nothing is selected yet.
        showState(1);
        refreshPriceBar();
        if (llMemberEntry != null) {
            llMemberEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMemberGrid();
                }
            });
        }
        if (tvMemberGrid != null) {
            tvMemberGrid.setVisibility(View.GONE);   // 由 loadMemberEntries 拉到后按网格 SKU 显示。
        }
        if (tvMemberBatch != null) {
            tvMemberBatch.setVisibility(View.GONE);  // 由 loadMemberEntries 拉到后按批量套餐显示。
        }
    }

    @Override
    protected void net() {
        // The two loads are independent. The member requests run even when the product load stops
        // at the login hint, in which case they use an empty user id.
        loadCoinProducts();
        loadMemberEntries();   // 拉会员商品目录，填充进入会员（网格/组合）。
    }

    @Override
    protected void onDestroy() {
        // Unregisters the config listener and disposes every pending request before base teardown,
        // so disposed requests deliver no further callbacks to this page.
        RenderConfigProvider.removeConfigListener(configListener);
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when the last load stopped for lack of a user id and one now exists;
        // loadCoinProducts resets needsLogin when it proceeds.
        if (needsLogin && !currentUserId().isEmpty()) {
            loadCoinProducts();
            loadMemberEntries();   // 登录后补拉商品与会员入口。
        }
    }

    // 返回与购买按钮点击。
    @OnClick({R.id.iv_goods_back, R.id.copy_gc_buy})
    public void onViewClicked(View view) {
        // The back arrow closes the page; the buy button starts the purchase checks for the
        // current selection.
        switch (view.getId()) {
            case R.id.iv_goods_back:
                finish();
                break;
            case R.id.copy_gc_buy:
                purchaseSelected();
                break;
        }
    }
}
