/*
 * Draws the knowledge browsing screen for the content.L4, L5 and L6 codes inside the host's
 * LinearLayout. The screen has a row of stat cards, a row of category chips, and then one card of
 * rows. That card shows a subject fold layer, a chapter tree whose open chapters list their items,
 * or the items of one chapter. The public load methods set the course type, category or chapter
 * and start Retrofit/RxJava requests. Their callbacks store results or error text in shared caches
 * (cats, chaptersOf, itemsOf, subjectGroups, batchRows, contentOfSubject and the error maps) and
 * redraw through renderPage, which rebuilds everything from those caches and starts any fetch
 * whose data is still missing. presetKey and hasPreset come from setPreset and are read when the
 * category response arrives, so setPreset must run before loadCategories to take effect.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.scope.ScopeSources;
import cn.pribetra.app.entity.learn.KnowledgeCategory;
import cn.pribetra.app.entity.learn.KnowledgeChapterNode;
import cn.pribetra.app.entity.learn.KnowledgeItem;
import cn.pribetra.app.entity.learn.KoujueBatchBean;
import cn.pribetra.app.entity.learn.KoujueDownloadBatchBean;
import cn.pribetra.app.entity.learn.SceneQuotaBean;
import cn.pribetra.app.system.activity.learn.DocArtworkExport;
import cn.pribetra.app.system.activity.rhyme.DoRhymeActivity;
import cn.pribetra.app.uilts.ItemUnlockGate;
import cn.pribetra.app.uilts.PermAxis;
import cn.pribetra.app.uilts.RowActions;
import cn.pribetra.app.uilts.SceneQuotaBadge;
import cn.pribetra.app.uilts.ExpiringKeyStore;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.download.dlzone.DlZoneKoujue;
import cn.pribetra.app.view.download.dlzone.DlZonePictures;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.adapter.rxjava2.HttpException;

import io.reactivex.disposables.CompositeDisposable;

/**
 * 知识链渲染器：承接 content.L4/L5/L6 的知识分类、章节、知识点列表与科目折叠层，渲染到宿主容器。
 * 宿主通过构造函数与 loadCategories / loadChapters / loadList / dispose 等公开入口驱动，
 * 经 Host 回调接收状态与导航事件。
 */
public final class KnowledgeChainRenderer {

    private static final String TAG = "KnowledgeChain";

    /** 宿主实现：上下文、状态回传与导航回调。 */
    public interface Host {
        /**
         * May return null once the screen is gone; request callbacks and render paths check this
         * and drop their work when it is null.
         */
        Activity activity();

        /** 展示状态变更（STATE_*）及附带文案。 */
        void onState(int state, String codeName);

        /** 点击知识项。 */
        void onOpenKnowledge(String knowledgeId, String knowledgeTitle);

        /** 点击章节。 */
        void onOpenChapter(String categoryId, String chapterId, String chapterTitle);

        void onOpenCategory(String categoryId, String categoryName);
        /** 模块切换后回调新的 presetKey 与模块名。 */
        void onModuleChanged(String presetKey, String presetName);
    }

    // —— 展示状态 ——
    public static final int STATE_CONTENT = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_ERROR = 3;
    /**
     * STATE_NO_ROUTE is reported only after the category request fails with HTTP 404 and neither
     * the config subject layer nor a configured list page can be opened.
     */
    public static final int STATE_NO_ROUTE = 4;

    // 归科默认科目表（配置 rhymeFormSubjects 优先，见 subjectKeysEff()）
    private static final String[] SUBJECT_KEYS =
            {"中药一", "中药二", "中药综合", "法规"};
    // 科目展开后默认显示的条数，其余点"加载更多"
    private static final int CONTENT_PAGE = 40;
    // 每页拉取条数；满页则续取下一页
    private static final int CONTENT_FETCH_SIZE = 50;
    /**
     * Group key checked in groupSubjects: when the only remaining group has this key, the subject
     * layer is switched off.
     */
    private static final String SUBJECT_OTHER = "其他";
    /**
     * Holds the subscription of every instance request. dispose clears it, which disposes the
     * pending requests so their results are no longer delivered.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Top-level chapter nodes from the request with an empty category id, or title-only nodes
     * built from config. groupSubjects buckets them into subjectGroups.
     */
    private final ArrayList<KnowledgeChapterNode> subjectRows = new ArrayList<>();
    /**
     * Keeps renderPage from calling loadSubjectLevel again. It is reset by a module switch, or by
     * the retry row in subject mode when no config layer is drawn.
     */
    private boolean subjectFetched = false;
    private String chosenSubjectId = "";   // 非空时优先作为当前类目 id
    private final ArrayList<KoujueBatchBean> batchRows = new ArrayList<>();  // 当前模块的口诀批次
    private boolean batchFetched = false;
    private int koujueListPrice = 0;   // 口诀统一标价（各批次 coinCost 一致时取该值；0=不统一/未取）
    /**
     * True while the price request is pending or after it succeeded. The error callbacks reset it,
     * so the next render can ask again.
     */
    private boolean listPriceFetched = false;
    /**
     * Maps a subject key to its chapter nodes, in subject-table order, holding only non-empty
     * groups. It is filled only when subjectLayerOn ends true and is cleared otherwise.
     */
    private final LinkedHashMap<String, ArrayList<KnowledgeChapterNode>> subjectGroups = new LinkedHashMap<>();
    private boolean subjectLayerOn = false;   // 科目折叠层是否启用
    private boolean configFallbackLayer = false;   // 配置兜底科目层已铺，不再被接口结果覆盖
    private String[] curTokens = new String[0];   // 当前模块的分类匹配 token
    /**
     * Once set, it takes precedence over the chip selection in effectiveCatId. Nothing in this
     * class resets it.
     */
    private String forcedCatId = "";           // 由 loadChapters/loadList 指定的类目
    /**
     * Chapter chosen through loadList. renderPage lists that chapter's items directly when no
     * chapter list is cached for the effective category.
     */
    private String curChapterId = "";
    /**
     * Key of the one open subject row, or empty when all are closed. toggleSubject flips it, and
     * batch rows in subject mode are filtered by it.
     */
    private String expandedSubjectKey = "";
    private String curCt = "";   // 当前 courseTypeId
    /**
     * setPreset normalises this to a trimmed, non-null string, so later code calls isEmpty and
     * startsWith on it without a null check.
     */
    private String presetKey = "";
    private String presetName = "";
    // 展示数据
    private final ArrayList<KnowledgeCategory> cats = new ArrayList<>();
    /**
     * Index of the selected category chip. It is -1 when a preset is set, which shows the subject
     * entry layer instead of a category's chapters. catIndex returns it unchanged.
     */
    private int selCat = 0;
    /**
     * Maps a category id to its chapters, with chapters whose count is zero or less removed. A
     * present empty list means loaded and empty (also stored on a 404). An absent key means not
     * loaded yet.
     */
    private final LinkedHashMap<String, ArrayList<KnowledgeChapterNode>> chaptersOf = new LinkedHashMap<>();
    /**
     * Maps a chapter id to its titled items. Present but empty means the chapter has no items;
     * absent means not fetched. Entries are dropped by loadList, switchModule and a category
     * reload.
     */
    private final LinkedHashMap<String, ArrayList<KnowledgeItem>> itemsOf = new LinkedHashMap<>();
    private final HashMap<String, String> itemError = new HashMap<>();       // 章节级加载错误
    /**
     * Ids of chapters drawn open. fetchItemsFor adds a chapter when its items arrive, so a chapter
     * opens by itself after loading.
     */
    private final LinkedHashSet<String> expandedChapters = new LinkedHashSet<>();
    /**
     * Ids of chapters with an item request in flight. It stops renderPage from starting a second
     * request for the same chapter on each redraw, and each callback removes the id again.
     */
    private final LinkedHashSet<String> loadingChapters = new LinkedHashSet<>();
    private String chapterFetchError = "";                                    // 章节加载失败信息
    private final Host host;
    private final LinearLayout container;

    /**
     * Only stores the host and the container. Nothing loads until a public load method is called.
     */
    public KnowledgeChainRenderer(Host host, LinearLayout container) {
        this.host = host;
        this.container = container;
    }

