/*
 * Builds the practice-mode screen from the practice_mode render config and turns each scene tap
 * into a practice flow. onCreateView loads the scenes field and renders it either as a grid
 * through SceneAdapter or, when the mode_grid block's container type is not SCENE_GRID, through
 * GenericListRenderer; both click paths meet in openScene. openScene records the click, sends
 * logged-out users to login, applies the membership gate, then routes by scene code to an activity
 * or a network loader. Loaders deliver on the main thread and report empty or failed replies by
 * toast. Exposure reporting follows the pause, resume and hidden state.
 */
package cn.pribetra.app.system.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.adapter.SceneAdapter;
import cn.pribetra.app.container.PageRenderParser;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.SceneConfig;
import cn.pribetra.app.container.SceneExposureReporter;
import cn.pribetra.app.container.ZeroQtyRows;
import cn.pribetra.app.entity.learn.ChapterExamBean;
import cn.pribetra.app.entity.learn.ChapterTreeBean;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.entity.learn.FreeExamListBean;
import cn.pribetra.app.entity.learn.TodayNewCountBean;
import cn.pribetra.app.entity.learn.UseSceneBean;
import cn.pribetra.app.system.activity.learn.SelmeTroActivity;
import cn.pribetra.app.system.activity.learn.ErrorExercisesActivity;
import cn.pribetra.app.system.activity.learn.SrsReviewActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.system.activity.rhyme.DoRhymeActivity;
import cn.pribetra.app.uilts.ContentAccessUtils;
import cn.pribetra.app.uilts.ExamCache;
import cn.pribetra.app.uilts.MemberChecker;
import cn.pribetra.app.uilts.Prefs;
import cn.pribetra.app.view.CommonTitleBar;
import cn.pribetra.app.view.ExpandGridView;
import cn.pribetra.app.view.dialog.PracticeSettingDialog;
import cn.pribetra.app.view.dialog.VipLockDialog;

import com.google.gson.Gson;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 练习模式页：按 ui_style 配置（practice_mode）渲染场景宫格，点击场景分派到各练习入口。
 */
