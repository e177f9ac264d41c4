/*
 * Shows a list of Koujue batches under a module grid and a picture section. loadData fetches the
 * coin balance and the batch list. It keeps the unfiltered server copy in allBatches and refills
 * the adapter's shared batches list through the chip, status and mastery-sort filters. The module
 * grid is built from render config, and the picture section from knowledge categories fetched by
 * subject, or by course when that fails. Fetched categories go to RhymeCenterJudge, whose verdict
 * can drop empty cells, rebuild the grid, and detach or reattach its head and card views. Cell
 * clicks try data-driven jumps, then OutsourceChainEntry, layer pages and routers; with no course
 * chosen they first open ChooseSubjectActivity and resume in onActivityResult.
 */
package cn.pribetra.app.system.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pribetra.app.R;
import cn.pribetra.app.container.AdaptiveLayout;
import cn.pribetra.app.container.AxisListActivity;
import cn.pribetra.app.container.ClaimCoinModule;
import cn.pribetra.app.container.LayoutPackaging;
import cn.pribetra.app.container.MineZoneBlock;
import cn.pribetra.app.container.OutsourceChainEntry;
import cn.pribetra.app.container.PackagingAttrs;
import cn.pribetra.app.container.PageRenderParser;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.RhymeCenterJudge;
import cn.pribetra.app.container.SceneConfig;
import cn.pribetra.app.container.TypeGridCell;
import cn.pribetra.app.container.TypeGridIcons;
import cn.pribetra.app.container.TypeGridRows;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.container.layout.LayoutApplier;
import cn.pribetra.app.container.page.ModuleHead;
import cn.pribetra.app.container.page.PageShell;
import cn.pribetra.app.container.route.ActionRouter;
import cn.pribetra.app.container.scope.ScopeSources;
import cn.pribetra.app.entity.learn.CoinBalanceBean;
import cn.pribetra.app.entity.learn.KnowledgeCategory;
import cn.pribetra.app.entity.learn.KoujueBatchBean;
import cn.pribetra.app.entity.learn.KoujueDownloadBatchBean;
import cn.pribetra.app.entity.learn.SceneQuotaBean;
import cn.pribetra.app.entity.learn.UserCourseBean;
import cn.pribetra.app.layer.LayerNavigator;
import cn.pribetra.app.layer.LayerPageActivity;
import cn.pribetra.app.share.ShareCenter;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;
import cn.pribetra.app.system.activity.learn.SrsReviewActivity;
import cn.pribetra.app.system.activity.login.ChooseSubjectActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.system.activity.rhyme.DoRhymeActivity;
import cn.pribetra.app.system.activity.rhyme.KoujueCollectActivity;
import cn.pribetra.app.system.activity.rhyme.KoujueReciteActivity;
import cn.pribetra.app.system.activity.rhyme.RhymeModuleRouter;
import cn.pribetra.app.uilts.AppContext;
import cn.pribetra.app.uilts.ContentAccessUtils;
import cn.pribetra.app.uilts.ErrorLogger;
import cn.pribetra.app.uilts.EventTracker;
import cn.pribetra.app.uilts.ItemUnlockGate;
import cn.pribetra.app.uilts.KoujueBatchUtils;
import cn.pribetra.app.uilts.PermAxis;
import cn.pribetra.app.uilts.Prefs;
import cn.pribetra.app.uilts.RowActions;
import cn.pribetra.app.uilts.SceneQuotaBadge;
import cn.pribetra.app.uilts.TryChipHelper;
import cn.pribetra.app.view.download.dlzone.DlZoneKoujue;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.layer.LayerPageRegistry;
import app.layer.PageLabel;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import org.json.JSONObject;

