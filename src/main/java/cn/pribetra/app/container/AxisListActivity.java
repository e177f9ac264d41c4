/*
 * Shows the content lists configured for one entry, identified by a type code and an entry code,
 * and opens whatever row the user taps. initUiAndListener reads the intent extras and resolves the
 * layout style. It then either takes the exam deep-link path through openPaperByExamId or calls
 * showLists. showLists turns the configured lists into parallel base-group lists and draws them as
 * a cell grid (renderGrid) or as an expandable tree (renderGroups), with an optional subject layer
 * in front. Expanding a group fetches page one through toggleGroup, and scrolling near the bottom
 * pulls further pages through requestMore. A tapped row is tried through AxisRowOpen,
 * openByContent, RhymeModuleRouter and the fallback target in turn, and every network subscription
 * is collected in disposables until onDestroy.
 */
package cn.pribetra.app.container;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.route.ActionRouter;
import cn.pribetra.app.container.scope.ScopeSources;
import cn.pribetra.app.entity.learn.FreeExamListBean;
import cn.pribetra.app.entity.learn.SceneQuotaBean;
import cn.pribetra.app.layer.LayerNavigator;
import cn.pribetra.app.layer.LayerPageActivity;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.learn.SelmeTroActivity;
import cn.pribetra.app.system.activity.learn.LearnDetailsActivity;
import cn.pribetra.app.system.activity.learn.OfflineVideoPlayActivity;
import cn.pribetra.app.system.activity.learn.PointDetailsActivity;
import cn.pribetra.app.system.activity.perm.Perm930Gate;
import cn.pribetra.app.system.activity.rhyme.MindMapActivity;
import cn.pribetra.app.system.activity.rhyme.RhymeModuleRouter;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.ContentAccessUtils;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.PaperDownloadHelper;
import cn.pribetra.app.uilts.PermAxis;
import cn.pribetra.app.uilts.RowActions;
import cn.pribetra.app.uilts.SceneQuotaBadge;
import cn.pribetra.app.uilts.UserAgreementManager;

import app.ui.widget.EmptyStateHelper;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An Activity whose static start, openIfConfigured, openSubject and startWithPaper methods build
 * its intent; all per-page state lives in the fields below and is rebuilt by showLists.
 */
public final class AxisListActivity extends BaseActivity {

    /**
     * Required: when the extra is missing or empty, showLists shows an "args missing" empty state
     * instead of any lists.
     */
    public static final String EXTRA_TYPE_CODE = "axis_type_code";
    /** 格子的 entryCode——打开这个格配的内容列表。 */
    public static final String EXTRA_ENTRY_CODE = "axis_entry_code";
    /**
     * Used as the page title and as getActivityTitle; an empty value shows the
     * copy_list_axis_title string instead.
     */
    public static final String EXTRA_ENTRY_NAME = "axis_entry_name";
    /**
     * Tried with LayerNavigator.navigate only when a row could not be opened any other way and the
     * entry has no rhyme_form entry.
     */
    public static final String EXTRA_FALLBACK_TARGET = "axis_fallback_target";
    /**
     * When non-empty, initUiAndListener skips list rendering entirely and opens this exam, closing
     * the page afterwards.
     */
    public static final String EXTRA_OPEN_EXAM_ID = "axis_open_exam_id";
    /** 格配的版式样式 code。 */
    public static final String EXTRA_STYLE_CODE = "axis_style_code";

    private static final String TAG = "AxisList";

    /**
     * The generic_body container; every render path clears it with removeAllViews and refills it
     * from the current state.
     */
    private LinearLayout body;
    /**
     * Set while loadItems has a full-page request in flight; it blocks a second loadItems and
     * makes the back button do nothing.
     */
    private boolean loading;
    /**
     * Holds every network subscription made by this page so that onDestroy can cancel them all at
     * once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /** 本页的基础分组。 */
    private final ArrayList<ListRenderer.Item> baseGroupItems = new ArrayList<>();
    /**
     * Index-aligned with baseGroupItems and baseGroupNames; showLists clears and refills all three
     * together, so position i describes the same group in each.
     */
    private final ArrayList<String> baseGroupCodes = new ArrayList<>();
    /** 基础分组标题，用来认科目。 */
    private final ArrayList<String> baseGroupNames = new ArrayList<>();

    /** 基础分组 code -> 已取到的内容行。 */
    private final LinkedHashMap<String, ArrayList<ListRenderer.Item>> itemsOfList = new LinkedHashMap<>();
    /** 与 itemsOfList 对齐的原始 map，供点击/长按落地。 */
    private final LinkedHashMap<String, ArrayList<Map<?, ?>>> rowsOfList = new LinkedHashMap<>();
    /** 每个基础分组当前读到第几页。 */
    private final HashMap<String, Integer> pageOfList = new HashMap<>();
    /** 主滚动容器（分页监听滚动用）；body 外层不是 ScrollView 时为 null。 */
    private ScrollView mainScroll = null;
    /** 是否有分页续读请求在途。 */
    private boolean loadingMore = false;

    /** 当前已展开的基础分组 code。 */
    private final LinkedHashSet<String> expandedListCodes = new LinkedHashSet<>();
    /** 正在预取的基础分组 code（防重复并发）。 */
    private final LinkedHashSet<String> fetchingListCodes = new LinkedHashSet<>();

    /** 当前选中的科目；为空＝还没选科目，显示科目层。 */
    private String chosenSubject = "";
    /** 预选科目是否已从 intent 读过。 */
    private boolean subjectSeeded = false;

    /** 科目层外层项的 code 前缀。 */
    private static final String SUBJECT_PREFIX = "@subject:";
    /** 科目层顶部「返回」外层项。 */
    private static final String SUBJECT_BACK = "@back";
    /** 预设科目：远端没配科目表时用这份。 */
    private static final String[] SUBJECT_KEYS = {"中药一", "中药二", "中药综合", "法规"};

    private static final String SUBJECT_OTHER = "其他";

    /** 本页解出的版式（NONE=没配，走默认列表画法）。 */
    private StyleCapability.Kind styleKind = StyleCapability.Kind.NONE;
    /**
     * Only renderGrid reads this, and it raises any value below 2 to 2.
     */
    private int styleColumns = 3;
    /**
     * Zero means unset; every page-size computation turns a value outside 5..50 into 20.
     */
    private int stylePageSize = 0;

    /** 当前打开的内容分组 code。 */
    private String curListCode = "";

    /** 类型码→页面轴。 */
    private static String axisOfType(int contentType) {
        // Maps 1 to the video axis and 0 to the paper axis; every other value, including
        // negatives, falls to the koujue axis.
        if (contentType == 1) return "video";
        if (contentType == 0) return "paper";
        return "koujue";
    }

    private static String sceneOfType(int contentType) {
        // Builds the per-axis "view" scene key through PermAxis; renderOut uses it for the quota
        // lookup and the gate.
        return PermAxis.sceneKey(axisOfType(contentType), "view");
    }

    /** 按行类型和 openParams 里的 needVip/try 算出行的角标。 */
    private SceneQuotaBadge.BadgeInfo badgeOf(Map<?, ?> raw, String chipKind) {
        // A chipKind other than video or paper selects koujue_view, the same default as
        // axisOfType.
        String scene =
                "video".equals(chipKind)
                        ? "video_view"
                        : "paper".equals(chipKind) ? "paper_view" : "koujue_view";
        Map<String, String> pp = parseParams(stringOf(raw.get("openParams")));
        // Both flags are true only for the exact string "1"; "true", "yes" or a missing key all
        // count as false.
        boolean needVip = "1".equals(pp.get("needVip"));
        boolean tryable = "1".equals(pp.get("try"));
        return SceneQuotaBadge.buildBadge(
                this, scene, null, 0, needVip, tryable, false);
    }

    /** actType -> 行 chip 级别。 */
    private static int chipOf(String actType) {
        // Returns 2 for knowledge and for h5/web in any letter case, 1 for video, and 0 for
        // everything else, including null and paper.
        if ("knowledge".equals(actType)) return 2;
        if ("video".equals(actType)) return 1;
        if ("h5".equalsIgnoreCase(actType) || "web".equalsIgnoreCase(actType))
            return 2;
        return 0;
    }

    /** 落地后清掉待打开的试卷码。 */
    private void clearPendingPaperKey() {
        try {
            // Writes an empty string rather than removing the key; any exception is swallowed so a
            // preference failure never stops the exam from opening.
            AppPreferences.getInstance().putString("paper_deeplink_key", "");
        } catch (Exception ignored) {
        }
    }

