/*
 * Renders seven member-related screens natively into a supplied LinearLayout, choosing the screen
 * from a session's group and local index. load() resets the shared fields and reports a loading
 * state. It then starts the level request, the product request, both or neither, depending on the
 * screen; each response fills shared fields and calls done(), which counts pending down and calls
 * settle() once nothing is outstanding. settle() reports an error state only when every required
 * request failed; otherwise it picks the screen's content renderer or its empty state from the
 * loaded data. Renderers rebuild the container from scratch with the card, row, matrix and grid
 * helpers, then report through notifyState, which prefers an activity implementing RichStateHost
 * and otherwise falls back to Host.onState.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.layout.LayoutApplier;
import cn.pribetra.app.entity.learn.CoinProductBean;
import cn.pribetra.app.entity.learn.VipLevelBean;
import cn.pribetra.app.uilts.AppPreferences;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.layer.LayerMetaTable;

import io.reactivex.disposables.CompositeDisposable;

/**
 * 会员线七个页面的原生渲染器: 按 screen 只拉取所需接口, 全部返回后渲染内容或空态/异常态.
 */
public final class MemberCardRenderer {

    /**
     * State codes passed to Host.onState or RichStateHost.onStateRich; CONTENT is reported by
     * every renderer once its views are in place.
     */
    public static final int STATE_CONTENT = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_ERROR = 3;

    /** 宿主回调: 提供 Activity, 接收状态与跳转. */
    public interface Host {
        /**
         * Read again at each use rather than cached, so a null result at any point makes load and
         * settle return without doing anything.
         */
        Activity activity();

        /**
         * In the fallback path only the state and the title argument of notifyState arrive here;
         * descriptions and button actions are dropped.
         */
        void onState(int state, String emptyHint);

        /**
         * Invoked by the V3 buy button and by the empty-state actions of V2, V4, V7 and V8.
         */
        void onOpenVipOpen();

        /**
         * Invoked by the V7 "use" button and by the default empty state, which SCREEN_VIP_V5
         * reaches.
         */
        void onOpenContent();

        /**
         * Only the P7 empty state routes here.
         */
        void onOpenShop();

        /**
         * Only the V3 empty state routes here.
         */
        void onOpenMatrix();
    }

    /**
     * Local screen indices inside the member group; screenOf accepts exactly the range 0 to 6,
     * from SCREEN_PRODUCT_P7 to SCREEN_VIP_V8.
     */
    public static final int SCREEN_PRODUCT_P7 = 0;
    public static final int SCREEN_VIP_V2 = 1;
    public static final int SCREEN_VIP_V3 = 2;
    public static final int SCREEN_VIP_V4 = 3;
    public static final int SCREEN_VIP_V5 = 4;
    public static final int SCREEN_VIP_V7 = 5;
    public static final int SCREEN_VIP_V8 = 6;
    /**
     * Returned by screenOf for sessions outside group 2 or with an index outside 0 to 6; settle
     * and emptyState treat it through their default branches.
     */
    public static final int SCREEN_NONE = -1;

    /**
     * May be null; every callback path checks it before use.
     */
    private final Host host;
    private final LinearLayout container;
    private final int screen;

    /**
     * Holds the in-flight request subscriptions; clear() disposes them, so later callbacks from a
     * cancelled request never reach done().
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Number of requests still outstanding for the current load; settle only runs its logic once
     * this reaches zero.
     */
    private int pending;
    /**
     * Number of required requests that ended in error; compared with failedTotal() to decide on
     * the error state.
     */
    private int failed;
    /**
     * Null until the product request succeeds with non-null data; helpers such as purchased() and
     * vipProducts() treat null as an empty list.
     */
    private List<CoinProductBean.Product> products;
    private List<VipLevelBean.LevelBean> levels;
    /**
     * Feeds VipGrowth.of together with levels to derive the current level index.
     */
    private int growth;
    /**
     * Trimmed expiry text; a non-empty value is what vipActive() treats as an active membership,
     * so it must be reset to "" before each load.
     */
    private String vipEnd = "";
    /**
     * Trimmed content-access flag; only a case-insensitive "FREE" has any effect, in
     * allContentAccess().
     */
    private String contentAccess = "";

    /**
     * Stores the collaborators only; nothing is fetched or drawn until load() is called.
     */
    public MemberCardRenderer(Host host, LinearLayout container, int screen) {
        this.host = host;
        this.container = container;
        this.screen = screen;
    }

    /** 会话所属分组为 2 时由本类渲染. */
    public static boolean handles(String sessionId) {
        // Group 2 in LayerMetaTable marks the member line; every other group is left to other
        // renderers.
        return LayerMetaTable.getGroup(sessionId) == 2;
    }

    /** 拿本会话的会员线局部 index(0..6), 不归会员线返回 SCREEN_NONE. */
    public static int screenOf(String sessionId) {
        if (!handles(sessionId)) return SCREEN_NONE;
        // The table's index doubles as the local screen index, so index 3 maps straight to
        // SCREEN_VIP_V4.
        int index = LayerMetaTable.getIndex(sessionId);
        // Out-of-range indices such as 7 or -1 fall back to SCREEN_NONE instead of reaching the
        // switch statements.
        return (index >= SCREEN_PRODUCT_P7 && index <= SCREEN_VIP_V8) ? index : SCREEN_NONE;
    }

    /** 发起加载. 各页按 needs* 只拉自己要的接口, 全部返回后一起渲染. */
    public void load() {
        // Without an activity or container there is nothing to draw into, so the call returns
        // without notifying any state.
        Activity activity = host == null ? null : host.activity();
        if (activity == null || container == null) return;
        // A missing or empty user id short-circuits into the login-required empty state before any
        // field is reset or any request starts.
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.isEmpty()) {
            notifyState(STATE_EMPTY, activity.getString(R.string.copy_member_need_login), "", null, null, null, null);
            return;
        }

        // Cancels requests left from an earlier load or retry, so their late responses cannot
        // overwrite the fresh fields or decrement the new counter.
        disposables.clear();
        // Every field is reset here because a retry reuses this instance; a stale vipEnd, for
        // example, would keep vipActive() true.
        levels = null;
        products = null;
        growth = 0;
        vipEnd = "";
        contentAccess = "";
        pending = 0;
        failed = 0;

        // Loading is reported before requests start, so the host can show progress even if a
        // response arrives quickly.
        notifyState(STATE_LOADING, null, null, null, null, null, null);