public class PracticeModeFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_practice_mode, container, false);
        // Applies the configured page background to the whole inflated tree before any child view
        // is customised below.
        cn.pribetra.app.container.PackagingAttrs.applyPageBackgroundTree(getContext(), view);
        CommonTitleBar title = (CommonTitleBar) view.findViewById(R.id.common_title_practice_mode);
        if (title != null) {
            title.setmTitle("练习模式");
        }
        // 用 ui_style overrides 覆盖页面主标题（view.tv_fpm_title）；缺省 = 保留布局默认
        android.widget.TextView fpmTitle = (android.widget.TextView) view.findViewById(R.id.tv_fpm_title);
        if (fpmTitle != null) {
            String tovr = RenderConfigProvider.copyOverride(getContext(), "practice_mode", "view.tv_fpm_title");
            if (tovr != null && tovr.length() > 0) fpmTitle.setText(tovr);
        }
        // 非 VIP 今日配额行
        loadTodayQuota(view);
        ExpandGridView grid = (ExpandGridView) view.findViewById(R.id.gv_practice_mode);
        // Stored before the container check, so on the generic-list path this field still points
        // at the grid that is then hidden.
        sceneGridView = grid;
        // Must be set before either renderer runs, because both click handlers and every exposure
        // callback index into this list.
        scenes = RenderConfigProvider.load(getContext(), "practice_mode");
        // 容器调度：读 mode_grid 的 container_type，非 SCENE_GRID 时走通用列表渲染
        cn.pribetra.app.container.ContainerDispatcher.Mode containerMode =
                cn.pribetra.app.container.ContainerDispatcher.modeOf(
                        RenderConfigProvider.blockContainerType(getContext(), "practice_mode", "mode_grid"));
        // On this branch no adapter, icon setup or scroll listener is attached; the generic list
        // is added to the grid's parent, and its taps come back through onConfigClicked as
        // SceneConfig objects.
        if (containerMode != cn.pribetra.app.container.ContainerDispatcher.Mode.SCENE_GRID) {
            grid.setVisibility(View.GONE);
            android.view.ViewGroup host = (android.view.ViewGroup) grid.getParent();
            cn.pribetra.app.container.GenericListRenderer.render(getContext(), host, scenes,
                    this::onConfigClicked);
            return view;
        }
        SceneAdapter adapter = new SceneAdapter(getContext(), scenes);
        grid.setAdapter(adapter);
        // 取第一个带 scene_icons 的区块，把其图标配置交给 adapter
        PageRenderParser.Block modeBlock = null;
        java.util.List<PageRenderParser.Block> pageBlocks =
                RenderConfigProvider.pageBlocks(getContext(), "practice_mode");
        if (pageBlocks != null) {
            // Blocks are scanned in config order and the scan stops at the first one with
            // non-empty sceneIcons; null blocks are skipped, and if none qualifies the adapter
            // keeps its own icon defaults.
            for (PageRenderParser.Block b : pageBlocks) {
                if (b != null && b.sceneIcons != null && !b.sceneIcons.isEmpty()) {
                    modeBlock = b;
                    break;
                }
            }
        }
        if (modeBlock != null) {
            adapter.setIconResMap(cn.pribetra.app.container.SceneListRenderer.iconsOf(modeBlock.sceneIcons));
            adapter.setIconUrlMap(cn.pribetra.app.container.SceneListRenderer.iconUrlsOf(modeBlock.sceneIcons));
            // The icon style comes from the same block's packaging spec; a null style leaves the
            // adapter's style unchanged.
            cn.pribetra.app.container.icon.IconStyle iconStyle = cn.pribetra.app.container.layout.LayoutSpecParser.parse(modeBlock.packaging).iconStyle;
            if (iconStyle != null) adapter.setIconStyle(iconStyle);
        }
        // 宫格列数：未配置时默认 3 列
        int colN = cn.pribetra.app.container.AdaptiveLayout.configuredGridColumns(getContext(), "practice_mode");
        // Any non-positive value counts as unconfigured, so both 0 and -1 become 3 columns.
        if (colN <= 0) colN = 3;
        cn.pribetra.app.container.AdaptiveLayout.applyGridColumns(getContext(), grid, colN);
        adapter.setOnSceneClickListener(PracticeModeFragment.this::onSceneClicked);
        // 埋点 scene_show：滚动时上报可见场景
        grid.getViewTreeObserver().addOnScrollChangedListener(PracticeModeFragment.this::onGridScrolled);
        return view;
    }

    /**
     * Set in onCreateView and passed together with scenes to every exposure reporter call.
     */
    private AdapterView<?> sceneGridView;

    /** 场景曝光上报（scene_show）。 */
    private final SceneExposureReporter exposureReporter = new SceneExposureReporter("practice_mode");

    private void onGridScrolled() {
        exposureReporter.onScrolled(scenes, sceneGridView);
    }

    /**
     * Show and hide transactions do not pause the fragment, so exposure is stopped and restarted
     * here as well as in onPause and onResume.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) exposureReporter.onHidden();
        else exposureReporter.onVisible(scenes, sceneGridView);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing always stops exposure, whether or not the fragment was hidden.
        exposureReporter.onHidden();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment resumed while hidden stays silent; reporting starts when
        // onHiddenChanged(false) arrives.
        if (!isHidden()) exposureReporter.onVisible(scenes, sceneGridView);
    }

    /** 当前渲染的场景配置表 */
    private java.util.List<SceneConfig> scenes;

    /** 点击场景卡片（宫格 ExpandGridView）。 */
    private void onSceneClicked(int position, String title) {
        openScene(position, title);
    }

    /** 通用列表点击（GenericListRenderer）：反查 position 后复用既有分支。 */
    private void onConfigClicked(SceneConfig cfg) {
        // indexOf matches by equals, so position is the config's index in scenes; a config that is
        // absent gives -1, and openScene then tracks an empty scene code.
        int position = scenes.indexOf(cfg);
        openScene(position, cfg.title(getContext()));
    }

    /** 场景动作分派（宫格/通用列表点击两条路径共用）。 */
    private void openScene(int position, String title) {
        // A null list or an out-of-range position yields an empty scene code for tracking.
        String sceneCode = (scenes != null && position >= 0 && position < scenes.size())
                ? scenes.get(position).sceneCode : "";
        // 埋点 scene_click：失败不干扰点击主流程
        try {
            cn.pribetra.app.uilts.EventTracker.trackSceneClick("practice_mode", sceneCode,
                    cn.pribetra.app.uilts.EventTracker.getChosenCourseCode());
        } catch (Exception ig) { cn.pribetra.app.uilts.ErrorLogger.logIgnored(ig); }
        // An empty or missing user_id means logged out: the toast is shown and the login intent is
        // started at the end, with no gate check and no routing.
        String user_id = Prefs.getInstance().getStringOrDefault("user_id", "");
        Intent intent;
        if (user_id == null || user_id.isEmpty()) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_practice_mode_fragment_003), Toast.LENGTH_SHORT).show();
            intent = new Intent(getContext(), LoginActivity.class);
        } else {
            // 会员闸门：页面 gate 为 none 时，场景标了 vip 则按 vip 处理
            boolean sceneVip = scenes != null && position < scenes.size() && scenes.get(position).vip;
            String gate = RenderConfigProvider.accessGate(getContext(), "practice_mode");
            if ("none".equals(gate) && sceneVip) gate = "vip";
            android.content.Context bctx = getContext();
            ContentAccessUtils.AccessState ast = ContentAccessUtils.getAccessState(bctx, gate, isOffline());
            // Only VIP_BADGE and LOCKED block the tap; every other access state continues to
            // routing.
            if (ast == ContentAccessUtils.AccessState.VIP_BADGE || ast == ContentAccessUtils.AccessState.LOCKED) {
                // 被拦截：记录拦截埋点后弹 VIP 引导
                try {
                    cn.pribetra.app.uilts.EventTracker.trackGateBlock("practice_mode", sceneCode, gate,
                            cn.pribetra.app.uilts.EventTracker.getChosenCourseCode());
                } catch (Exception ig) { cn.pribetra.app.uilts.ErrorLogger.logIgnored(ig); }
                showVipDialog(title);
                return;
            }
            String routeScene = (scenes != null && position >= 0 && position < scenes.size())
                    ? scenes.get(position).sceneCode : "";
            // 开启错题优先时，顺序/随机练习改进错题练习
            boolean smartRoute = PracticeSettingDialog.isWrongFirst(getContext())
                    && ("sequence".equals(routeScene) || "random".equals(routeScene));
            // With wrong-first switched on, sequence and random both go to the subject-scope
            // wrong-question list instead of their own flows; special, chapter and the other
            // scenes are unaffected.
            if (smartRoute) {
                Toast.makeText(getContext(), getContext().getString(R.string.copy_wrong_ps_first_toast), Toast.LENGTH_SHORT).show();
                intent = new Intent(getContext(), ErrorExercisesActivity.class)
                        .putExtra("scope", "subject");
            } else if ("sequence".equals(routeScene)) {
                // Sequence opens SrsReviewActivity through its own start helper with scope
                // "subject", so it returns here rather than reaching the shared startActivity.
                SrsReviewActivity.start(getContext(), "subject");
                return;
            } else if ("random".equals(routeScene) || "special".equals(routeScene)) {
                // Random and special share the quota check and paper download; routeScene is
                // passed on as the scene code and later selects which paper endpoint is called.
                useSceneAndStart(title, routeScene);
                return;
            } else if ("chapter".equals(routeScene)) {
                // 章节练习：拉当前课程的章树，点章后弹窗列出练习
                loadChapterPractice();
                return;
            } else if ("free".equals(routeScene) || "zhen".equals(routeScene)) {
                // 取免费试卷列表的第一份起卷
                startFreeExam(title);
                return;
            } else if ("recite".equals(routeScene)) {
                intent = new Intent(getContext(), DoRhymeActivity.class);
            } else if ("wrong".equals(routeScene)) {
                intent = new Intent(getContext(), ErrorExercisesActivity.class)
                        .putExtra("scope", "subject");
            } else if ("mock".equals(routeScene)) {
                // The course falls back from user_choose_course_code to user_choose_course, and to
                // an empty string when neither is set; useSceneAndStart and loadChapterPractice
                // resolve it the same way.
                String mockCourse = Prefs.getInstance().getStringOrDefault("user_choose_course_code", "");
                if (mockCourse == null || mockCourse.isEmpty()) {
                    mockCourse = Prefs.getInstance().getStringOrDefault("user_choose_course", "");
                }
                cn.pribetra.app.system.activity.learn.ExamIntroActivity.launch(getContext(), title, routeScene, mockCourse != null ? mockCourse : "");
                return;
            } else {
                // 未接线的场景：明确提示
                Toast.makeText(getContext(), "「" + title + getString(R.string.copy_java_practice_mode_fragment_017), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Reached only by the logged-out, wrong-first, recite and wrong branches, each of which
        // has set intent; every other branch returns earlier.
        startActivity(intent);
    }

    /** 随机/专项练习：先上报一次 useScene 检查非 VIP 配额，配额用尽弹 VIP 引导，否则拉题开练；请求失败时直接拉题。 */
    private void useSceneAndStart(final String title, final String sceneCode) {
        final String userId = Prefs.getInstance().getStringOrDefault("user_id", "");
        String ch = Prefs.getInstance().getStringOrDefault("user_choose_course_code", "");
        if (ch == null || ch.isEmpty()) ch = Prefs.getInstance().getStringOrDefault("user_choose_course", "");
        final String course = ch != null ? ch : "";
        // The toast appears at once, before the request, and the reply alone decides whether
        // practice starts or the VIP dialog opens.
        Toast.makeText(getContext(), title + getString(R.string.copy_java_practice_mode_fragment_026), Toast.LENGTH_SHORT).show();
        ApiClients.getIpService().useScene(userId, sceneCode, course, sceneCode)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<UseSceneBean>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                    }

                    @Override
                    public void onSuccess(UseSceneBean bean) {
                        // Membership is checked when the reply arrives, so a VIP user always gets
                        // the paper, even when the bean reports exhausted usage.
                        if (MemberChecker.isVip(getContext())) { loadPaperAndOpen(title, sceneCode, course); return; }
                        if (bean != null) {
                            bean.getUsed();
                            bean.usableLimit();
                            // Only an exhausted quota blocks the flow; a null bean is treated like
                            // remaining quota and the paper still loads.
                            if (bean.isExhausted()) {
                                Toast.makeText(getContext(), getContext().getString(R.string.copy_java_practice_mode_fragment_010), Toast.LENGTH_SHORT).show();
                                showVipDialog(title);
                                return;
                            }
                        }
                        loadPaperAndOpen(title, sceneCode, course);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        loadPaperAndOpen(title, sceneCode, course);
                    }
                });
    }

    /** 免费试卷：拉 free_exam_list 取首套 userExamId 起卷；空 → toast。 */
    private void startFreeExam(final String title) {
        final String userId = Prefs.getInstance().getStringOrDefault("user_id", "");
        final String course = Prefs.getInstance().getStringOrDefault("user_choose_course_code", "");
        ApiClients.getIpService().getFreeExamList(userId, course)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<java.util.List<FreeExamListBean>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) { }

                    @Override
                    public void onSuccess(java.util.List<FreeExamListBean> list) {
                        // Only the first list entry is opened, and the rest of the list is
                        // ignored.
                        if (list == null || list.isEmpty()) {
                            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_practice_mode_fragment_015), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        SelmeTroActivity.startRecite(getContext(), 0, list.get(0).getUserExamId());
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // Errors use the shared DataObserver.netErrorTip text rather than a
                        // page-specific message.
                        Toast.makeText(getContext(), DataObserver.netErrorTip(msg), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /** 拉题并进入练习：专项练习固定取 20 题，其余按练习设置的题量随机出卷。 */
    private void loadPaperAndOpen(final String title, final String sceneCode, final String course) {
        final String userId = Prefs.getInstance().getStringOrDefault("user_id", "");
        // Both requests are composed with ioToMain before subscribe, so the callbacks below run on
        // the main thread where toasts and activity starts are allowed.
        io.reactivex.Observable<cn.pribetra.app.entity.base.Data<ArrayList<ExamJsonBean>>> paperObs = "special".equals(sceneCode)
                ? ApiClients.getIpService().getSpecialPaper(userId, course, 20).compose(RxSchedulers.ioToMain())
                : ApiClients.getIpService().getRandomPaper(userId, course, PracticeSettingDialog.getGroupSize()).compose(RxSchedulers.ioToMain());
        paperObs.subscribe(new DataObserver<ArrayList<ExamJsonBean>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                    }

                    @Override
                    public void onSuccess(ArrayList<ExamJsonBean> result) {
                        // A null or empty paper shows a scene-specific message and starts nothing.
                        if (result == null || result.isEmpty()) {
                            Toast.makeText(getContext(),
                                    getContext().getString("special".equals(sceneCode)
                                            ? R.string.copy_java_practice_mode_fragment_011
                                            : R.string.copy_java_practice_mode_fragment_013), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The question list is serialised with Gson and passed as a string, so
                        // PracticeActivity receives the questions themselves rather than an id to
                        // fetch.
                        String examJson = new Gson().toJson(result);
                        cn.pribetra.app.system.activity.learn.PracticeActivity.startWithQuestions(getContext(),
                                examJson, title + " · 练习", sceneCode, 0);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // The server message is appended directly after the scene-specific prefix.
                        Toast.makeText(getContext(), getContext().getString("special".equals(sceneCode)
                                ? R.string.copy_java_practice_mode_fragment_012
                                : R.string.copy_java_practice_mode_fragment_014) + msg, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void showVipDialog(String title) {
        // Any exception while building or showing the dialog falls back to a toast built from the
        // scene title.
        try {
            VipLockDialog d = new VipLockDialog(getContext());
            d.setOpenText("去开通 VIP");
            d.setCancelText("暂不，继续免费练习");
            d.setOpenListener(() -> openVipPage());
            d.show();
        } catch (Exception ex) {
            Toast.makeText(getContext(), "「" + title + getString(R.string.copy_java_practice_mode_fragment_025), Toast.LENGTH_SHORT).show();
        }
    }

    private void openVipPage() {
        // 回到 MainActivity，并带 goVip 标记
        try {
            Intent gv = new Intent(getContext(), MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task, finishing the
            // activities above it and delivering this intent, with its goVip extra, to that
            // instance.
            gv.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            gv.putExtra("goVip", true);
            startActivity(gv);
        } catch (Exception e) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_practice_mode_fragment_009), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the chapter flow: fetch the chapter tree for the current course, show the picker, and
     * after a chapter tap fetch that chapter's exams into a second dialog.
     */
    private void loadChapterPractice() {
        String userId = Prefs.getInstance().getStringOrDefault("user_id", "");
        Toast.makeText(getContext(), getContext().getString(R.string.copy_java_practice_mode_fragment_004), Toast.LENGTH_SHORT).show();
        // 按当前选中课程取章树：优先 user_choose_course_code，缺省时回退 user_choose_course
        String ck = cn.pribetra.app.uilts.Prefs.getInstance().getStringOrDefault("user_choose_course_code", "");
        if (ck == null || ck.isEmpty()) ck = cn.pribetra.app.uilts.Prefs.getInstance().getStringOrDefault("user_choose_course", "");
        String courseCode = ck != null ? ck : "";
        ApiClients.getIpService().getChapterTree(userId, courseCode)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<ChapterTreeBean>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                    }

                    @Override
                    public void onSuccess(ArrayList<ChapterTreeBean> chapters) {
                        if (chapters == null || chapters.isEmpty()) {
                            Toast.makeText(getContext(),
                                    getContext().getString(R.string.copy_java_practice_mode_fragment_005), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        showChapterPicker(chapters);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        Toast.makeText(getContext(),
                                DataObserver.netErrorTip(msg), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /** 把章树铺成可选列表：按 ZeroQtyRows.keepChapter 过滤，空的分组不显示。 */
    private void showChapterPicker(final ArrayList<ChapterTreeBean> data) {
        // Returns quietly when detached, because this runs from a network reply that can arrive
        // after the fragment has left its activity.
        if (getContext() == null) return;
        AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

        TextView tip = new TextView(getContext());
        // The number shown is data.size(), the count of top-level groups in the reply before any
        // chapter filtering.
        tip.setText(getString(R.string.copy_java_practice_mode_fragment_018) + data.size()
                + getString(R.string.copy_java_practice_mode_fragment_019));
        tip.setTextSize(15.0f);
        tip.setTypeface(Typeface.DEFAULT_BOLD);
        tip.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
        root.addView(tip);

        ScrollView sv = new ScrollView(getContext());
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);

        // Each group is filtered on its own: a null group, or one whose chapters all fail
        // keepChapter, adds neither a header nor rows. Example: a group with two kept chapters
        // gets a header ending in (2章).
        for (ChapterTreeBean ch : data) {
            List<ChapterTreeBean.Chapter> kept = new ArrayList<>();
            if (ch != null && ch.getChapters() != null) {
                for (ChapterTreeBean.Chapter c : ch.getChapters()) {
                    if (ZeroQtyRows.keepChapter(c)) kept.add(c);
                }
            }
            if (kept.isEmpty()) continue;

            TextView partTitle = new TextView(getContext());
            partTitle.setText((ch.getName() != null ? ch.getName() : getString(R.string.copy_java_practice_mode_fragment_020))
                    + "（" + kept.size() + "章）");
            partTitle.setTextSize(14.0f);
            partTitle.setTypeface(Typeface.DEFAULT_BOLD);
            partTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.color_brand_deep));
            partTitle.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(2));
            list.addView(partTitle);

            for (ChapterTreeBean.Chapter chapter : kept) {
                TextView tv = new TextView(getContext());
                tv.setText("    " + (chapter.getTitle() != null ? chapter.getTitle() : getString(R.string.copy_java_practice_mode_fragment_021))
                        + "（" + chapter.getQuestionCount() + "题）");
                tv.setTextSize(13.0f);
                tv.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6));
                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.color_3333));
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(dpToPx(6));
                bg.setColor(ContextCompat.getColor(getContext(), R.color.brand_pink_bg));
                bg.setStroke(dpToPx(1), ContextCompat.getColor(getContext(), R.color.brand_pink_border));
                tv.setBackground(bg);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3));
                tv.setLayoutParams(lp);
                // Each row captures its own chapter and the dialog, so a tap can dismiss this
                // picker before the exam dialog opens.
                tv.setOnClickListener(v -> onChapterSelected(dialog, chapter, v));
                list.addView(tv);
            }
        }

        sv.addView(list);
        root.addView(sv);
        dialog.setView(root);
        dialog.setCancelable(true);
        dialog.show();
    }

    // 点击章节：无题则提示，否则列出该章下的练习
    private void onChapterSelected(AlertDialog dialog, ChapterTreeBean.Chapter chapter, View v) {
        // The picker is dismissed first so it never stays open under the next dialog or the toast.
        dialog.dismiss();
        // A zero or negative question count stops here with a toast; only chapters that have
        // questions reach the exam request.
        if (chapter.getQuestionCount() <= 0) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_practice_mode_fragment_007), Toast.LENGTH_SHORT).show();
            return;
        }
        showChapterExamDialog(chapter.getId(), chapter.getTitle());
    }

    private int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 1 dp at density 1.5 gives
        // 1.5 + 0.5 = 2.0, so 2 px; 16 dp at density 2.75 gives 44.5, truncated to 44 px.
        return (int) (dp * density + 0.5f);
    }

    /** 拉指定 chapter 下的练习列表，弹窗列出，点某条进 PracticeActivity 做题 */
    private void showChapterExamDialog(String chapterId, String chapterTitle) {
        // The detach guard comes before any view is built, so a picker tap after the fragment has
        // detached opens nothing.
        if (getContext() == null) return;
        AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));

        TextView title = new TextView(getContext());
        title.setText(chapterTitle + getString(R.string.copy_java_practice_mode_fragment_022));
        title.setTextSize(15.0f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
        root.addView(title);

        // 内容区：ScrollView 包一层 LinearLayout，先放加载提示
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        TextView hint = new TextView(getContext());
        hint.setText(hint.getContext().getString(R.string.copy_java_practice_mode_fragment_001));
        hint.setTextColor(ContextCompat.getColor(getContext(), R.color.color_9999));
        hint.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        container.addView(hint);

        ScrollView sv = new ScrollView(getContext());
        sv.addView(container);
        // Height 0 with weight 1 lets the scroll area fill the space left under the title instead
        // of growing with its content.
        LinearLayout.LayoutParams svParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1);
        root.addView(sv, svParams);

        dialog.setView(root);
        // The dialog is shown before the request starts, so the loading hint stays visible until a
        // callback replaces the container's contents.
        dialog.show();

        String userId = Prefs.getInstance().getStringOrDefault("user_id", "");
        ApiClients.getIpService().getChapterExams(chapterId, userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<ChapterExamBean>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) { }

                    @Override
                    public void onSuccess(ArrayList<ChapterExamBean> list) {
                        // Clears the loading hint first; papers failing keepPaper are dropped
                        // before the emptiness check, so a reply made only of filtered papers
                        // shows the empty message.
                        container.removeAllViews();
                        java.util.ArrayList<ChapterExamBean> list2 = new java.util.ArrayList<>();
                        if (list != null) for (ChapterExamBean b : list) if (cn.pribetra.app.container.ZeroQtyRows.keepPaper(b)) list2.add(b);
                        if (list2.isEmpty()) {
                            TextView tv = new TextView(getContext());
                            tv.setText(tv.getContext().getString(R.string.copy_java_practice_mode_fragment_002));
                            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.color_9999));
                            tv.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
                            container.addView(tv);
                            return;
                        }
                        // 每条 row 整行可点，点击进入该练习
                        for (ChapterExamBean exam : list2) {
                            LinearLayout row = new LinearLayout(getContext());
                            row.setOrientation(LinearLayout.HORIZONTAL);
                            row.setGravity(Gravity.CENTER_VERTICAL);
                            row.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6));

                            TextView tv = new TextView(getContext());
                            String rate = "";
                            // Accuracy is appended only when done equals 1; any other value shows
                            // the counts alone.
                            if (exam.getDone() == 1) {
                                rate = " · 正确率 " + exam.rightRatePercent() + "%";
                            }
                            // 有已答题数时显示「已答/总数」格式，否则只显示题数
                            Integer good = exam.getAnsweredCount();
                            // A null or negative answered count falls back to the plain question
                            // number. Zero counts as answered, so questionNum 30 with 0 answered
                            // still goes through copy_qb_chapter_qty_fmt.
                            String qty = (good != null && good >= 0)
                                    ? getString(R.string.copy_qb_chapter_qty_fmt, exam.getQuestionNum(), good) + rate
                                    : exam.getQuestionNum() + " 题" + rate;
                            tv.setText((exam.getTitle() != null ? exam.getTitle() : getString(R.string.copy_java_practice_mode_fragment_023))
                                    + "\n" + qty);
                            tv.setTextSize(13.0f);
                            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.text_main_v2));
                            tv.setLineSpacing(dpToPx(2), 1.0f);
                            tv.setPadding(dpToPx(8), 0, 0, 0);
                            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                            row.addView(tv, tvParams);

                            // A tap closes the dialog, shows a toast, and passes the exam id,
                            // title, scene code "chapter" and 1 to PracticeActivity.startWithGate.
                            row.setOnClickListener(v -> {
                                dialog.dismiss();
                                Toast.makeText(getContext(), getContext().getString(R.string.copy_java_practice_mode_fragment_008),
                                        Toast.LENGTH_SHORT).show();
                                cn.pribetra.app.system.activity.learn.PracticeActivity
                                        .startWithGate(getContext(),
                                                exam.getExamId(), exam.getTitle(),
                                                "chapter", 1);
                            });

                            container.addView(row);
                        }

                        // 预取首份练习的题目进 ExamCache
                        cacheExamPapers(list2);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // On failure the loading hint is replaced by an error line carrying the
                        // server message, and the dialog stays open for the user to close.
                        container.removeAllViews();
                        TextView tv = new TextView(getContext());
                        tv.setText(getString(R.string.copy_java_practice_mode_fragment_024) + msg);
                        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.color_9999));
                        tv.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
                        container.addView(tv);
                    }
                });
    }

    // 正在预取的缓存键，防止重复请求
    private static final java.util.Set<String> loadingKeys = new java.util.HashSet<>();

    /**
     * Prefetches questions for the first paper of the filtered list only, keyed by user and exam
     * id through ExamCache.buildCacheKey.
     */
    private void cacheExamPapers(ArrayList<ChapterExamBean> list) {
        try {
            if (list == null || list.isEmpty()) return;
            ChapterExamBean head = list.get(0);
            // Stops when the head entry or its exam id is null or empty, so no cache key is built
            // from a missing id.
            if (head == null || head.getExamId() == null || head.getExamId().isEmpty()) return;
            String userId = Prefs.getInstance().getStringOrDefault("user_id", "");
            final String cacheKey = ExamCache.buildCacheKey(userId, head.getExamId());
            // An existing cache entry ends the prefetch, so a paper already fetched is not
            // requested again.
            if (ExamCache.getExams(cacheKey) != null) return;
            // loadingKeys is static, so this in-flight check spans every instance of the fragment;
            // add returning false means a request for the same key is still running.
            if (!loadingKeys.add(cacheKey)) return;
            ApiClients.getIpService().getPracticeByExam(userId, head.getExamId())
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<ArrayList<ExamJsonBean>>() {
                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable d) { }

                        @Override
                        public void onSuccess(ArrayList<ExamJsonBean> exams) {
                            // The key is released on success as on error, so a later dialog can
                            // request the paper again when nothing was cached.
                            loadingKeys.remove(cacheKey);
                            ExamCache.putExams(cacheKey, exams);
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            loadingKeys.remove(cacheKey);
                        }
                    });
        } catch (Exception ignore) {
            // A synchronous failure clears every pending key, not only this one, so no key can
            // stay stuck in the set.
            loadingKeys.clear();
        }
    }

    /** 拉今日剩余免费题数，渲进配额行 tv_fpm_quota_line。VIP/拿不到 = 保留布局默认。 */
    private void loadTodayQuota(final android.view.View root) {
        final android.widget.TextView quotaLine = (android.widget.TextView) root.findViewById(R.id.tv_fpm_quota_line);
        // Without the view or a context the quota line keeps its layout text.
        if (quotaLine == null || getContext() == null) return;
        try {
            // Members return early; a failing membership check is logged and the user is treated
            // as a non-member.
            if (MemberChecker.isVip(getContext())) return;
        } catch (Exception ignore) { cn.pribetra.app.uilts.ErrorLogger.logIgnored(ignore); }
        String userId = Prefs.getInstance().getStringOrDefault("user_id", "");
        // Logged-out users send no request, and the line keeps its default text.
        if (userId == null || userId.isEmpty()) return;
        try {
            ApiClients.getIpService().getTodayNewCount(userId)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<TodayNewCountBean>() {
                        @Override public void onSubscribe(io.reactivex.disposables.Disposable d) {}
                        @Override public void onSuccess(TodayNewCountBean bean) {
                            // Context is checked again because the reply can arrive after the
                            // fragment detaches.
                            if (bean != null && getContext() != null) {
                                    int remaining = bean.getRemain();
                                    // Negative remaining counts are clamped, so -3 is shown as 0.
                                    if (remaining < 0) remaining = 0;
                                    bindQuotaLine(quotaLine, remaining);
                            }
                        }
                    });
        } catch (Exception ignore) { cn.pribetra.app.uilts.ErrorLogger.logIgnored(ignore); }
    }

    /** 配额行文案：优先用 ui_style 覆盖文案（含 % 时按格式填入剩余数），否则用 copy_quota_remain_fmt。 */
    private void bindQuotaLine(android.widget.TextView tv, int remaining) {
        String custom = null;
        try {
            String pickQs = cn.pribetra.app.container.RenderConfigProvider.copyOverride(
                    getContext(), "practice_mode", "view.tv_fpm_quota_line");
            if (pickQs != null && !pickQs.trim().isEmpty()) {
                // An override containing % is used as a format string with remaining as its
                // argument, e.g. one containing %d with remaining 5 shows 5 there; text without %
                // is used as is. A bad format throws, is logged and leaves custom null, so the
                // resource string applies.
                custom = pickQs.contains("%") ? String.format(java.util.Locale.CHINA, pickQs, remaining) : pickQs;
            }
        } catch (Exception ignore) { cn.pribetra.app.uilts.ErrorLogger.logIgnored(ignore); }
        String txt = custom != null ? custom : getString(R.string.copy_quota_remain_fmt, remaining);
        // The final text is always copy_fpm_sub, a middle-dot separator, then the quota text.
        tv.setText(getString(R.string.copy_fpm_sub) + " · " + txt);
    }

    private boolean isOffline() {
        return MemberChecker.isVip(getContext());
    }
}