    /** 当前打开的格子 code。 */
    private String entryCode = "";

    /** 本格是否配了 rhyme_form 入口。 */
    private boolean hasRhymeFormEntry() {
        // Delegates to AxisRowOpen with the current type and entry codes; openItem reads it before
        // trying openByContent.
        return AxisRowOpen.hasRhymeFormEntry(this, typeCode, entryCode);
    }

    /**
     * These four fields and entryCode are never null after initUiAndListener, because each extra
     * passes through nullToEmpty.
     */
    private String typeCode = "";
    private String entryName = "";
    private String fallbackTarget = "";
    private String styleCode = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_generic_page;
    }

    @Override
    protected void initUiAndListener() {
        // The agreement check runs before anything reads the intent or starts a request.
        UserAgreementManager.showAgreementIfNeeded(this);
        Intent intent = getIntent();
        if (intent != null) {
            typeCode = nullToEmpty(intent.getStringExtra(EXTRA_TYPE_CODE));
            entryCode = nullToEmpty(intent.getStringExtra(EXTRA_ENTRY_CODE));
            entryName = nullToEmpty(intent.getStringExtra(EXTRA_ENTRY_NAME));
            fallbackTarget = nullToEmpty(intent.getStringExtra(EXTRA_FALLBACK_TARGET));
            styleCode = nullToEmpty(intent.getStringExtra(EXTRA_STYLE_CODE));
        }
        // Must run before showLists, because showLists and the item builders read styleKind,
        // styleColumns and stylePageSize.
        resolveStyle();
        // Runs before any rows are drawn, because renderOut later reads scene quotas through
        // getSceneQuota2 for the gate's coin hold.
        SceneQuotaBadge.refreshSceneQuota(this);
        String deepLinkExamId = intent == null ? "" : nullToEmpty(intent.getStringExtra(EXTRA_OPEN_EXAM_ID));
        // On this path neither the back-button listener nor the scroll listener is installed, and
        // showLists never runs.
        if (!deepLinkExamId.isEmpty()) {
            // 试卷直开：查到就进答题页并关掉本页
            ((TextView) findViewById(R.id.generic_title))
                    .setText(entryName.isEmpty() ? getString(R.string.copy_list_axis_title) : entryName);
            body = (LinearLayout) findViewById(R.id.generic_body);
            openPaperByExamId(deepLinkExamId, true);
            return;
        }
        // While a full-page load is in flight the back button is ignored, so the page cannot
        // finish with a callback still pending.
        findViewById(R.id.generic_back).setOnClickListener(v -> {
            if (loading) return;
            finish();
        });
        ((TextView) findViewById(R.id.generic_title))
                .setText(entryName.isEmpty() ? getString(R.string.copy_list_axis_title) : entryName);

        body = (LinearLayout) findViewById(R.id.generic_body);
        // 分页的滚动监听挂在 generic_body 外层的 ScrollView 上
        if (body != null && body.getParent() instanceof ScrollView) {
            mainScroll = (ScrollView) body.getParent();
            mainScroll
                    .getViewTreeObserver()
                    .addOnScrollChangedListener(() -> onMainScrollChanged());
        }
        // Called only after body, mainScroll and the style fields are all set.
        showLists();
    }

    @Override
    protected void net() {}

    @Override
    public String getActivityTitle() {
        return entryName;
    }

    /** 解析本页的版式；不认的容器类型回落列表画法并写日志。 */
    private void resolveStyle() {
        // Defaults are reset first, so an empty style code, a missing style object or an unknown
        // container type all leave the plain list drawing in place.
        styleKind = StyleCapability.Kind.NONE;
        styleColumns = 3;
        stylePageSize = 0;
        if (styleCode == null || styleCode.isEmpty()) {
            return;
        }
        JSONObject style = RenderConfigProvider.styleOf(this, styleCode);
        if (style == null) {
            return;
        }
        String containerType = style.optString("containerType", "");
        // kindOf maps the configured containerType string; NONE means the client has no renderer
        // for it.
        StyleCapability.Kind kind = StyleCapability.kindOf(containerType);
        if (kind == StyleCapability.Kind.NONE) {
            Log.i(TAG, "这一格选的版式端上还没做，回落列表画法 style=" + styleCode + " container=" + containerType);
            return;
        }
        styleKind = kind;
        // Columns and page size come from the entry's own style parameters, with defaults of 3 and
        // 0, rather than from the style object.
        styleColumns = StyleCapability.columnsOf(
                RenderConfigProvider.entryStyleParam(this, typeCode, entryCode, "columns", 3));
        stylePageSize = RenderConfigProvider.entryStyleParam(this, typeCode, entryCode, "pageSize", 0);
        Log.i(TAG, "版式生效 style=" + styleCode + " kind=" + kind + " columns=" + styleColumns
                + " pageSize=" + stylePageSize);
    }

    /** 渲染外层树：科目层开且没选科目时画科目项；否则 [返回] + 基础分组及已展开的内容行。 */
    private void renderGroups() {
        // Rebuilds the whole tree from field state each time, so every state change (subject,
        // expansion, new page) is followed by a renderGroups call.
        body.removeAllViews();
        // out, isHeader and ownerCode stay index-aligned; ownerCode holds the group code, or a
        // SUBJECT_PREFIX or SUBJECT_BACK marker for subject-layer items.
        ArrayList<ListRenderer.Item> out = new ArrayList<>();
        ArrayList<Boolean> isHeader = new ArrayList<>();
        ArrayList<String> ownerCode = new ArrayList<>();
        // 预选科目只在首次渲染时读入，之后用户可返回重选
        if (!subjectSeeded) {
            subjectSeeded = true;
            String presel = getIntent().getStringExtra(EXTRA_SUBJECT);
            if (presel != null && !presel.trim().isEmpty()) chosenSubject = presel.trim();
        }
        // subjectLayerOn recomputes the subject counts from the current base groups on every call.
        boolean subjectsOn = subjectLayerOn();
        // Subject layer: one header item per subject that has at least one group, in subjectCounts
        // order, with an empty description and nothing else drawn.
        if (subjectsOn && chosenSubject.isEmpty()) {
            for (Map.Entry<String, Integer> e : subjectCounts().entrySet()) {
                out.add(rowItem("", e.getKey(), "", ""));
                isHeader.add(true);
                ownerCode.add(SUBJECT_PREFIX + e.getKey());
            }
            renderOut(out, isHeader, ownerCode);
            return;
        }
        // With a subject chosen, a Back header is drawn first so the user can return to the
        // subject list.
        if (subjectsOn) {
            out.add(rowItem("", getString(R.string.copy_state_back), "", ""));
            isHeader.add(true);
            ownerCode.add(SUBJECT_BACK);
        }
        for (int i = 0; i < baseGroupItems.size(); i++) {
            String base = baseGroupCodes.get(i);
            // Only groups whose code and title classify into the chosen subject are drawn; a group
            // classified into any other subject is skipped together with its rows.
            if (subjectsOn) {
                String baseName = i < baseGroupNames.size() ? baseGroupNames.get(i) : "";
                if (!chosenSubject.equals(subjectOfCode(base, baseName, subjectKeysEff()))) continue;
            }
            out.add(baseGroupItems.get(i));
            isHeader.add(true);
            // A null group code is stored as an empty string, which toggleGroup later rejects.
            ownerCode.add(base == null ? "" : base);
            // Child rows are added only for expanded groups whose rows are already cached, and
            // they directly follow their header, which innerIndexOf relies on.
            if (base != null && expandedListCodes.contains(base)) {
                ArrayList<ListRenderer.Item> listItems = itemsOfList.get(base);
                if (listItems != null) {
                    for (int k = 0; k < listItems.size(); k++) {
                        out.add(listItems.get(k));
                        isHeader.add(false);
                        ownerCode.add(base);
                    }
                }
            }
        }
        renderOut(out, isHeader, ownerCode);
    }

    /** 把外层树画进 body：分组头画章节行，内容行画带查看按钮的子行。 */
    private void renderOut(
            ArrayList<ListRenderer.Item> out,
            ArrayList<Boolean> isHeader,
            ArrayList<String> ownerCode) {
        for (int i = 0; i < out.size(); i++) {
            ListRenderer.Item it = out.get(i);
            String base = ownerCode.get(i);
            boolean header = isHeader.get(i);
            // Only header items can show the expanded state; child rows always pass false.
            boolean expanded = header && base != null && expandedListCodes.contains(base);
            // The position is captured per item, so each click handler maps back into the same
            // out, isHeader and ownerCode snapshot that drew it.
            final int pos = i;
            View v;
            View.OnClickListener clickForRow = vv -> onOutClick(pos, isHeader, ownerCode);
            if (header) {
                v = ChainRowViews.chapterRow(this, it.title, it.desc, expanded, clickForRow);
            } else {
                String scene = sceneOfType(it.type);
                SceneQuotaBean q = SceneQuotaBadge.getSceneQuota2(scene);
                // The coin hold shown by the gate is the scene's coin cost clamped at zero; a
                // missing quota gives a hold of 0.
                int hold = q == null ? 0 : Math.max(0, q.getCoinCost());
                // enter runs onOutClick only after RowActions lets the row through, using the
                // unlockType and unlockId that fillListContent set on the item.
                Runnable enter = () -> onOutClick(pos, isHeader, ownerCode);
                View.OnClickListener clk = vv ->
                        RowActions.openRowWithGate(
                                this,
                                scene,
                                getString(R.string.perm930_act_view),
                                hold,
                                "查看",
                                it.unlockType,
                                it.unlockId,
                                enter);
                // The same gated listener is used for both the row itself and its view button.
                v = ChainRowViews.childRow(this, it.title, it.desc, getString(R.string.perm930_act_view), false, clk,
                        clk);
            }
            // Long click is attached to headers too; onOutLong returns false for them, so the
            // press is not consumed.
            v.setOnLongClickListener(vv -> onOutLong(pos, isHeader, ownerCode));
            body.addView(v);
        }
    }

    /** 外层树点击：科目项选科重绘；返回项回科目层；分组头展开/折叠；内容行落地。 */
    private void onOutClick(
            int pos, ArrayList<Boolean> isHeader, ArrayList<String> ownerCode) {
        // Guards against a stale position from an older snapshot.
        if (pos < 0 || pos >= isHeader.size()) return;
        String base = ownerCode.get(pos);
        if (base != null && base.startsWith(SUBJECT_PREFIX)) {
            // Choosing a subject collapses every group, so no rows from a different subject stay
            // expanded.
            chosenSubject = base.substring(SUBJECT_PREFIX.length());
            expandedListCodes.clear();
            renderGroups();
            return;
        }
        if (SUBJECT_BACK.equals(base)) {
            chosenSubject = "";
            expandedListCodes.clear();
            renderGroups();
            return;
        }
        // A header toggles its group; a child row resolves its raw map from rowsOfList and opens
        // it.
        if (isHeader.get(pos)) {
            toggleGroup(base);
        } else {
            ArrayList<Map<?, ?>> list = rowsOfList.get(base);
            if (list == null) return;
            // Set before openItem, because AxisRowOpen.openEntry receives curListCode as the list
            // the row came from.
            curListCode = base;
            openItem(list, innerIndexOf(isHeader, ownerCode, pos, base));
        }
    }

    private boolean onOutLong(
            int pos, ArrayList<Boolean> isHeader, ArrayList<String> ownerCode) {
        // Returns false (press not consumed) for out-of-range positions, subject items, the Back
        // item, headers and groups without cached raw rows.
        if (pos < 0 || pos >= isHeader.size()) return false;
        String base = ownerCode.get(pos);
        if (base != null && (base.startsWith(SUBJECT_PREFIX) || SUBJECT_BACK.equals(base))) return false;
        if (isHeader.get(pos)) return false;
        ArrayList<Map<?, ?>> list = rowsOfList.get(base);
        if (list == null) return false;
        int itemIndex = innerIndexOf(isHeader, ownerCode, pos, base);
        if (itemIndex < 0 || itemIndex >= list.size()) return false;
        return onRowLongPress(list.get(itemIndex));
    }

    /** 外层位置 pos 在所属分组内容行里的下标（数它前面同组的非头项）。 */
    private static int innerIndexOf(ArrayList<Boolean> isHeader, ArrayList<String> ownerCode, int pos, String base) {
        // Counts the earlier non-header items of the same group; with isHeader [t,f,f,t,f] and
        // owners [A,A,A,B,B], pos 2 gives 1 and pos 4 gives 0. This matches rowsOfList order only
        // because renderGroups adds a group's rows contiguously and in order.
        int index = 0;
        for (int k = 0; k < pos && k < isHeader.size(); k++) {
            if (!isHeader.get(k) && base.equals(ownerCode.get(k))) {
                index++;
            }
        }
        return index;
    }

    /** 长按下载：仅试卷行弹下载，其它内容返回 false（不拦截长按）。 */
    private boolean onRowLongPress(Map<?, ?> raw) {
        // Only rows whose contentKind is exactly "paper" offer a download; every other row returns
        // false so the long press falls through.
        if (raw == null || !"paper".equals(stringOf(raw.get("contentKind")))) return false;
        final String examId = stringOf(raw.get("contentId"));
        final String title = stringOf(raw.get("title"));
        final String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // The missing-id and missing-user cases both return true, so the long press is consumed
        // even though only a toast appears.
        if (examId.isEmpty()) {
            toast(getString(R.string.paper_no_download_code));
            return true;
        }
        if (userId.isEmpty()) {
            toast(getString(R.string.copy_list_axis_open_next));
            return true;
        }
        // Passes "app_longpress" as the source tag and the raw type-code extra, which may be null
        // here, unlike the trimmed typeCode field.
        PaperDownloadHelper.showModeDialog(
                this, userId, examId, title,
                new PaperDownloadHelper.OnDone() {
                    @Override
                    public void done(boolean ok, String message) {
                        // Only failures that carry a message show a toast; a success or a silent
                        // failure shows nothing.
                        if (!ok && message != null && !message.isEmpty()) toast(message);
                    }
                },
                "app_longpress",
                getIntent() == null ? "" : getIntent().getStringExtra(EXTRA_TYPE_CODE));
        return true;
    }

    private void openItem(List<Map<?, ?>> items, int index) {
        // An out-of-range index yields a null raw row, which openEntry still receives and
        // openByContent rejects.
        Map<?, ?> raw = index >= 0 && index < items.size() ? items.get(index) : null;
        // Tries, in order, the entry-level AxisRowOpen handler, the row's own open data, the rhyme
        // module router and the fallback target; the first that succeeds ends the method.
        if (AxisRowOpen.openEntry(this, typeCode, entryCode, curListCode, raw)) return;
        // Read before openByContent; when true, a failed RhymeModuleRouter.start skips the
        // fallback target and goes straight to the toast.
        boolean hasForm = hasRhymeFormEntry();
        if (openByContent(raw)) return;
        if (hasForm) {
            if (RhymeModuleRouter.start(this, entryCode)) return;
        } else {
            if (RhymeModuleRouter.start(this, entryCode)) return;
            // 都打不开时回落到格配的去路
            if (fallbackTarget != null && !fallbackTarget.isEmpty()) {
                // Navigation exceptions are logged and treated as failure, so the method still
                // ends with the toast.
                try {
                    if (LayerNavigator.navigate(this, fallbackTarget)) return;
                } catch (Throwable t) {
                    Log.w(TAG, "回落去路打不开：" + t);
                }
            }
        }
        // Reached only when every open attempt has failed.
        toast(getString(R.string.copy_list_axis_open_next));
    }

    /** 按 openKind/openParams 落地；没有 openKind 时按行自身类型落地。打不开返回 false。 */
    private boolean openByContent(Map<?, ?> raw) {
        if (raw == null) return false;
        String openKind = stringOf(raw.get("openKind"));
        // Rows without openKind are opened by their contentKind and contentId instead.
        if (openKind.isEmpty()) return openByRowKind(raw);
        Map<String, String> pp = parseParams(stringOf(raw.get("openParams")));
        // Any exception from the launchers or from JSONObject.put is logged and turns into false,
        // so openItem goes on to its next attempt.
        try {
            if ("knowledge".equals(openKind)) {
                // Both courseId and chapterId must be present and non-empty; chapterName and
                // userKnowledgeId default to empty.
                if (!has(pp, "courseId") || !has(pp, "chapterId")) return false;
                PointDetailsActivity.start(
                        this,
                        pp.get("courseId"),
                        pp.get("chapterId"),
                        nullToEmpty(pp.get("chapterName")),
                        nullToEmpty(pp.get("userKnowledgeId")));
                return true;
            }
            if ("kn_category".equals(openKind)) {
                // 知识点分类进收纳格 L6
                if (!has(pp, "courseTypeId") || !has(pp, "categoryId")) return false;
                // Knowledge categories open the L6 layer page with the course type and category
                // taken from openParams.
                Intent lib = new Intent(this, LayerPageActivity.class);
                lib.putExtra("layer_page_code", "layer_page.content.L6");
                lib.putExtra("layer_content_kind", "knowledge");
                lib.putExtra("layer_course_type_id", pp.get("courseTypeId"));
                lib.putExtra("layer_category_id", pp.get("categoryId"));
                startActivity(lib);
                return true;
            }
            if ("rhyme_form".equals(openKind)) {
                // The rhyme_form configuration is looked up by the page's entryCode, not by
                // anything on the row, so every row of this entry opens the same form.
                JSONObject entry = RenderConfigProvider.rhymeFormEntry(this, entryCode);
                String obType = entry == null ? "" : entry.optString("render", "");
                // obType is "mindmap" only when entry is non-null, because a null entry yields "",
                // so entry is safe to dereference inside this branch.
                if ("mindmap".equals(obType)) {
                    Intent mm = new Intent(this, MindMapActivity.class);
                    mm.putExtra("mmMode", entry.optString("mode", ""));
                    mm.putExtra("mmLock", true);
                    mm.putExtra("mmBare", true);
                    mm.putExtra("mmTitle", stringOf(raw.get("title")));
                    // The mind map body is just the row title written as a level-one heading.
                    mm.putExtra("mmBody", "# " + stringOf(raw.get("title")));
                    mm.putExtra("mmEntryKey", entryCode);
                    JSONArray obStates = entry.optJSONArray("states");
                    if (obStates != null) mm.putExtra("mmStates", obStates.toString());
                    // 没配默认档时，mode 本身是已知档名就用它
                    String obDefault = entry.optString("defaultState", "");
                    if (obDefault.isEmpty()) {
                        String obM = entry.optString("mode", "");
                        if (obM.equals("glance") || obM.equals("recite") || obM.equals("dictation")
                                || obM.equals("listen") || obM.equals("dictation_audio")) obDefault = obM;
                    }
                    if (!obDefault.isEmpty()) mm.putExtra("mmState", obDefault);
                    mm.putExtra("mmLabels", AxisRowOpen.rhymeModeLabels(this).toString());
                    startActivity(mm);
                    return true;
                }
                // Any other render value, including an empty one, is handed to RhymeModuleRouter.
                return RhymeModuleRouter.start(this, entryCode);
            }
            if ("video".equals(openKind)) {
                String url = pp.get("url");
                // With a url the video plays directly or behind the lock; without one the row
                // needs displayType, courseId and subId for LearnDetailsActivity.
                if (url != null && !url.isEmpty()) {
                    // needVip not "1" gives "none"; needVip "1" with try "1" gives "try"; needVip
                    // "1" without try gives "vip".
                    String deliver = "try";
                    if ("1".equals(pp.get("needVip"))) {
                        if (!"1".equals(pp.get("try"))) deliver = "vip";
                    } else {
                        deliver = "none";
                    }
                    // 科目码：先 courseTypeCode，缺了用 courseTypeId，再缺用 subjectCode
                    String subjCode = pp.get("courseTypeCode");
                    if (subjCode == null || subjCode.trim().isEmpty()) subjCode = pp.get("courseTypeId");
                    if (subjCode == null || subjCode.trim().isEmpty()) subjCode = pp.get("subjectCode");
                    boolean viewerVip = CoinManager.isVip(this);
                    // The access state is resolved with the viewer's VIP flag and the subject
                    // code, which is blank when all three keys are missing.
                    ContentAccessUtils.AccessState av = ContentAccessUtils
                            .resolveAccessStateWithPurchase(this, null, deliver, viewerVip,
                                    "view", subjCode == null ? "" : subjCode, "video_axis");
                    final String videoUrl = url;
                    // For a VIP_BADGE or LOCKED state the gate is configured for this subject and
                    // the lock panel is shown; playback runs only through the panel's onDecided
                    // callback.
                    if (av == ContentAccessUtils.AccessState.VIP_BADGE
                            || av == ContentAccessUtils.AccessState.LOCKED) {
                        Perm930Gate.configure(
                                subjCode == null ? "" : subjCode, "video_axis");
                        // Values are copied into final locals because the deferred lambda runs
                        // after this method has returned.
                        final String capturedTitle = stringOf(raw.get("title"));
                        final String capturedUserVideoId = nullToEmpty(pp.get("userVideoId"));
                        final String capturedSubId = nullToEmpty(pp.get("subId"));
                        showVideoVipLock(() -> OfflineVideoPlayActivity.start(AxisListActivity.this,
                                videoUrl, capturedTitle, capturedUserVideoId.isEmpty()
                                        ? capturedSubId : capturedUserVideoId));
                        return true;
                    }
                    // 优先带 userVideoId，缺了才用 subId
                    String capturedUserVideoId = nullToEmpty(pp.get("userVideoId"));
                    String capturedSubId = nullToEmpty(pp.get("subId"));
                    String uvid = capturedUserVideoId.isEmpty() ? capturedSubId : capturedUserVideoId;
                    OfflineVideoPlayActivity.start(this, videoUrl, stringOf(raw.get("title")), uvid);
                    return true;
                }
                // index parses through intOf, so a missing or non-numeric index becomes 0.
                if (!has(pp, "displayType") || !has(pp, "courseId") || !has(pp, "subId")) return false;
                LearnDetailsActivity.launch(
                        this,
                        pp.get("displayType"),
                        pp.get("courseId"),
                        pp.get("subId"),
                        intOf(pp.get("index")),
                        nullToEmpty(pp.get("courseName")),
                        pp.get("courseModelId"),
                        nullToEmpty(pp.get("courseImg")));
                return true;
            }
            if ("paper".equals(openKind)) {
                // userExamId 优先，缺了用 examId
                String pExamId = pp.get("userExamId");
                if (pExamId == null || pExamId.isEmpty()) pExamId = pp.get("examId");
                if (pExamId == null || pExamId.isEmpty()) return false;
                // The exam type also parses through intOf, so a missing type opens as type 0.
                SelmeTroActivity.startExam(
                        this, intOf(pp.get("type")), pExamId);
                return true;
            }
            if ("h5".equalsIgnoreCase(openKind) || "web".equalsIgnoreCase(openKind)) {
                // 交给通用落地器，类型统一写大写
                String url = pp.get("url");
                if (url == null || url.isEmpty()) return false;
                JSONObject act = new JSONObject();
                act.put("type", "h5".equalsIgnoreCase(openKind) ? "H5" : "WEB");
                act.put("payload", url);
                // The router's result is returned as is, so an unhandled action still lets
                // openItem try the next route.
                return ActionRouter.dispatch(this, act);
            }
        } catch (Throwable t) {
            Log.w(TAG, "按内容落地打不开：" + openKind + " / " + t);
        }
        // Unknown openKind values, and any exception caught above, end here.
        return false;
    }

    private static boolean has(Map<String, String> pp, String key) {
        // A whitespace-only value counts as present, because nothing is trimmed here.
        String v = pp.get(key);
        return v != null && !v.isEmpty();
    }

    private static int intOf(String value) {
        // Trims before parsing and returns 0 for null, empty or unparsable input; " 12 " gives 12
        // and "abc" gives 0.
        if (value == null || value.isEmpty()) return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** 解析 a=1&b=2 形式的参数串。 */
    private static Map<String, String> parseParams(String query) {
        // No URL decoding is done. "a=1&b=&=x&c&u=x=y" gives a=1, b="", u="x=y": "=x" is dropped
        // because '=' is at index 0, "c" has no '=', and a repeated key keeps its last value.
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String part : query.split("&")) {
            String pair = part.trim();
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return params;
    }

    /** 按行 contentKind 自身落地（行上有 contentId 才能进）。 */
    private boolean openByRowKind(Map<?, ?> raw) {
        String kind = stringOf(raw.get("contentKind"));
        String cid = stringOf(raw.get("contentId"));
        // Without a contentId nothing can be opened, whatever the kind.
        if (cid.isEmpty()) return false;
        try {
            if ("knowledge".equals(kind)) {
                // contentId goes into the same argument slot that openByContent fills from
                // chapterId, with an empty course id.
                PointDetailsActivity.start(this, "", cid, stringOf(raw.get("title")), "");
                return true;
            }
            if ("paper".equals(kind)) {
                // Returns true at once; the exam lookup is asynchronous, and a failed lookup later
                // shows a toast instead of changing this result.
                openPaperByExamId(cid);
                return true;
            }
        } catch (Throwable t) {
            Log.w(TAG, "按内容自身落地打不开：" + kind + " / " + t);
        }
        return false;
    }

    /** 按 rhyme_form 的 render 打开预设格（web/mindmap 都走 rhyme_page 的列表）；成功返回 true。 */
    public static boolean openPreset(Context ctx, String sceneCode, String title) {
        // Both the web and mindmap renders open this page under the "rhyme_page" type with the
        // scene code as entry code; any other render, or any exception, returns false.
        if (ctx == null || sceneCode == null || sceneCode.isEmpty()) return false;
        try {
            JSONObject e = RenderConfigProvider.rhymeFormEntry(ctx, sceneCode);
            if (e == null) return false;
            String obType = e.optString("render", "");
            e.optBoolean("lock", true);
            if ("web".equals(obType)) {
                return openIfConfigured(ctx, "rhyme_page", sceneCode,
                        title == null ? "" : title, "");
            }
            if ("mindmap".equals(obType)) {
                return openIfConfigured(ctx, "rhyme_page", sceneCode, title == null ? "" : title, "");
            }
        } catch (Throwable t) {
            Log.w(TAG, "openPreset 失败：" + sceneCode + " / " + t);
        }
        return false;
    }

    public static boolean openIfConfigured(Context context, String typeCode, String entryCode,
                                           String entryName, String fallbackTarget) {
        // Starts the page only when the entry has at least one configured list, so callers can try
        // another route on false; the entry's style code is passed along.
        if (context == null || typeCode == null || typeCode.trim().isEmpty()
                || entryCode == null || entryCode.trim().isEmpty()) return false;
        List<SceneConfig> lists = RenderConfigProvider.entryLists(context, typeCode.trim(), entryCode.trim());
        if (lists == null || lists.isEmpty()) return false;
        start(context, typeCode, entryCode, entryName, fallbackTarget,
                RenderConfigProvider.entryStyleCode(context, typeCode.trim(), entryCode.trim()));
        return true;
    }

    public static void start(Context context, String typeCode, String entryCode,
                             String entryName, String fallbackTarget) {
        // Same as the six-argument start with an empty style code.
        start(context, typeCode, entryCode, entryName, fallbackTarget, "");
    }

    public static void start(Context context, String typeCode, String entryCode,
                             String entryName, String fallbackTarget, String styleCode) {
        // Blank type or entry codes make this a silent no-op; all string extras are trimmed and
        // null becomes empty.
        if (context == null || typeCode == null || typeCode.trim().isEmpty()
                || entryCode == null || entryCode.trim().isEmpty()) return;
        Intent intent = new Intent(context, AxisListActivity.class);
        intent.putExtra(EXTRA_TYPE_CODE, typeCode.trim());
        intent.putExtra(EXTRA_ENTRY_CODE, entryCode.trim());
        intent.putExtra(EXTRA_ENTRY_NAME, entryName == null ? "" : entryName.trim());
        intent.putExtra(EXTRA_FALLBACK_TARGET, fallbackTarget == null ? "" : fallbackTarget.trim());
        intent.putExtra(EXTRA_STYLE_CODE, styleCode == null ? "" : styleCode.trim());
        // Starting an Activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** 预选科目：首次渲染时定住这个科目，用户仍可顶部「返回」重选。 */
    public static final String EXTRA_SUBJECT = "axis_list_subject";

    /** 带预选科目打开本页。 */
    public static boolean openSubject(Context context, String typeCode, String codeKey,
                                      String codeName, String subjectTitle) {
        // Unlike openIfConfigured, no list check is made; it returns true whenever both codes are
        // non-blank, and the fallback target is always empty.
        if (context == null || typeCode == null || typeCode.trim().isEmpty()
                || codeKey == null || codeKey.trim().isEmpty()) return false;
        Intent intent = new Intent(context, AxisListActivity.class);
        intent.putExtra(EXTRA_TYPE_CODE, typeCode.trim());
        intent.putExtra(EXTRA_ENTRY_CODE, codeKey.trim());
        intent.putExtra(EXTRA_ENTRY_NAME, codeName == null ? "" : codeName.trim());
        intent.putExtra(EXTRA_FALLBACK_TARGET, "");
        intent.putExtra(EXTRA_STYLE_CODE,
                RenderConfigProvider.entryStyleCode(context, typeCode.trim(), codeKey.trim()));
        intent.putExtra(EXTRA_SUBJECT, subjectTitle == null ? "" : subjectTitle.trim());
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /** 直接按试卷 id 打开答题页，本页不留。 */
    public static void startWithPaper(Context context, String examId, String entryName) {
        // No type code is set, so the page takes the deep-link branch in initUiAndListener and
        // never builds lists.
        if (context == null || examId == null || examId.trim().isEmpty()) return;
        Intent intent = new Intent(context, AxisListActivity.class);
        intent.putExtra(EXTRA_OPEN_EXAM_ID, examId.trim());
        intent.putExtra(EXTRA_ENTRY_NAME, entryName == null ? "" : entryName.trim());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** 读格配的内容列表并画出：GRID 版式画格子，其余画分组树。 */
    private void showLists() {
        if (typeCode.isEmpty()) {
            Log.w(TAG, "缺 axis_type_code：留页 + 空态，不弹回桌面");
            EmptyStateHelper.showEmptyState(this,
                    R.string.copy_page_args_missing,
                    0,
                    R.string.copy_state_back, v -> finish());
            return;
        }
        // An empty result with a picked subject closes the page; without a picked subject the page
        // stays open with an empty state.
        List<SceneConfig> lists = RenderConfigProvider.entryLists(this, typeCode, entryCode);
        if (lists == null || lists.isEmpty()) {
            // 选了科目却没有列表：退出；没选科目：留页给空态
            List<String> pickedSubj = ScopeSources.subjectCodes();
            if (pickedSubj != null && !pickedSubj.isEmpty()) {
                Log.w(TAG, "这个格子没有配内容列表，退出 type=" + typeCode + " entry=" + entryCode);
                finish();
                return;
            }
            Log.w(TAG, "没选科目：列表被科目过滤清空，留页 + 空态 type=" + typeCode);
            EmptyStateHelper.showEmptyState(this,
                    R.string.copy_cs_title, R.string.copy_qbd_empty_chapter,
                    R.string.copy_state_back, v -> finish());
            return;
        }
        body.removeAllViews();
        List<ListRenderer.Item> items = new ArrayList<>();
        List<String> listCodes = new ArrayList<>();
        List<String> listNames = new ArrayList<>();
        for (SceneConfig cfg : lists) {
            // Configs without a scene code are skipped; a missing title falls back to the scene
            // code.
            if (cfg == null || cfg.sceneCode == null || cfg.sceneCode.isEmpty()) continue;
            String name = cfg.title(this);
            if (name == null || name.isEmpty()) name = cfg.sceneCode;
            // Under the PAPER style every header uses chip 0; otherwise the chip and the label are
            // derived from cfg.desc read as a content kind.
            items.add(
                    new ListRenderer.Item(
                            styleKind == StyleCapability.Kind.PAPER
                                    ? 0
                                    : chipOf(cfg.desc),
                            name,
                            kindLabel(cfg.desc)));
            listCodes.add(cfg.sceneCode);
            listNames.add(name);
        }
        // If every config was skipped, the page closes instead of showing an empty tree.
        if (items.isEmpty()) {
            finish();
            return;
        }
        // The grid path returns before any base-group state is filled, so the tree, the subject
        // layer and scroll paging stay inactive.
        if (styleKind == StyleCapability.Kind.GRID) {
            renderGrid(listNames, listCodes);
            return;
        }
        // All caches, page counters and expansion state are reset so nothing from an earlier build
        // survives.
        baseGroupItems.clear();
        baseGroupItems.addAll(items);
        baseGroupCodes.clear();
        baseGroupCodes.addAll(listCodes);
        baseGroupNames.clear();
        baseGroupNames.addAll(listNames);
        itemsOfList.clear();
        rowsOfList.clear();
        pageOfList.clear();
        expandedListCodes.clear();
        loadingMore = false;
        renderGroups();
    }

    /** GRID 版式：一排多格（至少 2 列），点格子拉该列表内容。 */
    private void renderGrid(List<String> names, List<String> codes) {
        // With the default 3 columns, 7 lists give rows of 3, 3 and 1.
        int cols = styleColumns < 2 ? 2 : styleColumns;
        // The cell spacing is 10dp in pixels, truncated; margins use half of it.
        int dp = (int) (getResources().getDisplayMetrics().density * 10);
        LinearLayout row = null;
        for (int i = 0; i < names.size(); i++) {
            // A new horizontal row starts at every multiple of cols.
            if (i % cols == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                body.addView(row);
            }
            final int pos = i;
            TextView cell = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(dp / 2, dp / 2, dp / 2, dp / 2);
            cell.setLayoutParams(lp);
            cell.setPadding(dp, dp, dp, dp);
            cell.setGravity(android.view.Gravity.CENTER);
            cell.setText(names.get(i));
            cell.setTextSize(14);
            cell.setBackgroundResource(R.drawable.bg_card_v2);
            cell.setClickable(true);
            // Tapping a cell replaces the whole body with that list's first page through
            // loadItems.
            cell.setOnClickListener(v -> loadItems(codes.get(pos), names.get(pos)));
            if (row != null) {
                row.addView(cell);
            }
        }
        // 补齐末行占位，保格子不被拉伸
        if (row != null && names.size() > 0) {
            // The last row holds (n-1)%cols+1 cells; with 5 lists and 3 columns that is 2, so one
            // weighted spacer is added, and with 6 lists none.
            for (int k = (names.size() - 1) % cols + 1; k < cols; k++) {
                View pad = new View(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                lp.setMargins(dp / 2, dp / 2, dp / 2, dp / 2);
                pad.setLayoutParams(lp);
                row.addView(pad);
            }
        }
    }

    /** 拉一个内容列表的第一页，整页替换 body 显示。 */
    private void loadItems(String listCode, String listName) {
        // Only one full-page load runs at a time; taps during a load are ignored.
        if (loading) return;
        loading = true;
        // curListCode must be set before showItems, because fillListContent uses it for overrides
        // and unlock ids.
        curListCode = listCode == null ? "" : listCode;
        Map<String, Object> params = new HashMap<>();
        params.put("listCode", listCode);
        List<String> pickedSubj = ScopeSources.subjectCodes();
        // Only the first picked subject code is sent.
        if (pickedSubj != null && !pickedSubj.isEmpty()) params.put("subjectCode", pickedSubj.get(0));
        params.put("page", 1);
        // A stylePageSize of 0 or 60 gives 20, while 30 stays 30.
        int pageSize = stylePageSize < 5 || stylePageSize > 50 ? 20 : stylePageSize;
        params.put("size", pageSize);
        // The request times out after 12 seconds and is delivered on the main thread through
        // ioToMain.
        ApiClients.getIpService()
                .axisListItems(params)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(
                        new DataObserver<Map<String, Object>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                // Adding the subscription lets onDestroy cancel it.
                                disposables.add(d);
                            }

                            @Override
                            public void onSuccess(Map<String, Object> data) {
                                // loading is cleared in every terminal callback, so the guard
                                // cannot stay stuck after a failure.
                                loading = false;
                                showItems(listName, data);
                            }

                            @Override
                            public void onError(Throwable e) {
                                loading = false;
                                // A non-null error goes to DataObserver's own handling, and the
                                // fail toast is shown only for a null error.
                                if (e != null) {
                                    super.onError(e);
                                    return;
                                }
                                toast(getString(R.string.copy_list_axis_fail));
                            }

                            @Override
                            public void onNetError(int code, String msg) {
                                loading = false;
                                toast(
                                        msg == null || msg.trim().isEmpty()
                                                ? getString(R.string.copy_list_axis_fail)
                                                : msg.trim());
                            }
                        });
    }

    private void showItems(String listTitle, Map<String, Object> data) {
        Object itemsObj = data == null ? null : data.get("items");
        // A response without an items list shows a toast and leaves the current body untouched.
        if (!(itemsObj instanceof List)) {
            toast(getString(R.string.copy_list_axis_empty));
            return;
        }
        List<?> rawItems = (List<?>) itemsObj;
        // Replaces the body as a whole; the group caches and expansion state are left unchanged.
        body.removeAllViews();
        // 列表名做灰字分组头
        TextView head = new TextView(this);
        head.setText(listTitle);
        head.setTextSize(14);
        head.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(6));
        head.setTextColor(getResources().getColor(R.color.color_text_aux));
        body.addView(head);
        // An empty list still shows the grey header, followed by an empty-state line.
        if (rawItems.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(getString(R.string.copy_list_axis_empty));
            empty.setTextSize(13);
            empty.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
            empty.setTextColor(getResources().getColor(R.color.color_text_aux));
            body.addView(empty);
            return;
        }
        ArrayList<ListRenderer.Item> items = new ArrayList<>();
        ArrayList<Map<?, ?>> itemsRaw = new ArrayList<>();
        fillListContent(curListCode, rawItems, items, itemsRaw);
        // Reached when no element was a map; the header is already drawn, so only it remains.
        if (items.isEmpty()) {
            toast(getString(R.string.copy_list_axis_empty));
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            final ListRenderer.Item it = items.get(i);
            final int pos = i;
            // Rows here open straight through openItem with the page-local raw list, without the
            // RowActions gate used for child rows in the tree.
            View row = ChainRowViews.chapterRow(this, it.title, it.desc, false, v -> openItem(itemsRaw, pos));
            row.setOnLongClickListener(v -> {
                if (pos < 0 || pos >= itemsRaw.size()) return false;
                return onRowLongPress(itemsRaw.get(pos));
            });
            body.addView(row);
        }
    }

    /** 把接口返回的内容行转成列表项，连同原始 map 一起追加；按内容类型填解锁类型和 id。 */
    private void fillListContent(String listCode, List<?> rawItems,
                                 ArrayList<ListRenderer.Item> acc,
                                 ArrayList<Map<?, ?>> rawAcc) {
        for (Object o : rawItems) {
            // Non-map elements are skipped from both accumulators, which keeps acc and rawAcc
            // index-aligned.
            if (!(o instanceof Map)) continue;
            Map<?, ?> raw = (Map<?, ?>) o;
            String title = stringOf(raw.get("title"));
            String subTitle = stringOf(raw.get("subTitle"));
            String kind = stringOf(raw.get("contentKind"));
            // A configured override for this list, kind and content id replaces title, subtitle
            // and icon, but only with non-empty values.
            JSONObject override = RenderConfigProvider.axisContentOverride(this, listCode, kind,
                    stringOf(raw.get("contentId")));
            if (override != null) {
                String t = override.optString("title", "");
                if (!t.isEmpty()) title = t;
                String st = override.optString("subTitle", "");
                if (!st.isEmpty()) subTitle = st;
            }
            // The untitled text is applied after the override, so it shows only when both the row
            // and the override lack a title.
            String shownTitle = title.isEmpty() ? getString(R.string.copy_list_axis_untitled) : title;
            String icon = stringOf(raw.get("iconLocal"));
            if (override != null) {
                String overrideIcon = override.optString("iconLocal", "");
                if (!overrideIcon.isEmpty()) icon = overrideIcon;
            }
            // Rows are always built with the empty badge; badgeOf is not used here.
            ListRenderer.Item it = rowItem(kind, shownTitle, subTitle, icon, SceneQuotaBadge.EMPTY_BADGE);
            String contentId = stringOf(raw.get("contentId"));
            // Rows without a contentId get no unlock type or id.
            if (!contentId.isEmpty()) {
                if ("video".equals(kind)) {
                    it.unlockType = "video";
                    it.unlockId = contentId;
                } else if ("paper".equals(kind)) {
                    it.unlockType = "exam";
                    it.unlockId = contentId;
                } else if ("knowledge".equals(kind)) {
                    it.unlockType = "knowledge";
                    it.unlockId = contentId;
                } else {
                    // 其它类型以 listCode:contentId 为解锁 id，超过 64 字不设
                    String prefix = listCode == null ? "" : listCode;
                    // For listCode "L1" and contentId "42" the id is "L1:42"; with an empty
                    // listCode it is "42"; an id longer than 64 characters leaves the unlock
                    // fields unset.
                    String axisId = prefix.isEmpty() ? contentId : prefix + ":" + contentId;
                    if (axisId.length() <= 64) {
                        it.unlockType = "axis";
                        it.unlockId = axisId;
                    }
                }
            }
            acc.add(it);
            rawAcc.add(raw);
        }
    }

    private static String stringOf(Object o) {
        // Trims, and turns null into an empty string, so callers can test with isEmpty.
        return o == null ? "" : String.valueOf(o).trim();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private String kindLabel(String kind) {
        // Returns a localized label for knowledge, video, paper and h5/web (any case), and an
        // empty string for anything else.
        if ("knowledge".equals(kind)) {
            return getString(R.string.copy_list_type_point);
        }
        if ("video".equals(kind)) {
            return getString(R.string.copy_list_type_video);
        }
        if ("paper".equals(kind)) {
            return getString(R.string.copy_list_type_exam);
        }
        if ("h5".equalsIgnoreCase(kind) || "web".equalsIgnoreCase(kind)) {
            return getString(R.string.copy_list_type_web);
        }
        return "";
    }

    /** 点试卷：在免费试卷列表里找对应的 userExamId 进答题页。 */
    private void openPaperByExamId(String examId) {
        // The non-closing variant: if no matching userExamId is found it shows a toast and the
        // page stays.
        openPaperByExamId(examId, false);
    }

    /** closeAfter=true 时查不到也用 examId 直接进答题页并关掉本页；否则 toast 留页。 */
    private void openPaperByExamId(String examId, boolean closeAfter) {
        // userId may be empty; the free-exam list is fetched for the course that CourseContext
        // resolves.
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        String courseId = CourseContext.resolve("");
        ApiClients.getIpService()
                .getFreeExamList(userId, courseId)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(
                        new DataObserver<List<FreeExamListBean>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposables.add(d);
                            }

                            @Override
                            public void onSuccess(List<FreeExamListBean> list) {
                                // Picks the first entry with the same examId and a non-empty
                                // userExamId.
                                String userExamId = null;
                                if (list != null) {
                                    for (FreeExamListBean b : list) {
                                        if (b != null && examId.equals(b.getExamId())
                                                && b.getUserExamId() != null
                                                && !b.getUserExamId().isEmpty()) {
                                            userExamId = b.getUserExamId();
                                            break;
                                        }
                                    }
                                }
                                // A match always opens with its userExamId; without one, only
                                // closeAfter opens with the bare examId; otherwise a toast is
                                // shown.
                                if (userExamId != null) {
                                    clearPendingPaperKey();
                                    SelmeTroActivity.startExam(
                                            AxisListActivity.this, 0, userExamId);
                                } else if (closeAfter) {
                                    clearPendingPaperKey();
                                    SelmeTroActivity.startExam(
                                            AxisListActivity.this, 0, examId);
                                } else {
                                    toast(getString(R.string.copy_list_axis_open_next));
                                }
                                if (closeAfter) finish();
                            }

                            @Override
                            public void onNetError(int code, String msg) {
                                // With closeAfter, a network failure still opens the exam with the
                                // bare examId, so the deep link never leaves an empty page behind.
                                if (closeAfter) {
                                    clearPendingPaperKey();
                                    SelmeTroActivity.startExam(
                                            AxisListActivity.this, 0, examId);
                                    finish();
                                    return;
                                }
                                toast(
                                        msg == null || msg.trim().isEmpty()
                                                ? getString(R.string.copy_list_axis_fail)
                                                : msg.trim());
                            }
                        });
    }

    @Override
    protected void onDestroy() {
        // Disposed before super.onDestroy so that no callback touches views after teardown.
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * 展开/折叠一个基础分组。已取过的直接切换；首次展开先拉第一页，
     * 拉不到或为空时改用整页列表显示。
     */
    private void toggleGroup(String listCode) {
        if (listCode == null || listCode.isEmpty()) return;
        // The page counter is set to 1 only for a group whose rows are not cached yet. A cached
        // group keeps its counter, so the next scroll-triggered read continues after its last page.
        if (!itemsOfList.containsKey(listCode)) pageOfList.put(listCode, 1);
        // A cached group only flips its expanded state and redraws, with no request made.
        if (itemsOfList.containsKey(listCode)) {
            if (!expandedListCodes.remove(listCode)) expandedListCodes.add(listCode);
            renderGroups();
            return;
        }
        // A group already being fetched ignores repeated taps.
        if (fetchingListCodes.contains(listCode)) return;
        fetchingListCodes.add(listCode);
        int i = baseGroupCodes.indexOf(listCode);
        // The group name is kept for the loadItems fallback header.
        String listName = i >= 0 ? baseGroupNames.get(i) : "";
        Map<String, Object> params = new HashMap<>();
        params.put("listCode", listCode);
        // Request parameters match loadItems: first picked subject, page 1, and the same page-size
        // rule.
        List<String> pickedSubj0 = ScopeSources.subjectCodes();
        if (pickedSubj0 != null && !pickedSubj0.isEmpty()) params.put("subjectCode", pickedSubj0.get(0));
        // 页长取版式配置，不在 5~50 内用 20
        int pageSize = stylePageSize < 5 || stylePageSize > 50 ? 20 : stylePageSize;
        params.put("page", 1);
        params.put("size", pageSize);
        ApiClients.getIpService()
                .axisListItems(params)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(
                        new DataObserver<Map<String, Object>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposables.add(d);
                            }

                            @Override
                            public void onSuccess(Map<String, Object> data) {
                                fetchingListCodes.remove(listCode);
                                Object o = data == null ? null : data.get("items");
                                ArrayList<ListRenderer.Item> listItems = new ArrayList<>();
                                ArrayList<Map<?, ?>> listRaw = new ArrayList<>();
                                if (o instanceof List) {
                                    fillListContent(
                                            listCode,
                                            (List<?>) o,
                                            listItems,
                                            listRaw);
                                }
                                Log.i(TAG, "expand list=" + listCode + " kept=" + listItems.size());
                                // An empty first page is not cached; the list is shown as a full
                                // page instead, and the next tap on this header fetches again.
                                if (listItems.isEmpty()) {
                                    loadItems(listCode, listName);
                                    return;
                                }
                                // Rows are cached before the redraw so that renderGroups can show
                                // them under the expanded header.
                                itemsOfList.put(listCode, listItems);
                                rowsOfList.put(listCode, listRaw);
                                expandedListCodes.add(listCode);
                                renderGroups();
                                // A full first page immediately requests page 2 through the
                                // three-argument maybeLoadMoreOf.
                                maybeLoadMoreOf(listCode, data, pageSize);
                            }

                            @Override
                            public void onError(Throwable e) {
                                fetchingListCodes.remove(listCode);
                                Log.i(TAG, "expand error list=" + listCode);
                                // Any failure falls back to the full-page list, which shows its
                                // own error feedback.
                                loadItems(listCode, listName);
                            }

                            @Override
                            public void onNetError(int code, String msg) {
                                fetchingListCodes.remove(listCode);
                                Log.i(TAG, "expand netError list=" + listCode + " code=" + code);
                                loadItems(listCode, listName);
                            }
                        });
    }

    /** 滚到距底不足 120dp 时，给第一个可续读的已展开分组拉下一页。 */
    private void onMainScrollChanged() {
        // Only one follow-up page request runs at a time across all groups.
        if (mainScroll == null || loadingMore) return;
        if (baseGroupCodes.isEmpty() || expandedListCodes.isEmpty()) return;
        // Distance to the bottom is the scroll child's bottom minus the viewport's bottom: content
        // 3000, height 1800, scrollY 1100 gives 100px.
        int content = mainScroll.getChildAt(0).getBottom();
        int fromBottom = content - (mainScroll.getHeight() + mainScroll.getScrollY());
        if (fromBottom >= dpToPx(120)) return;
        // Scans the expanded groups in insertion order and requests only for the first eligible
        // one, so each scroll event makes at most one request.
        for (String code : expandedListCodes) {
            if (fetchingListCodes.contains(code)) continue;
            Integer cur = pageOfList.get(code);
            // Groups whose counter is missing or below 1 never get follow-up pages. The counter is
            // set to 1 on the first expand.
            if (cur == null || cur < 1) continue;
            ArrayList<ListRenderer.Item> got = itemsOfList.get(code);
            // Groups whose cache is empty get no follow-up pages.
            if (got == null || got.isEmpty()) continue;
            int ps = stylePageSize < 5 || stylePageSize > 50 ? 20 : stylePageSize;
            // Passing null data makes the four-argument overload request page cur+1 without
            // checking the size of the previous page.
            maybeLoadMoreOf(code, null, cur + 1, ps);
            return;
        }
    }

    /** 本页取满一页时续读下一页。 */
    private void maybeLoadMoreOf(String listCode, Map<String, Object> data, int ps) {
        if (loadingMore || listCode == null || listCode.isEmpty()) return;
        Object o = data == null ? null : data.get("items");
        // A page that arrived with fewer rows than the page size means the list has ended.
        int got = o instanceof List ? ((List<?>) o).size() : 0;
        if (got < ps) return; // 已到底
        Integer cur = pageOfList.get(listCode);
        // The next page is the stored counter plus one; a missing counter gives page 1. After the
        // first expand (counter 1), a full page asks for page 2.
        int next = (cur == null ? 0 : cur) + 1;
        requestMore(listCode, next, ps);
    }

    /** 拉指定页；给了上一页数据且不满一页时不再拉。 */
    private void maybeLoadMoreOf(String listCode, Map<String, Object> data, int page, int ps) {
        if (loadingMore || listCode == null || listCode.isEmpty()) return;
        Object o = data == null ? null : data.get("items");
        boolean isList = o instanceof List;
        int got = isList ? ((List<?>) o).size() : 0;
        // The short-page stop applies only when data was given; with null data the request always
        // goes out.
        if (data != null && isList && got < ps) return;
        requestMore(listCode, page, ps);
    }

    private void requestMore(String listCode, int next, int ps) {
        // Set before the request and cleared in every callback, which keeps onMainScrollChanged
        // and the maybeLoadMoreOf overloads from starting a parallel load.
        loadingMore = true;
        Map<String, Object> params = new HashMap<>();
        params.put("listCode", listCode);
        List<String> pickedSubj1 = ScopeSources.subjectCodes();
        if (pickedSubj1 != null && !pickedSubj1.isEmpty()) params.put("subjectCode", pickedSubj1.get(0));
        params.put("page", next);
        params.put("size", ps);
        ApiClients.getIpService()
                .axisListItems(params)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxSchedulers.ioToMain())
                .subscribe(
                        new DataObserver<Map<String, Object>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposables.add(d);
                            }

                            @Override
                            public void onSuccess(Map<String, Object> data) {
                                loadingMore = false;
                                Object o = data == null ? null : data.get("items");
                                // New rows are appended in place to the cached lists, keeping
                                // items and raw maps aligned.
                                ArrayList<ListRenderer.Item> accItems = itemsOfList.get(listCode);
                                ArrayList<Map<?, ?>> accRaw = rowsOfList.get(listCode);
                                // If showLists cleared the caches while the request was in flight,
                                // the result is dropped.
                                if (accItems == null || accRaw == null || !(o instanceof List)) return;
                                int before = accItems.size();
                                fillListContent(
                                        listCode,
                                        (List<?>) o,
                                        accItems,
                                        accRaw);
                                // An empty page leaves the counter unchanged, so the next
                                // qualifying scroll asks for the same page again.
                                if (accItems.size() > before) { // 有新行才记页数并重绘
                                    pageOfList.put(listCode, next);
                                    renderGroups();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Failures only release the paging guard; no message is shown.
                                loadingMore = false;
                            }

                            @Override
                            public void onNetError(int code, String msg) {
                                loadingMore = false;
                            }
                        });
    }

    // ── 科目层 ──

    /** 各科目的分组数，按生效科序排列，只含有分组的科目。 */
    private LinkedHashMap<String, Integer> subjectCounts() {
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        // Each base group is classified by its code and title against the effective subject list,
        // and groups are counted per subject.
        for (int i = 0; i < baseGroupCodes.size(); i++) {
            String name = i < baseGroupNames.size() ? baseGroupNames.get(i) : "";
            String subj = subjectOfCode(baseGroupCodes.get(i), name, subjectKeysEff());
            Integer c = counts.get(subj);
            counts.put(subj, c == null ? 1 : c + 1);
        }
        LinkedHashMap<String, Integer> ordered = new LinkedHashMap<>();
        // Order follows the effective keys, then any preset keys not already listed; a subject
        // outside that sequence is counted but dropped, so its groups never reach the subject
        // layer.
        ArrayList<String> seq = new ArrayList<>(subjectKeysEff());
        for (String k : SUBJECT_KEYS) if (!seq.contains(k)) seq.add(k);
        for (String k : seq) {
            Integer c = counts.get(k);
            if (c != null) ordered.put(k, c);
        }
        return ordered;
    }

    /** 生效科序：远端配了科目表用它（去空去重），否则用预设科目。 */
    private List<String> subjectKeysEff() {
        List<String> eff = new ArrayList<>();
        try {
            List<String> d = RenderConfigProvider.rhymeFormSubjects(this);
            // Remote subjects are trimmed, blank ones skipped and duplicates dropped; any
            // exception is ignored, and an empty result falls back to the presets.
            if (d != null) for (String s : d) if (s != null && !s.trim().isEmpty() && !eff.contains(s.trim())) eff.add(s.trim());
        } catch (Throwable ignored) {}
        if (eff.isEmpty()) for (String s : SUBJECT_KEYS) eff.add(s);
        return eff;
    }

    /** 至少两个科目才开科目层。 */
    private boolean subjectLayerOn() {
        // If every group falls into a single subject, the count is 1 and the plain group tree is
        // drawn without the subject layer.
        return subjectCounts().size() >= 2;
    }

    /** 分组→科目判别。 */
    public static String subjectOfCode(String listCode, String listTitle) {
        // Passing null keys makes the three-argument overload use SubjectNaming's default key
        // list.
        return subjectOfCode(listCode, listTitle, null);
    }

    /** 分组→科目判别；给了科目表用它，没给用 SubjectNaming 的默认表。 */
    public static String subjectOfCode(String listCode, String listTitle, List<String> keys) {
        ArrayList<String> k = new ArrayList<>();
        // Keys are normalized the same way as subjectKeysEff; if nothing usable remains,
        // SubjectNaming's defaults apply.
        if (keys != null) for (String s : keys) if (s != null && !s.trim().isEmpty() && !k.contains(s.trim())) k.add(s.trim());
        return SubjectNaming.of(listCode, listTitle, k.isEmpty() ? SubjectNaming.keys(null) : k);
    }

    private void toast(String message) {
        // Null or empty messages are dropped silently, so callers can pass string lookups without
        // checking them.
        if (message == null || message.isEmpty()) return;
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel; at density 2.75, 12dp gives 33px.
        return Math.round(getResources().getDisplayMetrics().density * dp);
    }

    private int drawableOf(String name) {
        try {
            // getIdentifier returns 0 for an unknown name, and an exception also gives 0, which
            // rowItem treats as "no local image".
            return getResources().getIdentifier(name, "drawable", getPackageName());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** 视频锁：按 video_view 的额度配置弹解锁面板，确认后执行 onDecided。 */
    private void showVideoVipLock(Runnable onDecided) {
        try {
            // The quota's getExpireDays value is passed as the panel's coin argument and
            // getTaskCode as its plan; a non-empty plan turns the plan flag on.
            SceneQuotaBean v = SceneQuotaBadge.getSceneQuota2("video_view");
            int v930Coin = (v == null || v.getExpireDays() == null) ? 0 : v.getExpireDays();
            String v930Splan = (v == null || v.getTaskCode() == null) ? "" : v.getTaskCode();
            Perm930Gate.showUnlockPanelLabeled(
                    this,
                    "video_view",
                    "视频观看",
                    0,
                    0,
                    !v930Splan.isEmpty(),
                    v930Splan,
                    v930Coin,
                    true,
                    getString(R.string.copy_perm930_video_lock_sub_course),
                    onDecided);
        } catch (Throwable t) {
            // Any exception is logged and swallowed, so the panel is not shown and onDecided never
            // runs.
            LogUtils.logIgnored(t);
        }
    }

    private ListRenderer.Item rowItem(String rawKind, String title, String desc, String icon) {
        // Same as the five-argument overload with the empty badge.
        return rowItem(rawKind, title, desc, icon, SceneQuotaBadge.EMPTY_BADGE);
    }

    /** 行图标：网络地址或本机 drawable 名；都没有时按类型画 chip。 */
    private ListRenderer.Item rowItem(String rawKind, String title, String desc, String icon,
                                      SceneQuotaBadge.BadgeInfo badge) {
        // A null badge gives no text and no highlight; a locked badge highlights the row.
        String badgeText = badge == null ? "" : badge.text;
        boolean badgeHighlighted = badge != null && badge.locked;
        if (icon != null && !icon.trim().isEmpty()) {
            String iconName = icon.trim();
            // An http or https icon gives a type-3 item carrying the URL; a known local drawable
            // gives a type-3 item carrying its resource id.
            if (iconName.startsWith("http://") || iconName.startsWith("https://")) {
                return new ListRenderer.Item(3, title, desc, badgeText, badgeHighlighted, 0, 0, iconName);
            }
            int resId = drawableOf(iconName);
            if (resId != 0) {
                return new ListRenderer.Item(3, title, desc, badgeText, badgeHighlighted, resId);
            }
            // An icon name with no matching drawable is logged, and the row falls back to the kind
            // chip from chipOf.
            Log.w(TAG, "内容行图标本机没有这支图，回落类型标签：" + iconName);
        }
        return new ListRenderer.Item(chipOf(rawKind), title, desc, badgeText, badgeHighlighted);
    }
}
