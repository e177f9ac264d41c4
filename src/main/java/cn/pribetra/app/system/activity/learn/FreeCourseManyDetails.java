/*
 * Shows a chapter's free exercise list. start packs course, chapter, chapter type and display name
 * into intent extras, and initUiAndListener reads them back, builds the adapter and wires
 * pull-to-refresh and load-more. The base class's net hook, a refresh, a load-more request and a
 * tap on the failure panel all lead to loadExamData. That method checks for a stored user id and
 * both ids before querying the service. The response is filtered into chapter rows that carry
 * their exam children, and the empty or failure panel is then shown, or both are hidden.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.FreeLearnManyAdapter;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.ZeroQtyRows;
import cn.pribetra.app.entity.learn.FreeExamMany;
import cn.pribetra.app.entity.learn.FreeExamManyBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.ClickThrottle;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.SwipeRefreshStyler;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import app.model2.ShowProgressEvent;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import app.ui.widget.EmptyStateHelper;

/**
 * Implements both listener interfaces so the swipe layout and the adapter call straight back into
 * this activity.
 */
public class FreeCourseManyDetails extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener{
    @BindView(R.id.img_back)
    ImageView imgBack;

    @BindView(R.id.tv_ac_name)
    TextView tvAcName;
    @BindView(R.id.recycler)
    RecyclerView recycler;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout refreshLayout;


    /**
     * Shown in the title bar unless a render-config override for bar_title is non-blank.
     */
    private String chapterName;

    @BindView(R.id.rl_free_empty)
    View rlFreeEmpty;
    @BindView(R.id.rl_free_netfail)
    View rlFreeNetfail;
    private FreeLearnManyAdapter adapter;
    /**
     * Cleared on each successful response, before fresh lists are handed to the adapter through
     * setNewData.
     */
    private List<MultiItemEntity> items;
    /**
     * Read again from preferences on every load, so a login made while this page stays open is
     * picked up by the next refresh or retry.
     */
    private String userId;
    private String courseId;
    private String chapterId;
    /**
     * The default of 1 is overwritten in initUiAndListener by Bundle.getInt, which yields 0 when
     * the extra is absent.
     */
    private int chapterType = 1;


    /**
     * The extra keys must match those read in initUiAndListener; id is stored as course_chapter_id
     * and name as choose_chapter_name.
     */
    public static void start(Context context, String courseId, String id, int chapterType, String name) {
        Intent intent = new Intent(context, FreeCourseManyDetails.class);
        intent.putExtra("course_id", courseId);
        intent.putExtra("course_chapter_id", id);
        intent.putExtra("course_chapter_type", chapterType);
        intent.putExtra("choose_chapter_name", name);
        context.startActivity(intent);
    }


    @Override
    public String getActivityTitle() {
        return "免费习题列表";
    }

    @Override
    protected void initUiAndListener() {
        final Bundle args = getPageArguments();
        // With no extras at all, an empty state whose button closes the page is shown and all
        // wiring is skipped; net() tests the same condition, so no request is made either.
        if (args.isEmpty()) {
            EmptyStateHelper.showEmptyState(this, R.string.copy_page_args_missing, 0, R.string.copy_state_back,
                    v -> onArgsMissingBack(v));
            return;
        }

        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        chapterType = args.getInt("course_chapter_type");
        courseId = args.getString("course_id");
        chapterId = args.getString("course_chapter_id");
        chapterName = args.getString("choose_chapter_name");
        items = new ArrayList<>();
        adapter = new FreeLearnManyAdapter(items, mContext);
        recycler.setAdapter(adapter);
        SwipeRefreshStyler.setRefreshingWithMainColor(refreshLayout);
        refreshLayout.setRefreshing(false);
        refreshLayout.setOnRefreshListener(this);
        // Load-more is bound to this recycler; each request reloads the full list through
        // onLoadMoreRequested.
        adapter.setOnLoadMoreListener(this, recycler);


        tvAcName.setText(chapterName);
        {
            // A null or whitespace-only override keeps the chapter name; any other value replaces
            // it.
            String ov = RenderConfigProvider.copyOverride(this, "FreeCourseManyDetails", "bar_title");
            if (ov != null && ov.trim().length() > 0) {
                tvAcName.setText(ov);
            }
        }


        imgBack.setOnClickListener(v -> onImgBackClick(v));

    }

    private void onArgsMissingBack(View v) {

        finish();
    }