public class RhymelistFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * moduleKeys, moduleLabelRes and moduleIconRes are parallel arrays: index i in each describes
     * the same key. moduleLabel and iconForKey find a key's index here and read the other two
     * arrays at that index, so a new key must be added at the same position in all three.
     */
    private static final String[] moduleKeys = {"mnemo","template","mindmap","checklist","picture","formula","notes","pitfall","rule"};
    private static final int[] moduleLabelRes = {
            R.string.copy_rhyme_module_mnemo, R.string.copy_rhyme_module_template, R.string.copy_rhyme_module_mindmap,
            R.string.copy_rhyme_module_checklist, R.string.copy_rhyme_module_picture, R.string.copy_rhyme_module_formula,
            R.string.copy_rhyme_module_notes, R.string.copy_rhyme_module_pitfall, R.string.copy_rhyme_module_rule
    };
    private static final int[] moduleIconRes = {
            R.drawable.ic_scene_quick_v2, R.drawable.ic_scene_mock_v2, R.drawable.ic_scene_chapter_v2,
            R.drawable.ic_scene_target_v2, R.drawable.ic_scene_real_v2, R.drawable.ic_scene_daily_v2,
            R.drawable.ic_note_pen_v2, R.drawable.ic_scene_review_v2, R.drawable.ic_scene_star_v2
    };
    /**
     * Request code shared by openKnowledgeChain and openKnowledgeL4 when they launch
     * ChooseSubjectActivity for a result. onActivityResult ignores every other code.
     */
    private static final int REQ_PICK_SUBJECT = 4021;
    private SwipeRefreshLayout swipeRefresh;
    private TextView coinBalanceView;
    private TextView subjectView;
    private TextView totalCountView;
    private TextView masteredCountView;
    private TextView reviewCountView;
    private RecyclerView recyclerView;
    private BatchAdapter adapter;
    private TextView stateAllView;
    private TextView stateTodoView;
    private TextView stateMasteredView;
    private String userId;
    private LinearLayout typeRowOne;
    private LinearLayout typeRowTwo;
    /**
     * Filled by renderModuleGrid from the scene configs, keyed by sceneCode and kept in config
     * order. It is cleared on every render, so dispatchSceneJump only finds keys from the latest
     * config load.
     */
    private final Map<String, SceneConfig> sceneConfigs = new LinkedHashMap<>();
    // 选科返回后继续打开的格（key / 标题）
    private String pendingKey = "", pendingTitle = "";
    /**
     * Null until the first refreshSubjectLabel, so that first call only records the code. Later
     * calls set needsReload when the stored course code differs.
     */
    private String lastCourseCode = null;
    /**
     * batches is the very list object handed to BatchAdapter, so it is only changed in place and
     * followed by notifyDataSetChanged. allBatches holds the unfiltered server result that
     * filters, chips and stats read from.
     */
    private List<KoujueBatchBean> batches = new ArrayList<>();
    private List<KoujueBatchBean> allBatches = new ArrayList<>();
    private String selectedBatchName = null; // 当前选中的 chip（null=全部）
    private String statusFilter = null; // 口诀状态筛选：null=全部/"todo"=待做/"mastered"=已掌握
    private boolean sortByMastery = false; // true=掌握度升序/false=服务端默认
    /**
     * Starts true and is cleared after each lifecycle-driven loadData. refreshSubjectLabel sets it
     * again when the chosen course code changes, so the next onResume or show refetches.
     */
    boolean needsReload = true;
    /**
     * Chips currently placed in the two type rows. renderTypeChips rebuilds them, and
     * refreshChipSelection compares each chip's text with selectedBatchName.
     */
    private final List<TextView> chipViews = new ArrayList<>();
    /**
     * Holds "courseName|subjectCode" from the last picture render. It starts null, so the first
     * renderPictureSection always counts as a change and starts a category fetch.
     */
    private String lastCourseKey = null;
    /**
     * Null until a category fetch succeeds. loadCourseCategories only assigns a non-empty list,
     * while loadCategoriesBySubject may assign an empty one.
     */
    private List<RenderConfigProvider.PicType> picTypes = null;
    /** 本轮 picTypes 是否来自知识点类目（true→可点格跳知识链 L5） */
    private boolean picTypesFromCourse = false;
    /** 口诀中心各格名，用于看图学习按名去重与判档 */
    private final HashSet<String> pictureNames = new HashSet<>();
    /**
     * True after the subject-based category fetch succeeds. From then on, an empty picTypes hides
     * the picture section instead of falling back to the configured picture types. A failed
     * subject fetch sets it back to false.
     */
    private boolean subjectMode = false;
    private Boolean hasContentVerdict = null;  // null=判档未完成(保持显示)
    private int visibleModuleCount = 0;        // 当前渲染到口诀中心的格数
    /**
     * Entries from the latest judge verdict. renderModuleGrid removes them from the key list
     * before counting and laying out cells.
     */
    private final LinkedHashSet<String> emptyCells = new LinkedHashSet<>();
    private boolean rejudging = false;         // 防渲染↔判档重入
    /**
     * Last list from the subject category fetch. When non-null, renderModuleGrid re-runs
     * applyJudgement against freshly computed pictureNames.
     */
    private List<KnowledgeCategory> categories = null;
    /**
     * The head and card views are cached because collapseModuleCenter removes them from the tree,
     * after which findViewById can no longer reach them. gridParent and gridIndex record where the
     * head sat, so restoreModuleCenter can put both views back in place.
     */
    private View modulesHeadView = null;
    private View gridCardView = null;
    private ViewGroup gridParent = null;
    private int gridIndex = -1;
    /**
     * Integer.MIN_VALUE means the picture section's original top margin has not been captured yet.
     * collapseModuleCenter captures it once before changing it, and restoreModuleCenter writes it
     * back only after it was captured.
     */
    private int baseTopMargin = Integer.MIN_VALUE;
    /**
     * -1 means no counts are known yet. While statTotal is negative, updateStateTabs shows the tab
     * names without numbers.
     */
    private int statTotal = -1;
    private int statMastered = -1;
    /**
     * One-shot flag, so the page-view event fires at most once per fragment instance, even though
     * onResume and onHiddenChanged both call reportPageView.
     */
    private boolean pageViewReported = false;

    /**
     * Column count resolves in order. The first render block whose packaging sets gridColumns
     * explicitly to a positive value wins; then AdaptiveLayout's configured count if above zero;
     * otherwise 3. For example, no explicit block and a configured 4 gives 4. Any throwable, or a
     * missing context, also yields 3.
     */
    private int gridColumnCount() {
        if (getContext() == null) return 3;
        try {
            List<PageRenderParser.Block> blocks = RenderConfigProvider.pageBlocks(getContext(), "rhyme_page");
            if (blocks != null) {
                for (PageRenderParser.Block b : blocks) {
                    if (b == null || b.packaging == null) continue;
                    LayoutPackaging.Layout l = LayoutPackaging.of(getContext(), b.packaging);
                    if (l.gridColumnsExplicit && l.gridColumns > 0) return l.gridColumns;
                }
            }
            int g = AdaptiveLayout.configuredGridColumns(getContext(), "rhyme_page");
            if (g > 0) return g;
        } catch (Throwable ignored) {}
        return 3;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The whole inflated tree gets the configured page background before any child is bound.
        View root = inflater.inflate(R.layout.fragment_rhymelist, container, false);
        PackagingAttrs.applyPageBackgroundTree(getContext(), root);
        bindViews(root);
        // bindViews must run first: loadData's callbacks write to coinBalanceView and notify the
        // adapter, and both are created there.
        loadData();
        // Cleared right away, so the onResume that follows creation does not fetch a second time.
        needsReload = false;
        // The shell is assembled last, into rhyme_shell_body, after the fragment's own sections
        // are bound.
        bindShellAssembly(root);
        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // The label refresh runs before the needsReload check because a changed course code
            // sets needsReload. A course switched elsewhere is therefore reloaded on this same
            // show.
            refreshSubjectLabel();
            refreshPictureSection();
            if (needsReload && isAdded()) {
                loadData();
                needsReload = false;
            }
            reportPageView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSubjectLabel();  // 每次回到界面刷新科目名
        refreshPictureSection();
        // coinBalanceView is only set once bindViews has run. This guard keeps loadData, which
        // writes to it, from running before the view exists.
        if (coinBalanceView != null && needsReload) {
            loadData();
            needsReload = false;
        }
        // A fragment resumed while hidden does not report. The event is left for onHiddenChanged
        // when it becomes visible.
        if (!isHidden()) {
            reportPageView();
        }
    }

    @Override
    public void onRefresh() {
        // Nothing is fetched at once. After 500 ms finishRefresh issues loadData and clears the
        // spinner, so the spinner stops when the requests are sent, not when they return. The
        // no-argument Handler posts to the calling thread's looper, the main thread here.
        new Handler().postDelayed(this::finishRefresh, 500L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked; the outcome is read from the stored course code instead. If
        // the picker left that code empty, nothing opens.
        if (requestCode != REQ_PICK_SUBJECT) return;
        String courseCode = Prefs.getInstance().getStringOrDefault("user_choose_course_code", "");
        Log.i("RhymeList", "\u9009\u79d1\u8fd4\u56de\uff0c\u79d1\u76ee=" + courseCode);
        if (courseCode != null && !courseCode.isEmpty()) {
            // The pending cell is cleared before use, so a later, unrelated picker result cannot
            // reopen it. If the L4 page cannot be opened for it, control falls through to the
            // general knowledge chain.
            if (!pendingKey.isEmpty()) {
                String key = pendingKey;
                String title = pendingTitle;
                pendingKey = "";
                pendingTitle = "";
                if (openKnowledgeL4(key, title)) return;
            }
            openKnowledgeChain();
        }
    }

    private void bindViews(View root) {
        // 本轮重置（每次 onCreateView 都跑，防残留引用）
        modulesHeadView = null; gridCardView = null; gridParent = null; gridIndex = -1;
        baseTopMargin = Integer.MIN_VALUE;
        emptyCells.clear();
        rejudging = false;
        // The koujue panel is hidden on every bind. The lookup sits in its own try, so a failure
        // there does not stop the rest of the binding.
        try { View kp = root.findViewById(R.id.ll_koujue_panel); if (kp != null) kp.setVisibility(View.GONE); } catch (Exception ignore) {}
        // The module grid is rendered before the list views are looked up. It only touches the
        // grid container, the fields reset above, and refreshModuleVisibility on this root.
        renderModuleGrid(root);

        swipeRefresh = root.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        coinBalanceView = root.findViewById(R.id.tv_coin_balance);
        totalCountView = root.findViewById(R.id.tv_total_count);
        masteredCountView = root.findViewById(R.id.tv_mastered_count);
        reviewCountView = root.findViewById(R.id.tv_review_count);
        recyclerView = root.findViewById(R.id.recycler_rhyme);
        try {
            TextView banner = root.findViewById(R.id.tv_rhyme_banner_sub);
            if (banner != null) banner.setText(UiLabels.copy(getContext(),"rhyme_page","rhyme_banner_sub",
                    R.string.copy_rhyme_banner_sub));
        } catch (Exception ignore) {}
        if (coinBalanceView != null) coinBalanceView.setOnClickListener(this::onCoinClick);
        bindSubjectPicker(root);
        // Nested scrolling is off, so the list moves with the page's outer scroll container
        // instead of scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext())); // 纵向列表
        // The adapter receives the fragment's own batches list, not a copy. Every later filter
        // change is seen through the same reference.
        adapter = new BatchAdapter(getContext(), batches);
        recyclerView.setAdapter(adapter);
        // 标签行（全部/待做/掌握）
        bindStateTabs(root);
        bindReviewCard(root);
        // The two chip rows are only bound when the types container exists. Otherwise they stay
        // null, and renderTypeChips does nothing.
        if (root.findViewById(R.id.ll_rhyme_types) != null) {
            typeRowOne = root.findViewById(R.id.ll_rhyme_type_row1);
            typeRowTwo = root.findViewById(R.id.ll_rhyme_type_row2);
        }
        // 排序按钮：切换掌握度升序 ↔ 服务端默认
        TextView tvSort = root.findViewById(R.id.tv_sort);
        if (tvSort != null) {
            // Turning sorting on reorders the currently filtered list. The result is written back
            // into batches so the adapter's reference stays valid. Turning it off does not restore
            // the order locally. It refetches, and the response passes through applyFilters with
            // sortByMastery now false, so until then the old order stays on screen.
            tvSort.setOnClickListener(v -> {
                sortByMastery = !sortByMastery;
                if (sortByMastery) {
                    List<KoujueBatchBean> list = new ArrayList<>(batches);
                    Collections.sort(list, (a, b) -> compareByMasteryAsc(a, b));
                    batches.clear();
                    batches.addAll(list);
                    tvSort.setText(tvSort.getContext().getString(R.string.copy_java_rhymelist_fragment_001));
                } else {
                    loadData();
                    tvSort.setText(tvSort.getContext().getString(R.string.copy_java_rhymelist_fragment_002));
                }
                needsReload = false;
                if (adapter != null) adapter.notifyDataSetChanged();
                hideRecent(getView());
            });
        }
        try {
            // Both blocks bind inside one try, so a failure in ClaimCoinModule also skips the
            // MineZoneBlock binding and its balance refresh.
            ClaimCoinModule.bind(root.getContext(), (LinearLayout) root.findViewById(R.id.ll_claim_coin_rhyme));
            MineZoneBlock.bind(root.getContext(), (LinearLayout) root.findViewById(R.id.ll_rhyme_mine), R.string.copy_zone_title_rhyme);
            MineZoneBlock.refreshTaskBalance(root.getContext());
        } catch (Exception e) { ErrorLogger.logIgnored(e); }
        // lastCourseKey survives view recreation. A recreated view whose course key is unchanged
        // re-renders from the cached picTypes without fetching categories again.
        try { renderPictureSection(root); } catch (Throwable t) { ErrorLogger.logIgnored(t); }

        View btnRecite = root.findViewById(R.id.btn_recite);
        View btnDictation = root.findViewById(R.id.btn_dictation);
        View btnWrong = root.findViewById(R.id.btn_wrong);
        if (btnRecite != null) btnRecite.setOnClickListener(this::onReciteClick);
        if (btnDictation != null) btnDictation.setOnClickListener(this::onDictationClick);
        if (btnWrong != null) btnWrong.setOnClickListener(this::onWrongClick);
        // The adapter calls this listener only through the row's clickAction. The position it
        // passes is the index in the filtered batches list.
        adapter.setOnBatchClickListener(this::onBatchClick2);
        View kjShare = root.findViewById(R.id.iv_kj_share);
        if (kjShare != null) kjShare.setOnClickListener(this::onShareClick);
        View favView = root.findViewById(R.id.tv_rhyme_favorite);
        if (favView != null) favView.setOnClickListener(this::onFavoriteClick);
    }

    private void onReciteClick(View view) {
        startPractice(false);
    }

    private void onDictationClick(View view) {
        startPractice(true);
    }

    private void onWrongClick(View view) {
        startWrongPractice();
    }

    /**
     * A user counts as logged in when the stored user_id is non-empty, and userId is refreshed
     * from it. A paid batch, without full access, whose first item reports batchOwned 0 shows the
     * purchase dialog. Ownership here is judged from that first item alone. Otherwise
     * DoRhymeActivity opens with the batch name and the adapter position.
     */
    private void onBatchClick2(int position, KoujueBatchBean batch) {
        String uid = Prefs.getInstance().getStringOrDefault("user_id", "");
        userId = uid;
        if (uid != null && !uid.equals("")) {
            // 未解锁的付费批次先弹购买确认
            if (!ContentAccessUtils.hasFullAccess(getContext()) && batch.getCoinCost() > 0 && batch.getItems() != null
                    && !batch.getItems().isEmpty() && batch.getItems().get(0).getBatchOwned() == 0) {
                showPurchaseDialog(position, batch);
                return;
            }
            Intent intent = new Intent(getContext(), DoRhymeActivity.class);
            intent.putExtra("batchName", batch.getBatchName());
            intent.putExtra("batchIndex", position);
            startActivity(intent);
            return;
        }
        startActivity(new Intent(getContext(), LoginActivity.class));
    }

    private void onShareClick(View view) {
        // Opens the share flow with fixed copy strings and the rhyme_share and rhyme_list tracking
        // tags.
        ShareCenter.shareWithDefaults(getActivity(), getString(R.string.share_copy_rhyme_title),
                getString(R.string.share_timeline_title),
                getString(R.string.share_copy_rhyme_body), "rhyme_share", "rhyme_list", "");
    }

    private void onFavoriteClick(View view) {
        // Any exception while starting the favorites screen shows a toast and then sends the user
        // to the login screen.
        try {
            startActivity(new Intent(getContext(), KoujueCollectActivity.class));
        } catch (Exception e) {
            Toast.makeText(getContext(),
                    getContext().getString(R.string.copy_java_rhymelist_fragment_008), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getContext(), LoginActivity.class));
        }
    }

    private void onCoinClick(View view) {
        // Any exception while starting the recharge screen shows a toast and then sends the user
        // to the login screen.
        try {
            startActivity(new Intent(getContext(), CoinRechargeActivity.class));
        } catch (Exception e) {
            Toast.makeText(getContext(),
                    getContext().getString(R.string.copy_java_rhymelist_fragment_006), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getContext(), LoginActivity.class));
        }
    }

    /**
     * Runs from the delayed post in onRefresh. It relies on swipeRefresh having been bound in
     * bindViews.
     */
    private void finishRefresh() {
        loadData();
        needsReload = false;
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Positive button of the preparing dialog. It opens the recite screen whichever module label
     * the dialog showed.
     */
    private void onReciteDialogConfirm(DialogInterface dialog, int which) {
        startActivity(new Intent(getContext(), KoujueReciteActivity.class));
    }

    /**
     * Issues two independent requests, the coin balance and the batch list, whose callbacks arrive
     * on the main thread through ioToMain. With no stored user id it only shows "--" for the
     * balance, and the lists keep their previous contents.
     */
    final void loadData() {
        String uid = Prefs.getInstance().getStringOrDefault("user_id", "");
        userId = uid;
        if (uid != null && !uid.equals("")) {
            ApiClients.getIpService().getCoinBalance(userId).compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<CoinBalanceBean>() {
                @Override
                public void onFinal() {}

                @Override
                public void onSubscribe(Disposable d) {}

                @Override
                public void onSuccess(CoinBalanceBean result) {
                    if (result != null) {
                        // The numeric balance is turned into text by string concatenation. A null
                        // result leaves the previous text in place.
                        coinBalanceView.setText("" + result.getBalance());
                    }
                }
            });
            // Requests batches with a fixed category literal and currentCourseCode(), which is the
            // stored course code, else the stored course, else "".
            ApiClients.getIpService().getKoujueByCategory(userId, "\u5168\u90e8", currentCourseCode())
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<List<KoujueBatchBean>>() {
                @Override
                public void onFinal() {}

                @Override
                public void onSubscribe(Disposable d) {}

                @Override
                public void onSuccess(List<KoujueBatchBean> list) {
                    // allBatches is the unfiltered copy that the filters and stats read from. It
                    // takes the new server list, then applyFilters refills batches in place (never
                    // reassigned, because the adapter holds this same list object), keeping the
                    // current chip, status filter and sort.
                    allBatches.clear();
                    if (list != null) {
                        allBatches.addAll(list);
                    }
                    applyFilters();
                    // Chips are built after filtering because they read names from allBatches.
                    // refreshChipSelection then highlights the chip matching selectedBatchName, if
                    // that name is still present.
                    renderTypeChips();
                }
            });
            return;
        }
        coinBalanceView.setText("--");
    }

    /**
     * Callback from OutsourceChainEntry.pickCourseForCell. With no matching course it only logs,
     * leaving picTypes and the configured picture types as they were. Otherwise it fetches
     * categories by the course's model id.
     */
    private void onCoursePicked(String subjectCode, View root, String userKey, UserCourseBean course) {
        if (course == null) {
            Log.i("RhymePic",
                    "board cats \u65e0\u540c\u79d1\u76ee\u8bfe\u7a0b \u2192 \u4fdd\u7559\u914d\u7f6e\u6863 subject=" + subjectCode);
            return;
        }
        loadCourseCategories(root, userKey.trim(), course.getCourseModelId());
    }

    private void loadCourseCategories(View root, String userKey, String courseModelId) {
        // Both the user key and a non-blank course model id are required; otherwise no request is
        // made.
        if (userKey != null && !userKey.isEmpty() && courseModelId != null && !courseModelId.trim().isEmpty()) {
            try {
                ApiClients.getIpService().queryKnowledgeSmallTitle(userKey, courseModelId.trim())
                        .compose(RxSchedulers.ioToMain())
                        .subscribe(new DataObserver<ArrayList<KnowledgeCategory>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        Log.i("RhymePic", "board cats \u53d6\u4e0d\u5230 error courseModelId=" + courseModelId);
                    }

                    @Override
                    public void onNetError(int errCode, String msg) {
                        Log.i("RhymePic", "board cats \u53d6\u4e0d\u5230 net" + errCode + " courseModelId=" + courseModelId);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onSuccess(ArrayList<KnowledgeCategory> list) {
                        // 优先取 listType=2 的类目，否则取第一个有 id 的
                        String picked = "";
                        if (list != null) {
                            for (KnowledgeCategory category : list) {
                                if (category != null && category.getId() != null && !category.getId().trim().isEmpty()) {
                                    if ("2".equals(category.getListType() == null ? "" : category.getListType().trim())) {
                                        picked = category.getId().trim();
                                        break;
                                    }
                                    if (picked.isEmpty()) {
                                        picked = category.getId().trim();
                                    }
                                }
                            }
                        }
                        Log.i("RhymePic", "board cats \u7c7b\u76ee=" + picked + " courseModelId=" + courseModelId);
                        // Every non-null category with a non-blank trimmed name becomes a PicType,
                        // with an id of "" when null. Unlike the subject path, listType and the
                        // content or chapter counts are not checked. Nameless categories still
                        // appear in the detail log.
                        List<RenderConfigProvider.PicType> types = new ArrayList<>();
                        StringBuilder detail = new StringBuilder();
                        if (list != null) {
                            for (KnowledgeCategory category : list) {
                                if (category == null) continue;
                                String name = category.getName() == null ? "" : category.getName().trim();
                                detail.append("[");
                                detail.append(category.getListType());
                                detail.append("|");
                                detail.append(name);
                                detail.append("]");
                                if (name.isEmpty()) continue;
                                types.add(new RenderConfigProvider.PicType(category.getId() == null ? ""
                                        : category.getId(), name, null));
                            }
                        }
                        Log.i("RhymePic",
                                "board cats \u91c7\u7528=" + types.size() + " courseModelId=" + courseModelId + " \u660e\u7ec6="
                                + detail);
                        // An empty result leaves the previous picTypes and the rendered section
                        // untouched.
                        if (types.isEmpty()) return;
                        // Once picTypes is non-empty, renderPictureSection sets
                        // picTypesFromCourse, so these cells try the L5 knowledge page through
                        // openKnowledgeCell before any fallback.
                        picTypes = types;
                        if (root != null) {
                            renderPictureSection(root);
                        }
                    }
                });
            } catch (Throwable t) {
                ErrorLogger.logIgnored(t);
            }
        }
    }

    /**
     * Fallback source used when the subject category fetch fails. A blank user key skips it
     * entirely, and failures from the course picker are only logged.
     */
    private void loadCategoriesByCourse(View root, String userKey, String subjectCode) {
        if (userKey != null && !userKey.trim().isEmpty()) {
            try {
                OutsourceChainEntry.pickCourseForCell(getActivity(), course -> onCoursePicked(subjectCode, root, userKey, course));
            } catch (Throwable t) {
                ErrorLogger.logIgnored(t);
            }
        }
    }

    private void refreshModules() {
        // Re-applies visibility to the current view and does nothing once the view is gone.
        refreshModuleVisibility(getView());
    }

    /**
     * Mastery of a batch is its first item's mastery. No items, or any exception, counts as 0, so
     * such batches come first in ascending order.
     */
    private int masteryOf(KoujueBatchBean batch) {
        try {
            if (batch.getItems() != null && !batch.getItems().isEmpty()) {
                return batch.getItems().get(0).getMastery();
            }
        } catch (Exception ignore) {}
        return 0;
    }

    private int compareByMasteryAsc(KoujueBatchBean a, KoujueBatchBean b) {
        // Collections.sort is stable, so batches with equal mastery keep their server order. For
        // example, mastery values 1, 0, 1 sort to 0, 1, 1.
        return Integer.compare(masteryOf(a), masteryOf(b));
    }

    /**
     * The module center hides when there are no cells or when the verdict is explicitly false. A
     * null verdict, meaning judging has not finished, keeps it shown. Head and card are removed or
     * re-added and not just made GONE; then margins are reset and a layout pass is forced.
     * Failures are only logged.
     */
    private void refreshModuleVisibility(View root) {
        if (root == null) return;
        // 无格或判档为无内容 → 整块隐藏
        boolean hide = visibleModuleCount <= 0 || Boolean.FALSE.equals(hasContentVerdict);
        int vis = hide ? View.GONE : View.VISIBLE;
        try {
            View head = modulesHead(root);
            View card = gridCard(root);
            ViewGroup hp = null, gp = null;
            if (head != null && head.getParent() instanceof ViewGroup) hp = (ViewGroup) head.getParent();
            if (card != null && card.getParent() instanceof ViewGroup) gp = (ViewGroup) card.getParent();
            // The parent and index are refreshed only while the head is attached. After a collapse
            // its parent is null, so the last recorded position is kept for restoreModuleCenter.
            if (hp != null) {
                gridParent = hp;
                gridIndex = hp.indexOfChild(head);
            }
            if (head != null) head.setVisibility(vis);
            if (card != null) card.setVisibility(vis);
            if (hide) {
                collapseModuleCenter(root);
            } else {
                restoreModuleCenter(root);
            }
            applySectionMargins(root);
            relayout(root, hp, gp);
        } catch (Throwable t) {
            Log.w("RhymeCtr", "\u53e3\u8bc0\u4e2d\u5fc3\u663e\u9690\u5207\u6362\u5931\u8d25: " + t);
        }
    }

    /**
     * PageShell assembles the rhyme_page blocks into rhyme_shell_body. The scene and chip
     * callbacks passed here are empty, so this fragment adds no handling for those clicks.
     */
    private void bindShellAssembly(View root) {
        if (getContext() == null) return;
        View anchor = root.findViewById(R.id.rhyme_shell_body);
        if (anchor == null) return;
        PageShell.assembleEx(getActivity(), root, (LinearLayout) anchor,
                "rhyme_page", null, new PageShell.OnSceneClick() {
                    @Override
                    public void onScene(PageRenderParser.Block b, SceneConfig s, int position) {}
                }, new PageShell.OnChipClick() {
                    @Override
                    public void onChip(PageRenderParser.Block b, String key, String text, int position) {}
                });
    }

    /**
     * Label precedence: a non-blank value from opsLabels, then the built-in string for a known
     * key, then the key itself. For example, an unknown key "foo" with no ops label is shown as
     * "foo".
     */
    private String moduleLabel(String key, Map<String, String> opsLabels) {
        if (opsLabels != null) {
            String v = opsLabels.get(key);
            if (v != null && !v.trim().isEmpty()) return v;
        }
        for (int i = 0; i < moduleKeys.length; i++) {
            if (moduleKeys[i].equals(key)) return getString(moduleLabelRes[i]);
        }
        return key;
    }

    /**
     * The card and its action text share one listener, both opening SRS review. The recent block
     * is hidden as part of binding.
     */
    private void bindReviewCard(View root) {
        View card = root.findViewById(R.id.card_rhyme_review);
        View action = root.findViewById(R.id.tv_rhyme_review_action);
        View.OnClickListener listener = this::onReviewCardClick;
        if (card != null) card.setOnClickListener(listener);
        if (action != null) action.setOnClickListener(listener);
        hideRecent(root);
    }

    /**
     * Needs a non-blank categoryId, a course code (the stored code, else the stored course) and a
     * registered content.L5 page. It then opens that page for the trimmed category id. It returns
     * false when any of these is missing or the start throws, which lets openPictureType fall back
     * to openModule.
     */
    private boolean openKnowledgeCell(String categoryId, String typeName) {
        if (getContext() != null && categoryId != null && !categoryId.trim().isEmpty()) {
            try {
                String courseCode = Prefs.getInstance().getStringOrDefault("user_choose_course_code", "");
                if (courseCode == null || courseCode.trim().isEmpty()) {
                    courseCode = Prefs.getInstance().getStringOrDefault("user_choose_course", "");
                }
                if (courseCode != null && !courseCode.trim().isEmpty()) {
                    PageLabel cell = LayerPageRegistry.findByCode("content.L5");
                    if (cell != null && cell.getKey() != null && !cell.getKey().isEmpty()) {
                        LayerPageActivity.startForCategory(getContext(), cell.getKey(), courseCode.trim(), "", "", "knowledge",
                                categoryId.trim(), "rhyme", "picture", null);
                        Log.i("RhymePic",
                                "\u70b9\u683c \u2192 \u77e5\u8bc6\u94feL5 type=" + typeName + " categoryId=" + categoryId + " ct=" + courseCode);
                        return true;
                    }
                }
                return false;
            } catch (Throwable t) {
                Log.w("RhymePic", "openKnowledgeCell failed: " + t);
                return false;
            }
        }
        return false;
    }

    private void bindStateTabs(View root) {
        if (root == null) return;
        stateAllView = root.findViewById(R.id.tv_rhyme_state_all);
        stateTodoView = root.findViewById(R.id.tv_rhyme_state_todo);
        stateMasteredView = root.findViewById(R.id.tv_rhyme_state_mastered);
        if (stateAllView != null) stateAllView.setOnClickListener(v -> setStatusFilter(null));
        if (stateTodoView != null) stateTodoView.setOnClickListener(v -> setStatusFilter("todo"));
        if (stateMasteredView != null) stateMasteredView.setOnClickListener(v -> setStatusFilter("mastered"));
        updateStats();
    }

    /**
     * With no course chosen it opens the subject picker for a result without setting a pending
     * cell, so onActivityResult comes straight back here. With a course, it opens the L4 page in
     * knowledge mode; an unregistered L4 page simply returns.
     */
    private void openKnowledgeChain() {
        if (getContext() == null) return;
        try {
            String courseCode = Prefs.getInstance().getStringOrDefault("user_choose_course_code", "");
            if (courseCode == null || courseCode.isEmpty()) {
                courseCode = Prefs.getInstance().getStringOrDefault("user_choose_course", "");
            }
            if (courseCode == null) courseCode = "";
            if (courseCode.isEmpty()) {
                startActivityForResult(new Intent(getContext(), ChooseSubjectActivity.class), REQ_PICK_SUBJECT);
                return;
            }
            PageLabel term = LayerPageRegistry.findByCode("content.L4");
            if (term == null || term.getKey() == null || term.getKey().isEmpty()) return;
            LayerPageActivity.startKnowledge(getContext(), term.getKey(), courseCode, "", "", "knowledge", "rhyme");
        } catch (Throwable t) {
            Log.w("RhymeList", "open knowledge chain failed: " + t);
        }
    }

    private void bindSubjectPicker(View root) {
        subjectView = root.findViewById(R.id.tv_rhyme_subject);
        if (subjectView == null) return;
        refreshSubjectLabel();
        // The label is filled before the click listener is attached. The picker itself is chosen
        // in openSubjectPicker.
        subjectView.setOnClickListener(v -> openSubjectPicker());
    }

    /**
     * Keys come from the scene configs when at least one has a sceneCode; otherwise from the keyed
     * labels, capped at nine. Excluded and hidden keys are then dropped. pictureNames is rebuilt
     * from the remaining labels, and judged empty cells are removed. The count drives visibility
     * before the rows are laid out.
     */
    private void renderModuleGrid(View root) {
        LinearLayout grid = root.findViewById(R.id.ll_rhyme_module_grid);
        if (grid == null || getContext() == null) return;
        grid.removeAllViews();
        List<String> keys = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<Integer> iconsOnly = new ArrayList<>();
        Map<String, String> opsLabels = new LinkedHashMap<>();
        Map<String, String> opsSubtitles = new LinkedHashMap<>();
        // 结构化场景：sceneCode 作 key，跳转由数据 JumpAction 驱动
        sceneConfigs.clear();
        boolean usedScenes;
        try {
            List<SceneConfig> configs = RenderConfigProvider.load(getContext(), "rhyme_page");
            if (configs != null) {
                for (SceneConfig sc : configs) {
                    // Scenes without a sceneCode are skipped. A blank title falls back to
                    // moduleLabel, and an icon of 0 falls back to iconForKey.
                    if (sc == null || sc.sceneCode == null || sc.sceneCode.isEmpty()) continue;
                    String label = sc.title(getContext());
                    if (label == null || label.trim().isEmpty()) label = moduleLabel(sc.sceneCode, null);
                    keys.add(sc.sceneCode);
                    sceneConfigs.put(sc.sceneCode, sc);
                    labels.add(label);
                    int iRes = sc.iconRes != 0 ? sc.iconRes : iconForKey(sc.sceneCode);
                    iconsOnly.add(iRes);
                    opsLabels.put(sc.sceneCode, label);
                    String sub = sc.subtitle(getContext());
                    if (sub != null && !sub.trim().isEmpty()) {
                        opsSubtitles.put(sc.sceneCode, sub.trim());
                    }
                }
            }
            // Scenes count as used only if at least one produced a key. Any throwable while
            // loading configs switches to the keyed-label fallback.
            usedScenes = !keys.isEmpty();
        } catch (Throwable t) {
            ErrorLogger.logIgnored(t);
            usedScenes = false;
        }
        if (!usedScenes) {
            // 兜底：按键登记的格名
            try {
                LinkedHashMap<String, String> m = RenderConfigProvider.keyedLabels(getContext(), "rhyme_page");
                if (m != null && !m.isEmpty()) {
                    for (Map.Entry<String, String> e : m.entrySet()) {
                        keys.add(e.getKey());
                        labels.add(e.getValue());
                        iconsOnly.add(iconForKey(e.getKey()));
                        opsLabels.put(e.getKey(), e.getValue());
                    }
                }
            } catch (Exception e) { ErrorLogger.logIgnored(e); }
        }
        // 兜底数据最多 3×3
        List<String> shown = !usedScenes && keys.size() > 9 ? keys.subList(0, 9) : keys;
        // Icons are matched by position because keys and iconsOnly were appended together in the
        // same loops. This map is built before exclusions, so removing keys later cannot shift an
        // icon onto the wrong cell.
        Map<String, Integer> opsIcons = new LinkedHashMap<>();
        for (int i = 0; i < shown.size(); i++) {
            opsIcons.put(shown.get(i), i < iconsOnly.size() ? iconsOnly.get(i) : iconForKey(shown.get(i)));
        }
        List<String> excluded = RenderConfigProvider.rhymeFormGridExclude(getContext());
        if (!excluded.isEmpty()) shown.removeAll(excluded);
        Iterator<String> it = shown.iterator();
        while (it.hasNext()) {
            // isHiddenModule removes four keys no matter what the config lists.
            if (isHiddenModule(it.next())) it.remove();
        }

        try {
            // pictureNames holds the display labels after exclusions but before judged empty cells
            // are removed. A re-render after a verdict therefore yields the same names, and
            // re-judging stays stable.
            pictureNames.clear();
            for (String k : shown) {
                String nm = moduleLabel(k, opsLabels);
                if (nm != null && !nm.trim().isEmpty()) pictureNames.add(nm.trim());
            }
        } catch (Throwable t) { ErrorLogger.logIgnored(t); }

        if (!emptyCells.isEmpty()) shown.removeAll(emptyCells);
        visibleModuleCount = shown.size();
        // With cached categories the grid is re-judged here, unless this render was itself started
        // from applyJudgement. rejudging blocks that recursion: applyJudgement, then
        // renderModuleGrid, then applyJudgement again.
        if (!rejudging && categories != null) applyJudgement(categories);
        refreshModuleVisibility(root);
        Context ctx = getContext();
        int cols = gridColumnCount();
        // Ceiling division. For example, 7 cells in 3 columns gives (7 + 2) / 3 = 3 rows, and the
        // last row holds 1 cell plus 2 placeholders. With no cells there are no rows and the grid
        // stays empty.
        int rowCount = (shown.size() + cols - 1) / cols;
        for (int bk = 0; bk < rowCount; bk++) {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only rows after the first get a top gap, so gaps sit between rows and not above the
            // grid.
            rlp.topMargin = bk == 0 ? 0 : dimenPx(R.dimen.gap_card_gap);
            row.setLayoutParams(rlp);
            for (int i = 0; i < cols; i++) {
                int idx = bk * cols + i;
                // The last column gets no right margin, so gaps appear only between cells.
                boolean last = (i == cols - 1);
                if (idx < shown.size()) {
                    String key = shown.get(idx);
                    Integer iconRes = opsIcons.get(key);
                    String sub = opsSubtitles.get(key);
                    String label = moduleLabel(key, opsLabels);
                    int icon = iconRes == null ? iconForKey(key) : iconRes;
                    if (sub == null) sub = moduleSubtitle(key);
                    row.addView(buildModuleCell(key, label, icon, sub, !last));
                } else {
                    // 空位占位，保持列宽一致
                    View ph = new View(ctx);
                    // Placeholders have weight 1 and a height of 1 dp, so a short last row keeps
                    // the same column widths as the full rows above it.
                    LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                            0, dp(1), 1f);
                    if (!last) plp.rightMargin = dimenPx(R.dimen.gap_card_gap);
                    ph.setLayoutParams(plp);
                    row.addView(ph);
                }
            }
            grid.addView(row);
        }
    }

    private View buildModuleCell(String key, String label, int iconRes, String sub, boolean trailingGap) {
        Context ctx = getContext();
        LinearLayout cell = new LinearLayout(ctx);
        // Width 0 with weight 1 makes every cell in a row share the width equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        if (trailingGap) lp.rightMargin = dimenPx(R.dimen.gap_card_gap);
        cell.setLayoutParams(lp);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        ImageView iv = new ImageView(ctx);
        // The icon tile is square, sized by LayoutApplier.tileDp() and converted to pixels. The
        // icon is tinted with the brand colour.
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(LayoutApplier.tileDp()), dp(LayoutApplier.tileDp())));
        iv.setBackgroundResource(R.drawable.bg_tile_v2);
        iv.setPadding(dp(8), dp(8), dp(8), dp(8));
        iv.setImageResource(iconRes);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setColorFilter(getResources().getColor(R.color.color_brand));
        iv.setContentDescription(label);
        cell.addView(iv);
        TextView tv = new TextView(ctx);
        tv.setText(label);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getResources().getColor(R.color.color_text_strong));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_body));
        tv.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = dp(4);
        tv.setLayoutParams(tlp);
        cell.addView(tv);
        // A positive configured label size in sp replaces the default pixel size set above. Zero
        // or less keeps the default.
        float labelSp = RenderConfigProvider.regionLabelSizeSp(getContext(), "rhyme_page", "module_grid");
        if (labelSp > 0f) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelSp);
        }
        cell.setOnClickListener(v -> onModuleCellClick(key, label, v));
        return cell;
    }

    /**
     * Order of attempts: a data-driven scene jump, then an OutsourceChainEntry takeover that gets
     * openModule as its fallback, then openModule directly.
     */
    private void onModuleCellClick(String key, String label, View view) {
        if (dispatchSceneJump(key)) return;
        if (OutsourceChainEntry.takeOverCourseChainForCell(getActivity(), "rhyme_home", "scene_grid", key,
                "\u77e5\u8bc6\u70b9", () -> openModule(key, label))) {
            return;
        }
        openModule(key, label);
    }

    /**
     * Cascade: the configured keyed jump, the L4 knowledge page, a configured axis list, a preset
     * axis, RhymeModuleRouter, and finally the preparing dialog. openKnowledgeL4 returns true
     * whenever no course is chosen (it opens the picker) or L4 is registered. So the later steps
     * run only when a course is set and L4 is not registered, or when it throws.
     */
    private void openModule(String key, String label) {
        if (getContext() == null) return;
        try {
            JSONObject sj = RenderConfigProvider.keyedJump(getContext(), "rhyme_page", key);
            if (sj != null && ActionRouter.dispatch(getContext(), sj)) {
                Log.i("RhymelistFragment", "口诀格去向按下发走 key=" + key + " jump=" + sj);
                return;
            }
        } catch (Throwable ignored) {}
        if (openKnowledgeL4(key, label)) return;
        if (AxisListActivity.openIfConfigured(getContext(), "rhyme_page", key, label, "")) return;
        if (openPresetAxis(key, label)) return;
        if (RhymeModuleRouter.start(getContext(), key)) return;
        showPreparingDialog(label);
    }

    /**
     * With a course code (the stored code, else the stored course), it opens the registered
     * content.L4 page with this cell's key and label. It returns false when L4 is not registered.
     * With no course it saves the cell as pending and opens the picker, so onActivityResult can
     * reopen it.
     */
    private boolean openKnowledgeL4(String key, String label) {
        try {
            if (getContext() == null) return false;
            String courseCode = Prefs.getInstance().getStringOrDefault("user_choose_course_code", "");
            if (courseCode == null || courseCode.isEmpty()) courseCode = Prefs.getInstance().getStringOrDefault("user_choose_course", "");
            if (courseCode != null && !courseCode.isEmpty()) {
                PageLabel term = LayerPageRegistry.findByCode("content.L4");
                if (term != null && term.getKey() != null && !term.getKey().isEmpty()) {
                    LayerPageActivity.startWithFbExtras(getContext(), term.getKey(), courseCode, "knowledge", "", "rhyme_page",
                            key, label, "rhyme");
                    return true;
                }
                return false;
            }
            // 未选科：先去选科，返回后再打开本格
            pendingKey = key == null ? "" : key; pendingTitle = label == null ? "" : label;
            startActivityForResult(new Intent(getContext(), ChooseSubjectActivity.class), REQ_PICK_SUBJECT);
            return true;
        } catch (Throwable t) { Log.w("RhymeList", "openKnowledgeL4 failed: " + t); return false; }
    }

    /**
     * The content.L1 layer page is tried first. If navigation does not handle it,
     * ChooseSubjectActivity starts preselected with the stored course. That start is not for a
     * result, so onActivityResult does not run afterwards.
     */
    private void openSubjectPicker() {
        if (getContext() == null) return;
        try {
            if (LayerNavigator.navigate(getContext(), "content.L1")) return;
            String preCode = Prefs.getInstance().getStringOrDefault("user_choose_course", "");
            ChooseSubjectActivity.start(getContext(), 0, preCode);
        } catch (Throwable t) { Log.w("RhymeList", "open subject picker failed: " + t); }
    }

    /**
     * The section is cleared and hidden first, so every early return leaves it hidden. A changed
     * course key resets the category state and starts the subject category fetch. That fetch's
     * callback calls this method again with the new picTypes.
     */
    private void renderPictureSection(View root) {
        View container = root == null ? null : root.findViewById(R.id.ll_rhyme_picture);
        if (!(container instanceof LinearLayout)) return;
        LinearLayout section = (LinearLayout) container;
        section.removeAllViews();
        section.setVisibility(View.GONE);
        List<String> codes = ScopeSources.subjectCodes();
        String subjectCode = codes != null && !codes.isEmpty() ? codes.get(0) : "";
        String courseName = "";
        try {
            courseName = Prefs.getInstance().getStringOrDefault("user_course", "");
            courseName = courseName == null ? "" : courseName.trim();
        } catch (Throwable t) {
            ErrorLogger.logIgnored(t);
        }
        // 课程/科目变了 → 重置类目与判档，重新拉取
        String courseKey = courseName + "|" + subjectCode;
        if (!courseKey.equals(lastCourseKey)) {
            lastCourseKey = courseKey;
            picTypes = null;
            hasContentVerdict = null;
            categories = null;
            emptyCells.clear();
            // With the verdict reset to null and no empty cells, the module center is shown again,
            // if it has cells, until the new verdict arrives.
            refreshModules();
            loadCategoriesBySubject(root, subjectCode);
        }
        List<RenderConfigProvider.PicType> types;
        // Fetched category types are first stripped of names already used as module cells. If
        // nothing remains, the whole section stays hidden.
        if (picTypes != null && !picTypes.isEmpty()) {
            picTypesFromCourse = true;
            types = filterDuplicateTypes(picTypes);
            if (types.isEmpty()) {
                Log.i("RhymePic",
                        "types=0\uff08\u5168\u90e8\u4e0e\u53e3\u8bc0\u5e72\u8d27\u91cd\u540d\uff0c\u5df2\u8fc7\u6ee4\uff09name="
                        + courseName + " \u2192 \u6574\u5757\u9690\u85cf");
                section.removeAllViews();
                section.setVisibility(View.GONE);
                return;
            }
        } else {
            // In subject mode an empty result means the subject has no usable categories. The
            // section stays hidden instead of showing configured types.
            if (subjectMode) {
                Log.i("RhymePic",
                        "types=0\uff08\u8be5\u79d1\u76ee\u65e0\u77e5\u8bc6\u70b9\u7c7b\u76ee\uff09name=" + courseName + " code="
                        + subjectCode + " \u2192 \u6574\u5757\u9690\u85cf");
                section.removeAllViews();
                section.setVisibility(View.GONE);
                return;
            }
            picTypesFromCourse = false;
            // With no fetched types, the picture types configured for this course name and subject
            // code are used instead.
            types = RenderConfigProvider.rhymeFormPictureTypesForKeys(getContext(), courseName, subjectCode);
        }
        // The section was already cleared and hidden above, so returning here leaves it hidden.
        if (types == null || types.isEmpty()) {
            Log.i("RhymePic", "types=0 name=" + courseName + " code=" + subjectCode + " \u2192 \u6a21\u5757\u4e0d\u663e\u793a");
            return;
        }
        Context ctx = getContext();
        List<String> names = new ArrayList<>();
        for (RenderConfigProvider.PicType type : types) {
            String name = type == null || type.name == null ? "" : type.name;
            names.add(name);
        }
        // Icons are assigned by name for the picture scene. A type's iconLocal drawable name takes
        // priority, then the assigned icon at the same index, then the default asset icon.
        int[] icons = TypeGridIcons.assign("picture", names);
        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headLp.bottomMargin = dimenPx(R.dimen.gap_8);
        head.setLayoutParams(headLp);
        head.addView(ModuleHead.bar(ctx));
        TextView title = new TextView(ctx);
        title.setText(getString(R.string.copy_rhyme_module_picture));
        Log.i("RhymePic",
                "TITLE-MARK-R110 title=" + getString(R.string.copy_rhyme_module_picture) + " types=" + names.size());
        title.setSingleLine(false);
        title.setTextColor(getResources().getColor(R.color.color_text_strong));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_module));
        title.setTypeface(null, Typeface.BOLD);
        title.setSingleLine(true);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.leftMargin = dimenPx(R.dimen.gap_4);
        title.setLayoutParams(titleLp);
        head.addView(title);
        section.addView(head);
        LinearLayout card = new LinearLayout(ctx);
        // The card gets a fixed id each time it is rebuilt, so code elsewhere can find it by that
        // id.
        card.setId(R.id.ll_rhyme_picture_card);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card_raise_v2);
        int pad = dimenPx(R.dimen.gap_page);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.topMargin = 0;
        card.setLayoutParams(cardLp);
        int cols = gridColumnCount();
        LinearLayout rows = new LinearLayout(ctx);
        rows.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rowsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowsLp.setMargins(0, 0, 0, 0);
        rows.setLayoutParams(rowsLp);
        card.addView(rows);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            RenderConfigProvider.PicType type = types.get(i);
            String iconLocal = type.iconLocal;
            int icon;
            if (iconLocal != null && !iconLocal.trim().isEmpty()) {
                icon = iconForAsset(type.iconLocal);
            } else if (i < icons.length) {
                icon = icons[i];
            } else {
                icon = iconForAsset(null);
            }
            Log.i("RhymePic", "\u683c " + i + " " + shortLabel(type.name) + " icon=0x" + Integer.toHexString(icon));
            // Labels are cut to six characters by shortLabel. If TypeGridCell.build returns null,
            // that type gets no cell, yet index still refers to its position in types.
            View cell = TypeGridCell.build(ctx, shortLabel(type.name), icon, false);
            if (cell != null) {
                final int index = i;
                // The index passed on is the type's position, which onPictureCellClick hands to
                // the outsource takeover.
                cell.setOnClickListener(v -> onPictureCellClick(type, index, v));
                cells.add(cell);
            }
        }
        // TypeGridRows.fill places the cells into rows using the same column count as the module
        // grid.
        TypeGridRows.fill(ctx, rows, cells, cols);
        section.addView(card);
        section.setVisibility(View.VISIBLE);
        Log.i("RhymePic",
                "types=" + types.size() + " name=" + courseName + " code=" + subjectCode + " cols=" + cols + " \u2192 \u5df2\u94fa");
    }

    /**
     * Applies the same selected and normal background and text colour pair that
     * refreshChipSelection uses for batch chips.
     */
    private void applyChipStyle(TextView view, boolean selected) {
        if (view == null) return;
        view.setBackgroundResource(selected ? R.drawable.bg_chip_selected : R.drawable.bg_chip_normal);
        view.setTextColor(ContextCompat.getColor(getContext(),
                selected ? R.color.color_dawn_top : R.color.legacy_text_sub_b));
    }

    /**
     * Chips show distinct trimmed batch names in server order, at most ten: the first five in row
     * one and the next five in row two. For example, twelve names give 5 + 5 chips, and the last
     * two names get none. With no names it returns early, leaving the old chips and the
     * container's visibility unchanged.
     */
    private void renderTypeChips() {
        try {
            if (typeRowOne != null && typeRowTwo != null) {
                Set<String> names = new LinkedHashSet<>();
                for (KoujueBatchBean batch : allBatches) {
                    String batchName = batch.getBatchName();
                    if (batchName != null && !batchName.trim().isEmpty()) {
                        names.add(batchName.trim());
                    }
                }
                if (names.isEmpty()) return;
                typeRowOne.removeAllViews();
                typeRowTwo.removeAllViews();
                chipViews.clear();
                int count = 0;
                // 前 5 个放第一行，最多 10 个
                for (String name : names) {
                    TextView chip = new TextView(getContext());
                    chip.setText(name);
                    chip.setTextSize(13f);
                    chip.setTextColor(ContextCompat.getColor(getContext(), R.color.legacy_text_sub_b));
                    chip.setPadding(dp(10), dp(6), dp(10), dp(6));
                    chip.setBackgroundResource(R.drawable.bg_chip_normal);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.rightMargin = dp(8);
                    chip.setLayoutParams(lp);
                    // A chip selects its own text as the batch filter. Because chip text is the
                    // trimmed name, it matches the trimmed comparison in applyFilters.
                    chip.setOnClickListener(v -> onChipClick(chip, v));
                    (count < 5 ? typeRowOne : typeRowTwo).addView(chip);
                    chipViews.add(chip);
                    // Pre-increment: after the tenth chip count reaches 10 and the loop stops.
                    if (++count >= 10) break;
                }
                View typesView = getView() == null ? null : getView().findViewById(R.id.ll_rhyme_types);
                if (typesView != null) typesView.setVisibility(View.VISIBLE);
                refreshChipSelection();
            }
        } catch (Exception e) {
            Log.e("AppLog", "\u53e3\u8bc0\u5206\u7c7b\u7f51\u683c\u751f\u6210\u5f02\u5e38", e);
        }
    }

    private int dimenPx(int dimenId) {
        // Converts a dimension resource to whole pixels.
        return getResources().getDimensionPixelSize(dimenId);
    }

    /**
     * Removes the head and card from the view tree and records the head's parent and index for a
     * later restore. It then pulls the picture section up by setting its top margin to the card
     * gap, capturing the original margin only once. A second call finds the views detached and the
     * margin already set, so it changes nothing.
     */
    private void collapseModuleCenter(View root) {
        if (modulesHeadView != null && modulesHeadView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) modulesHeadView.getParent();
            gridParent = parent;
            gridIndex = parent.indexOfChild(modulesHeadView);
            parent.removeView(modulesHeadView);
        }
        if (gridCardView != null && gridCardView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) gridCardView.getParent();
            if (gridParent == null) gridParent = parent;
            parent.removeView(gridCardView);
        }
        View picture = root.findViewById(R.id.ll_rhyme_picture);
        if (picture != null && picture.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) picture.getLayoutParams();
            if (baseTopMargin == Integer.MIN_VALUE) baseTopMargin = lp.topMargin;
            int gap = root.getResources().getDimensionPixelSize(R.dimen.gap_card_gap);
            if (lp.topMargin != gap) {
                lp.topMargin = gap;
                picture.setLayoutParams(lp);
                Log.i("RhymeCtr",
                        "\u53e3\u8bc0\u4e2d\u5fc3 \u6536\u9ad8\uff1a\u770b\u56fe\u5b66\u4e60\u4e0a\u8fb9\u8ddd " + baseTopMargin
                        + " \u2192 " + gap);
            }
        }
        Log.i("RhymeCtr",
                "\u53e3\u8bc0\u4e2d\u5fc3 \u6536\u9ad8\uff1a\u4e24\u5757\u5df2\u79fb\u51fa\u89c6\u56fe\u6811 host="
                + (gridParent == null ? "?" : gridParent.getClass().getSimpleName()) + " idx=" + gridIndex);
    }

    /**
     * Forces a layout and redraw on both parents, the refresh layout, its scroll child, the
     * content and the root. A second pass is posted for after the current frame. The rest only
     * logs each content child's visibility (V, G or I) and its top-to-bottom bounds, plus the mine
     * block's position.
     */
    private void relayout(View root, ViewGroup headParent, ViewGroup cardParent) {
        try {
            View swipe = root.findViewById(R.id.swipe_refresh);
            View scroll = null;
            View content = null;
            if (swipe instanceof ViewGroup && ((ViewGroup) swipe).getChildCount() > 0) {
                scroll = ((ViewGroup) swipe).getChildAt(0);
            }
            if (scroll instanceof ViewGroup && ((ViewGroup) scroll).getChildCount() > 0) {
                content = ((ViewGroup) scroll).getChildAt(0);
            }
            View[] views = {headParent, cardParent, swipe, scroll, content, root};
            for (View v : views) {
                if (v != null) {
                    v.forceLayout();
                    v.requestLayout();
                    v.invalidate();
                }
            }
            root.post(() -> {
                try {
                    root.requestLayout();
                    root.invalidate();
                } catch (Throwable t) {
                    ErrorLogger.logIgnored(t);
                }
            });
            Log.i("RhymeCtr", "\u53e3\u8bc0\u4e2d\u5fc3 \u91cd\u6392\uff1aheadParent="
                    + (headParent == null ? "-" : headParent.getClass().getSimpleName()) + " cardParent="
                    + (cardParent == null ? "-" : cardParent.getClass().getSimpleName()) + " contentH="
                    + (content != null ? String.valueOf(content.getHeight()) : "-"));
            if (content instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) content;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    sb.append(i);
                    sb.append(':');
                    sb.append(child.getClass().getSimpleName());
                    sb.append(' ');
                    sb.append(child.getVisibility() == View.VISIBLE ? "V" : child.getVisibility() == View.GONE ? "G" : "I");
                    sb.append(' ');
                    sb.append(child.getTop());
                    sb.append('-');
                    sb.append(child.getBottom());
                    sb.append("; ");
                }
                Log.i("RhymeCtr", "content children: " + sb);
            }
            View mine = root.findViewById(R.id.ll_rhyme_mine);
            if (mine != null && mine.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mine.getLayoutParams();
                Log.i("RhymeCtr", "mine top=" + mine.getTop() + " h=" + mine.getHeight() + " marginTop=" + lp.topMargin);
            }
        } catch (Throwable t) {
            ErrorLogger.logIgnored(t);
        }
    }

    /**
     * userId is refreshed here because buyBatch reads that field. The item id comes from the first
     * item, or 0 when there are no items. The message concatenates string resources around the
     * batch name and coin cost; the negative button just dismisses.
     */
    private void showPurchaseDialog(int position, KoujueBatchBean batch) {
        userId = Prefs.getInstance().getStringOrDefault("user_id", "");
        long itemId = batch.getItems() != null && !batch.getItems().isEmpty()
                ? batch.getItems().get(0).getId() : 0L;
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.copy_java_rhymelist_fragment_014))
                .setMessage(getString(R.string.copy_java_rhymelist_fragment_015) + batch.getBatchName()
                        + getString(R.string.copy_java_rhymelist_fragment_016) + batch.getCoinCost()
                        + getString(R.string.copy_java_rhymelist_fragment_017))
                .setPositiveButton(R.string.copy_java_rhymelist_fragment_018,
                        (dialog, which) -> buyBatch(itemId, batch, position))
                .setNegativeButton(R.string.copy_java_rhymelist_fragment_019, null).show();
    }

    private void buyBatch(long itemId, KoujueBatchBean batch, int position) {
        // Purchase results go to a BuyBatchObserver that carries the batch and its list position.
        ApiClients.getIpService().buyKoujueBatch(userId, itemId).compose(RxSchedulers.ioToMain())
                .subscribe(new BuyBatchObserver(batch, position));
    }

    /**
     * A chip is selected only when selectedBatchName equals its text. A null selection leaves
     * every chip in the normal style.
     */
    private void refreshChipSelection() {
        for (TextView chip : chipViews) {
            boolean selected = selectedBatchName != null && selectedBatchName.equals(chip.getText().toString());
            chip.setBackgroundResource(selected ? R.drawable.bg_chip_selected : R.drawable.bg_chip_normal);
            chip.setTextColor(ContextCompat.getColor(getContext(),
                    selected ? R.color.color_dawn_top : R.color.legacy_text_sub_b));
        }
    }

    /**
     * When the verdict is not ok, the result is treated as unknown: the center stays shown and
     * empty cells are cleared. The grid is rebuilt only if it had been hiding cells. An ok verdict
     * replaces emptyCells and rebuilds the grid when the set changed. For example, going from no
     * empty cells to {X} triggers one rebuild that drops X, and rejudging stops that rebuild from
     * judging again.
     */
    private void applyJudgement(List<KnowledgeCategory> list) {
        RhymeCenterJudge.Verdict verdict = RhymeCenterJudge.judge(list, pictureNames);
        if (!verdict.ok) {
            Log.w("RhymeCtr",
                    "\u53e3\u8bc0\u4e2d\u5fc3\u5224\u6863\u5f02\u5e38\uff08\u4fdd\u6301\u663e\u793a\uff09: " + verdict.detail);
            hasContentVerdict = null;
            boolean changed = !emptyCells.isEmpty();
            emptyCells.clear();
            refreshModules();
            if (changed && getView() != null && !rejudging) {
                rejudging = true;
                try {
                    renderModuleGrid(getView());
                } finally {
                    rejudging = false;
                }
            }
            return;
        }
        hasContentVerdict = verdict.hasContent;
        // Set equality ignores order, so a verdict naming the same empty cells in another order
        // does not rebuild the grid.
        boolean changed = !emptyCells.equals(verdict.emptyCells);
        emptyCells.clear();
        emptyCells.addAll(verdict.emptyCells);
        Log.i("RhymeCtr",
                "\u53e3\u8bc0\u4e2d\u5fc3 \u6309\u79d1\u76ee\u5224\u6863 \u547d\u4e2d\u683c=" + verdict.hits
                + " \u7a7a\u683c=" + verdict.emptyCells.size() + " \u683c\u540d=" + pictureNames.size()
                + " \u660e\u7ec6=" + verdict.detail + " \u2192 "
                + (verdict.hasContent ? "\u663e\u793a" : "\u6574\u5757\u9690\u85cf"));
        refreshModules();
        if (changed && getView() != null && !rejudging) {
            rejudging = true;
            try {
                renderModuleGrid(getView());
            } finally {
                rejudging = false;
            }
        }
    }

    /**
     * Uses the current view; any throwable during rendering is only logged, so a resume or show
     * continues.
     */
    private void refreshPictureSection() {
        try {
            View root = getView();
            if (root != null) renderPictureSection(root);
        } catch (Throwable t) {
            ErrorLogger.logIgnored(t);
        }
    }

    private int dp(int v) {
        // Density-scaled rounding. For example, at density 2.625, dp(10) = round(26.25) = 26
        // pixels.
        return Math.round(getResources().getDisplayMetrics().density * v);
    }

    private void hideRecent(View root) {
        // The recent block is hidden whenever the list or filters change. A null root is ignored.
        View recent = root == null ? null : root.findViewById(R.id.ll_rhyme_recent);
        if (recent == null) return;
        recent.setVisibility(View.GONE);
    }

    /**
     * Uses the first batch of the currently filtered and sorted list, not of allBatches, and
     * passes the dictation flag to DoRhymeActivity. An empty list shows an information dialog, and
     * a missing user id opens login.
     */
    private void startPractice(boolean dictation) {
        String uid = Prefs.getInstance().getStringOrDefault("user_id", "");
        if (uid != null && !uid.equals("")) {
            if (batches != null && !batches.isEmpty()) {
                KoujueBatchBean batch = batches.get(0);
                Intent intent = new Intent(getContext(), DoRhymeActivity.class);
                intent.putExtra("batchName", batch.getBatchName());
                intent.putExtra("batchIndex", 0);
                intent.putExtra("dictation", dictation);
                startActivity(intent);
                return;
            }
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.copy_java_rhymelist_fragment_011))
                    .setMessage(getString(R.string.copy_java_rhymelist_fragment_012))
                    .setPositiveButton(R.string.copy_java_rhymelist_fragment_013, null).show();
            return;
        }
        startActivity(new Intent(getContext(), LoginActivity.class));
    }

    /**
     * A negative total keeps the stored counts, so setStatusFilter can restyle the tabs without
     * recounting. For example, total 10 with 4 mastered labels the tabs 10, 6 and 4. Before any
     * counts exist the tabs show their names alone. The tab matching statusFilter gets the
     * selected style.
     */
    private void updateStateTabs(int total, int mastered) {
        if (total >= 0) {
            statTotal = total;
            statMastered = mastered;
        }
        String allText = getString(R.string.copy_qb_all);
        String todoText = getString(R.string.copy_rhyme_stat_todo);
        String masteredText = getString(R.string.copy_rhyme_stat_mastered);
        if (statTotal >= 0) {
            allText = allText + " " + statTotal;
            todoText = todoText + " " + (statTotal - statMastered);
            masteredText = masteredText + " " + statMastered;
        }
        if (stateAllView != null) stateAllView.setText(allText);
        if (stateTodoView != null) stateTodoView.setText(todoText);
        if (stateMasteredView != null) stateMasteredView.setText(masteredText);
        applyChipStyle(stateAllView, statusFilter == null);
        applyChipStyle(stateTodoView, "todo".equals(statusFilter));
        applyChipStyle(stateMasteredView, "mastered".equals(statusFilter));
    }

    /**
     * Same flow as startPractice, but opens the first filtered batch with wrongOnly set.
     */
    private void startWrongPractice() {
        String uid = Prefs.getInstance().getStringOrDefault("user_id", "");
        if (uid != null && !uid.equals("")) {
            if (batches != null && !batches.isEmpty()) {
                KoujueBatchBean batch = batches.get(0);
                Intent intent = new Intent(getContext(), DoRhymeActivity.class);
                intent.putExtra("batchName", batch.getBatchName());
                intent.putExtra("batchIndex", 0);
                intent.putExtra("wrongOnly", true);
                startActivity(intent);
                return;
            }
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.copy_java_rhymelist_fragment_011))
                    .setMessage(getString(R.string.copy_java_rhymelist_fragment_012))
                    .setPositiveButton(R.string.copy_java_rhymelist_fragment_013, null).show();
            return;
        }
        startActivity(new Intent(getContext(), LoginActivity.class));
    }

    /**
     * A blank display name, or one of 20 or more characters, is replaced by the pick-subject
     * prompt. The text is only set when it differs. A change in the stored course code since the
     * last call marks the list for reload.
     */
    private void refreshSubjectLabel() {
        if (subjectView != null && getContext() != null) {
            try {
                String name = ScopeSources.subjectDisplayName();
                String courseCode = "";
                String label = (name == null ? "" : name).trim();
                if (label.isEmpty() || label.length() >= 20) {
                    label = getString(R.string.copy_qb_pick_subject);
                }
                if (!label.contentEquals(subjectView.getText())) {
                    subjectView.setText(label);
                }
                String saved = Prefs.getInstance().getStringOrDefault("user_choose_course_code", "");
                if (saved != null) courseCode = saved;
                // 科目变了 → 下次可见时重拉
                if (lastCourseCode != null && !lastCourseCode.equals(courseCode)) {
                    needsReload = true;
                }
                lastCourseCode = courseCode;
            } catch (Exception e) {
                ErrorLogger.logIgnored(e);
            }
        }
    }

    /**
     * Primary category source. On success it stores the list, runs the judge, and builds picture
     * types from categories whose listType is blank or "2" and whose name is non-blank. Any
     * failure clears the categories, leaves subject mode, and falls back to the course-based
     * lookup. If reading the user id throws, it returns with no fallback.
     */
    private void loadCategoriesBySubject(View root, String subjectCode) {
        if (getContext() != null && subjectCode != null && !subjectCode.trim().isEmpty()) {
            String uid;
            try {
                uid = Prefs.getInstance().getStringOrDefault("user_id", "");
            } catch (Throwable t) {
                ErrorLogger.logIgnored(t);
                return;
            }
            try {
                String userKey = uid != null ? uid.trim() : "";
                ApiClients.getIpService().queryKnowledgeCategoryByCourseType(subjectCode.trim(), userKey)
                        .compose(RxSchedulers.ioToMain())
                        .subscribe(new DataObserver<ArrayList<KnowledgeCategory>>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onSuccess(ArrayList<KnowledgeCategory> list) {
                        categories = list;
                        applyJudgement(list);
                        List<RenderConfigProvider.PicType> types = new ArrayList<>();
                        StringBuilder detail = new StringBuilder();
                        int skipped = 0;
                        if (list != null) {
                            for (KnowledgeCategory category : list) {
                                if (category == null) continue;
                                String listType = category.getListType() == null ? "" : category.getListType().trim();
                                // Categories with any other non-blank listType are skipped, and
                                // they are also left out of the detail log.
                                if (!listType.isEmpty() && !"2".equals(listType)) continue;
                                String name = category.getName() == null ? "" : category.getName().trim();
                                detail.append("[");
                                detail.append(name);
                                detail.append("|\u5185\u5bb9=");
                                detail.append(category.getContentCount());
                                detail.append("|\u7ae0=");
                                detail.append(category.getChapterCount());
                                detail.append("]");
                                if (name.isEmpty()) continue;
                                Integer contentCount = category.getContentCount();
                                Integer chapterCount = category.getChapterCount();
                                // 无内容或无章节的类目不进格
                                if (contentCount != null && contentCount <= 0 || chapterCount != null && chapterCount <= 0) {
                                    skipped++;
                                    Log.i("RhymePic",
                                            "\u683c\u8df3\u8fc7(**\u65e0\u5217\u8868**) " + name + " content="
                                            + contentCount + " chapter=" + chapterCount);
                                    continue;
                                }
                                types.add(new RenderConfigProvider.PicType(category.getId() != null
                                        ? category.getId() : "", name, null));
                            }
                        }
                        Log.i("RhymePic",
                                "board cats(**\u6309\u79d1\u76ee**) \u91c7\u7528=" + types.size()
                                + " \u9690\u85cf(\u65e0\u5217\u8868)=" + skipped + " subject=" + subjectCode + " \u660e\u7ec6="
                                + detail);
                        // Subject mode is set even when no types survived. renderPictureSection
                        // then hides the section instead of using configured types.
                        subjectMode = true;
                        picTypes = types;
                        if (root != null) {
                            renderPictureSection(root);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        subjectMode = false;
                        categories = null;
                        // The outsource course picker is tried with the raw user id;
                        // loadCategoriesByCourse itself skips a blank one.
                        loadCategoriesByCourse(root, uid, subjectCode);
                    }

                    @Override
                    public void onNetError(int errCode, String msg) {
                        Log.i("RhymePic",
                                "board cats \u6309\u79d1\u76ee\u53d6\u4e0d\u5230 net" + errCode
                                + " \u2192 \u56de\u843d\u6309\u8bfe\u7a0b");
                        subjectMode = false;
                        categories = null;
                        loadCategoriesByCourse(root, uid, subjectCode);
                    }
                });
            } catch (Throwable t) {
                ErrorLogger.logIgnored(t);
                categories = null;
                loadCategoriesByCourse(root, uid, subjectCode);
            }
        }
    }

    private void reportPageView() {
        // The flag is set before tracking, so a failing tracker call is not retried.
        if (pageViewReported) return;
        pageViewReported = true;
        try {
            EventTracker.trackEvent("state", "page_view", "\u901f\u8bb0\u53e3\u8bc0", "", "\u901f\u8bb0", "");
        } catch (Exception e) {
            ErrorLogger.logIgnored(e);
        }
    }

    /**
     * Refills the shared list in place. The chip filter compares the trimmed batch name, and the
     * status filter keeps a batch if any item matches. Mastery sorting is applied when enabled.
     * Stats are then recounted from allBatches, so the counts ignore the active filters.
     */
    private void applyFilters() {
        batches.clear();
        if (selectedBatchName == null && statusFilter == null) {
            batches.addAll(allBatches);
        } else {
            for (KoujueBatchBean batch : allBatches) {
                if (selectedBatchName != null && !selectedBatchName.equals(
                        batch.getBatchName() == null ? "" : batch.getBatchName().trim())) {
                    continue;
                }
                if (statusFilter != null && !matchesStatus(batch, statusFilter)) {
                    continue;
                }
                batches.add(batch);
            }
        }
        if (sortByMastery) {
            Collections.sort(batches, (a, b) -> compareByMasteryAsc(a, b));
        }
        if (adapter != null) adapter.notifyDataSetChanged();
        updateStats();
        hideRecent(getView());
    }

    /**
     * Sets fixed top margins on the shell body and the mine block after each visibility change.
     * setTopMargin skips views whose margin already matches.
     */
    private void applySectionMargins(View root) {
        try {
            setTopMargin(root.findViewById(R.id.rhyme_shell_body), dimenPx(R.dimen.gap_8));
            setTopMargin(root.findViewById(R.id.ll_rhyme_mine), dimenPx(R.dimen.gap_16));
        } catch (Throwable t) {
            ErrorLogger.logIgnored(t);
        }
    }

    /** 去掉与口诀中心格名重名的看图类型 */
    private List<RenderConfigProvider.PicType> filterDuplicateTypes(List<RenderConfigProvider.PicType> list) {
        List<RenderConfigProvider.PicType> result = new ArrayList<>();
        StringBuilder removed = new StringBuilder();
        if (list != null) {
            for (RenderConfigProvider.PicType type : list) {
                // Null types are dropped. A type with a blank name is always kept, since only
                // non-blank trimmed names are compared with the module cell labels.
                if (type == null) continue;
                String name = type.name == null ? "" : type.name.trim();
                if (!name.isEmpty() && pictureNames.contains(name)) {
                    removed.append("[");
                    removed.append(name);
                    removed.append("]");
                    continue;
                }
                result.add(type);
            }
        }
        Log.i("RhymePic",
                "\u770b\u56fe\u5b66\u4e60\uff1a\u4e0e\u53e3\u8bc0\u5e72\u8d27\u91cd\u540d\u5df2\u8fc7\u6ee4 "
                + result.size() + "/" + (list == null ? 0 : list.size()) + " \u79fb\u9664=" + removed);
        return result;
    }

    /**
     * Re-inserts the head at its saved index, clamped to the child count (an index of -1 means
     * append), and puts the card right after it. For example, a saved index of 2 in a host with 5
     * children puts the head at 2 and the card at 3. Only detached views are re-added. The picture
     * margin is restored only if it was captured.
     */
    private void restoreModuleCenter(View root) {
        ViewGroup host = gridParent;
        if (host != null) {
            int index = gridIndex < 0 ? host.getChildCount() : Math.min(gridIndex, host.getChildCount());
            if (modulesHeadView != null && modulesHeadView.getParent() == null) {
                host.addView(modulesHeadView, index);
            }
            if (gridCardView != null && gridCardView.getParent() == null) {
                index++;
                host.addView(gridCardView, Math.min(index, host.getChildCount()));
            }
        }
        View picture = root.findViewById(R.id.ll_rhyme_picture);
        if (picture != null && baseTopMargin != Integer.MIN_VALUE
                && picture.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) picture.getLayoutParams();
            if (lp.topMargin != baseTopMargin) {
                lp.topMargin = baseTopMargin;
                picture.setLayoutParams(lp);
            }
        }
    }

    private String currentCourseCode() {
        // The stored course code is preferred, then the stored course. Null from either becomes
        // "".
        String courseCode = Prefs.getInstance().getStringOrDefault("user_choose_course_code", "");
        if (courseCode == null || courseCode.isEmpty()) {
            courseCode = Prefs.getInstance().getStringOrDefault("user_choose_course", "");
        }
        return courseCode != null ? courseCode : "";
    }

    private View gridCard(View root) {
        // Cached on first lookup, because once collapseModuleCenter detaches the card,
        // root.findViewById can no longer find it. bindViews clears the cache for each new view.
        if (gridCardView == null) {
            gridCardView = root.findViewById(R.id.ll_rhyme_grid_card);
        }
        return gridCardView;
    }

    private boolean matchesStatus(KoujueBatchBean batch, String status) {
        if (batch != null && batch.getItems() != null && !batch.getItems().isEmpty()) {
            for (KoujueBatchBean.ItemBean item : batch.getItems()) {
                boolean mastered = item.getMastery() == 1;
                if ("mastered".equals(status) && mastered) return true;
                if ("todo".equals(status) && !mastered) return true;
            }
        }
        return false;
    }

    private View modulesHead(View root) {
        // Cached for the same reason as gridCard: once the head is detached, only this reference
        // lets restoreModuleCenter put it back.
        if (modulesHeadView == null) {
            modulesHeadView = root.findViewById(R.id.ll_rhyme_modules_head);
        }
        return modulesHeadView;
    }

    private static int iconForKey(String key) {
        // Unknown or null keys get ic_scene_star_v2, the same icon the rule key uses.
        if (key != null) {
            for (int i = 0; i < moduleKeys.length; i++) {
                if (moduleKeys[i].equals(key)) return moduleIconRes[i];
            }
        }
        return R.drawable.ic_scene_star_v2;
    }

    private void setStatusFilter(String filter) {
        // applyFilters already recounts and styles the tabs; the call with -1 restyles them for
        // the new filter while keeping the stored counts.
        statusFilter = filter;
        applyFilters();
        updateStateTabs(-1, -1);
    }

    private int iconForAsset(String name) {
        // Resolves a drawable by resource name in the app's own package. A blank name, or one that
        // resolves to 0, falls back to ic_scene_real_v2.
        if (name != null && !name.trim().isEmpty()) {
            int id = getResources().getIdentifier(name.trim(), "drawable",
                    getContext() == null ? "" : getContext().getPackageName());
            if (id != 0) return id;
        }
        return R.drawable.ic_scene_real_v2;
    }

    private void setTopMargin(View view, int topMargin) {
        // Leaves the view alone when the margin already matches, and skips views whose layout
        // params carry no margins.
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (lp.topMargin == topMargin) return;
            lp.topMargin = topMargin;
            view.setLayoutParams(lp);
        }
    }

    private static String shortLabel(String name) {
        // Trims the name and keeps at most six characters. For example, an eight-character name
        // shows only its first six; null becomes "".
        if (name == null) return "";
        String trimmed = name.trim();
        return trimmed.length() > 6 ? trimmed.substring(0, 6) : trimmed;
    }

    private boolean isHiddenModule(String key) {
        // These four keys are always removed from the module grid, even when render config lists
        // them.
        return "checklist".equals(key) || "formula".equals(key) || "pitfall".equals(key) || "rule".equals(key);
    }

    private void showPreparingDialog(String label) {
        // The title formats the module label into the preparing string, and the confirm button
        // opens the recite screen. Any exception while building or showing the dialog is
        // swallowed.
        if (getContext() == null) return;
        try {
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.copy_module_preparing_title, label))
                    .setMessage(R.string.copy_module_preparing_msg)
                    .setPositiveButton(R.string.copy_module_preparing_cta, this::onReciteDialogConfirm)
                    .setNegativeButton(R.string.copy_module_preparing_close, null)
                    .show();
        } catch (Exception ignore) {}
    }

    private void onReviewCardClick(View view) {
        // Opens SRS review; a failure to start it is only logged.
        if (getContext() == null) return;
        try {
            SrsReviewActivity.start(getContext());
        } catch (Throwable t) {
            Log.w("RhymeList", "open srs review failed: " + t);
        }
    }

    private String moduleSubtitle(String key) {
        // Only four keys have their own subtitle; every other key gets the coming-soon text. It is
        // used only when the scene config gave no subtitle.
        int res;
        if ("mnemo".equals(key)) res = R.string.copy_rhyme_module_mnemo_sub;
        else if ("template".equals(key)) res = R.string.copy_rhyme_module_template_sub;
        else if ("notes".equals(key)) res = R.string.copy_rhyme_module_notes_sub;
        else if ("mindmap".equals(key)) res = R.string.copy_rhyme_module_mindmap_sub;
        else { res = R.string.copy_rhyme_coming_soon; }
        return getString(res);
    }

    private boolean dispatchSceneJump(String key) {
        // Only keys that came from scene configs can jump here. It returns true only when a jump
        // action exists and ActionRouter accepted it.
        SceneConfig config = sceneConfigs.get(key);
        if (config == null) return false;
        JSONObject jump = config.jumpAction();
        return jump != null && ActionRouter.dispatch(getContext(), jump);
    }

    private boolean openPresetAxis(String key, String label) {
        // Delegates to AxisListActivity's preset list for this key. A false result lets openModule
        // try RhymeModuleRouter next.
        return AxisListActivity.openPreset(getContext(), key, label);
    }

    private void updateStats() {
        // Counts every item across allBatches, ignoring the active filters. Review equals total
        // minus mastered; for example, 12 items with 5 mastered shows 12, 5 and 7. The same
        // numbers then go to the state tabs.
        try {
            int total = 0;
            int mastered = 0;
            for (KoujueBatchBean batch : allBatches) {
                if (batch.getItems() != null) {
                    total += batch.getItems().size();
                    for (KoujueBatchBean.ItemBean item : batch.getItems()) {
                        if (item.getMastery() == 1) mastered++;
                    }
                }
            }
            if (totalCountView != null) totalCountView.setText(String.valueOf(total));
            if (masteredCountView != null) masteredCountView.setText(String.valueOf(mastered));
            if (reviewCountView != null) reviewCountView.setText(String.valueOf(total - mastered));
            updateStateTabs(total, mastered);
        } catch (Exception e) {
            Log.e("AppLog", "\u53e3\u8bc0\u7edf\u8ba1\u8ba1\u7b97\u5f02\u5e38", e);
        }
    }

    private void openPictureType(RenderConfigProvider.PicType type) {
        // Cells built from fetched categories first try the L5 page with the type's code.
        // Otherwise, or when that fails, the picture module opens with the type name as its label.
        if (picTypesFromCourse && openKnowledgeCell(type.code, type.name)) return;
        openModule("picture", type.name);
    }

    private void onPictureCellClick(RenderConfigProvider.PicType type, int index, View view) {
        // The same fallback runs whether the outsource takeover declines or calls it itself.
        Runnable fallback = () -> openPictureType(type);
        Log.i("WaibaoChain",
                "cell picture \u63a5\u7ba1\u540d\u5355=" + OutsourceChainEntry.waibaoCellOn(getActivity(), "picture"));
        if (OutsourceChainEntry.takeOverCourseChainForCell(getActivity(), "rhyme_home", "picture_module", "picture",
                "\u77e5\u8bc6\u70b9", index, fallback)) {
            Log.i("WaibaoChain", "cell picture \u5df2\u63a5\u7ba1 \u2192 \u5916\u5305\u7248\u77e5\u8bc6\u70b9\u9875");
            return;
        }
        Log.i("WaibaoChain",
                "cell picture \u672a\u63a5\u7ba1 \u2192 \u81ea\u7814\u94fe(\u77e5\u8bc6\u94fe\u2192\u53e3\u8bc0\u94fe)");
        fallback.run();
    }

    private void onChipClick(TextView chip, View view) {
        // Selecting always sets the filter to this chip's text, so tapping the selected chip again
        // keeps the same filter.
        selectedBatchName = chip.getText().toString();
        applyFilters();
        refreshChipSelection();
    }

    /** 购买批次回调：成功后刷新并进入该批次 */
    private class BuyBatchObserver extends DataObserver<Boolean> {
        private final KoujueBatchBean batch;
        private final int position;

        BuyBatchObserver(KoujueBatchBean batch, int position) {
            this.batch = batch;
            this.position = position;
        }

        @Override
        public void onSubscribe(Disposable d) {}

        @Override
        public void onSuccess(Boolean result) {
            loadData();
            Intent intent = new Intent(getContext(), DoRhymeActivity.class);
            intent.putExtra("batchName", batch.getBatchName());
            intent.putExtra("batchIndex", position);
            startActivity(intent);
        }
    }

    /**
     * Renders batches from a list owned by the fragment. Rows are only correct after the fragment
     * calls notifyDataSetChanged following its in-place changes.
     */
    static class BatchAdapter extends RecyclerView.Adapter<BatchAdapter.BatchViewHolder> {
        private OnBatchClickListener listener;
        // 进行中的批量下载（key=batchName 防重复下发）
        private final Set<String> downloadingBatches = new HashSet<>();
        private Context context;
        private List<KoujueBatchBean> batches;

        BatchAdapter(Context context, List<KoujueBatchBean> batches) {
            this.context = context;
            this.batches = batches;
        }

        /**
         * Unwraps ContextWrapper layers, at most ten deep, until it reaches an Activity; otherwise
         * it returns null. downloadBatch needs the Activity and does nothing without one.
         */
        private static Activity findActivity(Context ctx) {
            Context c = ctx; int depth = 0;
            while (c != null && !(c instanceof Activity) && depth++ < 10) {
                c = (c instanceof ContextWrapper) ? ((ContextWrapper) c).getBaseContext() : null;
            }
            return (c instanceof Activity) ? (Activity) c : null;
        }

        @Override
        @NonNull
        public BatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_rhyme, parent, false);
            return new BatchViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BatchViewHolder holder, int position) {
            KoujueBatchBean batch = batches.get(position);
            // HTML entities in the name are decoded. A blank result becomes a numbered title
            // counted from 1, so position 0 is card 1.
            String title = AppContext.decodeHtmlEntities(batch.getBatchName());
            if (title == null || title.trim().isEmpty()) {
                title = "口诀卡" + (position + 1);
            }
            holder.titleView.setText(title);
            // 仅首张卡显示「试玩」小 chip
            if (position == 0) {
                try {
                    // The try chip gets its text when the batch has at least one playable try, and
                    // empty text otherwise. The pixel density is passed truncated to an int.
                    boolean ti = KoujueBatchUtils.countPlayableTries(batch) > 0;
                    TryChipHelper.updateTryChip(holder.itemView, holder.titleView, ti ? holder.titleView.getContext().getString(R.string.copy_rhyme_try_chip) : "", (int) holder.titleView.getContext().getResources().getDisplayMetrics().density);
                } catch (Throwable t) { ErrorLogger.logIgnored(t); }
            }
            holder.subjectView.setText(holder.subjectView.getContext().getString(R.string.copy_java_rhymelist_fragment_003));
            // owned turns false when any item reports batchOwned 0 on a batch with a positive coin
            // cost. A free batch always counts as owned.
            int totalDefault = (batch.getItems() == null) ? 0 : batch.getItems().size();
            boolean owned = true;
            int masteredCount = 0;
            if (batch.getItems() != null) {
                for (KoujueBatchBean.ItemBean item : batch.getItems()) {
                    if (item.getMastery() == 1) {
                        masteredCount++;
                    }
                    if (item.getBatchOwned() == 0 && batch.getCoinCost() > 0) {
                        owned = false;
                    }
                }
            }
            holder.masterCountView.setText(holder.masterCountView.getContext().getString(R.string.copy_java_rhymelist_fragment_020) + masteredCount + "/" + totalDefault);
            holder.wrongCountView.setText(totalDefault + holder.wrongCountView.getContext().getString(R.string.copy_java_rhymelist_fragment_021));
            if (holder.masteryBar != null) {
                // Rounded percentage. For example, 3 of 7 mastered gives round(42.86) = 43%. No
                // items gives 0.
                int ms = totalDefault > 0 ? Math.round(100f * masteredCount / totalDefault) : 0;
                holder.masteryBar.setProgress(ms);
                holder.masteryPctView.setText(ms + "%");
            }
            // An unowned batch shows SceneQuotaBadge's text, or the coin cost plus a suffix when
            // that text is empty. Its click listener is cleared, so taps go to the row. An owned
            // paid batch shows the purchased label, and a free one hides the badge.
            if (!owned) {
                Context c = holder.difficultyView.getContext();
                holder.difficultyView.setVisibility(View.VISIBLE);
                SceneQuotaBadge.BadgeInfo bi = SceneQuotaBadge.buildBadge(c, "koujue_view", Boolean.FALSE, batch.getCoinCost(), false, false, false);
                holder.difficultyView.setText(bi.isTextEmpty() ? (batch.getCoinCost() + c.getString(R.string.copy_java_rhymelist_fragment_017)) : bi.text);
                holder.contentView.setText(c.getString(R.string.copy_java_rhymelist_fragment_022) + totalDefault + c.getString(R.string.copy_java_rhymelist_fragment_023));
                holder.difficultyView.setOnClickListener(null);
            } else {
                if (batch.getCoinCost() > 0) {
                    holder.difficultyView.setVisibility(View.VISIBLE);
                    holder.difficultyView.setText(holder.difficultyView.getContext().getString(R.string.copy_java_rhymelist_fragment_024));
                } else {
                    holder.difficultyView.setVisibility(View.GONE);
                }
                holder.contentView.setText(holder.contentView.getContext().getString(R.string.copy_java_rhymelist_fragment_022) + totalDefault + holder.contentView.getContext().getString(R.string.copy_java_rhymelist_fragment_026));
            }
            // 先定义 clickAction，再传入 RowActions
            Runnable clickAction = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onBatchClick(position, batch);
                    }
                }
            };

            // A one-element array lets the listener, created inside the same call, reach the
            // buttons that createActionButtons returns.
            final RowActions.ActionButtons[] actionBtnHolder = new RowActions.ActionButtons[1];
            ItemUnlockGate.registerLabel(holder.itemView.getContext(), "koujue", batch.getBatchName(), holder.actionsContainer);
            // The download label starts in state 0 with zero counts every time a row is bound.
            RowActions.updateDownloadLabel(actionBtnHolder[0] = RowActions.createActionButtons(holder.itemView.getContext(), holder.actionsContainer, 3, holder.contentView,
                    "koujue", batch.getBatchName(),
                    new KoujueActionListener(this, holder, batch, actionBtnHolder, clickAction)), 0, 0, 0);
            RowActions.ActionButtons btns = actionBtnHolder[0];
            if (btns != null && btns.downloadButton != null) btns.downloadButton.setContentDescription(btns.downloadButton.getContext().getString(R.string.perm930_act_download));
            // The whole row goes through RowActions.bindClick with the koujue_view scene and the
            // batch's coin cost before clickAction runs.
            RowActions.bindClick(holder.itemView, holder.itemView.getContext(), "koujue_view", "\u67e5\u770b\u53e3\u8bc0",
                    batch.getCoinCost(), holder.itemView.getContext().getString(R.string.perm930_act_view), "koujue", batch.getBatchName(), clickAction);
        }

        /**
         * 批量下载口诀：先按批次接口取条目逐条下载；
         * 拿不到或为空时兜底按本地条目逐条下载。
         */
        void downloadBatch(KoujueBatchBean batch, RowActions.ActionButtons btns) {
            Activity activity = findActivity(context);
            if (activity == null) return;
            String batchName = batch == null || batch.getBatchName() == null ? "" : batch.getBatchName();
            List<KoujueBatchBean.ItemBean> fallback = batch == null || batch.getItems() == null
                    ? new ArrayList<>()
                    : batch.getItems();
            // The label switches to state 1 right away with the local item count. A blank batch
            // name then ends in state 3 without any request.
            RowActions.updateDownloadLabel(btns, 1, 0, fallback.size());
            if (batchName.isEmpty()) { RowActions.updateDownloadLabel(btns, 3, 0, 0); return; }
            // Only one download per batch name can run at a time; onFinal removes the name when
            // the request finishes.
            synchronized (downloadingBatches) {
                if (downloadingBatches.contains(batchName)) return; // 同批进行中跳过重复点
                downloadingBatches.add(batchName);
            }
            String uid = "";
            try { uid = Prefs.getInstance().getStringOrDefault("user_id", ""); } catch (Throwable t) { ErrorLogger.logIgnored(t); }
            try {
                final List<KoujueBatchBean.ItemBean> fallbackItems = fallback;
                ApiClients.getIpService().koujueDownloadBatch(uid, batchName)
                        .compose(RxSchedulers.ioToMain())
                        .subscribe(new DataObserver<KoujueDownloadBatchBean>() {
                            @Override public void onSubscribe(Disposable d) { }
                            @Override public void onSuccess(KoujueDownloadBatchBean result) {
                                // The server's item list is tried first, then the locally held
                                // items. State 3 is shown only when neither had anything to
                                // download.
                                if (!downloadBatchPayload(activity, result, batchName, btns)
                                        && !downloadItemsFallback(activity, fallbackItems, batchName, btns)) {
                                    RowActions.updateDownloadLabel(btns, 3, 0, 0);
                                }
                            }
                            @Override public void onError(Throwable t) {
                                ErrorLogger.logIgnored(t);
                                if (!downloadItemsFallback(activity, fallbackItems, batchName, btns)) RowActions.updateDownloadLabel(btns, 3, 0, 0);
                            }
                            @Override public void onFinal() { synchronized (downloadingBatches) { downloadingBatches.remove(batchName); } }
                            @Override public void onNetError(int errCode, String msg) {
                                // 402 shows the unlock prompt and 429 shows the quota prompt. Both
                                // end in state 3 without trying the local items.
                                if (errCode == 402 || errCode == 429) {
                                    showDownloadGate(activity, errCode == 402 ? "unlock" : "quota");
                                    RowActions.updateDownloadLabel(btns, 3, 0, 0);
                                    return;
                                }
                                if (!downloadItemsFallback(activity, fallbackItems, batchName, btns)) RowActions.updateDownloadLabel(btns, 3, 0, 0);
                            }
                        });
            } catch (Throwable t) {
                ErrorLogger.logIgnored(t);
                // A failure while building or subscribing the request goes straight to the local
                // items.
                if (!downloadItemsFallback(activity, fallback, batchName, btns)) RowActions.updateDownloadLabel(btns, 3, 0, 0);
            }
        }

        static int downloadCoinCost() {
            try {
                SceneQuotaBean sq = SceneQuotaBadge.getSceneQuota2("koujue_download");
                return (sq == null) ? 0 : Math.max(0, sq.getCoinCost());
            } catch (Throwable t) {
                ErrorLogger.logIgnored(t);
                return 0;
            }
        }

        /**
         * All items of one batch share the done counter and the failed flag. The label stays at 1
         * until the last callback, then shows 2 if none failed or 3 otherwise. For example, with 3
         * items reporting ok, fail, ok, the states are 1, 1, 3 with counts 1, 2, 3.
         */
        private static DlZoneKoujue.OnDone doneCallback(RowActions.ActionButtons btns, int[] done, boolean[] failed, int total) {
            return new DlZoneKoujue.OnDone() {
                @Override
                public void done(boolean ok, String msg) {
                    if (!ok) failed[0] = true;
                    int completed = ++done[0];
                    int downloadState = completed >= total ? (failed[0] ? 3 : 2) : 1;
                    RowActions.updateDownloadLabel(btns, downloadState, completed, total);
                }
            };
        }

        private static boolean downloadItemsFallback(Activity activity, List<KoujueBatchBean.ItemBean> items, String batchName, RowActions.ActionButtons btns) {
            // Returns false only when there are no items. Otherwise it starts one download per
            // non-null item and returns true at once, before any finish.
            if (items == null || items.isEmpty()) return false;
            final int total = items.size(); final int[] done = {0}; final boolean[] failed = {false};
            for (KoujueBatchBean.ItemBean item : items) {
                if (item == null) continue;
                DlZoneKoujue.downloadById(activity, item.getId(), item.getTitle(), item.getContent(),
                        item.getHighlight(), batchName, doneCallback(btns, done, failed, total));
            }
            return true;
        }

        private static boolean downloadBatchPayload(Activity activity, KoujueDownloadBatchBean result, String batchName, RowActions.ActionButtons btns) {
            // Returns false on an empty or missing server payload, so the caller can try the local
            // items. total counts every entry, including null ones.
            if (result == null || result.getItems() == null || result.getItems().isEmpty()) return false;
            List<KoujueDownloadBatchBean.Item> list = result.getItems();
            final int total = list.size(); final int[] done = {0}; final boolean[] failed = {false};
            for (KoujueDownloadBatchBean.Item item : list) {
                if (item == null) continue;
                DlZoneKoujue.downloadById(activity, item.getId(), item.getTitle(), item.getContent(),
                        item.getHighlight(), batchName, doneCallback(btns, done, failed, total));
            }
            return true;
        }

        private static void showDownloadGate(Activity activity, String scenario) {
            // Shows the koujue download unlock prompt for the given scenario; any failure is only
            // logged.
            try { PermAxis.showUnlockPromptForScene(activity, "koujue", "download", scenario); } catch (Throwable t) { ErrorLogger.logIgnored(t); }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return batches == null ? 0 : batches.size();
        }

        void setOnBatchClickListener(OnBatchClickListener listener) {
            // Set once in bindViews; a null listener makes row taps do nothing.
            this.listener = listener;
        }

        interface OnBatchClickListener {
            void onBatchClick(int position, KoujueBatchBean batch);
        }

        static class BatchViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView contentView;
            TextView subjectView;
            TextView difficultyView;
            TextView masterCountView;
            TextView wrongCountView;
            ViewGroup actionsContainer;
            TextView startButton;
            ProgressBar masteryBar;
            TextView masteryPctView;

            /**
             * Every view is looked up once per holder. pb_mastery may be absent from the layout,
             * which is why binding null-checks masteryBar.
             */
            BatchViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tv_rhyme_title);
                contentView = itemView.findViewById(R.id.tv_rhyme_content);
                subjectView = itemView.findViewById(R.id.tv_subject);
                difficultyView = itemView.findViewById(R.id.tv_difficulty);
                masterCountView = itemView.findViewById(R.id.tv_master_count);
                wrongCountView = itemView.findViewById(R.id.tv_wrong_count);
                actionsContainer = itemView.findViewById(R.id.ll_rhyme_actions);
                startButton = itemView.findViewById(R.id.tv_start);
                masteryBar = itemView.findViewById(R.id.pb_mastery);
                masteryPctView = itemView.findViewById(R.id.tv_mastery_pct);
            }
        }
    }

}