    // Real API: queryKnowledgeCategoryByCourseType(courseTypeId, userId)   // L4
    //           queryKnowledgeChapterByCourseType(courseTypeId, categoryId) // L5
    //           queryKnowledgeListByCategory(courseTypeId, categoryId, chapterId) // L6
    public void dispose() {
        // Clears instance requests only. Static row-body and batch download requests are not in
        // this set and are not affected. Cached data stays, so a later load call reuses it.
        disposables.clear();
    }
    /**
     * Shortcut that draws leaf item rows with the view and download action buttons.
     */
    private void renderItems(ArrayList<ListRenderer.Item> items, final ListRenderer.OnItemClick click) { renderItems(items, click, false); }
    /**
     * Draws a flat list into one card, replacing everything in the container, then reports
     * STATE_CONTENT. In chapter mode a row tap calls the click callback directly. Otherwise each
     * row is a point row: its view button and the row tap go through the RowActions koujue_view
     * gate with the scene cost and the item's unlock type and id, and enterPoint is the runnable
     * handed to that gate.
     */
    private void renderItems(ArrayList<ListRenderer.Item> items, final ListRenderer.OnItemClick click, boolean chapterMode) {
        final Activity a = host.activity();
        if (a == null) return;
        container.removeAllViews();

        ViewGroup card = ChainRowViews.card(a);
        // Requests the list price only while no price is known and no request has been made;
        // loadKoujueListPrice also checks listPriceFetched.
        if ((!listPriceFetched || koujueListPrice != 0) && koujueListPrice == 0) loadKoujueListPrice();
        cellListPrice();
        for (int i = 0; i < items.size(); i++) {
            final ListRenderer.Item it = items.get(i);
            final String pDesc = it.desc;
            final int idx = i;
            final Runnable enterPoint = new Runnable() { @Override public void run() { if (click != null) click.onItem(it, idx); } };
            // The view cost is read per row from the koujue_view scene quota and clamped to at
            // least 0, so a missing quota or a negative cost becomes 0.
            SceneQuotaBean sqP = SceneQuotaBadge.getSceneQuota2("koujue_view");
            int vcP = sqP == null ? 0 : Math.max(0, sqP.getCoinCost());
            View row = chapterMode
                    ? ChainRowViews.chapterRow(a, it.title, pDesc, false, null)
                    : ChainRowViews.pointSingleRow(a, it.title, pDesc, a.getString(R.string.perm930_act_view), false, null, new View.OnClickListener() { @Override public void onClick(View v) {
                        RowActions.openRowWithGate(a, "koujue_view", "查看口诀", vcP, a.getString(R.string.perm930_act_view), it.unlockType, it.unlockId, enterPoint);
                    } });
            // Point rows get action buttons with no download source, so bq is 1 and no download
            // button is shown.
            if (!chapterMode) attachKoujueRowActions(a, row, null, null, vcP, it.unlockType, it.unlockId, enterPoint);
            row.setClickable(true);
            if (chapterMode) row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (click != null) click.onItem(it, idx); } });
            else RowActions.bindClick(row, a, "koujue_view", "查看口诀", vcP, "查看", it.unlockType, it.unlockId, enterPoint);
            card.addView(row);
            // Hairlines go only between rows, never after the last one.
            if (i < items.size() - 1) card.addView(ChainRowViews.hairline(a));
        }
        container.addView(card);
        host.onState(STATE_CONTENT, null);
    }

    /**
     * Fetches all batches for the course type and keeps those whose non-empty batch name matches
     * the module tokens, then redraws. batchFetched is set before the request and is not reset on
     * failure, so a failed fetch is not retried until switchModule clears the flag.
     */
    private void loadKoujueBatches() {   // 按当前模块拉取口诀批次
        Activity a = host == null ? null : host.activity();
        if (a == null) return;
        if (curCt == null || curCt.isEmpty()) return;
        if (curTokens.length == 0) return;   // 无 token 无法筛批次，不发请求
        batchFetched = true;
        Log.i(TAG, "L4 koujue batches ct=" + curCt);
        ApiClients.getIpService().getKoujueByCategory(safeUserId(), "全部", curCt)
                .timeout(12, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<List<KoujueBatchBean>>() {
                    @Override public void onSubscribe(Disposable d) { disposables.add(d); }
                    @Override public void onSuccess(List<KoujueBatchBean> beans) {
                        if (host.activity() == null) return;
                        batchRows.clear();
                        // The list is rebuilt on each success, so a later response replaces the
                        // rows rather than adding to them.
                        if (beans != null) for (KoujueBatchBean b : beans) {
                            if (b == null) continue;
                            String n = b.getBatchName();
                            if (n != null && !n.isEmpty() && curTokens.length != 0 && SceneTaxonomy.matches(curTokens, n)) batchRows.add(b);
                        }
                        Log.i(TAG, "L4 koujue batches kept=" + batchRows.size() + " raw=" + (beans == null ? 0 : beans.size()) + " tokens=" + TextUtils.join(",", curTokens));
                        renderPage();
                    }
                    @Override public void onNetError(int errorCode, String message) { Log.i(TAG, "L4 koujue batches netError=" + errorCode); }
                    @Override public void onError(Throwable e) { if (e != null) super.onError(e); Log.i(TAG, "L4 koujue batches err=" + e); }
                });
    }
    /**
     * Builds a chip row for switching between the modules on the rhyme_page board. It returns null
     * when there is no preset, no labels, or fewer than two usable modules. A module is listed
     * when it has a rhyme form entry or is the current preset, and the current preset's chip is
     * the selected one. Example: labels {a, b, c}, only b has an entry, presetKey a: the chips are
     * [a, b] with a selected.
     */
    private View buildModuleChips(final Activity a) {
        if (a == null || presetKey.isEmpty()) return null;
        java.util.LinkedHashMap<String, String> boards = RenderConfigProvider.keyedLabels(a, "rhyme_page");
        if (boards == null || boards.isEmpty()) return null;
        final java.util.ArrayList<String> keys = new java.util.ArrayList<String>();
        final java.util.ArrayList<String> names = new java.util.ArrayList<String>();
        int sel = -1;
        for (java.util.Map.Entry<String, String> e : boards.entrySet()) {   // 仅显示已配渲染的模块或当前模块
            String kk = e.getKey();
            if (kk == null || kk.isEmpty()) continue;
            boolean ok = false;
            // A config lookup that throws counts as no entry, so that module is kept only if it is
            // the current one.
            try { ok = RenderConfigProvider.rhymeFormEntry(a, kk) != null; } catch (Throwable ignored) {}
            if (!ok && !kk.equals(presetKey)) continue;
            keys.add(kk);
            names.add(e.getValue() == null ? "" : e.getValue());
            if (kk.equals(presetKey)) sel = names.size() - 1;
        }
        if (keys.size() < 2) return null;   // 仅 1 个模块无需切换
        // A tap switches module by index into the parallel keys and names lists. Out-of-range
        // indexes are ignored.
        return ChainRowViews.chips(a, names, sel, new ChainRowViews.OnChip() { @Override public void onChip(int i) {
            if (i < 0 || i >= keys.size()) return;
            switchModule(keys.get(i), names.get(i));
        } });
    }
    /**
     * Ignores empty keys and the current key. Otherwise it resets every cache tied to the module,
     * notifies the host, reloads the module tokens for the new preset, and restarts from
     * loadCategories with the current course type. The list price and its flag are kept, because
     * that request uses only the course type.
     */
    private void switchModule(String key, String name) {
        if (key == null || key.isEmpty() || key.equals(presetKey)) return;
        // setPreset runs first, so presetKey and hasPreset already describe the new module when
        // selCat is chosen below.
        setPreset(key, name);
        // 重置各层缓存，按新预设重建 tokens 后重新加载
        cats.clear(); chaptersOf.clear(); itemsOf.clear(); itemError.clear(); expandedChapters.clear();
        loadingChapters.clear(); chapterFetchError = "";
        subjectRows.clear(); subjectGroups.clear(); subjectLayerOn = false; subjectFetched = false;
        configFallbackLayer = false;
        chosenSubjectId = ""; expandedSubjectKey = "";
        contentOfSubject.clear(); countOfSubject.clear(); contentErrorOfSubject.clear(); contentFetching.clear();
        contentAllExpanded = false; expandedChapters.clear();
        batchRows.clear(); batchFetched = false;
        // selCat is -1 unless the key trimmed to blank, which shows the subject entry layer again.
        selCat = (presetKey == null || presetKey.isEmpty()) ? 0 : -1;
        Activity a = host == null ? null : host.activity();
        if (host != null) host.onModuleChanged(presetKey, presetName);
        String[] t = new String[0];
        // A lookup that throws leaves no tokens, and then loadKoujueBatches skips its request.
        if (a != null) try { t = SceneTaxonomy.tokensOf(a, "rhyme_page", presetKey); } catch (Throwable ignored) {}
        curTokens = (t == null) ? new String[0] : t;
        Log.i(TAG, "module switch -> " + presetKey);
        loadCategories(curCt, curTokens);
    }

    /**
     * True for the picture preset, any key starting with picture_, or the picture-learning module
     * name. renderPage then attaches the member capsule below the card.
     */
    private boolean isPicturePage() {
        return "picture".equals(presetKey) || presetKey.startsWith("picture_") || "看图学习".equals(presetName);
    }
    /**
     * Fallback that builds the subject layer from the module's configured list entries when the
     * server gives no usable subject rows. It needs a rhyme form entry and at least one list that
     * SubjectNaming.of assigns to a real subject other than 全科. Those subjects become title-only
     * nodes in subject-table order, are grouped, and are drawn. It returns true only when the
     * layer is on, and configFallbackLayer then keeps later server results from replacing it. Any
     * exception returns false.
     */
    private boolean buildSubjectLayerFromConfig() {
        try {
            Activity a = host == null ? null : host.activity();
            if (a == null || presetKey == null || presetKey.isEmpty()) return false;
            boolean rhymeForm = RenderConfigProvider.rhymeFormEntry(a, presetKey) != null;
            java.util.List<SceneConfig> cfgs = RenderConfigProvider.entryLists(a, "rhyme_page", presetKey);
            java.util.ArrayList<String> ents = subjectKeysEff();
            java.util.LinkedHashSet<String> present = new java.util.LinkedHashSet<String>();
            if (cfgs != null) for (SceneConfig s : cfgs) {
                if (s == null || s.sceneCode == null || s.sceneCode.isEmpty()) continue;
                String tt = s.title(a); if (tt == null || tt.isEmpty()) tt = s.sceneCode;
                // A list without a title falls back to its scene code, so it can still be matched
                // to a subject by code.
                String sub = SubjectNaming.of(s.sceneCode, tt, ents);
                if (!sub.isEmpty() && !"全科".equals(sub)) present.add(sub);   // "全科"不算归到科
            }
            Log.i(TAG, "L4 兜底·入口 preset=" + presetKey + " entry=" + rhymeForm + " lists=" + (cfgs == null ? 0 : cfgs.size()) + " 科=" + present);
            if (!rhymeForm || cfgs == null || cfgs.isEmpty() || present.isEmpty()) return false;
            subjectRows.clear();
            for (String ek : ents) {       // 按科目表顺序，仅保留配置中出现的科目
                if (!present.contains(ek)) continue;
                KnowledgeChapterNode n = new KnowledgeChapterNode(); n.setTitle(ek); subjectRows.add(n);
            }
            if (subjectRows.isEmpty()) return false;
            subjectFetched = true;
            // presetKey is non-empty here, so this is always -1, which keeps the page in
            // subject-layer mode.
            selCat = (presetKey == null || presetKey.isEmpty()) ? 0 : -1;
            chaptersOf.clear(); itemsOf.clear(); itemError.clear(); expandedChapters.clear();
            groupSubjects();
            // When grouping cannot switch the layer on (no row matches a subject, or fewer than
            // 70% do), the fallback fails and configFallbackLayer stays false, so a server
            // response can still build the layer.
            if (!subjectLayerOn) { Log.i(TAG, "L4 兜底·折层（归不到科）"); return false; }
            // selectedCatId is empty while selCat is -1, so this stores an empty chapter list
            // under the empty key. renderPage then finds a non-null list instead of drawing the
            // loading row.
            if (!chaptersOf.containsKey(selectedCatId())) chaptersOf.put(selectedCatId(), new java.util.ArrayList<KnowledgeChapterNode>());
            configFallbackLayer = true;
            renderPage();
            Log.i(TAG, "L4 兜底·已铺 科目=" + subjectGroups.keySet() + " layerOn=" + subjectLayerOn + " selCat=" + selectedCatId());
            return true;
        } catch (Throwable t) { Log.w(TAG, "L4 兜底·异常 " + t); return false; }
    }
    /**
     * Only a retrofit HttpException with status 404 counts. Timeouts and other statuses are
     * reported as errors.
     */
    private static boolean isQuiet404(Throwable t) {   // 404 视为数据缺失，静默降级
        return t instanceof HttpException
                && ((HttpException) t).code() == 404;
    }

    /**
     * Requests chapters with an empty category id, which returns the subject-level tree. On
     * success it keeps titled nodes, stores them under the selected (empty) category key, groups
     * them, and draws the layer. If nothing is kept or the grouping cannot switch the layer on, it
     * falls back to buildSubjectLayerFromConfig. Errors also try the config layer first and set
     * chapterFetchError only when that fails.
     */
    private void loadSubjectLevel() {   // 取科目层（不带类目的章节树）
        // Returns at once when the config layer is already drawn, so a server result never
        // replaces it.
        if (configFallbackLayer) return;
        Activity a = host == null ? null : host.activity();
        if (a == null) return;
        if (curCt == null || curCt.isEmpty()) return;
        // Set before the request so renderPage does not ask again; only the retry tap resets it.
        // The failure paths try the config layer first.
        subjectFetched = true;
        Log.i(TAG, "L4 subject-level ct=" + curCt);
        ApiClients.getIpService().queryKnowledgeChapterByCourseType(curCt, "")
                .timeout(12, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<java.util.ArrayList<KnowledgeChapterNode>>() {
                    @Override public void onSubscribe(Disposable d) { disposables.add(d); }
                    @Override public void onSuccess(java.util.ArrayList<KnowledgeChapterNode> list) {
                        if (configFallbackLayer) return;   // 兜底层已铺，晚到的结果不覆盖
                        if (host.activity() == null) return;
                        subjectRows.clear();
                        if (list != null) for (KnowledgeChapterNode n : list) {
                            if (n != null && n.getTitle() != null && !n.getTitle().isEmpty()) subjectRows.add(n);
                        }
                        if (subjectRows.isEmpty()) { Log.i(TAG, "L4 subject-level 空列表 → 切中台兜底"); if (!configFallbackLayer) buildSubjectLayerFromConfig(); return; }
                        Log.i(TAG, "L4 subject-level kept=" + subjectRows.size());
                        // The rows are stored under the key renderPage looks up in subject mode,
                        // so the chapter part has a non-null list.
                        if (!subjectRows.isEmpty()) { chaptersOf.put(selectedCatId(), new java.util.ArrayList<>(subjectRows)); Log.i(TAG, "L4 subject-level -> chapters key=" + selectedCatId() + " n=" + subjectRows.size()); }
                        groupSubjects();
                        if (!subjectLayerOn) { Log.i(TAG, "L4 subject-level 归不到科 → 切中台兜底"); if (!configFallbackLayer) buildSubjectLayerFromConfig(); return; }
                        renderPage();
                    }
                    @Override public void onNetError(int errorCode, String message) {
                        Log.i(TAG, "L4 subject-level netError code=" + errorCode);
                        // A net error shows a message only when the config fallback also cannot be
                        // built. A blank server message falls back to the busy text.
                        if (!configFallbackLayer && !buildSubjectLayerFromConfig()) {
                            chapterFetchError = (message != null && !message.trim().isEmpty()) ? message.trim() : a.getString(R.string.copy_net_server_busy);
                            renderPage();
                        }
                    }
                    @Override public void onError(Throwable e) {
                        // A 404 counts as missing data, so the observer's default error handling
                        // is skipped for it.
                        if (e != null && !isQuiet404(e)) super.onError(e);
                        Log.i(TAG, "L4 subject-level error t=" + e);
                        if (!configFallbackLayer) {
                            Log.i(TAG, "L4 subject-level 失败 → 切中台兜底");
                            if (!buildSubjectLayerFromConfig()) {
                                String msg = DataObserver.classifyText(e);
                                chapterFetchError = (msg == null ? a.getString(R.string.copy_plan_error) : msg);
                                renderPage();
                            }
                        }
                    }
                });
    }
    /**
     * Main entry. It resolves the course type, falling back to the saved choice, and stores it
     * with the module tokens. It then reports loading, starts the list price request, and fetches
     * categories. On success it keeps named categories that match the tokens (and, with a preset,
     * only when SceneTaxonomy has registered that preset), resets the chapter and item caches,
     * draws, and loads chapters for the selected category.
     */
    public void loadCategories(String courseTypeId, String[] moduleTokens) {
        Context ctx = host == null ? null : host.activity();
        if (ctx == null || container == null) return;
        String ct = resolveCourseTypeId(courseTypeId);
        curCt = ct;
        curTokens = (moduleTokens == null) ? new String[0] : moduleTokens;
        Log.i(TAG, "loadCategories ct=" + ct + " from=" + courseTypeId);
        // With no course type at all, the user is asked to pick a course instead of a request
        // being sent with an empty id.
        if (ct.isEmpty()) { host.onState(STATE_EMPTY, ctx.getString(R.string.copy_tree_pick_course)); return; }
        String userId = safeUserId();
        host.onState(STATE_LOADING, null);
        // Starts early so the price is known before rows are drawn. It does nothing if a price
        // request was already made.
        loadKoujueListPrice();
        ApiClients.getIpService().queryKnowledgeCategoryByCourseType(ct, userId)
                .timeout(12, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<java.util.ArrayList<KnowledgeCategory>>() {
                    @Override public void onSubscribe(Disposable d) { disposables.add(d); }
                    @Override public void onSuccess(java.util.ArrayList<KnowledgeCategory> list) {
                        Context sc = host.activity();
                        if (sc == null) return;
                        int rawN = list == null ? -1 : list.size();
                        cats.clear();
                        if (list != null) {
                            // 有预设时，仅在预设已注册分类体系时保留类目
                            boolean useTrad = (presetKey != null && !presetKey.isEmpty());
                            boolean hasBuiltin = useTrad && SceneTaxonomy.isRegistered(sc, "rhyme_page", presetKey);
                            for (KnowledgeCategory c : list) {
                                if (c == null || c.getName() == null || c.getName().isEmpty()) continue;
                                // A category is dropped when tokens are given and its name does
                                // not match them, or when a preset is set but not registered. With
                                // a registered preset, only the token test applies.
                                boolean tokMiss = (moduleTokens != null && moduleTokens.length > 0 && !SceneTaxonomy.matches(moduleTokens, c.getName()));
                                if (tokMiss || (useTrad && !hasBuiltin)) continue;
                                cats.add(c);
                            }
                        }
                        StringBuilder raw = new StringBuilder();
                        // Joins the raw names for the log and stops once the text passes 600
                        // characters, so the log line stays bounded.
                        if (list != null) for (KnowledgeCategory c : list) { if (c == null) continue; if (raw.length() > 0) raw.append(" | "); raw.append(c.getName()); if (raw.length() > 600) break; }
                        Log.i(TAG, "categories raw=" + rawN + " kept=" + cats.size() + " tokens=" + (moduleTokens == null ? 0 : moduleTokens.length) + " rawNames=[" + raw + "]");
                        // When the preset has a rhyme form entry, an empty category list still
                        // goes on to draw the subject layer instead of the empty state.
                        if (cats.isEmpty() && !hasPreset) { host.onState(STATE_EMPTY, sc.getString(R.string.copy_knowledge_empty_category)); return; }
                        selCat = (presetKey == null || presetKey.isEmpty()) ? 0 : -1;   // 有预设时先显示科目入口层
                        chaptersOf.clear();
                        itemsOf.clear(); itemError.clear(); expandedChapters.clear(); chapterFetchError = "";
                        renderPage();
                        // With a preset, selCat is -1 and selectedCatId is empty, so
                        // loadChaptersFor returns without a request. The renderPage call above has
                        // already asked for the subject level instead.
                        loadChaptersFor(selectedCatId());
                    }
                    @Override public void onError(Throwable e) {
                        Context sc = host.activity();
                        // 记录出错请求的地址便于排查
                        String dbg = "";
                        // Reads the failing request's URL for the log. Any failure along that
                        // chain is ignored.
                        try { if (e instanceof HttpException) dbg = " url=" + ((HttpException) e).response().raw().request().url().toString(); } catch (Throwable ut) { LogUtils.logIgnored(ut); dbg = ""; }
                        Log.i(TAG, "categories error t=" + e + dbg);
                        // A 404 means the category endpoint has no data for this course. The code
                        // tries the config subject layer, then a configured list page, and only
                        // then reports STATE_NO_ROUTE.
                        if (isQuiet404(e)) {
                            if (buildSubjectLayerFromConfig()) return;
                            // 无法铺兜底科目层时，尝试走已配置的列表页
                            if (sc != null && presetKey != null && !presetKey.isEmpty()
                                    && AxisListActivity.openIfConfigured(sc, "rhyme_page", presetKey, presetName == null ? "" : presetName, "")) {
                                Log.i(TAG, "L4 categories 404 → 走旧版列表 preset=" + presetKey); return;
                            }
                            host.onState(STATE_NO_ROUTE, null); return;
                        }
                        if (e != null) super.onError(e);
                        String msg = DataObserver.classifyText(e);
                        host.onState(STATE_ERROR, sc == null ? "" : (msg == null ? sc.getString(R.string.copy_plan_error) : msg));
                    }
                    @Override public void onNetError(int errorCode, String message) {
                        Log.i(TAG, "categories netError code=" + errorCode + " msg=" + message);
                        // Net errors pass the server message through unchanged, and it may be
                        // null.
                        host.onState(STATE_ERROR, message);
                    }
                });
    }

    /** 按指定类目加载章节 */
    public void loadChapters(String courseTypeId, String categoryId) {
        Context ctx = host == null ? null : host.activity();
        if (ctx == null || container == null) return;
        String ct = resolveCourseTypeId(courseTypeId);
        Log.i(TAG, "loadChapters ct=" + ct + " categoryId=" + categoryId);
        if (ct.isEmpty() || categoryId == null || categoryId.isEmpty()) {
            host.onState(STATE_EMPTY, ctx.getString(R.string.copy_knowledge_empty_chapter)); return;
        }
        // Dropping the cached list forces a fresh request. forcedCatId makes this category the
        // effective one for drawing and for later item requests.
        forcedCatId = categoryId; curCt = ct; chaptersOf.remove(categoryId);
        host.onState(STATE_LOADING, null);
        loadChaptersFor(categoryId);
    }

    /** 按指定类目与章节加载知识项 */
    public void loadList(String courseTypeId, String categoryId, String chapterId) {
        Context ctx = host == null ? null : host.activity();
        if (ctx == null || container == null) return;
        String ct = resolveCourseTypeId(courseTypeId);
        Log.i(TAG, "loadList ct=" + ct + " categoryId=" + categoryId + " chapterId=" + chapterId);
        if (ct.isEmpty()) { host.onState(STATE_EMPTY, ctx.getString(R.string.copy_tree_pick_course)); return; }
        curCt = ct;
        // A blank category id leaves whatever effectiveCatId already returns in place.
        if (categoryId != null && !categoryId.isEmpty()) forcedCatId = categoryId;
        curChapterId = (chapterId == null ? "" : chapterId);
        // Removing the cached items stops fetchItemsFor from returning early on its cache check.
        itemsOf.remove(chapterId == null ? "" : chapterId);
        host.onState(STATE_LOADING, null);
        // An empty chapter id makes fetchItemsFor return at once, so the host stays in the loading
        // state reported above.
        fetchItemsFor(chapterId == null ? "" : chapterId);
    }

    /**
     * Fetches the chapters of one category unless they are cached. Chapters whose knowledgeCount
     * is zero or less are hidden; chapters with no count are kept. Results are cached even after
     * the user moves on, but the page is redrawn and errors are shown only while the category is
     * still the effective one. A 404 caches an empty list, so the no-chapter note appears instead
     * of an error.
     */
    private void loadChaptersFor(String categoryId) {
        if (configFallbackLayer) { renderPage(); return; }   // 兜底科目层已铺，只重画
        Activity a = host == null ? null : host.activity();
        if (a == null) return;
        if (categoryId == null || categoryId.isEmpty()) return;
        // A cached list, even an empty one, only triggers a redraw.
        if (chaptersOf.containsKey(categoryId)) { renderPage(); return; }
        String ct = curCt;
        Log.i(TAG, "L4 chapters ct=" + ct + " cat=" + categoryId);
        ApiClients.getIpService().queryKnowledgeChapterByCourseType(ct, categoryId)
                .timeout(12, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<java.util.ArrayList<KnowledgeChapterNode>>() {
                    @Override public void onSubscribe(Disposable d) { disposables.add(d); }
                    @Override public void onSuccess(java.util.ArrayList<KnowledgeChapterNode> list) {
                        if (host.activity() == null) return;
                        java.util.ArrayList<KnowledgeChapterNode> kept = new java.util.ArrayList<>();
                        int skip = 0;
                        if (list != null) for (KnowledgeChapterNode n : list) {
                            if (n == null || n.getTitle() == null || n.getTitle().isEmpty()) continue;
                            Integer kc = n.getKnowledgeCount();
                            // 明确无知识点的章节不显示；计数缺省时保留
                            if (kc != null && kc <= 0) { skip++; Log.i(TAG, "L4 章节跳过(**无列表**) " + n.getTitle() + " kc=" + kc); continue; }
                            kept.add(n);
                        }
                        Log.i(TAG, "L4 chapters cat=" + categoryId + " kept=" + kept.size() + " 隐藏(无列表)=" + skip);
                        chaptersOf.put(categoryId, kept);
                        if (categoryId.equals(effectiveCatId())) renderPage();
                    }
                    @Override public void onNetError(int errorCode, String message) {
                        Log.i(TAG, "L4 chapters netError cat=" + categoryId + " code=" + errorCode);
                        if (!categoryId.equals(effectiveCatId())) return;   // 已切到别的类目，丢弃
                        chapterFetchError = (message != null && !message.trim().isEmpty()) ? message.trim() : a.getString(R.string.copy_net_server_busy);
                        renderPage();
                    }
                    @Override public void onError(Throwable e) {
                        if (e != null && !isQuiet404(e)) super.onError(e);
                        if (host.activity() == null) return;
                        Log.i(TAG, "L4 chapters error cat=" + categoryId);
                        if (isQuiet404(e)) {
                            chaptersOf.put(categoryId, new java.util.ArrayList<KnowledgeChapterNode>());
                            if (categoryId.equals(effectiveCatId())) renderPage();
                            return;
                        }
                        if (!categoryId.equals(effectiveCatId())) return;   // 已切到别的类目，丢弃
                        String msg = DataObserver.classifyText(e);
                        chapterFetchError = (msg == null ? a.getString(R.string.copy_plan_error) : msg);
                        renderPage();
                    }
                });
    }

    /**
     * Returns the text unchanged except that null becomes an empty string. Every row subtitle
     * passes through here.
     */
    private String withListPrice(Activity a, String base) { return base == null ? "" : base; }
    /**
     * Builds an item subtitle from its knowledge count through the count format string. It is
     * empty when the count is missing or not positive. Example: a count of 12 formats
     * view_chain_know_count_fmt with 12.
     */
    private String itemSub(Activity a, KnowledgeItem it) {
        if (a == null || it == null) return "";
        Integer kc = it.getKnowledgeNum();
        String s = (kc != null && kc > 0) ? a.getString(R.string.view_chain_know_count_fmt, kc) : "";
        return withListPrice(a, s);
    }
    /**
     * Requests the items of one chapter under the effective category, unless they are cached or
     * already in flight. Untitled items are dropped, the result is cached, and the chapter is
     * marked open. An empty result triggers one retry per chapter id that lists the whole category
     * into the same chapter key. categoryFallbackDone remembers those ids, so a chapter never
     * falls back twice, even across module switches.
     */
    private void fetchItemsFor(String chapterId) {
        Activity a = host == null ? null : host.activity();
        if (a == null || chapterId == null || chapterId.isEmpty()) return;
        if (itemsOf.containsKey(chapterId) || loadingChapters.contains(chapterId)) return;
        // Marked before the request, so redraws during the wait do not start another one.
        loadingChapters.add(chapterId);
        String ct = curCt;
        Log.i(TAG, "L4 items cat=" + effectiveCatId() + " ch=" + chapterId);
        ApiClients.getIpService().queryKnowledgeListByCategory(ct, effectiveCatId(), chapterId)
                .timeout(12, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<java.util.ArrayList<KnowledgeItem>>() {
                    @Override public void onSubscribe(Disposable d) { disposables.add(d); }
                    @Override public void onSuccess(java.util.ArrayList<KnowledgeItem> list) {
                        loadingChapters.remove(chapterId);
                        if (host.activity() == null) return;
                        java.util.ArrayList<KnowledgeItem> kept = new java.util.ArrayList<>();
                        if (list != null) for (KnowledgeItem it : list) if (it != null && it.getTitle() != null && !it.getTitle().isEmpty()) kept.add(it);
                        Log.i(TAG, "L4 items ch=" + chapterId + " kept=" + kept.size());
                        itemsOf.put(chapterId, kept);
                        expandedChapters.add(chapterId);
                        // add returns false for a chapter whose fallback already ran, and then the
                        // empty list stands.
                        if (kept.isEmpty() && chapterId != null && !chapterId.isEmpty()
                                && categoryFallbackDone.add(chapterId)) {   // 空结果时按类目重取一次
                            Log.i(TAG, "L4 items 空 → 降级按类目列 ch=" + chapterId + " cat=" + effectiveCatId());
                            fetchItemsByCategoryOnly(chapterId);
                            return;
                        }
                        renderPage();
                    }
                    @Override public void onNetError(int errorCode, String message) {
                        loadingChapters.remove(chapterId);
                        Log.i(TAG, "L4 items netError ch=" + chapterId + " code=" + errorCode);
                        // The error text belongs to this chapter. renderPage shows it in place of
                        // the item rows, with a tap to retry.
                        itemError.put(chapterId, (message != null && !message.trim().isEmpty()) ? message.trim() : a.getString(R.string.copy_net_server_busy));
                        renderPage();
                    }
                    @Override public void onError(Throwable e) {
                        if (e != null) super.onError(e);
                        loadingChapters.remove(chapterId);
                        if (host.activity() == null) return;
                        Log.i(TAG, "L4 items error ch=" + chapterId);
                        String msg = DataObserver.classifyText(e);
                        itemError.put(chapterId, (msg == null ? a.getString(R.string.copy_plan_error) : msg));
                        renderPage();
                    }
                });
    }

    /**
     * Fallback for a chapter that came back empty. It lists the effective category with an empty
     * chapter id and stores the result, even an empty one, under the original chapter id. The
     * chapter then shows its items or its empty note without a second fallback.
     */
    private void fetchItemsByCategoryOnly(String intoChapterId) {
        // 只按类目列出（不带 chapterId），结果落到原章节键
        Activity a = host == null ? null : host.activity();
        if (a == null) return;
        // The chapter is marked loading again because fetchItemsFor removed it just before calling
        // here.
        loadingChapters.add(intoChapterId);
        ApiClients.getIpService().queryKnowledgeListByCategory(curCt, effectiveCatId(), "")
                .timeout(12, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<java.util.ArrayList<KnowledgeItem>>() {
                    @Override public void onSubscribe(Disposable d) { disposables.add(d); }
                    @Override public void onSuccess(java.util.ArrayList<KnowledgeItem> list) {
                        loadingChapters.remove(intoChapterId);
                        if (host.activity() == null) return;
                        java.util.ArrayList<KnowledgeItem> kept = new java.util.ArrayList<>();
                        if (list != null) for (KnowledgeItem it : list) if (it != null && it.getTitle() != null && !it.getTitle().isEmpty()) kept.add(it);
                        Log.i(TAG, "L4 items 按类目降级 ch=" + intoChapterId + " kept=" + kept.size());
                        itemsOf.put(intoChapterId, kept);
                        expandedChapters.add(intoChapterId);
                        renderPage();
                    }
                    @Override public void onNetError(int errorCode, String message) {
                        loadingChapters.remove(intoChapterId);
                        itemError.put(intoChapterId, (message != null && !message.trim().isEmpty()) ? message.trim() : a.getString(R.string.copy_net_server_busy));
                        renderPage();
                    }
                    @Override public void onError(Throwable e) {
                        if (e != null) super.onError(e);
                        loadingChapters.remove(intoChapterId);
                        Activity current = host.activity();
                        // classifyText may return null. renderPage treats null or empty error text
                        // as no error and starts a fresh item request for the chapter.
                        itemError.put(intoChapterId, current == null ? "" : DataObserver.classifyText(e));
                        renderPage();
                    }
                });
    }
    /**
     * Opens a subject-content row through AxisRowOpen, passing the current preset as the entry and
     * the row's list code and raw map. When that reports it could not open the row, a short toast
     * is shown instead.
     */
    private void openContentHit(ListHit hit) {
        if (hit == null || hit.raw == null) return;
        Activity a = host == null ? null : host.activity();
        if (a == null) return;
        Log.i(TAG, "content hit -> entry=" + presetKey + " list=" + hit.listCode + " title=" + hit.title + " raw=" + hit.raw);
        if (AxisRowOpen.openEntry(a, "rhyme_page", presetKey, hit.listCode, hit.raw)) return;
        Toast.makeText(a, a.getString(R.string.copy_list_axis_open_next), Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the trimmed preset key and name. hasPreset becomes whether the render config has a
     * rhyme form entry for the key. hasPreset is reset first, so a blank key, a missing activity
     * or a lookup that throws all leave it false.
     */
    public void setPreset(String key, String name) {
        presetKey = key == null ? "" : key.trim();
        presetName = name == null ? "" : name.trim();
        hasPreset = false;
        if (presetKey.isEmpty()) return;
        try { Activity a = host == null ? null : host.activity(); if (a == null) return; hasPreset = RenderConfigProvider.rhymeFormEntry(a, presetKey) != null; } catch (Throwable ignored) {}
    }

    // 科目折叠层：科目行点开后展示该科的列表内容
    private boolean contentAllExpanded = false;
    private final LinkedHashMap<String, ArrayList<ListHit>> contentOfSubject = new LinkedHashMap<>();  // 科目 → 已拉取的全部条目
    /**
     * Number of rows fetched so far for each subject, shown as the subject row's subtitle. A
     * missing entry shows an ellipsis until the first page arrives.
     */
    private final HashMap<String, Integer> countOfSubject = new HashMap<>();
    /**
     * Last list error for each subject. It is shown only when no rows were fetched for that
     * subject.
     */
    private final HashMap<String, String> contentErrorOfSubject = new HashMap<>();
    /**
     * Subjects whose paged fetch chain is running. A subject is removed when its chain runs out of
     * list codes.
     */
    private final java.util.HashSet<String> contentFetching = new java.util.HashSet<>();
    /**
     * Chapter ids whose category-only fallback has already been tried. Nothing in this class
     * clears it.
     */
    private final java.util.HashSet<String> categoryFallbackDone = new java.util.HashSet<>();
    /**
     * True when the preset has a rhyme form entry. It lets an empty category response still draw
     * the page, adds the preset chip, and hides the plain batch rows for a selected category.
     */
    private boolean hasPreset = false;

    /**
     * Buckets subjectRows by the subject that SubjectNaming.of finds in each title, drops rows
     * with no match, and keeps non-empty buckets in subject-table order. The layer is switched on
     * only if at least one row matched, the groups are not only SUBJECT_OTHER, and matched rows
     * make up at least 70% of all rows. Example: 6 of 10 matched gives 600 < 700, so the layer
     * stays off; 7 of 10 gives 700, which is not less, so it stays on.
     */
    private void groupSubjects() {   // 按科目表把 subjectRows 分组
        subjectGroups.clear(); subjectLayerOn = false;
        if (subjectRows.isEmpty()) return;
        java.util.ArrayList<String> ents = subjectKeysEff();
        java.util.LinkedHashMap<String, java.util.ArrayList<KnowledgeChapterNode>> buckets =
                new java.util.LinkedHashMap<String, java.util.ArrayList<KnowledgeChapterNode>>();
        for (String e : ents) buckets.put(e, new java.util.ArrayList<KnowledgeChapterNode>());
        java.util.ArrayList<KnowledgeChapterNode> other = new java.util.ArrayList<KnowledgeChapterNode>();
        int classified = 0;
        for (KnowledgeChapterNode n : subjectRows) {
            if (n == null) continue;
            String k = subjectOf(n.getTitle(), ents, "");
            if (k.isEmpty()) { Log.i(TAG, "L4 other-row title=" + n.getTitle()); other.add(n); }
            else { buckets.get(k).add(n); classified++; }
        }
        if (classified == 0) return;   // 一条也归不到科 → 不启用科目层
        // 归不到科的行不并入任何分组
        if (!other.isEmpty()) {
            Log.i(TAG, "L4 other-row 不并入（拍板删除） n=" + other.size());
        }
        // Unmatched rows are discarded here, so the log at the end reports zero others.
        other.clear();
        for (String e : ents) {                      // 按科目表顺序收非空分组
            java.util.ArrayList<KnowledgeChapterNode> ch = buckets.get(e);
            if (ch != null && !ch.isEmpty()) subjectGroups.put(e, ch);
        }
        subjectLayerOn = true;
        // This applies only when the configured subject table itself contains the other key,
        // because only keys from the table get buckets.
        if (subjectGroups.size() == 1 && subjectGroups.containsKey(SUBJECT_OTHER)) {
            subjectGroups.clear(); subjectLayerOn = false;
            Log.i(TAG, "L4 subject-layer 折掉：整屏只剩其他（无科维度）"); return;
        }
        // 归到科的不足七成时不启用科目层
        if (classified * 100 < subjectRows.size() * 70) { subjectGroups.clear(); subjectLayerOn = false; Log.i(TAG, "L4 subject-layer 折掉：归到科 " + classified + "/" + subjectRows.size() + " 不足七成（无科维度）"); return; }
        Log.i(TAG, "L4 subject-layer 组=" + subjectGroups.size() + " 归到科=" + classified + " 其他=" + other.size());
    }

    /**
     * Shows the fetched row count for a subject, or an ellipsis before any count is stored.
     */
    private String subjectCountText(String making) { Integer n = countOfSubject.get(making); return n == null ? "…" : String.valueOf(n); }

    /**
     * Immutable description of one downloadable row. It is a text row with body and highlights, a
     * web page row with a URL, or a picture row identified by course and knowledge ids. key is
     * used both as the in-flight key and as the save key. The constructor turns null strings into
     * empty ones, except kind, key, title and listCode.
     */
    public static final class RowContent {
        public static final String KIND_PAGE = "page";
        public static final String KIND_PICTURE = "picture";
        public static final String KIND_TEXT = "text";
        final String kind, key, title, listCode, entryKey, bodyText, highlightCsv, pageUrl, courseId, knowledgeId, userKnowledgeId;
        private RowContent(String kind, String key, String title, String listCode, String entryKey, String bodyText, String highlightCsv, String pageUrl, String courseId, String knowledgeId, String userKnowledgeId) {
            this.kind = kind; this.key = key; this.title = title; this.listCode = listCode; this.entryKey = entryKey == null ? "" : entryKey;
            this.bodyText = bodyText == null ? "" : bodyText; this.highlightCsv = highlightCsv == null ? "" : highlightCsv; this.pageUrl = pageUrl == null ? "" : pageUrl;
            this.courseId = courseId == null ? "" : courseId; this.knowledgeId = knowledgeId == null ? "" : knowledgeId; this.userKnowledgeId = userKnowledgeId == null ? "" : userKnowledgeId;
        }
    }
    /**
     * Builds a picture row whose key joins the trimmed knowledge id and the trimmed user knowledge
     * id with a bar. Example: knowledgeId "k1" and a null userKnowledgeId give key "k1|". The
     * stored ids themselves are not trimmed.
     */
    public static RowContent pictureContent(String courseId, String knowledgeId, String userKnowledgeId, String title) {
        String key = (knowledgeId == null ? "" : knowledgeId.trim()) + "|" + (userKnowledgeId != null ? userKnowledgeId.trim() : "");
        return new RowContent(RowContent.KIND_PICTURE, key, title, "", "", "", "", "", courseId, knowledgeId, userKnowledgeId);
    }
    /**
     * Turns a subject-content hit into download content, or null when it has neither body text nor
     * a URL. A URL is taken only for openKind h5 or web, from the url parameter in openParams.
     * Without a contentId, the key becomes listCode:title. A row with only a URL is a page row; a
     * row with body text is a text row even if it also has a URL.
     */
    private static RowContent rowContentOf(ListHit hit, String entryKey) {
        if (hit == null || hit.raw == null) return null;
        String contentId = strOf(hit.raw.get("contentId"));
        String bodyText = strOf(hit.raw.get("bodyText"));
        String highlightCsv = strOf(hit.raw.get("highlightCsv"));
        String openKind = strOf(hit.raw.get("openKind"));
        String openParams = strOf(hit.raw.get("openParams"));
        String pageUrl = ("h5".equals(openKind) || "web".equals(openKind)) ? paramOf(openParams, "url") : "";
        if (bodyText.isEmpty() && pageUrl.isEmpty()) return null;
        if (contentId.isEmpty()) contentId = (hit.listCode == null ? "" : hit.listCode) + ":" + (hit.title == null ? "" : hit.title);
        if (!pageUrl.isEmpty() && bodyText.isEmpty()) return new RowContent(RowContent.KIND_PAGE, contentId, hit.title, hit.listCode, entryKey, "", "", pageUrl, "", "", "");
        return new RowContent(RowContent.KIND_TEXT, contentId, hit.title, hit.listCode, entryKey, bodyText, highlightCsv, "", "", "", "");
    }
    /**
     * Null becomes an empty string. Anything else goes through String.valueOf and is trimmed, so
     * numbers in the raw map become their text form.
     */
    private static String strOf(Object o) { return o == null ? "" : String.valueOf(o).trim(); }
    /**
     * Builds the style object saved with a text row from the entry's rhyme form config. It holds
     * render, mode, template, lock (default true), optional states and defaultState, the entry
     * key, the mode labels, the four-state page size and the form version. Returns null for a
     * missing activity, an empty key, a missing entry or any exception.
     */
    static JSONObject rowStyleOf(Activity a, String entryKey) {
        if (a == null || entryKey == null || entryKey.isEmpty()) return null;
        try {
            JSONObject fe = RenderConfigProvider.rhymeFormEntry(a, entryKey);
            if (fe == null) return null;
            JSONObject s = new JSONObject();
            s.put("render", fe.optString("render", ""));
            s.put("mode", fe.optString("mode", ""));
            s.put("template", fe.optString("template", ""));
            s.put("lock", fe.optBoolean("lock", true));
            JSONArray states = fe.optJSONArray("states");
            if (states != null) s.put("states", states);
            String defaultState = fe.optString("defaultState", "");
            if (!defaultState.isEmpty()) s.put("defaultState", defaultState);
            s.put("entryKey", entryKey);
            s.put("labels", AxisRowOpen.rhymeModeLabels(a));
            JSONObject quiz = RenderConfigProvider.rhymeForm(a);
            JSONObject four = quiz == null ? null : quiz.optJSONObject("fourState");
            JSONObject pageSize = four == null ? null : four.optJSONObject("pageSize");
            if (pageSize != null) s.put("pageSize", pageSize);
            s.put("version", quiz == null ? "" : quiz.optString("version", ""));
            return s;
        } catch (Throwable t) { LogUtils.logIgnored(t); return null; }
    }
    /**
     * Reads one value from an a=b&c=d string by an exact, trimmed name match, and the first match
     * wins. Parts with no equals sign or an empty name are skipped, and values are not
     * URL-decoded. Example: "url= x &k=1" with name url gives "x".
     */
    private static String paramOf(String params, String name) {
        if (params == null || params.isEmpty() || name == null) return "";
        for (String part : params.split("&")) {
            String trimmed = part.trim();
            int eq = trimmed.indexOf('=');
            if (eq > 0 && name.equals(trimmed.substring(0, eq).trim())) return trimmed.substring(eq + 1).trim();
        }
        return "";
    }

    /**
     * Fetches all batches for the course type once and derives a single list price: the shared
     * coin cost when every batch costs the same positive amount, otherwise 0. The result is
     * stored, passed to SceneQuotaBadge as the fallback level, and followed by a redraw. Example:
     * costs [5, 5, 5] give 5; [5, 0] or [5, 3] give 0; an empty list gives 0.
     */
    private void loadKoujueListPrice() {
        if (listPriceFetched) return;
        if (curCt == null || curCt.isEmpty()) return;
        listPriceFetched = true;   // 请求前置位，避免重复请求；失败时复位
        ApiClients.getIpService().getKoujueByCategory(safeUserId(), "全部", curCt)
                .timeout(12, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<java.util.List<KoujueBatchBean>>() {
                    @Override public void onSubscribe(Disposable d) { disposables.add(d); }
                    @Override public void onSuccess(java.util.List<KoujueBatchBean> beans) {
                        int p = 0;   // 所有批次价格一致且大于 0 时才作为统一标价
                        if (beans != null && !beans.isEmpty()) {
                            for (KoujueBatchBean b : beans) { int c = b == null ? 0 : b.getCoinCost(); if (c <= 0) { p = 0; break; } if (p == 0) p = c; else if (p != c) { p = 0; break; } }
                        }
                        koujueListPrice = p;
                        SceneQuotaBadge.setFallbackLevel(p);
                        Log.i(TAG, "L4 koujue listPrice=" + koujueListPrice + " batches=" + (beans == null ? 0 : beans.size()));
                        if (host != null && host.activity() != null) renderPage();
                    }
                    @Override public void onNetError(int errorCode, String message) { listPriceFetched = false; Log.i(TAG, "L4 koujue listPrice netError=" + errorCode); }
                    @Override public void onError(Throwable e) { listPriceFetched = false; if (e != null) super.onError(e); }
                });
    }

    /**
     * Starts loading the rows under one subject unless they are already loading or loaded. It
     * takes the module's configured list codes that SubjectNaming.of assigns to this subject. It
     * takes every list when no list belongs to a real subject, or when the module has no rhyme
     * form entry and its name cannot be assigned a subject. With no codes, the subject is stored
     * as empty with count 0. Otherwise fetchPagesOf pages through the lists from the first one,
     * starting at page 1.
     */
    private void loadSubjectContent(String making) {
        if (making == null || making.isEmpty()) return;
        if (contentFetching.contains(making) || contentOfSubject.containsKey(making)) return;
        Activity a = host == null ? null : host.activity(); if (a == null) return;
        String preset = presetKey;
        if (preset == null || preset.isEmpty()) return;
        java.util.List<SceneConfig> cfgs = null;
        try { cfgs = RenderConfigProvider.entryLists(a, "rhyme_page", presetKey); } catch (Throwable ignored) {}
        java.util.ArrayList<String> ents = subjectKeysEff();
        boolean flatten = false;   // 所有列表都归不到具体科目时，全部列表都归到当前科
        if (cfgs != null && !cfgs.isEmpty()) {
            flatten = true;
            for (SceneConfig s : cfgs) {
                if (s == null || s.sceneCode == null || s.sceneCode.isEmpty()) continue;
                String tt = s.title(a); if (tt == null || tt.isEmpty()) tt = s.sceneCode;
                String sub = SubjectNaming.of(s.sceneCode, tt, ents);
                if (!sub.isEmpty() && !"全科".equals(sub)) { flatten = false; break; }
            }
        }
        boolean rhymeForm = false; try { rhymeForm = RenderConfigProvider.rhymeFormEntry(a, presetKey) != null; } catch (Throwable ignored) {}
        // This overrides the scan above, so without a rhyme form entry only the module name
        // decides.
        if (!rhymeForm) flatten = SubjectNaming.of("", presetName, ents).isEmpty();   // 无渲染配置时按模块名能否归科决定
        Log.i(TAG, "L4 subject-content key=" + making + " rhymeForm=" + rhymeForm + " flattenAll=" + flatten + " lists=" + (cfgs == null ? 0 : cfgs.size()));
        final ArrayList<String> codes = new ArrayList<String>();
        if (cfgs != null) for (SceneConfig s : cfgs) {
            if (s == null || s.sceneCode == null || s.sceneCode.isEmpty()) continue;
            String tt = s.title(a); if (tt == null || tt.isEmpty()) tt = s.sceneCode;
            if (flatten || making.equals(SubjectNaming.of(s.sceneCode, tt, ents))) codes.add(s.sceneCode);
        }
        if (codes.isEmpty()) { contentOfSubject.put(making, new ArrayList<ListHit>()); countOfSubject.put(making, 0); renderPage(); return; }
        contentFetching.add(making);
        // An empty accumulator is stored first, so appendSubjectContentRows shows loading instead
        // of the empty note while the first page is on its way.
        contentOfSubject.put(making, new ArrayList<ListHit>());
        fetchPagesOf(making, codes, 0, 1);
    }
    /** 逐个列表分页拉取条目并累加到该科；满页续取，取尽后换下一个列表。 */
    private void fetchPagesOf(final String making, final ArrayList<String> codes, final int idx, final int page) {
        final Activity a = host == null ? null : host.activity();
        // Ending the chain clears the fetching flag and redraws. A subject whose lists all failed
        // then shows its error, and a subject with no rows shows the empty note.
        if (a == null || idx >= codes.size()) { contentFetching.remove(making); renderPage(); return; }
        final String lc = codes.get(idx);
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("listCode", lc);
        java.util.List<String> scs = ScopeSources.subjectCodes();
        // Only the first scope subject code is sent. With none, the request carries no subject
        // filter.
        if (scs != null && !scs.isEmpty()) body.put("subjectCode", scs.get(0));
        body.put("page", page); body.put("size", CONTENT_FETCH_SIZE);
        ApiClients.getIpService().axisListItems(body)
                .timeout(12, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<java.util.Map<String, Object>>() {
                    @Override public void onSubscribe(Disposable d) { disposables.add(d); }
                    @Override public void onSuccess(java.util.Map<String, Object> res) {
                        Object ji = res == null ? null : res.get("items");
                        ArrayList<ListHit> acc = contentOfSubject.get(making);
                        if (acc == null) { acc = new ArrayList<ListHit>(); contentOfSubject.put(making, acc); }
                        int kept = 0;
                        if (ji instanceof java.util.List<?>) for (Object o : (java.util.List<?>) ji) {
                            if (!(o instanceof java.util.Map)) continue;
                            java.util.Map<?, ?> mm = (java.util.Map<?, ?>) o;
                            String t = strOf(mm.get("title"));
                            String sb = strOf(mm.get("subTitle"));
                            if (t.isEmpty()) continue;
                            acc.add(new ListHit(lc, t, sb, mm));
                            kept++;
                        }
                        countOfSubject.put(making, acc.size());
                        renderPage();
                        // A full page of 50 kept rows asks for the next page of the same list;
                        // anything shorter moves to the next list at page 1. Untitled rows are not
                        // counted, so a page of 50 with one untitled row ends that list.
                        if (kept >= CONTENT_FETCH_SIZE) fetchPagesOf(making, codes, idx, page + 1);
                        else fetchPagesOf(making, codes, idx + 1, 1);
                    }
                    // An error records a message and moves to the next list, so one failing list
                    // does not stop the others. The error is shown only if the subject ends with
                    // no rows.
                    @Override public void onError(Throwable e) { contentErrorOfSubject.put(making, a.getString(R.string.copy_plan_error)); fetchPagesOf(making, codes, idx + 1, 1); }
                    @Override public void onNetError(int errorCode, String message) { contentErrorOfSubject.put(making, (message == null || message.isEmpty()) ? a.getString(R.string.copy_plan_error) : message); fetchPagesOf(making, codes, idx + 1, 1); }
                });
    }

    /**
     * Rebuilds the whole container from the caches: stat cards, the category chip row, then one
     * card with batch rows, subject rows and their content, and either a chapter list or a single
     * chapter's items. While drawing it starts any missing fetches (subject level, batches, item
     * lists), and their callbacks call it again. Flags and in-flight sets keep repeated redraws
     * from repeating requests. It ends by reporting STATE_CONTENT.
     */
    private void renderPage() {
        final Activity a = host == null ? null : host.activity(); if (a == null || container == null) return;
        container.removeAllViews();
        // Read right after removeAllViews, so it is 0. The posted log compares it with the child
        // count after layout.
        final int kidsBefore = container.getChildCount();
        container.post(new Runnable() { @Override public void run() { Log.i(TAG, "renderPage 画完后 kids=" + container.getChildCount() + " (画前=" + kidsBefore + ")"); } });

        container.addView(ChainRowViews.statCards(a, new String[]{"--", "--"}, new String[]{a.getString(R.string.view_chain_stat_master), a.getString(R.string.view_chain_stat_rank_short)}, new int[]{0xFF1CC7C6, 0xFFDB1839}, new float[]{18f, 18f}));
        // 类目 chip 行：名称后接该名称在模块配置中出现的次数
        final java.util.ArrayList<String> chipNames = new java.util.ArrayList<String>();
        java.util.LinkedHashMap<String, String> boards = RenderConfigProvider.keyedLabels(a, "rhyme_page");
        java.util.HashMap<String, Integer> bCnt = new java.util.HashMap<String, Integer>();
        // Counts how many board labels share each name. Each chip name gets that count appended,
        // or 1 when the name is not a label. Example: labels {a: "X", b: "X"} and category X give
        // chip "X2"; category Y gives "Y1".
        if (boards != null) for (String vv : boards.values()) { if (vv == null || vv.isEmpty()) continue; Integer c = bCnt.get(vv); bCnt.put(vv, c == null ? 1 : c + 1); }
        for (KnowledgeCategory c : cats) { String nm = c == null || c.getName() == null ? "" : c.getName(); Integer cc = bCnt.get(nm); chipNames.add(nm + (cc == null ? "1" : String.valueOf(cc))); }
        // With no categories but a usable preset, a single chip with the preset name is shown so
        // the row is not empty.
        if (chipNames.isEmpty() && hasPreset && presetName != null && !presetName.isEmpty()) { Integer cc = bCnt.get(presetName); chipNames.add(presetName + (cc == null ? "1" : String.valueOf(cc))); }
        container.addView(ChainRowViews.chips(a, chipNames, selCat, new ChainRowViews.OnChip() { @Override public void onChip(int i) {
            // The preset-only chip has index 0 but no category behind it, so taps past the end of
            // cats are ignored.
            if (i < 0 || i >= chipNames.size() || i >= cats.size()) return;
            if (i == selCat) return;
            // Changing category closes the open subject and chapters and drops subject content and
            // the chapter error. Cached chapters and items are kept.
            selCat = i; expandedSubjectKey = ""; contentOfSubject.clear(); countOfSubject.clear(); contentErrorOfSubject.clear(); contentFetching.clear(); contentAllExpanded = false; expandedChapters.clear(); chapterFetchError = "";
            renderPage();
            // Chapters load only for categories not yet cached. The redraw above already shows the
            // loading row for them.
            if (catIndex() >= 0 && !chaptersOf.containsKey(selectedCatId())) {
                loadChaptersFor(selectedCatId());
            }
        } }));

        ViewGroup card = ChainRowViews.card(a);
        // One-element array so the flag can be set inside the block. True means the subject layer
        // was drawn and the chapter part is skipped.
        boolean sub[] = new boolean[]{false};
        java.util.ArrayList<KnowledgeChapterNode> chs = chaptersOf.get(effectiveCatId());
        java.util.ArrayList<View> rows = new java.util.ArrayList<View>();
        // Subject mode draws batch rows and subject groups, and starts the subject-level and batch
        // requests the first time they are needed.
        if (selCat < 0) {
            if (subjectRows.isEmpty() && !subjectFetched) loadSubjectLevel();
            if (batchRows.isEmpty() && !batchFetched) loadKoujueBatches();
            for (int bi = 0; bi < batchRows.size(); bi++) {
                final KoujueBatchBean bb = batchRows.get(bi); final String bn = bb.getBatchName(); final int bIdx = bi;
                // 科目层启用时，只显示属于当前展开科目的批次
                if (subjectLayerOn && !(!expandedSubjectKey.isEmpty() && ("其他".equals(expandedSubjectKey) || (bn != null && bn.contains(expandedSubjectKey))))) continue;
                // Opens DoRhymeActivity with the batch name, its index in batchRows and the preset
                // as rhymeFormKey. A failure to start is only logged.
                final Runnable enterBatch = new Runnable() { @Override public void run() {
                    try { Intent it = new Intent(a, DoRhymeActivity.class); it.putExtra("batchName", bn); it.putExtra("batchIndex", bIdx); if (presetKey != null && !presetKey.isEmpty()) { it.putExtra("rhymeFormKey", presetKey); } a.startActivity(it); } catch (Throwable t) { Log.w(TAG, "open four-state failed: " + t); }
                } };
                View batchRow = ChainRowViews.chapterRow(a, bn, koujueBatchSub(a, bb), false, new View.OnClickListener() { @Override public void onClick(View v) { enterBatch.run(); } });
                bindKoujueBatchBadge(a, batchRow, bb);
                attachKoujueBatchRowActions(a, batchRow, bb, enterBatch);
                rows.add(batchRow);
            }
            if (subjectLayerOn) for (java.util.Map.Entry<String, java.util.ArrayList<KnowledgeChapterNode>> se : subjectGroups.entrySet()) {
                final String making = se.getKey();
                final boolean exp = making.equals(expandedSubjectKey);
                rows.add(ChainRowViews.chapterRow(a, making, withListPrice(a, subjectCountText(making)), exp, new View.OnClickListener() { @Override public void onClick(View v) { toggleSubject(making); } }));
                if (exp) appendSubjectContentRows(a, rows, making);
            }
            sub[0] = subjectLayerOn;   // 已渲染科目层时不再渲染章节树
        }
        // Without a usable preset and with a selected category, batch rows are also listed above
        // the chapter tree, and they are not filtered by subject.
        if (!hasPreset && selCat >= 0) {
            if (batchRows.isEmpty() && !batchFetched) loadKoujueBatches();
            for (int bi = 0; bi < batchRows.size(); bi++) {
                final KoujueBatchBean bb = batchRows.get(bi); final String bn = bb.getBatchName(); final int bIdx = bi;
                final Runnable enterBatch2 = new Runnable() { @Override public void run() {
                    try { Intent it = new Intent(a, DoRhymeActivity.class); it.putExtra("batchName", bn); it.putExtra("batchIndex", bIdx); if (presetKey != null && !presetKey.isEmpty()) { it.putExtra("rhymeFormKey", presetKey); } a.startActivity(it); } catch (Throwable t) { Log.w(TAG, "open four-state failed: " + t); }
                } };
                View bh = ChainRowViews.chapterRow(a, bn, koujueBatchSub(a, bb), false, new View.OnClickListener() { @Override public void onClick(View v) { enterBatch2.run(); } });
                bindKoujueBatchBadge(a, bh, bb);
                attachKoujueBatchRowActions(a, bh, bb, enterBatch2);
                rows.add(bh);
            }
        }
        // Chapter part: the loadList chapter's items, a loading or error note, an empty note, or
        // the chapter list with the items of open chapters.
        if (!sub[0]) {
        if (chs == null && curChapterId != null && !curChapterId.isEmpty()) {   // 由 loadList 指定章节：直接列该章节的知识项
            java.util.ArrayList<KnowledgeItem> its = itemsOf.get(curChapterId);
            if (its == null) {
                String err = itemError.get(curChapterId);
                boolean failed = (err != null && !err.isEmpty());
                // Tapping the note clears the error, redraws (which shows loading and may start
                // the fetch), and then calls fetchItemsFor, which returns early if that fetch is
                // already in flight.
                rows.add(ChainRowViews.noteRow(a, failed ? err : a.getString(R.string.copy_layer_loading), failed, new View.OnClickListener() { @Override public void onClick(View v) { itemError.remove(curChapterId); renderPage(); fetchItemsFor(curChapterId); } }));
                // An error stops automatic refetching, so a failing chapter does not request again
                // on every redraw.
                if (!failed && !loadingChapters.contains(curChapterId)) fetchItemsFor(curChapterId);
            } else if (its.isEmpty()) {
                rows.add(ChainRowViews.noteRow(a, a.getString(R.string.view_empty_chain_no_section), false, null));
            } else {
                for (final KnowledgeItem it : its) {
                    final String kid = it.getId() == null ? "" : it.getId();
                    final String ktitle = it.getTitle() == null ? "" : it.getTitle();
                    final View.OnClickListener go = new View.OnClickListener() { @Override public void onClick(View v) {
                        // With a preset and loaded batches, any item opens the first batch in
                        // DoRhymeActivity instead of the item's detail. The host opens the
                        // knowledge item only when that throws or when there are no batches.
                        if (presetKey != null && !presetKey.isEmpty() && !batchRows.isEmpty()) {
                            try { KoujueBatchBean bb = batchRows.get(0); Intent it = new Intent(a, DoRhymeActivity.class); it.putExtra("batchName", bb.getBatchName()); it.putExtra("batchIndex", 0); it.putExtra("rhymeFormKey", presetKey); a.startActivity(it); Log.i(TAG, "leaf → 四态页 batch=" + bb.getBatchName() + " form=" + presetKey); return; } catch (Throwable t) { Log.w(TAG, "leaf → 四态页失败，回落详情页: " + t); }
                        }
                        Log.i("KPath", "childRow fired preset=" + presetKey + " batches=" + batchRows.size());
                        host.onOpenKnowledge(kid, ktitle);
                    } };
                    final Runnable enterLeaf = new Runnable() { @Override public void run() { go.onClick(null); } };
                    SceneQuotaBean sqL = SceneQuotaBadge.getSceneQuota2("koujue_view");
                    final int vcL = sqL == null ? 0 : Math.max(0, sqL.getCoinCost());
                    // The view button, the whole-row tap and the action buttons all go through the
                    // koujue_view gate with the item id as a knowledge unlock key. An item without
                    // an id gets no unlock key.
                    View cr = ChainRowViews.childRow(a, ktitle, itemSub(a, it), a.getString(R.string.perm930_act_view), false, null, new View.OnClickListener() { @Override public void onClick(View v) {
                        RowActions.openRowWithGate(a, "koujue_view", "查看口诀", vcL, a.getString(R.string.perm930_act_view),
                                kid == null || kid.isEmpty() ? null : "knowledge", kid == null || kid.isEmpty() ? null : kid, enterLeaf);
                    } });
                    RowActions.bindClick(cr, a, "koujue_view", "查看口诀", vcL, a.getString(R.string.perm930_act_view),
                            kid == null || kid.isEmpty() ? null : "knowledge", kid == null || kid.isEmpty() ? null : kid, enterLeaf);
                    // Passing picture content lets the download button save this item as a picture
                    // row keyed by its id.
                    attachKoujueRowActions(a, cr, null, pictureContent("", kid, "", ktitle), vcL,
                            kid == null || kid.isEmpty() ? null : "knowledge", kid == null || kid.isEmpty() ? null : kid, enterLeaf);
                    rows.add(cr);
                }
            }
        } else if (chs == null) {
            boolean failed = !chapterFetchError.isEmpty();
            // Retry clears the chapter error. In subject mode without the config layer it also
            // resets subjectFetched, so the redraw asks for the subject level again.
            rows.add(ChainRowViews.noteRow(a, failed ? chapterFetchError : a.getString(R.string.copy_layer_loading), failed, new View.OnClickListener() { @Override public void onClick(View v) { chapterFetchError = ""; if (selCat < 0 && !configFallbackLayer) subjectFetched = false; renderPage(); loadChaptersFor(selectedCatId()); } }));
        } else if (chs.isEmpty()) {
            rows.add(ChainRowViews.noteRow(a, a.getString(R.string.view_empty_chain_no_chapter), false, null));
        } else {
            for (int ci = 0; ci < chs.size(); ci++) {   // 章节行，展开的章节下列其知识项
                final KnowledgeChapterNode c = chs.get(ci);
                final String chId = c.getId() == null ? "" : c.getId();
                boolean open = expandedChapters.contains(chId);
                // Tapping a chapter row asks the host to open it. Whether the row is drawn open
                // comes from expandedChapters, not from this tap.
                rows.add(ChainRowViews.chapterRow(a, c.getTitle(), withListPrice(a, chapterSub(a, c)), open, new View.OnClickListener() { @Override public void onClick(View v) {
                    host.onOpenChapter(effectiveCatId(), chId, c.getTitle() == null ? "" : c.getTitle());
                } }));
                if (open) {
                    java.util.ArrayList<KnowledgeItem> its = itemsOf.get(chId);
                    if (its == null) {
                        String err = itemError.get(chId);
                        boolean failed = (err != null && !err.isEmpty());
                        rows.add(ChainRowViews.noteRow(a, failed ? err : a.getString(R.string.copy_layer_loading), failed, new View.OnClickListener() { @Override public void onClick(View v) { itemError.remove(chId); renderPage(); fetchItemsFor(chId); } }));
                        if (!failed && !loadingChapters.contains(chId)) fetchItemsFor(chId);
                    } else if (its.isEmpty()) {
                        rows.add(ChainRowViews.noteRow(a, a.getString(R.string.view_empty_chain_no_section), false, null));
                    } else {
                        for (final KnowledgeItem it : its) {
                            final String kid = it.getId() == null ? "" : it.getId();
                            final String ktitle = it.getTitle() == null ? "" : it.getTitle();
                            final View.OnClickListener go = new View.OnClickListener() { @Override public void onClick(View v) {
                                if (presetKey != null && !presetKey.isEmpty() && !batchRows.isEmpty()) {
                                    try { KoujueBatchBean bb = batchRows.get(0); Intent it = new Intent(a, DoRhymeActivity.class); it.putExtra("batchName", bb.getBatchName()); it.putExtra("batchIndex", 0); it.putExtra("rhymeFormKey", presetKey); a.startActivity(it); Log.i(TAG, "leaf → 四态页 batch=" + bb.getBatchName() + " form=" + presetKey); return; } catch (Throwable t) { Log.w(TAG, "leaf → 四态页失败，回落详情页: " + t); }
                                }
                                Log.i("KPath", "childRow fired preset=" + presetKey + " batches=" + batchRows.size());
                                host.onOpenKnowledge(kid, ktitle);
                            } };
                            final Runnable enterLeaf6 = new Runnable() { @Override public void run() { go.onClick(null); } };
                            SceneQuotaBean sqK = SceneQuotaBadge.getSceneQuota2("koujue_view");
                            final int vcK = sqK == null ? 0 : Math.max(0, sqK.getCoinCost());
                            View row = ChainRowViews.childRow(a, ktitle, itemSub(a, it), a.getString(R.string.perm930_act_view), false, null, new View.OnClickListener() { @Override public void onClick(View v) {
                                RowActions.openRowWithGate(a, "koujue_view", "查看口诀", vcK, a.getString(R.string.perm930_act_view),
                                        kid == null || kid.isEmpty() ? null : "knowledge", kid == null || kid.isEmpty() ? null : kid, enterLeaf6);
                            } });
                            RowActions.bindClick(row, a, "koujue_view", "查看口诀", vcK, a.getString(R.string.perm930_act_view),
                                    kid == null || kid.isEmpty() ? null : "knowledge", kid == null || kid.isEmpty() ? null : kid, enterLeaf6);
                            attachKoujueRowActions(a, row, null, pictureContent("", kid, "", ktitle), vcK,
                                    kid == null || kid.isEmpty() ? null : "knowledge", kid == null || kid.isEmpty() ? null : kid, enterLeaf6);
                            rows.add(row);
                        }
                    }
                }
            }
        }
        }
        // Hairlines go between rows only, never after the last one.
        for (int ri = 0; ri < rows.size(); ri++) { card.addView(rows.get(ri)); if (ri < rows.size() - 1) card.addView(ChainRowViews.hairline(a)); }
        container.addView(card);
        // Picture pages get the member capsule under the card, labelled with the module name or
        // the default picture label.
        if (isPicturePage())
            MemberSceneCapsule.attach(a, container, curCt, "picture", presetName.isEmpty() ? "看图学习" : presetName, true);
        host.onState(STATE_CONTENT, null);
    }

    /**
     * Id of the category at selCat. It is empty when selCat is -1 or out of range, or when the
     * category has no id.
     */
    private String selectedCatId() { if (catIndex() < 0 || catIndex() >= cats.size()) return ""; KnowledgeCategory c = cats.get(catIndex()); return (c == null || c.getId() == null) ? "" : c.getId(); }
    /**
     * The category used for chapter and item requests and for deciding whether a late chapter
     * result is redrawn: the forced id first, then the chosen subject id, then the selected chip's
     * id.
     */
    private String effectiveCatId() {
        if (forcedCatId != null && !forcedCatId.isEmpty()) return forcedCatId;   // loadChapters/loadList 指定过类目时沿用
        if (!chosenSubjectId.isEmpty()) return chosenSubjectId;
        return selectedCatId();
    }
    /**
     * Config entries are trimmed, and blanks and duplicates are dropped in order. Example: [" A",
     * "A", "", "B"] gives [A, B]. An empty or failing config falls back to the four built-in keys.
     */
    private java.util.ArrayList<String> subjectKeysEff() {   // 科目表：配置 rhymeFormSubjects 优先，缺省用 SUBJECT_KEYS
        java.util.ArrayList<String> r = new java.util.ArrayList<String>();
        try {
            Activity a = host == null ? null : host.activity();
            if (a != null) {
                java.util.List<String> cfg = RenderConfigProvider.rhymeFormSubjects(a);
                if (cfg != null) for (String s : cfg) { if (s == null) continue; String t = s.trim(); if (!t.isEmpty() && !r.contains(t)) r.add(t); }
            }
        } catch (Throwable ignored) {}
        if (r.isEmpty()) for (String s : SUBJECT_KEYS) r.add(s);
        return r;
    }
    /**
     * Finds a subject from the title alone by passing an empty scene code to SubjectNaming.of. An
     * empty result means the title has no subject.
     */
    private static String subjectOf(String title, java.util.ArrayList<String> entities, String tail) { return SubjectNaming.of("", title, entities); }

    /**
     * Saves each item bundled with the batch into the koujue download zone. It returns true as
     * soon as the list has items, without waiting for the saves. The shared done and failed arrays
     * let koujueDlCallback report progress across the items.
     */
    private static boolean saveLocalBatch(Activity act, java.util.List<KoujueBatchBean.ItemBean> items, final String batchName, final RowActions.ActionButtons actions) {
        if (items == null || items.isEmpty()) return false;
        final int total = items.size();
        final int[] done = {0};
        final boolean[] failed = {false};
        for (KoujueBatchBean.ItemBean it : items) {   // 用批次自带的条目逐条保存
            if (it == null) continue;
            DlZoneKoujue.downloadById(act, it.getId(), it.getTitle(), it.getContent(), it.getHighlight(), batchName, koujueDlCallback(actions, done, failed, total));
        }
        return true;
    }
    /**
     * Adds the rows for an open subject. It shows loading while nothing is stored or the first
     * page is still on its way, and an empty or error note when there are no rows; the error note
     * retries by clearing the subject and loading it again. Otherwise it adds up to CONTENT_PAGE
     * rows plus a load-more note. Example: 95 rows show 40 and a note for 55 more; tapping it
     * shows all rows for every subject until the next toggle.
     */
    private void appendSubjectContentRows(final Activity a, java.util.ArrayList<View> rows, final String making) {
        ArrayList<ListHit> all = contentOfSubject.get(making);
        String cerr = contentErrorOfSubject.get(making);
        if (all == null || (all.isEmpty() && contentFetching.contains(making))) { rows.add(ChainRowViews.noteRow(a, a.getString(R.string.copy_layer_loading), false, null)); return; }
        if (all.isEmpty()) { rows.add(ChainRowViews.noteRow(a, (cerr == null || cerr.isEmpty()) ? a.getString(R.string.copy_layer_empty) : cerr, (cerr != null && !cerr.isEmpty()), (cerr == null || cerr.isEmpty()) ? null : new View.OnClickListener() { @Override public void onClick(View v) { contentErrorOfSubject.remove(making); contentOfSubject.remove(making); countOfSubject.remove(making); loadSubjectContent(making); } })); return; }
        int total = all.size();
        int show = contentAllExpanded ? total : Math.min(total, CONTENT_PAGE);
        for (int k = 0; k < show; k++) {
            final ListHit hit = all.get(k);
            final Runnable enterPoint = new Runnable() {
                @Override public void run() { openContentHit(hit); }
            };
            SceneQuotaBean sq = SceneQuotaBadge.getSceneQuota2("koujue_view");
            final int listCost = sq == null ? 0 : Math.max(0, sq.getCoinCost());
            View row = ChainRowViews.childRow(a, hit.title, withListPrice(a, hit.sub), a.getString(R.string.perm930_act_view), false, null, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    RowActions.openRowWithGate(a, "koujue_view", "查看口诀", listCost, a.getString(R.string.perm930_act_view), axisUnlockType(hit), axisUnlockId(hit), enterPoint);
                }
            });
            RowActions.bindClick(row, a, "koujue_view", "查看口诀", listCost, a.getString(R.string.perm930_act_view), axisUnlockType(hit), axisUnlockId(hit), enterPoint);
            // The download source is a batch named in openParams when present, otherwise the row's
            // own text or page content. The unlock key is list code plus content id.
            attachKoujueRowActions(a, row, koujueBatchOf(hit), rowContentOf(hit, presetKey), listCost, axisUnlockType(hit), axisUnlockId(hit), enterPoint);
            rows.add(row);
        }
        if (show < total) rows.add(ChainRowViews.noteRow(a, a.getString(R.string.copy_layer_load_more, total - show), true, new View.OnClickListener() { @Override public void onClick(View v) { contentAllExpanded = true; renderPage(); } }));
    }

    // 正在下载的批次名 / 行内容键，防重复点击
    private static final java.util.Set<String> KOUJUE_DL_IN_FLIGHT = new java.util.HashSet<String>();
    /**
     * Static, so row-body requests do not depend on a renderer instance. Each one is removed in
     * onFinal.
     */
    private static final CompositeDisposable ROW_FETCH_DISPOSABLES = new CompositeDisposable();

    /**
     * Runs at most one download at a time per row key. Picture rows hand off to PictureRowDownload
     * and release the key at once. Page rows are exported to images. Text rows with a body are
     * saved directly, and text rows without one fetch their body first. Each path runs released
     * when it ends, so the row can be downloaded again.
     */
    static void downloadKoujueRowContent(final Activity act, final RowContent row, final RowActions.ActionButtons actions) {
        if (act == null || row == null) return;
        final String flightKey = "c:" + row.key;
        synchronized (KOUJUE_DL_IN_FLIGHT) { if (KOUJUE_DL_IN_FLIGHT.contains(flightKey)) return; KOUJUE_DL_IN_FLIGHT.add(flightKey); }
        // Sets the label to state 1 with 0 of 1 done, the state koujueDlCallback also uses while
        // items are pending.
        RowActions.updateDownloadLabel(actions, 1, 0, 1);
        final Runnable released = new Runnable() { @Override public void run() { synchronized (KOUJUE_DL_IN_FLIGHT) { KOUJUE_DL_IN_FLIGHT.remove(flightKey); } } };
        if (RowContent.KIND_PICTURE.equals(row.kind)) {
            // Picture downloads release the key before they start, so repeated taps are not
            // blocked by the in-flight set.
            released.run();
            PictureRowDownload.start(act, row.courseId, row.knowledgeId, row.userKnowledgeId, row.title, actions);
            return;
        }
        if (RowContent.KIND_PAGE.equals(row.kind)) { downloadPageRow(act, row, actions, released); return; }
        if (!row.bodyText.isEmpty()) { saveTextRow(act, row, row.bodyText, row.highlightCsv, actions, released); return; }
        fetchRowBodyThenSave(act, row, actions, released);
    }
    /**
     * Downloads a whole batch. It asks the server for the batch content and saves those items. It
     * falls back to the items bundled with the batch when the server returns nothing usable,
     * reports an error, or the call throws. Net error codes 402 and 429 show the unlock or quota
     * prompt instead. Only one download per batch name runs, and onFinal releases the name.
     */
    private static void downloadKoujueToZone(final Activity act, KoujueBatchBean data, final RowActions.ActionButtons actions) {
        if (act == null) return;
        final String batchName = data == null || data.getBatchName() == null ? "" : data.getBatchName();
        final java.util.List<KoujueBatchBean.ItemBean> localItems = data == null || data.getItems() == null ? new java.util.ArrayList<KoujueBatchBean.ItemBean>() : data.getItems();
        RowActions.updateDownloadLabel(actions, 1, 0, localItems.size());
        // An empty batch name cannot be requested, so the label goes straight to state 3.
        if (batchName.isEmpty()) { RowActions.updateDownloadLabel(actions, 3, 0, 0); return; }
        synchronized (KOUJUE_DL_IN_FLIGHT) { if (KOUJUE_DL_IN_FLIGHT.contains(batchName)) return; KOUJUE_DL_IN_FLIGHT.add(batchName); }   // 同批下载中则忽略
        String uid = "";
        try { uid = AppPreferences.getInstance().getStringOrDefault("user_id", ""); } catch (Throwable ut) { LogUtils.logIgnored(ut); }
        try {
            // 优先用服务端下发的批次内容，失败时退回批次自带条目
            ApiClients.getIpService().koujueDownloadBatch(uid, batchName)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<KoujueDownloadBatchBean>() {
                        // The subscription is not tracked, so dispose does not cancel batch
                        // downloads.
                        @Override public void onSubscribe(Disposable d) {}
                        @Override public void onSuccess(KoujueDownloadBatchBean bean) { if (saveServerBatch(act, bean, batchName, actions)) return; if (saveLocalBatch(act, localItems, batchName, actions)) return; RowActions.updateDownloadLabel(actions, 3, 0, 0); }
                        @Override public void onError(Throwable e) { LogUtils.logIgnored(e); if (!saveLocalBatch(act, localItems, batchName, actions)) RowActions.updateDownloadLabel(actions, 3, 0, 0); }
                        @Override public void onNetError(int errorCode, String message) { if (errorCode == 402 || errorCode == 429) { showKoujueDownloadGate(act, errorCode == 402 ? "unlock" : "quota"); RowActions.updateDownloadLabel(actions, 3, 0, 0); return; } if (!saveLocalBatch(act, localItems, batchName, actions)) RowActions.updateDownloadLabel(actions, 3, 0, 0); }
                        @Override public void onFinal() { synchronized (KOUJUE_DL_IN_FLIGHT) { KOUJUE_DL_IN_FLIGHT.remove(batchName); } }
                    });
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            if (!saveLocalBatch(act, localItems, batchName, actions)) RowActions.updateDownloadLabel(actions, 3, 0, 0);
        }
    }

    /**
     * Returns a callback shared by all items of one batch. Each completion increments done and any
     * failure sets failed. The label stays in state 1 with the running count until done reaches
     * total, then becomes 2 if every save succeeded or 3 if any failed. Example: total 3 with the
     * second failing gives 1 (1/3), 1 (2/3), then 3 (3/3).
     */
    private static DlZoneKoujue.OnDone koujueDlCallback(final RowActions.ActionButtons actions, final int[] done, final boolean[] failed, final int total) {
        return new DlZoneKoujue.OnDone() {
            @Override public void done(boolean ok, String msg) {
                if (!ok) failed[0] = true;
                int count = ++done[0];   // 逐条完成计数，全部完成后按是否有失败定终态
                RowActions.updateDownloadLabel(actions, count >= total ? (failed[0] ? 3 : 2) : 1, count, total);
            }
        };
    }

    /**
     * For a batch with a positive cost that the user does not own, tapping the number label runs
     * the koujue_view gate with that cost and then clicks the whole row.
     */
    private static void bindKoujueBatchBadge(final Activity a, final View row, KoujueBatchBean b) {
        if (a == null || row == null || b == null) return;
        final int cost = b.getCoinCost();
        if (cost > 0 && !koujueBatchOwned(b)) {   // 付费且未拥有的批次：点数字先走付费确认，再触发整行点击
            final View rs = row.findViewById(R.id.tv_exercise_num);
            if (rs == null) return;
            rs.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    RowActions.tryOpenRow(a, "koujue_view", "查看口诀", cost, "查看", new Runnable() { @Override public void run() { row.performClick(); } });
                }
            });
        }
    }
    /**
     * Adds a horizontal holder of action buttons to a batch row. In a RelativeLayout row it is
     * aligned to the bottom of the number label and to the right edge. The number label is
     * relabelled as continue. Download runs the koujue_download gate with the download cost, then
     * downloadKoujueToZone. Other actions run the view gate with the batch cost and the batch name
     * as the koujue unlock key. Rows without tv_exercise_num are left unchanged.
     */
    private static void attachKoujueBatchRowActions(final Activity a, View row, final KoujueBatchBean b, final Runnable enterPoint) {
        if (a == null || row == null || b == null) return;
        TextView num = (TextView) row.findViewById(R.id.tv_exercise_num);
        if (num == null) return;
        ViewGroup.LayoutParams vlp = row.getLayoutParams();
        // Height becomes wrap-content so the added holder fits inside the row.
        if (vlp != null) { vlp.height = ViewGroup.LayoutParams.WRAP_CONTENT; row.setLayoutParams(vlp); }
        LinearLayout holder = new LinearLayout(a);   // 操作按钮容器
        holder.setOrientation(LinearLayout.HORIZONTAL); holder.setGravity(Gravity.CENTER_VERTICAL);
        if (row instanceof RelativeLayout) {
            RelativeLayout.LayoutParams hlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hlp.addRule(RelativeLayout.ALIGN_BOTTOM, num.getId()); hlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            hlp.rightMargin = a.getResources().getDimensionPixelSize(R.dimen.dp_15);
            ((RelativeLayout) row).addView(holder, hlp);
        } else {
            ((ViewGroup) row).addView(holder);
        }
        num.setOnClickListener(null); num.setText(R.string.view_chain_paper_continue);
        final String _bn = b.getBatchName() == null ? "" : b.getBatchName();
        // bq is 3, which includes the download button, for a named batch, and 1 otherwise.
        final int bq = _bn.isEmpty() ? 1 : 3;
        final String _bnK = _bn.isEmpty() ? null : "koujue", _bnV = _bn.isEmpty() ? null : _bn;   // 有批次名时以批次作解锁键
        ItemUnlockGate.registerLabel(a, "koujue", _bn.isEmpty() ? null : _bn, holder);
        final RowActions.ActionButtons[] _abs = new RowActions.ActionButtons[1];   // 回调中需引用自身
        _abs[0] = RowActions.createActionButtons(a, holder, bq, num, _bnK, _bnV, new RowActions.Listener() {
            @Override public void onAction(int action) {
                if (action == 2) {
                    RowActions.tryOpenRow(a, "koujue_download", "下载口诀", koujueDownloadCost(), a.getString(R.string.perm930_act_download),
                            new Runnable() { @Override public void run() { downloadKoujueToZone(a, b, _abs[0]); } });
                } else {
                    RowActions.openRowWithGate(a, "koujue_view", "查看口诀", Math.max(0, b.getCoinCost()), a.getString(R.string.perm930_act_view),
                            _bn.isEmpty() ? null : "koujue", _bn.isEmpty() ? null : _bn, enterPoint);
                }
            }
        });
        // Starts the label in state 0 before any download.
        RowActions.updateDownloadLabel(_abs[0], 0, 0, 0);
        if (_abs[0] != null && _abs[0].downloadButton != null) _abs[0].downloadButton.setContentDescription(a.getString(R.string.perm930_act_download));
    }
    /**
     * Same as the full form with no unlock type or id.
     */
    public static void attachKoujueRowActions(final Activity a, View sourceRow, final KoujueBatchBean dlBatch, final RowContent dlRow, final int cost, final Runnable enterPoint) {
        attachKoujueRowActions(a, sourceRow, dlBatch, dlRow, cost, null, null, enterPoint);
    }
    /**
     * Replaces a row's continue button with a holder of action buttons in the same place, copying
     * the button's top and right margins, and keeps the title to the left of the holder. The
     * download button appears when a batch or row content is given. Download goes through the
     * koujue_download gate and then saves the batch, or the row when there is no batch name. Other
     * actions go through the view gate with the given cost and unlock key. Rows without
     * tv_continue_learn inside a ViewGroup are left unchanged.
     */
    public static void attachKoujueRowActions(final Activity a, View sourceRow, final KoujueBatchBean dlBatch, final RowContent dlRow, final int cost, final String unlockType, final String unlockId, final Runnable enterPoint) {
        if (a == null || sourceRow == null) return;
        TextView num = (TextView) sourceRow.findViewById(R.id.tv_exercise_num);
        TextView go = (TextView) sourceRow.findViewById(R.id.tv_continue_learn);
        if (go == null || !(go.getParent() instanceof ViewGroup)) return;
        ViewGroup originParent = (ViewGroup) go.getParent();
        LinearLayout holder = new LinearLayout(a);   // 操作按钮容器，替代原"继续"按钮的位置
        holder.setOrientation(LinearLayout.HORIZONTAL); holder.setGravity(Gravity.CENTER_VERTICAL);
        if (originParent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams hlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // 沿用原按钮的边距
            if (go.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams ogo = (RelativeLayout.LayoutParams) go.getLayoutParams();
                hlp.topMargin = ogo.topMargin; hlp.rightMargin = ogo.rightMargin;
            }
            // A generated id is needed so the title can be placed LEFT_OF the holder.
            holder.setId(View.generateViewId());
            ((RelativeLayout) originParent).addView(holder, hlp);
            View tv_name = sourceRow.findViewById(R.id.tv_exercise_name);   // 标题止于按钮左侧，避免重叠
            if (tv_name != null && tv_name.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams nlp = (RelativeLayout.LayoutParams) tv_name.getLayoutParams();
                nlp.addRule(RelativeLayout.LEFT_OF, holder.getId()); tv_name.setLayoutParams(nlp);
            }
        } else {
            originParent.addView(holder);
        }
        go.setVisibility(View.GONE); go.setOnClickListener(null);
        final String _dlName = dlBatch == null || dlBatch.getBatchName() == null ? "" : dlBatch.getBatchName();
        final int bq = (!_dlName.isEmpty() || dlRow != null) ? 3 : 1;   // 有可下载来源时显示下载按钮
        ItemUnlockGate.registerLabel(a, unlockType, unlockId, holder);
        final RowActions.ActionButtons[] _abr = new RowActions.ActionButtons[1];   // 回调中需引用自身
        _abr[0] = RowActions.createActionButtons(a, holder, bq, num, unlockType, unlockId, new RowActions.Listener() {
            @Override public void onAction(int action) {
                if (action == 2) {
                    RowActions.tryOpenRow(a, "koujue_download", "下载口诀", koujueDownloadCost(), a.getString(R.string.perm930_act_download),
                            new Runnable() { @Override public void run() {
                                if (!_dlName.isEmpty()) downloadKoujueToZone(a, dlBatch, _abr[0]);
                                else downloadKoujueRowContent(a, dlRow, _abr[0]);
                            } });
                } else {
                    RowActions.openRowWithGate(a, "koujue_view", "查看口诀", cost, a.getString(R.string.perm930_act_view),
                            unlockType, unlockId, enterPoint);
                }
            }
        });
        RowActions.updateDownloadLabel(_abr[0], 0, 0, 0);
        if (_abr[0] != null && _abr[0].downloadButton != null) _abr[0].downloadButton.setContentDescription(_abr[0].downloadButton.getContext().getString(R.string.perm930_act_download));
    }

    /**
     * Fetches page 1 of the row's list (up to 50 items, with the first scope subject code) and
     * looks for the item whose contentId equals the row key, then saves its body. A row with no
     * list code, or whose item is missing from that page or has no body, ends in state 3 with a
     * toast. Every ending runs released.
     */
    private static void fetchRowBodyThenSave(final Activity act, final RowContent row, final RowActions.ActionButtons actions, final Runnable released) {
        if (row.listCode == null || row.listCode.isEmpty()) { released.run(); RowActions.updateDownloadLabel(actions, 3, 0, 0); Toast.makeText(act, "这一行暂时没有可下载的正文", Toast.LENGTH_LONG).show(); return; }
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("listCode", row.listCode);
        java.util.List<String> scs = ScopeSources.subjectCodes();
        if (scs != null && !scs.isEmpty()) body.put("subjectCode", scs.get(0));
        body.put("page", 1); body.put("size", CONTENT_FETCH_SIZE);
        ApiClients.getIpService().axisListItems(body)
                .timeout(12, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<java.util.Map<String, Object>>() {
                    // ROW_FETCH_DISPOSABLES is static and holds each row-body request until it
                    // finishes.
                    private Disposable own;
                    @Override public void onSubscribe(Disposable d) { own = d; ROW_FETCH_DISPOSABLES.add(d); }
                    @Override public void onFinal() { if (own != null) ROW_FETCH_DISPOSABLES.delete(own); }
                    @Override public void onSuccess(java.util.Map<String, Object> res) {
                        Object ji = res == null ? null : res.get("items");
                        String bodyText = ""; String highlightCsv = "";
                        if (ji instanceof java.util.List<?>) for (Object o : (java.util.List<?>) ji) {
                            if (!(o instanceof Map<?, ?>)) continue;
                            Map<?, ?> mm = (Map<?, ?>) o;
                            if (!row.key.equals(strOf(mm.get("contentId")))) continue;
                            bodyText = strOf(mm.get("bodyText")); highlightCsv = strOf(mm.get("highlightCsv")); break;
                        }
                        if (bodyText.isEmpty()) { released.run(); RowActions.updateDownloadLabel(actions, 3, 0, 0); Toast.makeText(act, "这一行暂时没有可下载的正文", Toast.LENGTH_LONG).show(); return; }
                        saveTextRow(act, row, bodyText, highlightCsv, actions, released);
                    }
                    @Override public void onError(Throwable e) {
                        released.run();
                        RowActions.updateDownloadLabel(actions, 3, 0, 0); Toast.makeText(act, "取正文失败，请检查网络后重试", Toast.LENGTH_LONG).show();
                    }
                    @Override public void onNetError(int errorCode, String message) {
                        released.run();
                        RowActions.updateDownloadLabel(actions, 3, 0, 0); Toast.makeText(act, (message == null || message.isEmpty()) ? "取正文失败，请稍后重试" : message, Toast.LENGTH_LONG).show();
                    }
                });
    }
    /**
     * Saves the body and highlights into the koujue download zone under the row key and list code,
     * together with the entry's render style. The done callback releases the key, sets state 2 or
     * 3, and shows any message.
     */
    private static void saveTextRow(final Activity act, final RowContent row, String bodyText, String highlightCsv, final RowActions.ActionButtons actions, final Runnable released) {
        org.json.JSONObject style = rowStyleOf(act, row.entryKey);
        DlZoneKoujue.downloadByCode(act, row.key, row.title, bodyText, highlightCsv, row.listCode, style, new DlZoneKoujue.OnDone() {
            @Override public void done(boolean ok, String msg) { released.run(); RowActions.updateDownloadLabel(actions, ok ? 2 : 3, 0, 0); if (msg != null && !msg.isEmpty()) Toast.makeText(act, msg, Toast.LENGTH_LONG).show(); }
        });
    }
    /**
     * Exports the row's web page to image files silently and saves them into the picture download
     * zone under the user id and row key. An empty file list, a failed export or an exception ends
     * in state 3 with a toast. The koujue_download key is consumed from ExpiringKeyStore before
     * the export, and the result is passed on as the coin flag.
     */
    private static void downloadPageRow(final Activity act, final RowContent row, final RowActions.ActionButtons actions, final Runnable released) {
        final boolean coin = ExpiringKeyStore.consumeKey("koujue_download");
        try {
            // 网页先导出为图片，再存入图片下载区
            DocArtworkExport.exportPagesUrlSilent(act, row.pageUrl, row.title, 0, new DocArtworkExport.Callback() {
                @Override public void onDone(DocArtworkExport.ExportResult r) {
                    if (r != null && r.success) {
                        java.util.List<File> files = DocArtworkExport.listPageFiles(r);
                        if (files.isEmpty()) { released.run(); RowActions.updateDownloadLabel(actions, 3, 0, 0); Toast.makeText(act, "出图失败，请稍后重试", Toast.LENGTH_LONG).show(); return; }
                        String uid;
                        try { uid = AppPreferences.getInstance().getStringOrDefault("user_id", ""); } catch (Throwable ut) { LogUtils.logIgnored(ut); uid = ""; }
                        DlZonePictures.exportPictureFiles(act, uid == null ? "" : uid, row.key, row.title, "口诀干货·网页", files, coin, new DlZonePictures.OnDone() {
                            @Override public void done(boolean ok, String msg) { released.run(); RowActions.updateDownloadLabel(actions, ok ? 2 : 3, 0, 0); if (msg != null && !msg.isEmpty()) Toast.makeText(act, msg, Toast.LENGTH_LONG).show(); }
                        });
                        return;
                    }
                    released.run();
                    RowActions.updateDownloadLabel(actions, 3, 0, 0);
                    Toast.makeText(act, r != null ? r.message : "出图失败，请稍后重试", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            released.run();
            RowActions.updateDownloadLabel(actions, 3, 0, 0);
            Toast.makeText(act, "出图失败，请稍后重试", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The unlock type is axis whenever there is an unlock id.
     */
    private static String axisUnlockType(ListHit hit) { return axisUnlockId(hit) == null ? null : "axis"; }
    /**
     * Example: list "L1" and content "42" give "L1:42". With no list code the id is "42". With no
     * contentId the result is null, and the row has no unlock key.
     */
    private static String axisUnlockId(ListHit hit) {   // listCode:contentId，超过 64 字符不作解锁键
        if (hit == null || hit.raw == null) return null;
        String contentId = strOf(hit.raw.get("contentId"));
        if (contentId.isEmpty()) return null;
        String listCode = hit.listCode == null ? "" : hit.listCode;
        String key = listCode.isEmpty() ? contentId : listCode + ":" + contentId;
        return key.length() <= 64 ? key : null;
    }

    /**
     * A failure to show the prompt is only logged.
     */
    private static void showKoujueDownloadGate(Activity a, String promptKey) { try { PermAxis.showUnlockPromptForScene(a, "koujue", "download", promptKey); } catch (Throwable t) { LogUtils.logIgnored(t); } }
    /**
     * Never returns null. A preference failure gives an empty id.
     */
    private static String safeUserId() { try { String uid = AppPreferences.getInstance().getStringOrDefault("user_id", ""); return uid == null ? "" : uid; } catch (Throwable t) { LogUtils.logIgnored(t); return ""; } }
    /**
     * Download cost from the koujue_download scene quota, never negative. It is 0 when the quota
     * is missing or the lookup fails.
     */
    private static int koujueDownloadCost() {
        try { SceneQuotaBean sq = SceneQuotaBadge.getSceneQuota2("koujue_download"); return sq == null ? 0 : Math.max(0, sq.getCoinCost()); }
        catch (Throwable t) { LogUtils.logIgnored(t); return 0; }
    }
    /**
     * Same count subtitle as itemSub, taken from the chapter's knowledgeCount.
     */
    private String chapterSub(Activity a, KnowledgeChapterNode node) { if (a == null || node == null) return ""; Integer kc = node.getKnowledgeCount(); String s = (kc != null && kc > 0) ? a.getString(R.string.view_chain_know_count_fmt, kc) : ""; return withListPrice(a, s); }
    /**
     * One subject-content row: list code, title and subtitle (nulls become empty), plus the raw
     * item map used for opening, unlocking and downloading.
     */
    private static final class ListHit {
        final String listCode; final String title; final String sub; final java.util.Map<?, ?> raw;
        ListHit(String listCode, String title, String sub, java.util.Map<?, ?> raw) { this.listCode = listCode == null ? "" : listCode; this.title = title == null ? "" : title; this.sub = sub == null ? "" : sub; this.raw = raw; }
    }

    private int catIndex() { return selCat; }

    /**
     * Example: with no fetched price and no cached level, batches [4, 4] give 4 and [4, 6] give 0;
     * any batch cost of 0 or less gives 0. It also starts the price request if none has been made.
     */
    private int cellListPrice() {   // 列表统一价：已取标价 > 缓存标价 > 当前批次一致价
        if (koujueListPrice == 0 && !listPriceFetched) loadKoujueListPrice();
        int listPrice = koujueListPrice;
        if (listPrice > 0) return listPrice;
        int cached = SceneQuotaBadge.getFallbackLevel();
        if (cached > 0) return cached;
        int p = 0;
        for (int i = 0; i < batchRows.size(); i++) {
            KoujueBatchBean b = batchRows.get(i);
            int c = b == null ? 0 : b.getCoinCost();
            if (c <= 0) return 0;
            if (p == 0) p = c; else if (p != c) return 0;
        }
        return p;
    }

    /**
     * Tells callers whether a content code belongs to this renderer. Only the three knowledge
     * chain levels match.
     */
    public static boolean handles(String code) {
        return "content.L4".equals(code) || "content.L5".equals(code) || "content.L6".equals(code);
    }

    /**
     * Returns the first subject key, in table order, that at least one row title maps to. With no
     * match it returns the first key, and with no keys an empty string. Example: keys [A, B] with
     * titles that only match B give B.
     */
    private static String homeSubjectKey(ArrayList<String> keys, ArrayList<KnowledgeChapterNode> rows) {
        if (keys == null || keys.isEmpty()) return "";
        HashSet<String> present = new HashSet<>();
        if (rows != null) for (KnowledgeChapterNode n : rows) {
            if (n == null) continue;
            String k = subjectOf(n.getTitle(), keys, "");
            if (!k.isEmpty()) present.add(k);
        }
        for (String k : keys) if (k != null && !k.isEmpty() && present.contains(k)) return k;
        return keys.get(0);
    }

    /**
     * First batch of the current module, or null before any batches are kept.
     */
    private KoujueBatchBean koujueBatchForRow() { return batchRows.isEmpty() ? null : batchRows.get(0); }

    /**
     * Builds a bare batch holding only the name, with no items or cost. The first koujueBatch part
     * decides, and an empty name gives null. Example: "x=1&koujueBatch=B2" gives a batch named B2.
     */
    private static KoujueBatchBean koujueBatchOf(ListHit hit) {   // 从 openParams 的 koujueBatch=批次名 取批次
        String params = (hit != null && hit.raw != null) ? strOf(hit.raw.get("openParams")) : "";
        if (params.isEmpty()) return null;
        for (String part : params.split("&")) {
            String trimmed = part.trim();
            int eq = trimmed.indexOf('=');
            if (eq <= 0 || !"koujueBatch".equals(trimmed.substring(0, eq).trim())) continue;
            String name = trimmed.substring(eq + 1).trim();
            if (name.isEmpty()) return null;
            KoujueBatchBean b = new KoujueBatchBean();
            b.setBatchName(name);
            return b;
        }
        return null;
    }

    /**
     * Ownership is read from the first bundled item's batchOwned flag. No items, or any exception,
     * counts as not owned.
     */
    private static boolean koujueBatchOwned(KoujueBatchBean b) {
        try {
            List<KoujueBatchBean.ItemBean> items = b.getItems();
            return items != null && !items.isEmpty() && items.get(0).getBatchOwned() != 0;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Subtitle for a batch row: the view label for a paid batch the user does not own, otherwise
     * the continue label.
     */
    private static String koujueBatchSub(Activity a, KoujueBatchBean b) {
        String cont = a.getString(R.string.view_chain_paper_continue);
        if ((b == null ? 0 : b.getCoinCost()) > 0 && !koujueBatchOwned(b)) return a.getString(R.string.perm930_act_view);
        return cont;
    }

    /**
     * Draws a flat chapter list through renderItems in chapter mode. Each titled chapter becomes a
     * row with its count followed by the count suffix, and a tap asks the host to open that
     * chapter under the given category. An empty result reports STATE_EMPTY and failures report
     * STATE_ERROR.
     */
    private void loadChaptersLegacyRows(String courseTypeId, final String categoryId) {
        host.onState(STATE_LOADING, null);
        ApiClients.getIpService().queryKnowledgeChapterByCourseType(courseTypeId, categoryId)
                .timeout(12, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<KnowledgeChapterNode>>() {
                    @Override public void onSubscribe(Disposable d) { disposables.add(d); }
                    @Override public void onSuccess(ArrayList<KnowledgeChapterNode> list) {
                        Context sc = host.activity();
                        if (sc == null) return;
                        ArrayList<ListRenderer.Item> items = new ArrayList<>();
                        final ArrayList<String> ids = new ArrayList<>();
                        final ArrayList<String> titles = new ArrayList<>();
                        int rawN = list == null ? -1 : list.size();
                        if (list != null) for (KnowledgeChapterNode n : list) {
                            if (n == null || n.getTitle() == null || n.getTitle().isEmpty()) continue;
                            ids.add(n.getId() == null ? "" : n.getId());
                            titles.add(n.getTitle());
                            String count = "";
                            if (n.getKnowledgeCount() != null && n.getKnowledgeCount() > 0) count = n.getKnowledgeCount() + sc.getString(R.string.copy_knowledge_count_suffix);
                            items.add(new ListRenderer.Item(3, n.getTitle(), "", count, false, 0));
                        }
                        Log.i(TAG, "chapters raw=" + rawN + " kept=" + items.size());
                        if (items.isEmpty()) { host.onState(STATE_EMPTY, sc.getString(R.string.copy_knowledge_empty_chapter)); return; }
                        renderItems(items, new ListRenderer.OnItemClick() { @Override public void onItem(ListRenderer.Item item, int i) {
                            if (i >= 0 && i < ids.size()) host.onOpenChapter(categoryId, ids.get(i), titles.get(i));
                        } }, true);
                    }
                    @Override public void onNetError(int errorCode, String message) { Log.i(TAG, "chapters netError code=" + errorCode + " msg=" + message); host.onState(STATE_ERROR, message); }
                    @Override public void onError(Throwable e) {
                        if (e != null) super.onError(e);
                        Context sc = host.activity();
                        Log.i(TAG, "chapters error t=" + e);
                        String msg = DataObserver.classifyText(e);
                        host.onState(STATE_ERROR, sc == null ? "" : (msg == null ? sc.getString(R.string.copy_plan_error) : msg));
                    }
                });
    }

    /**
     * Draws a flat item list through renderItems. Items with an id carry it as a knowledge unlock
     * key. A tap opens the first batch in DoRhymeActivity when a preset and batches exist,
     * otherwise it asks the host to open the item. An empty result reports STATE_EMPTY.
     */
    private void loadListLegacyRows(String courseTypeId, String categoryId, String chapterId) {
        host.onState(STATE_LOADING, null);
        ApiClients.getIpService().queryKnowledgeListByCategory(courseTypeId, categoryId == null ? "" : categoryId, chapterId == null ? "" : chapterId)
                .timeout(12, TimeUnit.SECONDS).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<KnowledgeItem>>() {
                    @Override public void onSubscribe(Disposable d) { disposables.add(d); }
                    @Override public void onSuccess(ArrayList<KnowledgeItem> list) {
                        final Activity a = host.activity();
                        if (a == null) return;
                        ArrayList<ListRenderer.Item> items = new ArrayList<>();
                        final ArrayList<String> ids = new ArrayList<>();
                        final ArrayList<String> titles = new ArrayList<>();
                        int rawN = list == null ? -1 : list.size();
                        if (list != null) for (KnowledgeItem it : list) {
                            if (it == null || it.getTitle() == null || it.getTitle().isEmpty()) continue;
                            ids.add(it.getId() == null ? "" : it.getId());
                            titles.add(it.getTitle());
                            ListRenderer.Item row = new ListRenderer.Item(2, it.getTitle(), "", "", false, 0);
                            if (it.getId() != null && !it.getId().isEmpty()) {
                                row.unlockType = "knowledge";
                                row.unlockId = it.getId();
                            }
                            items.add(row);
                        }
                        Log.i(TAG, "list raw=" + rawN + " kept=" + items.size());
                        if (items.isEmpty()) { host.onState(STATE_EMPTY, a.getString(R.string.copy_knowledge_empty_list)); return; }
                        renderItems(items, new ListRenderer.OnItemClick() { @Override public void onItem(ListRenderer.Item item, int i) {
                            if (i < 0 || i >= ids.size()) return;
                            Log.i("KPath", "renderer onItem/go fired preset=" + presetKey + " batches=" + batchRows.size());
                            if (presetKey != null && !presetKey.isEmpty() && !batchRows.isEmpty()) {
                                try { KoujueBatchBean bb = batchRows.get(0); Intent it = new Intent(a, DoRhymeActivity.class); it.putExtra("batchName", bb.getBatchName()); it.putExtra("batchIndex", 0); it.putExtra("rhymeFormKey", presetKey); a.startActivity(it); Log.i(TAG, "onItem → 四态页 batch=" + bb.getBatchName() + " form=" + presetKey); return; } catch (Throwable t) { Log.w(TAG, "onItem → 四态页失败，回落详情页: " + t); }
                            }
                            host.onOpenKnowledge(ids.get(i), titles.get(i));
                        } });
                    }
                    @Override public void onNetError(int errorCode, String message) { Log.i(TAG, "list netError code=" + errorCode + " msg=" + message); host.onState(STATE_ERROR, message); }
                    @Override public void onError(Throwable e) {
                        if (e != null) super.onError(e);
                        Context sc = host.activity();
                        Log.i(TAG, "list error t=" + e);
                        String msg = DataObserver.classifyText(e);
                        host.onState(STATE_ERROR, sc == null ? "" : (msg == null ? sc.getString(R.string.copy_plan_error) : msg));
                    }
                });
    }

    /**
     * Order of sources: the trimmed argument, then the saved user_choose_course_code, then the
     * saved user_choose_course. A preference error gives an empty string, which callers treat as
     * no course.
     */
    private static String resolveCourseTypeId(String courseTypeId) {   // 未传入时取用户已选课程
        String ct = courseTypeId == null ? "" : courseTypeId.trim();
        if (!ct.isEmpty()) return ct;
        String saved;
        try {
            saved = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
            if (saved == null || saved.trim().isEmpty()) saved = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
        } catch (Throwable t) { LogUtils.logIgnored(t); saved = ""; }
        return saved != null ? saved.trim() : "";
    }

    /**
     * Same per-item save as saveLocalBatch, but from the server's batch content. It returns false
     * when the response has no items, so the caller falls back to the bundled items.
     */
    private static boolean saveServerBatch(Activity act, KoujueDownloadBatchBean data, String batchName, RowActions.ActionButtons actions) {
        if (data == null || data.getItems() == null || data.getItems().isEmpty()) return false;
        List<KoujueDownloadBatchBean.Item> items = data.getItems();
        int total = items.size();
        int[] done = {0};
        boolean[] failed = {false};
        for (KoujueDownloadBatchBean.Item it : items) {
            if (it == null) continue;
            DlZoneKoujue.downloadById(act, it.getId(), it.getTitle(), it.getContent(), it.getHighlight(), batchName, koujueDlCallback(actions, done, failed, total));
        }
        return true;
    }

    /**
     * Opening a subject closes any other one and starts loading its content; tapping the open
     * subject closes it. Either way the load-more state and the open chapters are reset and the
     * page redraws.
     */
    private void toggleSubject(String key) {
        if (key == null || key.isEmpty()) return;
        if (key.equals(expandedSubjectKey)) {
            expandedSubjectKey = "";
        } else {
            expandedSubjectKey = key;
            loadSubjectContent(key);
        }
        contentAllExpanded = false;
        expandedChapters.clear();
        renderPage();
    }

    /**
     * True when the selected chip's category key has at least one cached chapter.
     */
    public boolean hasExpandableGroups() {
        ArrayList<KnowledgeChapterNode> list = chaptersOf.get(selectedCatId());
        return list != null && !list.isEmpty();
    }

    /** 有任一章节展开则全部收起并返回 false，否则全部展开并返回 true。 */
    public boolean toggleExpandAll() {
        ArrayList<KnowledgeChapterNode> list = chaptersOf.get(selectedCatId());
        if (list == null || list.isEmpty()) return false;
        // If any chapter is open, the whole set is cleared, which also closes chapters of other
        // categories.
        boolean anyOpen = false;
        for (KnowledgeChapterNode n : list) {
            if (n != null && n.getId() != null && expandedChapters.contains(n.getId())) { anyOpen = true; break; }
        }
        expandedChapters.clear();
        if (anyOpen) { renderPage(); return false; }
        for (KnowledgeChapterNode n : list) {
            if (n != null && n.getId() != null) {
                expandedChapters.add(n.getId());
                // Each chapter without cached items gets its own request. fetchItemsFor skips
                // chapters already in flight.
                if (!itemsOf.containsKey(n.getId())) fetchItemsFor(n.getId());
            }
        }
        renderPage();
        return true;
    }
}