    private void onImgBackClick(View v) {
                    finish();
    }
    /**
     * Turns the failure panel into a login prompt: it hides the empty panel and the list, writes
     * the login copy into the panel's first TextView, hides every other TextView inside it, and
     * makes a tap open the login page. An exception inside is only logged, and the dialog and
     * spinner are stopped in either case.
     */
    private void showLoginRequired() {
        try {
            android.util.Log.i("FreeCourseManyDetails", "未登录 → 登录引导（N7 修复路径）");

            if (rlFreeNetfail != null) {
                rlFreeNetfail.setVisibility(View.VISIBLE);
            }
            View rlFreeEmptyV = findViewById(R.id.rl_free_empty);
            if (rlFreeEmptyV != null) rlFreeEmptyV.setVisibility(View.GONE);
            View recyclerV = findViewById(R.id.recycler);
            if (recyclerV != null) recyclerV.setVisibility(View.GONE);

            final TextView tv_fc_need_login = findFirstTextView(rlFreeNetfail);
            if (tv_fc_need_login != null) {

                RenderConfigProvider.bindCopy(tv_fc_need_login, this, "FreeCourseManyDetails", "view.tv_fc_need_login", getString(R.string.view_chain_login_first));

                hideTextViewsExcept(rlFreeNetfail, tv_fc_need_login);

                // Posting repeats the visibility and copy binding after the current message, so a
                // change made to this view later in the same pass is overwritten.
                tv_fc_need_login.post(new Runnable() {
                    public void run() {
                        try {
                            tv_fc_need_login.setVisibility(View.VISIBLE);

                            RenderConfigProvider.bindCopy(tv_fc_need_login, FreeCourseManyDetails.this, "FreeCourseManyDetails", "view.tv_fc_need_login", getString(R.string.view_chain_login_first));

                        } catch (Throwable ignored) {
                            LogUtils.logIgnored(ignored);
                        }
                    }
                });
            }

            if (rlFreeNetfail != null) {
                // setOnClickListener replaces the retry listener installed by the view binding, so
                // while the prompt is up a tap opens login instead of calling onNetfailClick.
                rlFreeNetfail.setOnClickListener(v -> {
                    try {
                        Intent it = new Intent(mContext, LoginActivity.class);
                        startActivity(it);
                    } catch (Throwable ignored2) {
                        LogUtils.logIgnored(ignored2);
                    }
                });
            }

        } catch (Throwable ignored) {
    LogUtils.logIgnored(ignored);
        }
        if (loadDialog != null) {
            LoadingDialogs.dismiss(loadDialog);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }    private void showNetError() {
        try {
            if (rlFreeNetfail != null) {
                rlFreeNetfail.setVisibility(View.VISIBLE);
            }
            View rlFreeEmptyV = findViewById(R.id.rl_free_empty);
            if (rlFreeEmptyV != null) rlFreeEmptyV.setVisibility(View.GONE);
            View recyclerV = findViewById(R.id.recycler);
            if (recyclerV != null) recyclerV.setVisibility(View.GONE);

            final TextView tv_fc_need_ctx = findFirstTextView(rlFreeNetfail);
            if (tv_fc_need_ctx != null) {
                tv_fc_need_ctx.setText(getString(R.string.copy_exam_need_context));
            }

            if (rlFreeNetfail != null) {
                // This also replaces the retry listener from the view binding.
                rlFreeNetfail.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

        } catch (Throwable ignored) {
    LogUtils.logIgnored(ignored);
        }
        if (loadDialog != null) {
            LoadingDialogs.dismiss(loadDialog);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * 深度优先查找 root 下的第一个 TextView（root 本身也算）。
     */
    private static TextView findFirstTextView(View root) {
        // Depth-first in child order, so a TextView nested inside an earlier child wins over a
        // direct TextView child that comes later.
        if (root == null) return null;
        if (root instanceof TextView) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView tv = findFirstTextView(g.getChildAt(i));
                if (tv != null) return tv;
            }
        }
        return null;
    }

    private Bundle getPageArguments() {
        // Never returns null: a missing intent or missing extras yield an empty Bundle, which
        // callers read as no arguments.
        Intent intent = getIntent();
        Bundle args = intent == null ? null : intent.getExtras();
        return args == null ? new Bundle() : args;
    }

    private void hideTextViewsExcept(View root, View keep) {
        // A root that is not a ViewGroup is left alone, and the root itself is never hidden; only
        // descendant TextViews other than keep are set to GONE.
        if (!(root instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == null || child == keep) {
                continue;
            }
            if (child instanceof TextView) {
                child.setVisibility(View.GONE);
            } else if (child instanceof ViewGroup) {
                hideTextViewsExcept(child, keep);
            }
        }
    }

    /**
     * Unlike showNetError, this leaves the list's visibility and the panel's click listener as
     * they are.
     */
    private void showNetFailure() {
        rlFreeNetfail.setVisibility(View.VISIBLE);
        rlFreeEmpty.setVisibility(View.GONE);
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }
    /**
     * Only the two panels are hidden; the list keeps whatever visibility earlier code gave it.
     */
    private void showContent() {
        rlFreeEmpty.setVisibility(View.GONE);
        rlFreeNetfail.setVisibility(View.GONE);
    }



    private void showEmpty() {
        rlFreeEmpty.setVisibility(View.VISIBLE);
        rlFreeNetfail.setVisibility(View.GONE);
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void net() {
        // Same guard as in initUiAndListener, so a page opened without extras never loads.
        if (getPageArguments().isEmpty()) {
            return;
        }
        loadExamData();
    }

    private void loadExamData() {
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // The login check runs first, so with no stored user the login prompt appears even when
        // the ids are also blank.
        if (userId == null || userId.isEmpty()) {
            showLoginRequired();
            return;
        }
        // isBlank trims first, so an id of only spaces counts as missing.
        if (isBlank(courseId) || isBlank(chapterId)) {
            Log.w("FreeCourse", "缺少上下文，不发请求：courseId=" + courseId + " chapterId=" + chapterId);
            showNetError();
            return;
        }

        // Work runs on the IO scheduler and results arrive on the main thread; onSubscribe passes
        // the subscription to addDisposables.
        ApiClients.getIpService()
                .queryExamMany(userId, chapterId, courseId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<FreeExamManyBean>() {
                    @Override
                    public void onSuccess(FreeExamManyBean data) {
                        items.clear();
                        if (data == null || data.getLstExamChapter() == null
                                || data.getLstExamChapter().isEmpty()) {
                            adapter.setNewData(new ArrayList<MultiItemEntity>());
                            adapter.loadMoreComplete();
                            showEmpty();
                            return;
                        }

                        ArrayList<MultiItemEntity> itemList = buildChapterItems(data.getLstExamChapter());

                        // buildChapterItems can drop every chapter, so an empty result is handled
                        // the same way as an empty response.
                        if (itemList.isEmpty()) {
                            adapter.setNewData(new ArrayList<MultiItemEntity>());
                            adapter.loadMoreComplete();
                            showEmpty();
                            return;
                        }

                        adapter.setNewData(itemList);
                        // All chapters arrive in one response, so paging is ended right after the
                        // data is set.
                        adapter.loadMoreEnd(true);
                        adapter.loadMoreComplete();
                        showContent();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        showNetFailure();
                    }

                    @Override
                    public void onFinal() {
                        // Stops the refresh spinner and dismisses the loading dialog on this
                        // subscription's final callback.
                        super.onFinal();
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                        LoadingDialogs.dismiss(loadDialog);
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        super.onNetError(code, msg);
                        // Code 40009 gets only the base handling; every other code also shows the
                        // failure panel.
                        if (code != 40009) {
                            showNetFailure();
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }
                });
    }

    /**
     * A chapter is kept only when it is non-null, its total count passes ZeroQtyRows.keepQty, and
     * at least one non-null child passes the same test. Example: with three children where keepQty
     * rejects only the middle one, two are attached and only the second gets setOver(true).
     */
    public ArrayList<MultiItemEntity> buildChapterItems(List<FreeExamMany> chapterBeans) {
        ArrayList<MultiItemEntity> itemList = new ArrayList<>();
        for (int i = 0; i < chapterBeans.size(); i++) {
            FreeExamMany bean = chapterBeans.get(i);
            if (bean == null || !ZeroQtyRows.keepQty(bean.getAllQuestionNum())) {
                continue;
            }
            ArrayList<FreeExamMany.UserExamsBean> visibleChildren = new ArrayList<>();
            if (bean.getUserExams() != null) {
                for (FreeExamMany.UserExamsBean child : bean.getUserExams()) {
                    if (child != null && ZeroQtyRows.keepQty(child.getQuestionNum())) {
                        visibleChildren.add(child);
                    }
                }
            }
            if (visibleChildren.isEmpty()) {
                continue;
            }
            for (int j = 0; j < visibleChildren.size(); j++) {
                // Only the last kept child is flagged over; with one child, that child is both
                // first and last.
                visibleChildren.get(j).setOver(j == visibleChildren.size() - 1);
                bean.addSubItem(visibleChildren.get(j));
            }
            itemList.add(bean);
        }
        return itemList;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    @Override
    public void onRefresh() {
        // Resets the page counter from the base class, then reloads the whole chapter list.
        pageNo = 1;
        loadExamData();
    }



    @OnClick(R.id.rl_free_netfail)
    public void onNetfailClick(View view) {
        // ClickThrottle drops rapid repeats on top of the binding's debouncing listener.
        if (!ClickThrottle.allowAction()) {
            return;
        }
        showContent();
        // net() returns silently when the page has no extras, so the panels stay hidden in that
        // case.
        net();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_free_course;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }



    @Subscribe(threadMode = ThreadMode.MainThread)
    public void showProgress(ShowProgressEvent event) {
        // Each ShowProgressEvent, delivered on the main thread, replaces loadDialog with a newly
        // shown dialog.
        loadDialog = LoadingDialogs.show(this);
    }

    @Override
    public void onLoadMoreRequested() {
        loadExamData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dismisses a loading dialog that was still showing when the page returned to the
        // foreground.
        if (loadDialog != null && loadDialog.isShowing()) {
            LoadingDialogs.dismiss(loadDialog);

        }
    }
}