        // pending is incremented before each request is subscribed, so the count already covers
        // that request when its callback calls done().
        if (needsLevel()) {
            pending++;
            loadLevel(userId);
        }
        if (needsProducts()) {
            pending++;
            // The course code narrows the product query; a null preference value is passed on as
            // an empty string.
            String courseCode = AppPreferences.getInstance()
                    .getStringOrDefault("user_choose_course_code", "");
            loadProducts(userId, courseCode != null ? courseCode : "");
        }
        // Screens that need no request, SCREEN_VIP_V5, SCREEN_VIP_V8 and SCREEN_NONE, settle
        // straight away; with failed at 0 they always end in an empty state.
        if (pending == 0) {
            settle(activity);
        }
    }

    public void dispose() {
        // Disposes outstanding requests, so no callback touches the container after the host has
        // gone; the instance can still be reused by calling load() again.
        disposables.clear();
    }

    private boolean needsProducts() {
        // P7, V3, V4 and V7 read products, vipEnd or contentAccess, which all come from the
        // product request.
        return screen == SCREEN_PRODUCT_P7 || screen == SCREEN_VIP_V3
                || screen == SCREEN_VIP_V4 || screen == SCREEN_VIP_V7;
    }

    private boolean needsLevel() {
        // V2 shows the level table; V4 and V7 use levels and growth for the current level index
        // and name.
        return screen == SCREEN_VIP_V2 || screen == SCREEN_VIP_V4 || screen == SCREEN_VIP_V7;
    }

    private int failedTotal() {
        // Count of requests the current screen needs, 0 to 2; V4 and V7 need both, so a single
        // failure there still renders with partial data.
        return (needsLevel() ? 1 : 0) + (needsProducts() ? 1 : 0);
    }

    private void done(Slot slot, boolean ok) {
        // Each request's Slot lets it count only once, so a second completion callback for the
        // same request cannot push pending below the real number.
        if (slot == null || slot.counted) {
            return;
        }
        slot.counted = true;
        if (!ok) {
            failed++;
        }
        // Failed requests still decrement pending, so settle runs after the last response whether
        // it succeeded or not.
        pending--;
        if (pending > 0) {
            return;
        }
        // The activity is looked up at completion time, because it may differ from, or no longer
        // exist compared with, the one seen when load() started.
        Host holder = host;
        settle(holder == null ? null : holder.activity());
    }

    private void settle(Activity activity) {
        // Guard repeated here because load() also calls settle directly when no requests were
        // needed.
        if (activity == null || container == null) return;
        // Error only when every required request failed: on V4, one failure gives failed 1 against
        // failedTotal 2 and falls through to rendering, while two failures give 2 >= 2 and show
        // the error state.
        if (pending == 0 && failed > 0 && failed >= failedTotal()) {
            // 所需接口全部失败: 异常态, 带重试与返回
            notifyState(STATE_ERROR, activity.getString(errTitleRes()), activity.getString(errDescRes()),
                    activity.getString(R.string.copy_member_retry), new Runnable() {
                        // Retry reruns the whole load, including the reset of fields and the
                        // cancellation of any leftovers.
                        @Override
                        public void run() {
                            load();
                        }
                    }, activity.getString(backTextRes()), new Runnable() {
                        // The back action reads the host's activity when tapped rather than
                        // capturing the one passed to settle.
                        @Override
                        public void run() {
                            Activity current = host == null ? null : host.activity();
                            if (current != null) {
                                current.finish();
                            }
                        }
                    });
            return;
        }
        switch (screen) {
            case SCREEN_PRODUCT_P7:
                // P7 has content when everything is accessible or at least one single item is
                // owned; with neither, the page would be empty.
                if (!allContentAccess() && purchased().isEmpty()) {
                    emptyState(activity);
                } else {
                    renderP7(activity);
                }
                break;
            case SCREEN_VIP_V2:
                // A failed or empty level response leaves levels null or empty and lands here.
                if (levels == null || levels.isEmpty()) {
                    emptyState(activity);
                } else {
                    renderV2(activity);
                }
                break;
            case SCREEN_VIP_V3:
                // Only type 1 products make up the V3 plan grid; with none, the buy flow has
                // nothing to offer.
                List<CoinProductBean.Product> vipProducts = vipProducts();
                if (vipProducts == null || vipProducts.isEmpty()) {
                    emptyState(activity);
                } else {
                    renderV3(activity);
                }
                break;
            case SCREEN_VIP_V4:
                // V4 and V7 need an active membership, meaning a non-empty vipEnd from the product
                // response.
                if (!vipActive()) {
                    emptyState(activity);
                } else {
                    renderV4(activity);
                }
                break;
            case SCREEN_VIP_V7:
                if (!vipActive()) {
                    emptyState(activity);
                } else {
                    renderV7(activity);
                }
                break;
            // SCREEN_VIP_V5, SCREEN_VIP_V8 and SCREEN_NONE have no renderer and always show their
            // empty state.
            default:
                emptyState(activity);
                break;
        }
    }

    // ===================== P7 =====================

    private void renderP7(Activity activity) {
        // Every renderer clears the container first, so a retry or a second settle never stacks
        // duplicate cards.
        container.removeAllViews();
        // Computed once for the header chip; accessRight() recomputes the same value for each of
        // the four rows.
        boolean allAccess = allContentAccess();

        LinearLayout unlock = card(activity);
        unlock.addView(rowTitleLine(activity, activity.getString(R.string.copy_member_p7_card_title),
                allAccess ? activity.getString(R.string.copy_member_p7_active) : activity.getString(R.string.copy_member_p7_inactive),
                allAccess ? R.drawable.bg_chip_pill_gold : R.drawable.bg_chip_pill_gray,
                allAccess ? R.color.color_gold_deep : R.color.color_text_sub));
        // The subtitle is added with its own params so it can carry a 6dp top margin under the
        // title line.
        TextView sub = aux(activity, activity.getString(R.string.copy_member_p7_matrix_sub));
        LinearLayout.LayoutParams subLp = wrapLp(activity);
        subLp.topMargin = dp(activity, 6);
        unlock.addView(sub, subLp);
        container.addView(unlock);

        LinearLayout list = card(activity);
        // Four fixed content-type rows share the same right-hand marker, which depends only on
        // allContentAccess().
        list.addView(row(activity, new Row(0, activity.getString(R.string.copy_member_p7_type_paper),
                activity.getString(R.string.copy_member_p7_type_paper_text), "", accessRight(activity), null)));
        list.addView(divider(activity));
        list.addView(row(activity, new Row(0, activity.getString(R.string.copy_member_p7_type_video),
                activity.getString(R.string.copy_member_p7_type_video_text), "", accessRight(activity), null)));
        list.addView(divider(activity));
        list.addView(row(activity, new Row(0, activity.getString(R.string.copy_member_p7_type_point),
                activity.getString(R.string.copy_member_p7_type_point_text), "", accessRight(activity), null)));
        list.addView(divider(activity));
        list.addView(row(activity, new Row(0, activity.getString(R.string.copy_member_p7_type_final),
                activity.getString(R.string.copy_member_p7_type_final_text), "", accessRight(activity), null)));
        container.addView(list);

        // 已购单项(type=2)
        List<CoinProductBean.Product> singles = purchased();
        // The owned-items card is added only when at least one purchased single exists, so an
        // all-access user with no singles sees just two cards.
        if (!singles.isEmpty()) {
            LinearLayout owned = card(activity);
            for (int index = 0; index < singles.size(); index++) {
                CoinProductBean.Product product = singles.get(index);
                owned.addView(row(activity, new Row(0, activity.getString(R.string.copy_member_p7_single),
                        safe(product.getName()), "",
                        Right.chip(activity.getString(R.string.copy_member_p7_bought),
                                R.drawable.bg_chip_pill_green, R.color.color_score_success), null)));
                // Dividers go between rows only: three items give row, divider, row, divider, row.
                if (index < singles.size() - 1) {
                    owned.addView(divider(activity));
                }
            }
            container.addView(owned);
        }
        // Content is reported after all views are attached.
        notifyState(STATE_CONTENT, null, null, null, null, null, null);
    }

    private Right accessRight(Activity activity) {
        // Grants an "ok" chip when all content is accessible, otherwise a plain unknown-status
        // text in the auxiliary color.
        return allContentAccess()
                ? Right.chip(activity.getString(R.string.copy_member_p7_ok), R.drawable.bg_chip_pill_green,
                        R.color.color_score_success)
                : Right.text(activity.getString(R.string.copy_member_unknown), R.color.color_text_aux);
    }

    // ===================== V2 =====================

    private void renderV2(Activity activity) {
        // Only reached when levels is non-empty, so every levels.size() below is at least 1.
        container.removeAllViews();

        LinearLayout lv = card(activity);
        // A negative index means no current level; it then matches no column in matrix(), so
        // nothing is highlighted.
        int curIndex = curLevelIndex();
        // The chip shows a 1-based level: index 2 formats as level 3 together with that level's
        // name.
        lv.addView(rowTitleLine(activity, activity.getString(R.string.copy_member_v2_title),
                curIndex >= 0 ? activity.getString(R.string.copy_member_v2_lv_fmt, curIndex + 1, curLevelName())
                        : activity.getString(R.string.copy_member_v2_lv_none),
                R.drawable.bg_chip_pill_gold, R.color.color_gold_deep));
        TextView sub = aux(activity, activity.getString(R.string.copy_member_v2_sub));
        LinearLayout.LayoutParams subLp = wrapLp(activity);
        subLp.topMargin = dp(activity, 6);
        lv.addView(sub, subLp);
        container.addView(lv);

        LinearLayout matrix = card(activity);
        // One column per returned level, with 1-based headers.
        String[] headers = new String[levels.size()];
        for (int i = 0; i < levels.size(); i++) {
            headers[i] = activity.getString(R.string.copy_member_v2_lv_header, i + 1);
        }
        List<MatrixRow> rows = new ArrayList<>();
        // 段位表只给 levelName + coinReward; 其余权益行整行显示"不可用".
        String[] levelCells = new String[levels.size()];
        // Null entries or blank names become the unknown text rather than an empty cell.
        for (int i = 0; i < levels.size(); i++) {
            VipLevelBean.LevelBean lb = levels.get(i);
            String name = lb == null ? null : lb.getLevelName();
            levelCells[i] = (name == null || name.isEmpty()) ? activity.getString(R.string.copy_member_unknown) : name;
        }
        rows.add(new MatrixRow(activity.getString(R.string.copy_member_v2_row_level), levelCells, false));
        String[] coinCells = new String[levels.size()];
        for (int i = 0; i < levels.size(); i++) {
            VipLevelBean.LevelBean lb = levels.get(i);
            // Coin rewards are grouped by formatNum, so 12000 is shown as "12,000"; this row is
            // flagged gold.
            coinCells[i] = lb == null ? activity.getString(R.string.copy_member_unknown)
                    : formatNum(lb.getCoinReward());
        }
        rows.add(new MatrixRow(activity.getString(R.string.copy_member_v2_row_coin), coinCells, true));
        // Seven benefit rows whose cells are all filled with the unknown text, one per level
        // column.
        int[] benefitRes = new int[]{R.string.copy_member_v2_benefit_quiz, R.string.copy_member_v2_benefit_video,
                R.string.copy_member_v2_benefit_noad, R.string.copy_member_v2_benefit_offline,
                R.string.copy_member_v2_benefit_speed, R.string.copy_member_v2_benefit_service,
                R.string.copy_member_v2_benefit_report};
        String unknown = activity.getString(R.string.copy_member_unknown);
        for (int benefit : benefitRes) {
            String[] cells = new String[levels.size()];
            for (int c = 0; c < cells.length; c++) {
                cells[c] = unknown;
            }
            rows.add(new MatrixRow(activity.getString(benefit), cells, false));
        }
        // curIndex doubles as the highlighted column, so the user's current level column is drawn
        // bold in the brand color.
        matrix.addView(matrix(activity, headers, curIndex, rows));
        container.addView(matrix);

        LinearLayout note = card(activity);
        note.addView(aux(activity, activity.getString(R.string.copy_member_v2_note)));
        container.addView(note);
        notifyState(STATE_CONTENT, null, null, null, null, null, null);
    }

    // ===================== V3 =====================

    private void renderV3(Activity activity) {
        container.removeAllViews();
        // Non-empty here, because settle only calls renderV3 after checking vipProducts().
        List<CoinProductBean.Product> vip = vipProducts();

        LinearLayout choose = card(activity);
        choose.addView(rowTitleLine(activity, activity.getString(R.string.copy_member_v3_choose), "", 0, 0));
        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams gridLp = wrapLp(activity);
        gridLp.topMargin = dp(activity, 8);
        choose.addView(grid, gridLp);
        // 主推取前三档中日均价最低的一档; 都没有日均信息时取首项.
        int recommendedIndex = bestProductIndex(vip, Math.min(vip.size(), 3));
        // At most three plans are shown; the first cell has no left margin and the others 8dp, so
        // the gaps sit only between cells.
        for (int index = 0; index < Math.min(vip.size(), 3); index++) {
            CoinProductBean.Product product = vip.get(index);
            grid.addView(gridCell(activity, new GridCell(safe(product.getName()),
                    activity.getString(R.string.copy_member_v3_coin_fmt, product.getCoinCost()),
                    activity.getString(R.string.copy_member_v3_days_fmt, product.getDays()),
                    index == recommendedIndex), index == 0 ? 0 : 8));
        }
        container.addView(choose);

        // With a non-empty list bestProductIndex returns 0 to limit minus 1, so this always picks
        // the recommended plan; get(0) is only a fallback.
        CoinProductBean.Product selected = recommendedIndex >= 0 && recommendedIndex < vip.size()
                ? vip.get(recommendedIndex) : vip.get(0);
        LinearLayout preview = card(activity);
        // The chip appears only for an already purchased plan; an empty chip text makes
        // rowTitleLine skip the chip view.
        preview.addView(rowTitleLine(activity, safe(selected.getName()),
                selected.isPurchased() ? activity.getString(R.string.copy_member_p7_bought) : "",
                R.drawable.bg_chip_pill_gold, R.color.color_gold_deep));
        LinearLayout amountRow = new LinearLayout(activity);
        amountRow.setOrientation(LinearLayout.HORIZONTAL);
        // Bottom gravity lines up the small days text with the baseline area of the large coin
        // amount.
        amountRow.setGravity(Gravity.BOTTOM);
        TextView num = new TextView(activity);
        num.setText(activity.getString(R.string.copy_member_v3_coin_fmt, selected.getCoinCost()));
        num.setTextSize(28);
        num.setTypeface(Typeface.DEFAULT_BOLD);
        num.setTextColor(activity.getResources().getColor(R.color.color_gold_deep));
        amountRow.addView(num);
        TextView unit = new TextView(activity);
        unit.setText(activity.getString(R.string.copy_member_v3_days_fmt, selected.getDays()));
        unit.setTextSize(11);
        unit.setTextColor(activity.getResources().getColor(R.color.color_text_aux));
        LinearLayout.LayoutParams unitLp = wrapLp(activity);
        unitLp.leftMargin = dp(activity, 8);
        amountRow.addView(unit, unitLp);
        LinearLayout.LayoutParams amountLp = wrapLp(activity);
        amountLp.topMargin = dp(activity, 4);
        preview.addView(amountRow, amountLp);
        String descText = selected.getDescText();
        // The description is trimmed, and a blank one adds no view at all.
        if (descText != null && !descText.trim().isEmpty()) {
            TextView desc = aux(activity, descText.trim());
            LinearLayout.LayoutParams descLp = wrapLp(activity);
            descLp.topMargin = dp(activity, 4);
            preview.addView(desc, descLp);
        }
        container.addView(preview);

        // The params passed to addView replace the ones primaryBtn set on the view, adding a 16dp
        // bottom margin.
        container.addView(primaryBtn(activity, activity.getString(R.string.copy_member_v3_buy), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (host != null) {
                    host.onOpenVipOpen();
                }
            }
        }), primaryBtnLp(activity, 0, 16));

        LinearLayout notice = card(activity);
        // Icon 0 and an empty chip string mean the row starts directly with its text column;
        // Right.none() adds nothing at the end.
        notice.addView(row(activity, new Row(0, 
                "",
                activity.getString(R.string.copy_member_v3_manual_title),
                activity.getString(R.string.copy_member_v3_manual_desc),
                Right.none(), null)));
        container.addView(notice);
        notifyState(STATE_CONTENT, null, null, null, null, null, null);
    }

    // ===================== V4 =====================

    private void renderV4(Activity activity) {
        // Only reached when vipActive() is true, so vipEnd below is non-empty.
        container.removeAllViews();

        LinearLayout success = card(activity);
        success.addView(rowTitleLine(activity, activity.getString(R.string.copy_member_v4_title),
                activity.getString(R.string.copy_member_v4_active),
                R.drawable.bg_chip_pill_green, R.color.color_score_success));
        LinearLayout amountRow = new LinearLayout(activity);
        amountRow.setOrientation(LinearLayout.HORIZONTAL);
        amountRow.setGravity(Gravity.BOTTOM);
        TextView member = new TextView(activity);
        // When levels failed to load or no level is current, the name is "" and the default member
        // text is shown instead.
        String title = curLevelName();
        int levelIndex = curLevelIndex();
        // 有等级名时显示等级名, 否则显示默认会员文案.
        member.setText(title.isEmpty() ? activity.getString(R.string.copy_member_v4_member) : title);
        member.setTextSize(28);
        member.setTypeface(Typeface.DEFAULT_BOLD);
        member.setTextColor(activity.getResources().getColor(R.color.color_gold_deep));
        amountRow.addView(member);
        // The level tag is shown only when a current level exists, using a 1-based number.
        if (levelIndex >= 0) {
            TextView tag = aux(activity, activity.getString(R.string.copy_member_v4_level_fmt, levelIndex + 1));
            LinearLayout.LayoutParams tagLp = wrapLp(activity);
            tagLp.leftMargin = dp(activity, 8);
            amountRow.addView(tag, tagLp);
        }
        LinearLayout.LayoutParams amountLp = wrapLp(activity);
        amountLp.topMargin = dp(activity, 4);
        success.addView(amountRow, amountLp);
        // The expiry row shows vipEnd as a gold text value on the right.
        success.addView(row(activity, new Row(0, 
                "",
                activity.getString(R.string.copy_member_v4_expire_label),
                "",
                Right.text(vipEnd, R.color.color_gold_deep), null)));
        TextView footer = aux(activity, activity.getString(R.string.copy_member_v4_partial_note));
        LinearLayout.LayoutParams footerLp = wrapLp(activity);
        footerLp.topMargin = dp(activity, 8);
        success.addView(footer, footerLp);
        container.addView(success);
        notifyState(STATE_CONTENT, null, null, null, null, null, null);
    }

    // ===================== V7 =====================

    private void renderV7(Activity activity) {
        container.removeAllViews();
        // The three arrays must stay the same length as the loop bound below; each position pairs
        // one icon, title and description.
        int[] iconRes = new int[]{R.drawable.ic_vip_question_v2, R.drawable.ic_play_v2,
                R.drawable.ic_door_guard_shield_v2, R.drawable.ic_sem_download_v2,
                R.drawable.ic_report_v2, R.drawable.ic_task_user_v2};
        int[] titleRes = new int[]{R.string.copy_member_v7_priv_quiz, R.string.copy_member_v7_priv_video,
                R.string.copy_member_v7_priv_noad, R.string.copy_member_v7_priv_offline,
                R.string.copy_member_v7_priv_report, R.string.copy_member_v7_priv_service};
        int[] descRes = new int[]{R.string.copy_member_v7_priv_quiz_desc, R.string.copy_member_v7_priv_video_desc,
                R.string.copy_member_v7_priv_noad_desc, R.string.copy_member_v7_priv_offline_desc,
                R.string.copy_member_v7_priv_report_desc, R.string.copy_member_v7_priv_service_desc};

        // 头卡: 标题 + 等级 chip / 有效期说明 / 「使用」按钮.
        LinearLayout hero = card(activity);
        int curIndex = curLevelIndex();
        // An empty chip text when no level is current, which makes rowTitleLine skip the chip.
        hero.addView(rowTitleLine(activity, activity.getString(R.string.copy_member_v7_hero_title),
                curIndex >= 0 ? activity.getString(R.string.copy_member_v7_hero_chip, curIndex + 1) : "",
                R.drawable.bg_chip_pill_green, R.color.color_score_success));
        TextView expiry = aux(activity, activity.getString(R.string.copy_member_v7_hero_sub, vipEnd, 6));
        LinearLayout.LayoutParams expiryLp = wrapLp(activity);
        expiryLp.topMargin = dp(activity, 4);
        hero.addView(expiry, expiryLp);
        // The button sits inside the hero card with a 10dp top margin from primaryBtnLp.
        hero.addView(primaryBtn(activity, activity.getString(R.string.copy_member_v7_use), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (host != null) {
                    host.onOpenContent();
                }
            }
        }), primaryBtnLp(activity, 10, 0));
        container.addView(hero);

        // 六项特权列表, 均带勾选标记.
        LinearLayout list = card(activity);
        list.addView(rowTitleLine(activity, activity.getString(R.string.copy_member_v7_list_title),
                activity.getString(R.string.copy_member_v7_list_chip),
                R.drawable.bg_chip_pill_gold, R.color.color_gold_deep));
        // Six privilege rows, each ending with a check mark; index 5 is last and gets no divider
        // after it.
        for (int index = 0; index < 6; index++) {
            list.addView(row(activity, new Row(iconRes[index], "",
                    activity.getString(titleRes[index]), activity.getString(descRes[index]),
                    Right.check(), null)));
            if (index < 5) {
                list.addView(divider(activity));
            }
        }
        container.addView(list);
        notifyState(STATE_CONTENT, null, null, null, null, null, null);
    }

    private void loadLevel(String userId) {
        // One Slot per request so done() can ignore a repeated completion for the same request.
        Slot slot = new Slot();
        ApiClients.getIpService().queryVipLevel(userId)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<VipLevelBean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Registering the disposable lets dispose() and the next load() cancel
                        // this request.
                        disposables.add(disposable);
                    }

                    @Override
                    public void onSuccess(VipLevelBean data) {
                        // Null data still counts as success; levels then stays null and V2 falls
                        // to its empty state.
                        if (data != null) {
                            levels = data.getLevels();
                            growth = data.getGrowth();
                        }
                        done(slot, true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The superclass handler is skipped for a null throwable, but the request
                        // is still counted as failed.
                        if (e != null) {
                            super.onError(e);
                        }
                        done(slot, false);
                    }

                    @Override
                    public void onNetError(int code, String message) {
                        // Network-level failures follow the same path as other errors: base
                        // handling, then one failed completion.
                        super.onNetError(code, message);
                        done(slot, false);
                    }
                });
    }

    private void loadProducts(String userId, String courseCode) {
        // Same counting, timeout and cancellation scheme as loadLevel, applied to the product
        // request.
        Slot slot = new Slot();
        ApiClients.getIpService().getCoinProducts(userId, courseCode)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<CoinProductBean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onSuccess(CoinProductBean data) {
                        if (data != null) {
                            products = data.getProducts();
                            // Null values become "" and others are trimmed, so whitespace-only
                            // expiry text does not count as an active membership.
                            vipEnd = data.getVipEnd() == null ? "" : data.getVipEnd().trim();
                            contentAccess = data.getContentAccess() == null ? "" : data.getContentAccess().trim();
                        }
                        done(slot, true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e != null) {
                            super.onError(e);
                        }
                        done(slot, false);
                    }

                    @Override
                    public void onNetError(int code, String message) {
                        super.onNetError(code, message);
                        done(slot, false);
                    }
                });
    }

    // ---------- 数据 helper ----------

    private List<CoinProductBean.Product> purchased() {
        // Always returns a new list; null products or null entries produce an empty or shorter
        // list rather than an exception.
        List<CoinProductBean.Product> out = new ArrayList<>();
        if (products == null) return out;
        for (CoinProductBean.Product p : products) {
            // Only items that are both purchased and of type 2 count, so an owned type 1 plan is
            // excluded here.
            if (p != null && p.isPurchased() && p.getType() == 2) out.add(p);
        }
        return out;
    }

    private List<CoinProductBean.Product> vipProducts() {
        // Returns every type 1 product whether purchased or not, in response order, which sets the
        // grid order in V3.
        List<CoinProductBean.Product> out = new ArrayList<>();
        if (products == null) return out;
        for (CoinProductBean.Product p : products) {
            if (p != null && p.getType() == 1) out.add(p);
        }
        return out;
    }

    private int curLevelIndex() {
        // Delegates to VipGrowth with the current growth and levels; callers treat any negative
        // result as "no current level".
        return VipGrowth.of(growth, levels).curIndex;
    }

    private String curLevelName() {
        int index = curLevelIndex();
        // Bounds-checked against levels so that a null list or an out-of-range index yields ""
        // instead of throwing.
        if (index >= 0 && levels != null && index < levels.size()) {
            VipLevelBean.LevelBean lb = levels.get(index);
            String name = lb == null ? null : lb.getLevelName();
            return name == null ? "" : name;
        }
        return "";
    }

    private static String formatNum(int value) {
        // The %,d pattern with the Chinese locale inserts comma group separators, for example
        // 1234567 becomes "1,234,567".
        return String.format(Locale.CHINA, "%,d", value);
    }

    private static String safe(String text) {
        // Null becomes "" and surrounding whitespace is removed, so product names never print as
        // "null".
        return text == null ? "" : text.trim();
    }

    /** 已开通会员或内容为免费时视为全部可访问. */
    private boolean allContentAccess() {
        // An active membership alone grants access; otherwise only a contentAccess equal to
        // "FREE", in any letter case, does.
        return vipActive() || "FREE".equalsIgnoreCase(contentAccess);
    }

    /** vipEnd 非空视为已开通会员. */
    private boolean vipActive() {
        // The null check is defensive; load and loadProducts always store "" or a trimmed string.
        return vipEnd != null && !vipEnd.isEmpty();
    }

    /** 前 limit 项中日均价最低的下标; 都无日均信息时为 0, limit<=0 时为 -1. */
    private static int bestProductIndex(List<CoinProductBean.Product> products, int limit) {
        // limit comes from Math.min(size, 3), so an empty list gives -1 and any other list starts
        // from 0 as the fallback answer.
        int best = limit > 0 ? 0 : -1;
        // Starting at MAX_VALUE means the first plan with a positive day count always replaces the
        // fallback.
        double bestAvg = Double.MAX_VALUE;
        for (int i = 0; i < limit; i++) {
            CoinProductBean.Product p = products.get(i);
            int days = p == null ? 0 : p.getDays();
            if (days <= 0) continue;   // 算不出日均的项跳过
            // Multiplying by 1.0 forces floating-point division, so 100 coins over 30 days gives
            // about 3.33 instead of 3.
            double avg = p.getCoinCost() * 1.0 / days;
            // The strict less-than keeps the earlier index on ties, for example two plans that
            // both average 10 coins per day.
            if (avg < bestAvg) {
                bestAvg = avg;
                best = i;
            }
        }
        return best;
    }

    private void notifyState(int state, String title, String desc, String actionText, Runnable action,
                             String secondaryText, Runnable secondary) {
        Activity activity = host == null ? null : host.activity();
        // An activity implementing RichStateHost receives every argument, including button texts
        // and actions; only otherwise does the plain host callback run.
        if (activity instanceof RichStateHost) {
            ((RichStateHost) activity).onStateRich(state, title, desc, actionText, action, secondaryText, secondary);
            return;
        }
        if (host != null) {
            // The title doubles as the empty hint, which is how load() passes its login message.
            host.onState(state, title);
        }
    }

    private Runnable openShop() {
        // Factories build fresh Runnables for emptyState; each checks host when run, not when
        // created.
        return new Runnable() {
            @Override
            public void run() {
                if (host != null) {
                    host.onOpenShop();
                }
            }
        };
    }

    private Runnable openMatrix() {
        return new Runnable() {
            @Override
            public void run() {
                if (host != null) {
                    host.onOpenMatrix();
                }
            }
        };
    }

    private Runnable openVipOpen() {
        return new Runnable() {
            @Override
            public void run() {
                if (host != null) {
                    host.onOpenVipOpen();
                }
            }
        };
    }

    private Runnable openContent() {
        return new Runnable() {
            @Override
            public void run() {
                if (host != null) {
                    host.onOpenContent();
                }
            }
        };
    }

    private Runnable closeScreen() {
        return new Runnable() {
            @Override
            public void run() {
                // Looks up the activity at tap time and finishes it only if one is still
                // available.
                Activity activity = host == null ? null : host.activity();
                if (activity != null) {
                    activity.finish();
                }
            }
        };
    }

    // ===================== 三态文案 =====================

    private int errTitleRes() {
        // Error title per screen; SCREEN_NONE shares the V5 text via the default branch.
        switch (screen) {
            case SCREEN_PRODUCT_P7: return R.string.copy_member_p7_err_title;
            case SCREEN_VIP_V2: return R.string.copy_member_v2_err_title;
            case SCREEN_VIP_V3: return R.string.copy_member_v3_err_title;
            case SCREEN_VIP_V4: return R.string.copy_member_v4_err_title;
            case SCREEN_VIP_V5: return R.string.copy_member_v5_err_title;
            case SCREEN_VIP_V7: return R.string.copy_member_v7_err_title;
            case SCREEN_VIP_V8: return R.string.copy_member_v8_err_title;
            default: return R.string.copy_member_v5_err_title;
        }
    }

    private int errDescRes() {
        // Error description per screen, with the same default as errTitleRes.
        switch (screen) {
            case SCREEN_PRODUCT_P7: return R.string.copy_member_p7_err_desc;
            case SCREEN_VIP_V2: return R.string.copy_member_v2_err_desc;
            case SCREEN_VIP_V3: return R.string.copy_member_v3_err_desc;
            case SCREEN_VIP_V4: return R.string.copy_member_v4_err_desc;
            case SCREEN_VIP_V5: return R.string.copy_member_v5_err_desc;
            case SCREEN_VIP_V7: return R.string.copy_member_v7_err_desc;
            case SCREEN_VIP_V8: return R.string.copy_member_v8_err_desc;
            default: return R.string.copy_member_v5_err_desc;
        }
    }

    /** 各页空态的标题/说明/主按钮/次按钮. */
    private void emptyState(Activity activity) {
        String title;
        String desc;
        String actionText;
        Runnable action;
        String secondaryText = null;
        Runnable secondary = null;
        // Every branch sets title, desc, actionText and action; only P7 leaves the secondary
        // button null.
        switch (screen) {
            case SCREEN_PRODUCT_P7:
                title = activity.getString(R.string.copy_member_p7_empty_title);
                desc = activity.getString(R.string.copy_member_p7_empty_desc);
                actionText = activity.getString(R.string.copy_member_p7_empty_go);
                // P7's empty state leads to the shop and offers no back action.
                action = openShop();
                break;
            case SCREEN_VIP_V2:
                title = activity.getString(R.string.copy_member_v2_empty_title);
                desc = activity.getString(R.string.copy_member_v2_empty_desc);
                actionText = activity.getString(R.string.copy_member_v2_go_open);
                action = openVipOpen();
                secondaryText = activity.getString(R.string.copy_member_v2_back);
                secondary = closeScreen();
                break;
            case SCREEN_VIP_V3:
                title = activity.getString(R.string.copy_member_v3_empty_title);
                desc = activity.getString(R.string.copy_member_v3_empty_desc);
                actionText = activity.getString(R.string.copy_member_v3_empty_go);
                // V3's empty state leads to the comparison matrix instead of the open-membership
                // flow.
                action = openMatrix();
                secondaryText = activity.getString(R.string.copy_member_v2_back);
                secondary = closeScreen();
                break;
            case SCREEN_VIP_V4:
                title = activity.getString(R.string.copy_member_v4_empty_title);
                desc = activity.getString(R.string.copy_member_v4_empty_desc);
                actionText = activity.getString(R.string.copy_member_v4_go_open);
                action = openVipOpen();
                secondaryText = activity.getString(R.string.copy_member_v2_back);
                secondary = closeScreen();
                break;
            case SCREEN_VIP_V7:
                title = activity.getString(R.string.copy_member_v7_empty_title);
                desc = activity.getString(R.string.copy_member_v7_empty_desc);
                actionText = activity.getString(R.string.copy_member_v7_go_open);
                action = openVipOpen();
                secondaryText = activity.getString(R.string.copy_member_v2_back);
                secondary = closeScreen();
                break;
            case SCREEN_VIP_V8:
                title = activity.getString(R.string.copy_member_v8_empty_title);
                desc = activity.getString(R.string.copy_member_v8_empty_desc);
                actionText = activity.getString(R.string.copy_member_v8_empty_go);
                action = openVipOpen();
                secondaryText = activity.getString(R.string.copy_member_v8_back);
                secondary = closeScreen();
                break;
            // Covers SCREEN_VIP_V5 and SCREEN_NONE; its main action opens content rather than the
            // membership flow.
            default:
                title = activity.getString(R.string.copy_member_v5_empty_title);
                desc = activity.getString(R.string.copy_member_v5_empty_desc);
                actionText = activity.getString(R.string.copy_member_v5_empty_go);
                action = openContent();
                secondaryText = activity.getString(R.string.copy_member_v2_back);
                secondary = closeScreen();
                break;
        }
        // The whole set goes out as one empty state; a plain Host only receives the title.
        notifyState(STATE_EMPTY, title, desc, actionText, action, secondaryText, secondary);
    }

    private int backTextRes() {
        // Back-button label for the error state: P7 and V8 have their own text, and every other
        // screen shares the V2 label.
        switch (screen) {
            case SCREEN_PRODUCT_P7: return R.string.copy_member_p7_exit;
            case SCREEN_VIP_V8: return R.string.copy_member_v8_back;
            default: return R.string.copy_member_v2_back;
        }
    }

    // ===================== UI helper =====================

    private static final class Slot {
        /**
         * Set by done() on the first completion of its request; later completions for the same
         * Slot are ignored.
         */
        boolean counted;
    }

    /** 行尾元素: 无 / 胶囊 / 勾选 / 文字. */
    public static final class Right {
        /**
         * Kind codes selecting which view addRight draws; the else branch there handles KIND_TEXT.
         */
        private static final int KIND_NONE = 0;
        private static final int KIND_CHIP = 1;
        private static final int KIND_CHECK = 2;
        private static final int KIND_TEXT = 3;
        private final int kind;
        private final String text;
        private final int bgRes;
        private final int colorRes;

        /**
         * Private, so instances come only from the four factories; a null text is stored as "".
         */
        private Right(int kind, String text, int bgRes, int colorRes) {
            this.kind = kind;
            this.text = text == null ? "" : text;
            this.bgRes = bgRes;
            this.colorRes = colorRes;
        }

        /** 胶囊标签. */
        public static Right chip(String text, int bgRes, int colorRes) {
            // Drawn as a chip using the given background and text color resources.
            return new Right(KIND_CHIP, text, bgRes, colorRes);
        }

        /** 绿色勾选. */
        public static Right check() {
            // The check mark's icon and tint are fixed in addRight, so no resources are stored.
            return new Right(KIND_CHECK, "", 0, 0);
        }

        /** 文字值. */
        public static Right text(String text, int colorRes) {
            // Bold value text in the given color, placed 8dp after the row's text column.
            return new Right(KIND_TEXT, text, 0, colorRes);
        }

        /**
         * Draws nothing; also used by Row when it is given a null Right.
         */
        public static Right none() {
            return new Right(KIND_NONE, "", 0, 0);
        }
    }

    /** 列表一行: 图标或胶囊 + 标题 + 说明 + 行尾元素. */
    public static final class Row {
        public final int iconRes;   // 0 = 无图标
        public final String chip;   // 非空且无图标时在行首画胶囊
        public final String title;
        public final String desc;
        public final Right right;
        public final Runnable onClick;

        /**
         * Every null string becomes "" and a null right becomes Right.none(), so row() can call
         * isEmpty and read fields without null checks.
         */
        public Row(int iconRes, String chip, String title, String desc, Right right, Runnable onClick) {
            this.iconRes = iconRes;
            this.chip = chip == null ? "" : chip;
            this.title = title == null ? "" : title;
            this.desc = desc == null ? "" : desc;
            this.right = right == null ? Right.none() : right;
            // A null onClick leaves the row without a click listener.
            this.onClick = onClick;
        }
    }

    /** 对比表一行: 行标签 + 各列值. */
    public static final class MatrixRow {
        public final String label;
        public final String[] cells;
        /**
         * When true, available cells use the gold color; cells shown as unknown stay plain even in
         * a gold row.
         */
        public final boolean gold;

        public MatrixRow(String label, String[] cells, boolean gold) {
            this.label = label == null ? "" : label;
            // A null array becomes an empty one, and matrix() then shows the unknown text in every
            // column.
            this.cells = cells == null ? new String[0] : cells;
            this.gold = gold;
        }
    }

    /** 套餐格: name + price + sub, recommend 时高亮. */
    public static final class GridCell {
        public final String name;
        public final String price;   // 已是格式化文案
        public final String sub;     // 已是格式化文案
        public final boolean recommend;

        /**
         * Null parts become ""; recommend switches the background and the name color in gridCell.
         */
        public GridCell(String name, String price, String sub, boolean recommend) {
            this.name = name == null ? "" : name;
            this.price = price == null ? "" : price;
            this.sub = sub == null ? "" : sub;
            this.recommend = recommend;
        }
    }

    /**
     * Params are set on the card itself, so a plain container.addView(card) keeps the 16dp bottom
     * margin between cards.
     */
    private LinearLayout card(Activity activity) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card_v2);
        card.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12));
        LinearLayout.LayoutParams cardLp = wrapLp(activity);
        cardLp.bottomMargin = dp(activity, 16);
        card.setLayoutParams(cardLp);
        return card;
    }

    /** 小节内标题行: 左加粗字 + 右可选 chip. */
    private View rowTitleLine(Activity activity, String title, String chipText, int bgRes, int colorRes) {
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        TextView text = new TextView(activity);
        text.setText(title == null ? "" : title);
        text.setTextSize(13);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextColor(activity.getResources().getColor(R.color.color_text_main));
        // The title takes weight 1 with zero width, pushing any chip to the right edge.
        line.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Empty or null chip text skips the chip, which is how callers hide it.
        if (chipText != null && !chipText.isEmpty()) {
            line.addView(chip(activity, chipText, bgRes, colorRes));
        }
        return line;
    }

    /** 列表行: 图标容器或胶囊 + 文案列 + 行尾元素. */
    private View row(final Activity activity, final Row row) {
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        // A 48dp minimum height keeps rows a consistent size even when there is no description
        // line.
        line.setMinimumHeight(dp(activity, 48));
        line.setPadding(0, dp(activity, 10), 0, dp(activity, 10));

        // An icon takes precedence: when iconRes is set, the chip text is ignored.
        if (row.iconRes != 0) {
            LinearLayout tile = new LinearLayout(activity);
            tile.setGravity(Gravity.CENTER);
            tile.setBackgroundResource(R.drawable.bg_well_v2);
            ImageView icon = new ImageView(activity);
            icon.setImageResource(row.iconRes);
            icon.setAdjustViewBounds(true);
            // Tile and icon sizes come from LayoutApplier in dp and are converted here, so row
            // icons follow its sizing.
            tile.addView(icon, new LinearLayout.LayoutParams(dp(activity, LayoutApplier.tileIconDp()), dp(activity, LayoutApplier.tileIconDp())));
            line.addView(tile, new LinearLayout.LayoutParams(dp(activity, LayoutApplier.tileDp()), dp(activity, LayoutApplier.tileDp())));
        } else if (!row.chip.isEmpty()) {
            line.addView(chip(activity, row.chip, R.drawable.bg_chip_pill_line, R.color.color_text_strong));
        }

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText(row.title);
        title.setTextSize(13);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(activity.getResources().getColor(R.color.color_text_main));
        body.addView(title, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The description line is added only when present, so title-only rows have a single text
        // line.
        if (!row.desc.isEmpty()) {
            TextView descText = new TextView(activity);
            descText.setText(row.desc);
            descText.setTextSize(11);
            descText.setTextColor(activity.getResources().getColor(R.color.color_text_aux));
            LinearLayout.LayoutParams descLp = wrapLp(activity);
            descLp.topMargin = dp(activity, 1);
            body.addView(descText, descLp);
        }
        // The text column takes the remaining width with weight 1 and sits 12dp after the icon or
        // chip.
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        bodyLp.leftMargin = dp(activity, 12);
        line.addView(body, bodyLp);

        addRight(activity, line, row.right);

        if (row.onClick != null) {
            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    row.onClick.run();
                }
            });
        }
        return line;
    }

    /** 按类型绘制行尾元素. */
    private void addRight(Activity activity, LinearLayout line, Right right) {
        // A null or NONE right adds nothing, so the text column stretches to the row's end.
        if (right == null || right.kind == Right.KIND_NONE) return;
        if (right.kind == Right.KIND_CHIP) {
            line.addView(chip(activity, right.text, right.bgRes, right.colorRes));
        } else if (right.kind == Right.KIND_CHECK) {
            ImageView check = new ImageView(activity);
            check.setImageResource(R.drawable.ic_sem_check_v2);
            check.setAdjustViewBounds(true);
            // The check drawable is tinted with the success color at a fixed 18dp square.
            check.setColorFilter(activity.getResources().getColor(R.color.color_score_success));
            line.addView(check, new LinearLayout.LayoutParams(dp(activity, 18), dp(activity, 18)));
        } else {
            TextView value = new TextView(activity);
            value.setText(right.text);
            value.setTextSize(13);
            value.setTypeface(Typeface.DEFAULT_BOLD);
            value.setTextColor(activity.getResources().getColor(right.colorRes));
            LinearLayout.LayoutParams valueLp = wrapLp(activity);
            valueLp.leftMargin = dp(activity, 8);
            line.addView(value, valueLp);
        }
    }

    /** 对比表: 标签列(权重 1.4) + 各值列(权重 1), highlightCol 列高亮. */
    private View matrix(Activity activity, String[] columns, int highlightCol, List<MatrixRow> rows) {
        LinearLayout table = new LinearLayout(activity);
        table.setOrientation(LinearLayout.VERTICAL);
        String unknown = activity.getString(R.string.copy_member_unknown);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The empty top-left cell uses weight 1.4 so the header lines up with the wider label
        // column below.
        header.addView(cell(activity, "", 1.4f, false, false));
        for (int index = 0; index < columns.length; index++) {
            // Only the header cell matching highlightCol is shaded; -1 highlights none.
            header.addView(cell(activity, columns[index], 1f, index == highlightCol, false));
        }
        table.addView(header);
        table.addView(divider(activity));

        for (int index = 0; index < rows.size(); index++) {
            MatrixRow row = rows.get(index);
            LinearLayout line = new LinearLayout(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setMinimumHeight(dp(activity, 48));
            line.addView(cell(activity, row.label, 1.4f, false, false));
            for (int col = 0; col < columns.length; col++) {
                boolean shade = col == highlightCol;
                // Rows with fewer cells than columns are padded with "", which is then shown as
                // the unknown text.
                String raw = col < row.cells.length ? row.cells[col] : "";
                boolean unavailable = raw == null || raw.isEmpty();
                String shown = unavailable ? unknown : raw;
                // 空值显示"不可用", 且不用金色
                line.addView(cell(activity, shown, 1f, shade, row.gold && !unavailable));
            }
            table.addView(line);
            // Dividers separate rows only, with none after the last; one more divider sits
            // directly under the header.
            if (index < rows.size() - 1) {
                table.addView(divider(activity));
            }
        }
        return table;
    }

    private TextView cell(Activity activity, String text, float weight, boolean shade, boolean gold) {
        TextView cell = new TextView(activity);
        cell.setText(text == null ? "" : text);
        cell.setTextSize(13);
        cell.setGravity(Gravity.CENTER);
        // Shading wins over gold, so a gold value in the highlighted column is drawn in the brand
        // color instead.
        if (shade) {
            cell.setTypeface(Typeface.DEFAULT_BOLD);
            cell.setTextColor(activity.getResources().getColor(R.color.color_brand_deep));
        } else if (gold) {
            cell.setTypeface(Typeface.DEFAULT_BOLD);
            cell.setTextColor(activity.getResources().getColor(R.color.color_gold_deep));
        } else {
            cell.setTextColor(activity.getResources().getColor(R.color.color_text_main));
        }
        // Zero width plus weight shares the row width: with three columns the label gets 1.4/4.4
        // of it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        lp.topMargin = dp(activity, 8);
        lp.bottomMargin = dp(activity, 8);
        cell.setLayoutParams(lp);
        return cell;
    }

    /** 套餐格: name/price/sub, recommend 时换高亮背景. */
    private View gridCell(Activity activity, GridCell value, int leftMargin) {
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        // The recommended plan gets the highlighted card background; the others use the plain item
        // background.
        cell.setBackgroundResource(value.recommend ? R.drawable.bg_card_a_v2 : R.drawable.bg_gitem_v2);
        cell.setPadding(dp(activity, 8), dp(activity, 12), dp(activity, 8), dp(activity, 12));
        // Equal weights make up to three cells share the grid width evenly.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = dp(activity, leftMargin);
        cell.setLayoutParams(lp);

        TextView name = new TextView(activity);
        name.setText(value.name);
        name.setTextSize(13);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setGravity(Gravity.CENTER);
        name.setTextColor(activity.getResources().getColor(value.recommend
                ? R.color.color_brand_deep : R.color.color_text_main));
        cell.addView(name);

        TextView price = new TextView(activity);
        price.setText(value.price);
        price.setTextSize(13);
        price.setTypeface(Typeface.DEFAULT_BOLD);
        price.setGravity(Gravity.CENTER);
        price.setTextColor(activity.getResources().getColor(R.color.color_gold_deep));
        LinearLayout.LayoutParams priceLp = wrapLp(activity);
        priceLp.topMargin = dp(activity, 6);
        cell.addView(price, priceLp);

        TextView sub = new TextView(activity);
        sub.setText(value.sub);
        sub.setTextSize(11);
        sub.setGravity(Gravity.CENTER);
        sub.setTextColor(activity.getResources().getColor(R.color.color_text_aux));
        LinearLayout.LayoutParams subLp = wrapLp(activity);
        subLp.topMargin = dp(activity, 2);
        cell.addView(sub, subLp);
        return cell;
    }

    /**
     * Height is fixed at 24dp and font padding is removed so the text stays centred vertically
     * inside the pill.
     */
    private TextView chip(Activity activity, String text, int bgRes, int colorRes) {
        TextView chip = new TextView(activity);
        chip.setText(text);
        chip.setTextSize(11);
        chip.setTypeface(Typeface.DEFAULT_BOLD);
        chip.setGravity(Gravity.CENTER);
        chip.setIncludeFontPadding(false);
        chip.setPadding(dp(activity, 10), 0, dp(activity, 10), 0);
        chip.setBackgroundResource(bgRes);
        chip.setTextColor(activity.getResources().getColor(colorRes));
        chip.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 24)));
        return chip;
    }

    /** 主按钮. */
    private View primaryBtn(Activity activity, String text, View.OnClickListener listener) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextSize(13);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.bg_btn_shadow_primary_selector_v2);
        button.setTextColor(activity.getResources().getColor(R.color.btn_primary_text));
        // Default params of full width and 44dp; callers that pass primaryBtnLp to addView replace
        // these to add margins.
        button.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(activity, 44)));
        if (listener != null) {
            button.setOnClickListener(listener);
        }
        return button;
    }

    private LinearLayout.LayoutParams primaryBtnLp(Activity activity, int topDp, int bottomDp) {
        // Full width and 44dp tall, matching primaryBtn, with the given top and bottom margins in
        // dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(activity, 44));
        lp.topMargin = dp(activity, topDp);
        lp.bottomMargin = dp(activity, bottomDp);
        return lp;
    }

    private TextView aux(Activity activity, String text) {
        TextView view = new TextView(activity);
        view.setText(text == null ? "" : text);
        view.setTextSize(11);
        view.setTextColor(activity.getResources().getColor(R.color.color_text_aux));
        return view;
    }

    private View divider(Activity activity) {
        View line = new View(activity);
        // A 1dp full-width view in the hairline color, used between rows.
        line.setBackgroundColor(activity.getResources().getColor(R.color.color_hairline));
        line.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(activity, 1)));
        return line;
    }

    private static LinearLayout.LayoutParams wrapLp(Activity activity) {
        // Full width, wrap-content height; the activity argument is not read.
        return new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(Activity activity, int value) {
        // Converts dp to pixels and rounds to nearest: at density 2.75, 16dp gives 44.0 plus 0.5,
        // truncated to 44 px.
        return (int) (activity.getResources().getDisplayMetrics().density * value + 0.5f);
    }
}
