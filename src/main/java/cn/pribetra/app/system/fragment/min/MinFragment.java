/*
 * Builds the personal-center tab: setup fills the VIP, study, task, coin and feature grids from
 * server render config, falling back to built-in defaults, then attaches click handlers and starts
 * loading the course list, coin balance and study stats. Most handlers first re-read "user_id"
 * from AppPreferences into the shared userId field; an empty value means guest and sends the user
 * to LoginActivity. Each grid tile carries a route key, and dispatchMineAction resolves it either
 * by clicking the on-page view whose id has that name or by opening an activity directly. onStart
 * and onHiddenChanged refresh the header, balance and data, while onResume refreshes the subject
 * name, group counts and feature-card visibility. The task list, coin flow and coin record dialogs
 * are built in code and filled asynchronously by Rx observers, showing a loading line until data
 * arrives.
 */
package cn.pribetra.app.system.fragment.min;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.UserCourseAdapter;
import cn.pribetra.app.container.GenericPageActivity;
import cn.pribetra.app.container.NewbieGiftPopup;
import cn.pribetra.app.container.PageRenderParser;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.SceneConfig;
import cn.pribetra.app.container.ScenesConfig;
import cn.pribetra.app.container.ToolCenter;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.container.VipTouch;
import cn.pribetra.app.container.layout.LayoutApplier;
import cn.pribetra.app.container.page.BlockGrid;
import cn.pribetra.app.container.page.PageShell;
import cn.pribetra.app.container.scope.ScopeSources;
import cn.pribetra.app.container.switches.AiSurface;
import cn.pribetra.app.entity.learn.CoinBalanceBean;
import cn.pribetra.app.entity.learn.CoinExchangeBean;
import cn.pribetra.app.entity.learn.CoinTransactionBean;
import cn.pribetra.app.entity.learn.LearnReportBean;
import cn.pribetra.app.entity.learn.TaskBean;
import cn.pribetra.app.entity.learn.UserCourseBean;
import cn.pribetra.app.entity.min.CustomerService;
import cn.pribetra.app.entity.min.UserInfoBean;
import cn.pribetra.app.layer.LayerNavigator;
import cn.pribetra.app.layer.LayerPageActivity;
import cn.pribetra.app.system.activity.base.ActivityCenterActivity;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.dlzone.DownloadZoneActivity;
import cn.pribetra.app.system.activity.home.MyPackageActivity;
import cn.pribetra.app.system.activity.info.BundleMineActivity;
import cn.pribetra.app.system.activity.info.DailyQuoteActivity;
import cn.pribetra.app.system.activity.info.MemberBenefitV8Activity;
import cn.pribetra.app.system.activity.info.MemberGrowthV8Activity;
import cn.pribetra.app.system.activity.info.MemberLevelActivity;
import cn.pribetra.app.system.activity.info.MemberSettingV8Activity;
import cn.pribetra.app.system.activity.info.MemberTicketV8Activity;
import cn.pribetra.app.system.activity.learn.AchievementWallActivity;
import cn.pribetra.app.system.activity.learn.AlarmSettingActivity;
import cn.pribetra.app.system.activity.learn.AnalyzeDocActivity;
import cn.pribetra.app.system.activity.learn.BedtimeActivity;
import cn.pribetra.app.system.activity.learn.CardsActivity;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;
import cn.pribetra.app.system.activity.learn.CollectCourseActivity;
import cn.pribetra.app.system.activity.learn.CollectExercisesActivity;
import cn.pribetra.app.system.activity.learn.EraseMarksActivity;
import cn.pribetra.app.system.activity.learn.ErrorExercisesActivity;
import cn.pribetra.app.system.activity.learn.GuardianDailyReportActivity;
import cn.pribetra.app.system.activity.learn.LearnDetailsActivity;
import cn.pribetra.app.system.activity.learn.LearnReportActivity;
import cn.pribetra.app.system.activity.learn.LevelMapActivity;
import cn.pribetra.app.system.activity.learn.MyCourseActivity;
import cn.pribetra.app.system.activity.learn.OfflineVideoActivity;
import cn.pribetra.app.system.activity.learn.PkActivity;
import cn.pribetra.app.system.activity.learn.PomodoroActivity;
import cn.pribetra.app.system.activity.learn.SearchByPhotoActivity;
import cn.pribetra.app.system.activity.learn.StreakSigninActivity;
import cn.pribetra.app.system.activity.learn.TeamActivity;
import cn.pribetra.app.system.activity.learn.UploadDocActivity;
import cn.pribetra.app.system.activity.learn.UserInfoActivity;
import cn.pribetra.app.system.activity.learn.WrongGroupSpecialActivity;
import cn.pribetra.app.system.activity.login.ChooseSubjectActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.system.activity.min.InviteActivity;
import cn.pribetra.app.system.activity.min.MessageCenterActivity;
import cn.pribetra.app.system.activity.min.MySettingActivity;
import cn.pribetra.app.system.activity.nurse.NurseExamBankActivity;
import cn.pribetra.app.system.activity.nurse.NurseWorkbenchActivity;
import cn.pribetra.app.system.activity.perm.CoinWalletActivity;
import cn.pribetra.app.system.activity.perm.CouponListActivity;
import cn.pribetra.app.system.activity.perm.ExchangeStoreActivity;
import cn.pribetra.app.system.activity.perm.Perm930Gate;
import cn.pribetra.app.system.activity.perm.TaskCenterActivity;
import cn.pribetra.app.system.activity.upzone.MyAssetsActivity;
import cn.pribetra.app.uilts.AppContextHolder;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.GlassToast;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.LocalAvatarFile;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.UserAgreementManager;
import cn.pribetra.app.view.mindownload.LoadDownService;
import cn.pribetra.app.view.mindownload.VideoLoadDownBean;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.chad.library.adapter.base.BaseQuickAdapter;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import base.BaseFragment;

import com.bumptech.glide.request.RequestOptions;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.ui.widget.CircleCropTransform;

import org.json.JSONObject;
import org.litepal.LitePal;

//我的标签
public class MinFragment extends BaseFragment {
    /**
     * Views injected by ButterKnife from fragment_min; setupViews null-checks each of these before
     * attaching its click handler, so an id missing from the layout only leaves that entry inert.
     */
    @BindView(R.id.gi_sign)
    View giSign;
    @BindView(R.id.li_achievement)
    View liAchievement;
    @BindView(R.id.li_coin_flow)
    View liCoinFlow;
    @BindView(R.id.li_daily_quote)
    View liDailyQuote;
    @BindView(R.id.li_exchange_store)
    View liExchangeStore;
    @BindView(R.id.li_invoice)
    View liInvoice;
    @BindView(R.id.li_my_course)
    View liMyCourse;
    @BindView(R.id.li_my_download)
    View liMyDownload;
    @BindView(R.id.li_share_friend)
    View liShareFriend;
    @BindView(R.id.li_task_center)
    View liTaskCenter;

    /**
     * Header name text; bindUserHeader writes either the nickname, a hash-picked default name, or
     * the guest label here.
     */
    @BindView(R.id.tv_user_name)
    TextView tvUserName;

    /**
     * Header hint line; bindUserHeader hides it for logged-in users, shows it for guests, and
     * binds its copy under a different config key in each case.
     */
    @BindView(R.id.tv_user_hint)
    TextView tvUserHint;

    @BindView(R.id.tv_collect_course)
    TextView tvCollectCourse;
    @BindView(R.id.tv_collect_exercises)
    TextView tvCollectExercises;
    @BindView(R.id.tv_error_set)
    TextView tvErrorSet;
    @BindView(R.id.tv_offline_video)
    TextView tvOfflineVideo;
    /**
     * Avatar image that Glide loads into with a circular crop; onViewClicked treats taps here like
     * taps on the name or hint.
     */
    @BindView(R.id.img_user_avatar)
    ImageView mUserAvatar;
    @BindView(R.id.img_user_info)
    ImageView mUserInfo;
    /**
     * Avatar URL read from preferences by bindUserHeader; it is the second choice after a local
     * avatar file.
     */
    private String userAvatar;
    /**
     * Nickname read from preferences by bindUserHeader; it decides both the displayed name and
     * which hint string is chosen.
     */
    private String userNickname;
    /**
     * Shared login key, refreshed from the "user_id" preference by most handlers; an empty string
     * means no user is logged in, and onViewClicked and bindUserHeader use whatever value was last
     * stored here.
     */
    String userId;
    HashMap<String, String> labelMap = new HashMap<>();
    @BindView(R.id.my_study_report)
    TextView rlLearnReport;

    /**
     * Study-stat text views filled by refreshStudyStats with study days, question count and
     * correct rate.
     */
    @BindView(R.id.tv_mine_days)
    TextView tvMineDays;
    @BindView(R.id.tv_mine_questions)
    TextView tvMineQuestions;
    @BindView(R.id.tv_mine_rate)
    TextView tvMineRate;
    /**
     * Container that buildNewFeatures clears and refills with rows of four feature tiles.
     */
    @BindView(R.id.ll_new_features)
    LinearLayout llNewFeatures;

    /**
     * 课程列表
     */
    private RecyclerView rlvMineHaveCourse;
    /**
     * Created in setupCourseList; loadMyCourses and showCourses return early while it is still
     * null, so the course list only works after setupViews has run.
     */
    private UserCourseAdapter mUserCourseAdapter;
    /**
     * Balance text; refreshCoinBalance writes the fetched balance or "--" for guests, and tapping
     * it opens the coin page.
     */
    @BindView(R.id.tv_my_coin_balance)
    TextView tvMyCoinBalance;
    @BindView(R.id.li_mine_report)
    View liMineReport;
    @BindView(R.id.li_study_plan)
    View liStudyPlan;
    @BindView(R.id.li_invite_friend)
    View liInviteFriend;
    /**
     * Header count of the feature grid; hidden when no feature passes the AiSurface filter.
     */
    @BindView(R.id.tv_new_features_count)
    TextView tvNewFeaturesCount;

    /**
     * Captured once when the fragment instance is created, so a later change of agreement state is
     * not reflected in this field.
     */
    boolean featureEnabled = UserAgreementManager.isAgreed();

    /**
     * Returns true only when the host is MainActivity and it reports five-tab mode; any other
     * host, or any throwable, yields false.
     */
    private boolean isInMainTab() {
        try {
            FragmentActivity act = getActivity();
            if (act instanceof MainActivity) {
                return ((MainActivity) act).isFiveTabMode();
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        return false;
    }

    /**
     * Hides the new-features card in five-tab mode and shows it otherwise; called from setupViews
     * and again on every resume, and a no-op before the view exists.
     */
    private void refreshNewFeaturesVisibility() {
        View root = getView();
        if (root == null) return;
        boolean fiveTab = isInMainTab();
        View card = root.findViewById(R.id.card_mine_new_features);
        if (card != null) card.setVisibility(fiveTab ? View.GONE : View.VISIBLE);
    }

    /**
     * Writes the count through a format string into the header whose id is given; a missing header
     * or a detached fragment (no context) skips it.
     */
    private void setGroupCount(View root, int headerId, int n) {
        TextView tv = root.findViewById(headerId);
        if (tv == null || getContext() == null) return;
        tv.setText(getContext().getString(R.string.copy_mine_group_count, n));
    }

    // 计数只算实际可见的入口
    private boolean isVisibleUnder(View v, View root) {
        while (v != null) {
            if (v.getVisibility() != View.VISIBLE) return false;
            if (v == root) return true;
            ViewParent p = v.getParent();
            v = (p instanceof View) ? (View) p : null;
        }
        return true;
    }

    /**
     * Counts ids that exist under root and are visible all the way up; ids absent from the layout
     * add nothing.
     */
    private int countVisibleIn(View root, int[] ids) {
        int n = 0;
        for (int id : ids) {
            View v = root.findViewById(id);
            if (v != null && isVisibleUnder(v, root)) n++;
        }
        return n;
    }

    /**
     * Counts tiles two levels down: container, then each row ViewGroup, then tiles. Only
     * LinearLayout tiles that pass isVisibleUnder are counted, so plain View fillers and
     * non-ViewGroup children of the container are skipped; a missing or non-ViewGroup container
     * gives 0.
     */
    private int countChildrenIn(View root, int containerId) {
        View c = root.findViewById(containerId);
        if (!(c instanceof ViewGroup)) return 0;
        ViewGroup vg = (ViewGroup) c;
        int n = 0;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                ViewGroup row = (ViewGroup) child;
                for (int j = 0; j < row.getChildCount(); j++) {
                    View tile = row.getChildAt(j);
                    if (tile instanceof LinearLayout && isVisibleUnder(tile, root)) n++;
                }
            }
        }
        return n;
    }

    /**
     * Refreshes the two group headers; setupViews calls it after the grids are built and onResume
     * calls it again, so counts follow visibility changes.
     */
    private void updateGroupCounts() {
        View root = getView();
        if (root == null || getContext() == null) return;
        try {
            // Study count checks four fixed layout views. Example: error set, favourite exercises
            // and report visible, study plan GONE, gives 3.
            int f1 = countVisibleIn(root, new int[]{R.id.tv_error_set, R.id.tv_collect_exercises,
                    R.id.my_study_report, R.id.li_study_plan});
            setGroupCount(root, R.id.tv_mine_group_study_count, f1);
            // Task count comes from the tiles actually placed in the task grid by
            // buildGridFromServer, so a server list with two kept cells shows 2.
            setGroupCount(root, R.id.tv_mine_group_task_count, countChildrenIn(root, R.id.ll_mine_task_grid));
        } catch (Throwable t) {
            Log.w("MinFragment", "updateGroupCounts failed: " + t);
        }
    }

    /**
     * Tab title is a fixed escaped string, not a string resource, so it does not follow localized
     * resources.
     */
    @Override
    public String getTabTitle() {
        return "\u4e2a\u4eba\u4e2d\u5fc3";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_min;
    }

    /**
     * Courses bound to the adapter: the first three when more exist, otherwise all of them;
     * showCourses rebuilds it on every load.
     */
    private final List<UserCourseBean> HomeCourses = new ArrayList<>();//展示最近学习的课程
    /**
     * Full course list, filled only when there are more than three courses; showAllCourses swaps
     * the adapter to it.
     */
    private final List<UserCourseBean> totalCourses = new ArrayList<>();//展示全部课程

    //弹窗
    private LinearLayout taskDialogLayout;
    /**
     * List area of the task dialog; null until the dialog has been built once, and loadTasks
     * returns immediately while it is null.
     */
    private LinearLayout taskListLayout;
    /**
     * Selected task tab key; starts as "daily", is updated by tab clicks, and loadTasks filters
     * tasks against it.
     */
    private String taskCategory = "daily";
    private AlertDialog taskDialog;
    /**
     * Recharge tile created by buildVipRightsGrid; setupViews attaches onCoinRechargeClick to it,
     * which only works because the grid is built earlier in setupViews.
     */
    View coinRechargeTile;

    /**
     * Builds the task dialog entirely in code: a tab row, a list area with a loading line, then
     * the dialog is shown and loadTasks fills the list. Guests are sent to login instead. It is
     * the fallback when the task layer page fails to open.
     */
    private void showTaskFilterDialog() {
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.equals("")) {
            startActivity(new Intent(activity, LoginActivity.class));
            return;
        }
        taskDialogLayout = new LinearLayout(activity);
        taskDialogLayout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted by screen density; at density 3.0 this is 48 px horizontally and 24 px
        // on top.
        int pad = (int) (activity.getResources().getDisplayMetrics().density * 16.0F);
        taskDialogLayout.setPadding(pad, pad / 2, pad, 0);

        LinearLayout tabRow = new LinearLayout(activity);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams tabRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
        tabRowParams.setMargins(0, 0, 0, dp(6));
        tabRow.setLayoutParams(tabRowParams);
        Map<String, TextView> tabViews = new HashMap<>();
        // Server tab labels keep insertion order in a LinkedHashMap, so keys (categories) and
        // values (names) convert to arrays with matching indexes.
        LinkedHashMap<String, String> tabs = RenderConfigProvider.keyedLabels(activity, "task_center");
        final String[] cats;
        final String[] names;
        if (tabs != null && !tabs.isEmpty()) {
            cats = tabs.keySet().toArray(new String[0]);
            names = tabs.values().toArray(new String[0]);
        } else {
            // Fallback arrays from UiLabels; the loop indexes names by the category index, so
            // names must be at least as long as cats.
            cats = UiLabels.taskCats();
            names = UiLabels.taskCatNames();
        }
        for (int i = 0; i < cats.length; i++) {
            final String cat = cats[i];
            TextView tv = new TextView(activity);
            tv.setText(names[i]);
            tv.setTextSize(14);
            tv.setGravity(android.view.Gravity.CENTER);
            tv.setPadding(0, dp(8), 0, dp(8));
            // Zero width with weight 1 makes all tabs share the row equally; three tabs each take
            // a third.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            tv.setLayoutParams(p);

            // Tab click stores its category, resets every tab to normal style, highlights itself
            // and reloads the list for that category.
            tv.setOnClickListener(v -> {
                taskCategory = cat;
                for (TextView other : tabViews.values()) {
                    other.setTextColor(activity.getResources().getColor(R.color.color_text_sub));
                    other.setTypeface(null, android.graphics.Typeface.NORMAL);
                }
                tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_brand_deep));
                tv.setTypeface(null, android.graphics.Typeface.BOLD);
                loadTasks();
            });
            // Map from category key to tab view, used by the click handler to reset styles and by
            // the initial highlight lookup.
            tabViews.put(cat, tv);
            tabRow.addView(tv);
        }
        // The "daily" tab is looked up by key here to set the initial highlight; if the tab
        // keys do not include it, no tab starts highlighted.
        TextView dailyTab = tabViews.get("daily");
        if (dailyTab != null) {
            dailyTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_brand_deep));
            dailyTab.setTypeface(null, android.graphics.Typeface.BOLD);
        }
        taskDialogLayout.addView(tabRow);
        //任务列表容器
        taskListLayout = new LinearLayout(activity);
        taskListLayout.setOrientation(LinearLayout.VERTICAL);
        taskDialogLayout.addView(taskListLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Placeholder shown until loadTasks replaces the list content.
        TextView loading = new TextView(activity);
        loading.setText(loading.getContext().getString(R.string.copy_java_min_fragment_020));
        loading.setTextColor(activity.getResources().getColor(R.color.color_text_aux));
        loading.setPadding(0, dp(8), 0, dp(8));
        taskListLayout.addView(loading);
        // The positive button has no listener, so it only closes the dialog.
        taskDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.copy_java_min_fragment_078)
                .setView(taskDialogLayout)
                .setPositiveButton(R.string.copy_java_min_fragment_079, null)
                .show();
        // Runs after show so the first task request fills the already visible list.
        loadTasks();
    }

    /**
     * Converts dp to px by density and truncates toward zero; dp(6) at density 2.75 gives 16 px
     * (16.5 truncated). Needs the host activity.
     */
    final int dp(int v) {
        return (int) (v * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Replaces the list with a loading line, fetches all tasks for userId, filters them by
     * taskCategory on the client and rebuilds one row per task. Both an empty response and an
     * empty filtered result show a hint line, each with its own string.
     */
    private void loadTasks() {
        if (taskListLayout == null || activity == null) return;
        taskListLayout.removeAllViews();
        TextView loading = new TextView(activity);
        loading.setText(loading.getContext().getString(R.string.copy_java_min_fragment_021));
        loading.setTextColor(activity.getResources().getColor(R.color.color_text_aux));
        loading.setPadding(0, dp(8), 0, dp(8));
        taskListLayout.addView(loading);
        // Uses the userId stored by showTaskFilterDialog; each tab click issues a fresh request
        // rather than reusing the last response.
        ApiClients.getInstance().getTasks(userId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<List<TaskBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(List<TaskBean> list) {
                        // Checked again because the callback arrives later than the request.
                        if (taskListLayout == null) return;
                        taskListLayout.removeAllViews();
                        if (list == null || list.isEmpty()) {
                            TextView hint = new TextView(activity);
                            hint.setText(hint.getContext().getString(R.string.copy_java_min_fragment_022));
                            hint.setTextColor(activity.getResources().getColor(R.color.color_text_aux));
                            hint.setPadding(0, dp(8), 0, dp(8));
                            taskListLayout.addView(hint);
                            return;
                        }
                        List<TaskBean> filtered = new ArrayList<>();
                        // Tasks without a category appear under every tab; others only under their
                        // own. Example: on "daily", a "weekly" task is dropped and one with null
                        // category is kept.
                        for (TaskBean t : list) {
                            if (t.getCategory() == null || t.getCategory().isEmpty() || taskCategory.equals(t.getCategory()))
                                filtered.add(t);
                        }
                        if (filtered.isEmpty()) {
                            TextView hint = new TextView(activity);
                            hint.setText(hint.getContext().getString(R.string.copy_java_min_fragment_023));
                            hint.setTextColor(activity.getResources().getColor(R.color.color_text_aux));
                            hint.setPadding(0, dp(8), 0, dp(8));
                            taskListLayout.addView(hint);
                            return;
                        }
                        for (TaskBean bean : filtered) {
                            LinearLayout item = new LinearLayout(activity);
                            item.setOrientation(LinearLayout.HORIZONTAL);
                            item.setGravity(android.view.Gravity.CENTER_VERTICAL);
                            item.setPadding(dp(12), dp(12), dp(12), dp(12));
                            GradientDrawable cardBg = new GradientDrawable();
                            cardBg.setCornerRadius(dp(12));
                            cardBg.setColor(activity.getResources().getColor(R.color.color_brand_soft));
                            cardBg.setStroke(dp(1), activity.getResources().getColor(R.color.color_raise_a_line));
                            item.setBackground(cardBg);
                            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            ip.setMargins(0, 0, 0, dp(10));
                            item.setLayoutParams(ip);
                            ImageView icon = new ImageView(activity);
                            // Icon chosen by task code; a null code becomes "" and, like any
                            // unknown code, keeps the default book icon.
                            String k = (bean.getTaskCode() == null) ? "" : bean.getTaskCode();
                            int ic = R.drawable.ic_task_book_v2;
                            if ("sign".equals(k) || "checkin".equals(k))
                                ic = R.drawable.ic_task_calendar_v2;
                            else if ("daily".equals(k) || "batch50".equals(k) || "report".equals(k))
                                ic = R.drawable.ic_task_chart_v2;
                            else if ("first20".equals(k))
                                ic = R.drawable.ic_task_target_v2;
                            else if ("wrong".equals(k))
                                ic = R.drawable.ic_task_refresh_v2;
                            else if ("correct".equals(k) || "cloze".equals(k))
                                ic = R.drawable.ic_task_pen_v2;
                            else if ("first_collect".equals(k))
                                ic = R.drawable.ic_task_star_v2;
                            else if ("first_exam".equals(k))
                                ic = R.drawable.ic_task_doc_v2;
                            else if ("invite".equals(k) || "profile".equals(k))
                                ic = R.drawable.ic_task_user_v2;
                            else if ("share".equals(k))
                                ic = R.drawable.ic_task_share_v2;
                            else if ("invite_pay".equals(k))
                                ic = R.drawable.ic_task_diamond_v2;
                            else if ("exam".equals(k) || "recite".equals(k))
                                ic = R.drawable.ic_task_book_v2;
                            icon.setImageResource(ic);
                            icon.setBackgroundResource(R.drawable.bg_well_v2);
                            // Icon size and padding come from LayoutApplier values in dp,
                            // converted to px here.
                            icon.setPadding(dp(LayoutApplier.tilePaddingDp()), dp(LayoutApplier.tilePaddingDp()), dp(LayoutApplier.tilePaddingDp()), dp(LayoutApplier.tilePaddingDp()));
                            LinearLayout.LayoutParams iconP = new LinearLayout.LayoutParams(dp(LayoutApplier.tileDp()), dp(LayoutApplier.tileDp()));
                            item.addView(icon, iconP);
                            TextView info = new TextView(activity);
                            // Title is the task name, or the task code when the name is null, with
                            // HTML removed; if both are null the title is "".
                            String label = stripHtml((bean.getTaskName() == null) ? bean.getTaskCode() : bean.getTaskName());
                            // Reward line built from fixed escaped text around the coin count; the
                            // daily-limit suffix is added only when the limit is above 1, so limit
                            // 3 adds it and limit 1 does not.
                            String rewardDesc = "\u5956\u52b1 " + bean.getRewardCoin() + " \u5b66\u5e01" + (bean.getDailyLimit() > 1 ? " \u00b7 \u6bcf\u65e5" + bean.getDailyLimit() + "\u6b21" : "");
                            SpannableString sp = new SpannableString(label + "\n" + rewardDesc);
                            // Bold applies only to the title characters before the newline,
                            // leaving the reward line regular.
                            sp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, label.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                            info.setText(sp);
                            info.setTextSize(14);
                            info.setTextColor(activity.getResources().getColor(R.color.color_text_main));
                            info.setLineSpacing(dp(3), 1f);
                            info.setPadding(dp(10), 0, 0, 0);
                            item.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                            Button btn = new Button(activity);
                            // A task counts as done either when the server says so or when
                            // TaskClaimer records a claim for today, and either case shows a
                            // disabled button.
                            boolean claimedToday = cn.pribetra.app.container.TaskClaimer.isClaimedToday(activity, bean.getTaskCode());
                            if (bean.isDone() || claimedToday) {
                                btn.setText(btn.getContext().getString(R.string.copy_java_min_fragment_024));
                                btn.setTextColor(activity.getResources().getColor(R.color.color_text_sub));
                                btn.setBackgroundResource(R.drawable.bg_chip_normal);
                                btn.setEnabled(false);
                            } else {
                                btn.setText(btn.getContext().getString(R.string.copy_java_min_fragment_025));
                                btn.setTextColor(activity.getResources().getColor(R.color.white));
                                btn.setBackgroundResource(R.drawable.bg_chip_selected);
                                // Passes the button so the claim callbacks can restyle it.
                                btn.setOnClickListener(v -> claimTask(bean.getTaskCode(), label, btn));
                            }
                            btn.setTextSize(13);
                            btn.setPadding(dp(14), 0, dp(14), 0);
                            item.addView(btn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(34)));
                            taskListLayout.addView(item);
                        }
                    }

                    @Override
                    public void onFinal() {
                    }
                });
    }

    /**
     * Greys and disables the button before the request to stop repeated taps. On success it
     * reloads the balance and rebuilds the whole list; on already-claimed it keeps the button
     * disabled with new text; on failure it restores the active style so the user can retry.
     */
    private void claimTask(String code, String label, Button btn) {
        if (btn != null) {
            btn.setEnabled(false);
            btn.setBackgroundResource(R.drawable.bg_chip_normal);
            btn.setTextColor(activity.getResources().getColor(R.color.color_text_sub));
        }
        // The 0 argument is passed through to TaskClaimer unchanged.
        cn.pribetra.app.container.TaskClaimer.claim(activity, code, 0, new cn.pribetra.app.container.TaskClaimer.Callback() {
            @Override
            public void onSuccess(int reward) {
                Toast.makeText(activity, activity.getString(R.string.copy_task_claim_ok), Toast.LENGTH_SHORT).show();
                refreshCoinBalance();
                loadTasks();
            }

            @Override
            public void onAlreadyClaimed() {
                if (btn != null) {
                    btn.setEnabled(false);
                    btn.setText(activity.getString(R.string.copy_java_min_fragment_026));
                    btn.setTextColor(activity.getResources().getColor(R.color.color_text_sub));
                    btn.setBackgroundResource(R.drawable.bg_chip_normal);
                }
                Toast.makeText(activity, activity.getString(R.string.copy_java_min_fragment_058), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail(String msg) {
                if (btn != null) {
                    btn.setEnabled(true);
                    btn.setBackgroundResource(R.drawable.bg_chip_selected);
                    btn.setTextColor(activity.getResources().getColor(R.color.white));
                }
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 会员权益宫格：优先取下发配置，取不到则用本地默认六项
    private void buildVipRightsGrid() {
        // Fills the VIP grid, then appends the separate VIP-center and recharge tiles to their own
        // hosts; any throwable aborts the rest and is logged. setupViews depends on this running
        // first because later lookups find the tiles it creates by id.
        View root = getView();
        if (root == null) return;
        try {
            // Member level row is bound first; bindMemberLevel has its own error handling, so its
            // failures do not stop the grid.
            bindMemberLevel(root);

            // Four parallel fallback arrays indexed together; keys and routes are identical, so
            // each default tile routes to its own key in dispatchMineAction.
            String[] fbKeys = {"member_ticket", "bundle_mine", "member_order", "level_growth", "member_rights",
                    "member_setting"};
            int[] fbLabels = {R.string.my_vip_ticket_row, R.string.my_vip_bundle_row, R.string.copy_mine_my_order,
                    R.string.my_vip_level_row, R.string.my_vip_rights_row, R.string.my_vip_setting_row};
            int[] fbIcon = {R.drawable.ops_icon_vip_asset_package, R.drawable.ops_icon_vip_asset_class,
                    R.drawable.ops_icon_vip_asset_order, R.drawable.ic_vip_crown_v2,
                    R.drawable.ops_icon_vip_rights_report, R.drawable.ops_icon_activity_rule};
            String[] fbRoute = {"member_ticket", "bundle_mine", "member_order", "level_growth", "member_rights", "member_setting"};

            LinearLayout grid = (LinearLayout) root.findViewById(R.id.ll_mine_vip_rights_grid);
            if (grid != null) {
                List<String[]> defs = new ArrayList<>();
                List<Integer> iconList = new ArrayList<>();
                List<String> routeList = new ArrayList<>();

                boolean got = false;
                try {
                    // Server cells for the "module_vip" zone, in server order.
                    LinkedHashMap<String, JSONObject> cells =
                            RenderConfigProvider.keyedCells(getContext(), "mine_page", "module_vip");
                    if (cells != null && !cells.isEmpty()) {
                        for (String ck : cells.keySet()) {
                            JSONObject cell = cells.get(ck);
                            String label = cell == null ? null : cell.optString("label", null);
                            // Cells without a label are dropped and take no slot in the grid.
                            if (label == null || label.isEmpty()) continue;
                            // Only three known keys have a built-in route; any other key gets ""
                            // unless the cell supplies its own entryCode.
                            String ec = entryCodeFor(
                                    new String[][]{{"vip_center", "", "vip_center"},
                                            {"vip_order", "", "li_my_order"},
                                            {"vip_product", "", "li_product_center"}}, ck);
                            String overrideEc = cell.optString("entryCode", null);
                            if (overrideEc != null && !overrideEc.isEmpty()) ec = overrideEc;
                            // Known keys get their matching icon; an unknown key falls back to the
                            // first icon in the list (the crown).
                            int iconRes = iconFor(
                                    new String[][]{{"vip_center", "", ""},
                                            {"vip_order", "", ""},
                                            {"vip_product", "", ""}},
                                    new int[]{R.drawable.ic_sem_crown_gold_v2, R.drawable.ops_icon_vip_asset_order,
                                            R.drawable.ops_icon_vip_asset_package}, ck);
                            String icon = cell.optString("icon", null);
                            // Named icons are resolved through ScenesConfig and replace the
                            // default only when that returns a positive resource id; URL icons are
                            // ignored, so the default stays.
                            if (icon != null && !icon.isEmpty()
                                    && !(icon.startsWith("http://") || icon.startsWith("https://"))) {
                                int ri = ScenesConfig.iconOf(icon);
                                if (ri > 0) iconRes = ri;
                            }
                            // The third field stores the position in iconList and routeList as
                            // text; the third kept cell gets "2", and the cell factory parses it
                            // back.
                            defs.add(new String[]{ck, label, String.valueOf(iconList.size())});
                            iconList.add(iconRes);
                            routeList.add(ec == null ? "" : ec);
                        }
                        // Config counts as received only if at least one cell survived filtering;
                        // otherwise the six defaults are used.
                        got = !defs.isEmpty();
                    }
                } catch (Throwable t) {
                    LogUtils.logIgnored(t);
                }
                if (!got) {
                    // Fixed loop of six matching the fallback arrays; the bounds checks guard the
                    // parallel arrays.
                    for (int i = 0; i < 6; i++) {
                        defs.add(new String[]{fbKeys[i], getString(fbLabels[i]), String.valueOf(i)});
                        iconList.add(i < fbIcon.length ? fbIcon[i] : 0);
                        routeList.add(i < fbRoute.length ? fbRoute[i] : "");
                    }
                }

                BlockGrid.fillStandard(getContext(), grid, defs, 3, 8,
                        new BlockGrid.CellFactory() {
                            @Override
                            public View cell(Context ctx, int i, String[] def) {
                                // A value that cannot be parsed leaves index 0, so the tile uses
                                // the first icon and route.
                                int ix = 0;
                                try {
                                    ix = Integer.parseInt(def[2]);
                                } catch (Throwable ignored) {
                                }
                                View tile = ToolCenter.buildTileRes(ctx, def[1], def[0], "mine_page",
                                        ix >= 0 && ix < iconList.size() ? iconList.get(ix) : 0, null);
                                // Gives the three VIP keys fixed view ids so setupViews and
                                // bindMineShortcuts can find these tiles; those later listeners
                                // replace the route listener set here.
                                assignVipViewId(tile, def[0]);
                                String route = (ix >= 0 && ix < routeList.size()) ? routeList.get(ix) : "";
                                if (route != null && !route.isEmpty()) {
                                    String rk = route;
                                    // Copied into an effectively final local so the lambda can
                                    // capture it; tiles with an empty route get no click handler.
                                    tile.setOnClickListener(v -> dispatchMineAction(v, rk));
                                }
                                return tile;
                            }
                        });
            }

            LinearLayout centerHost = (LinearLayout) root.findViewById(R.id.ll_vip_center_cell);
            if (centerHost != null) {
                View center = ToolCenter.buildTileRes(getContext(),
                        getString(R.string.copy_mine_vip_center), "vip_center", "mine_page",
                        R.drawable.ic_sem_crown_gold_v2, null);
                // The tv_vip_center id lets setupViews find this tile and attach onVipCenterClick.
                center.setId(R.id.tv_vip_center);
                centerHost.addView(center);
            }
            LinearLayout rechHost = (LinearLayout) root.findViewById(R.id.ll_coin_recharge_cell);
            if (rechHost != null) {
                View rech = ToolCenter.buildTileRes(getContext(),
                        getString(R.string.copy_mine_coin_recharge), "coin_recharge", "mine_page",
                        R.drawable.ops_icon_vip_asset_coin, null);
                // The tv_coin_recharge id lets dispatchMineAction click this tile when a coin-grid
                // cell routes to "tv_coin_recharge"; the field lets setupViews attach the recharge
                // handler.
                rech.setId(R.id.tv_coin_recharge);
                rechHost.addView(rech);
                coinRechargeTile = rech;
            }

        } catch (Throwable t) {
            Log.e("MinFragment", "buildVipRightsGrid FAILED", t);
        }
    }

    //构建我的 入口
    private void buildMineGrids() {
        // Builds the study, task and coin grids. Each fallback row is {key, label, route}, with a
        // parallel icon array. A route either names a layout view id, which dispatchMineAction
        // clicks, or is a direct key such as "wrong_retry" or "coin_wallet".
        final View r = getView();
        if (r == null) return;
        try {
            // Study grid fallbacks; three routes point at views bound in the layout, so tapping
            // the tile behaves like tapping that view.
            buildGridFromServer(r, R.id.ll_mine_study_grid, "module_study",
                    new String[][]{{"mine_wrong", getString(R.string.copy_mine_wrong), "tv_error_set"}, {"mine_wrong_retry", getString(R.string.tool_grid_item_wrong_retry), "wrong_retry"}, {"mine_fav_exercise", getString(R.string.copy_mine_fav_exercise), "tv_collect_exercises"}, {"mine_archive", getString(R.string.copy_zone_archive), "li_my_archive"}, {"mine_stats", getString(R.string.copy_mine_stats), "my_study_report"}},
                    new int[]{R.drawable.ic_scene_review_v2, R.drawable.ops_icon_tool_wrong_retry, R.drawable.ic_scene_star_v2, R.drawable.ic_empty_folder_v2, R.drawable.ic_report_v2});
            // Task grid; updateGroupCounts counts the tiles placed here.
            buildGridFromServer(r, R.id.ll_mine_task_grid, "module_task",
                    new String[][]{{"mine_task_center", getString(R.string.copy_mine_task_center), "li_task_center"}, {"mine_feedback", getString(R.string.copy_mine_feedback), "li_my_feedback"}, {"mine_invite", getString(R.string.copy_mine_share_friend), "li_share_friend"}},
                    new int[]{R.drawable.ic_task_book_v2, R.drawable.ops_icon_vip_rights_service, R.drawable.ic_share_v2});
            // The "tv_coin_recharge" route resolves to the tile added by buildVipRightsGrid, which
            // is why that method runs first.
            buildGridFromServer(r, R.id.ll_mine_coin_grid, "module_coin",
                    new String[][]{{"coin_recharge", getString(R.string.copy_mine_coin_recharge), "tv_coin_recharge"}, {"coin_balance", getString(R.string.copy_mine_coin_hint), "coin_wallet"}, {"coin_mall", getString(R.string.copy_mine_mall), "li_exchange_store"}},
                    new int[]{R.drawable.ops_icon_vip_asset_coin, R.drawable.ic_coin_gold_v2, R.drawable.ic_scene_gift_v2});
        } catch (Throwable t) {
            Log.e("MinFragment", "buildMineGrids FAILED", t);
        }
    }

    /**
     * Scans rows with at least three fields for the first whose key matches and returns its third
     * field; a null input or no match gives "". Example: "mine_stats" in the study defaults gives
     * "my_study_report".
     */
    private static String entryCodeFor(String[][] defs, String key) {
        if (defs == null || key == null) return "";
        for (String[] d : defs) if (d != null && d.length >= 3 && key.equals(d[0])) return d[2];
        return "";
    }

    /**
     * Returns the icon at the matching row index when it exists in the icon array, otherwise 0; an
     * unmatched key falls back to the first icon, or 0 if the array is empty.
     */
    private static int iconFor(String[][] defs, int[] icons, String key) {
        if (defs != null && key != null) {
            for (int i = 0; i < defs.length; i++)
                if (defs[i] != null && key.equals(defs[i][0]))
                    return icons != null && i < icons.length ? icons[i] : 0;
        }
        return icons != null && icons.length > 0 ? icons[0] : 0;
    }

    /**
     * Sends an exchange request for the bean's id using userId. A true result shows the success
     * toast and anything else the failure toast; the balance is reloaded in both cases. Network
     * errors show the server message or a fallback text. A finishing or destroyed activity stops
     * it before any request.
     */
    private void exchangeCoinForReward(final Activity act, final CoinExchangeBean bean) {
        if (act == null || act.isFinishing() || act.isDestroyed() || bean == null) return;
        ApiClients.getInstance().exchangeCoin(userId, bean.getId())
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(Boolean ok) {
                        Toast.makeText(act, (ok != null && ok) ? act.getString(R.string.copy_java_min_fragment_065) : act.getString(R.string.copy_java_min_fragment_066), Toast.LENGTH_SHORT).show();
                        refreshCoinBalance();
                    }

                    @Override
                    public void onFinal() {
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        Toast.makeText(act, act.getString(R.string.copy_java_min_fragment_067) + ((msg == null || msg.isEmpty()) ? act.getString(R.string.copy_java_min_fragment_080) : msg), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Passes the item name, cost, description and current balance to Perm930Gate's confirm dialog,
     * whose confirm action runs exchangeCoinForReward. The balance is narrowed to int and -1 is
     * passed as given.
     */
    final void showExchangeConfirm(final Activity act, final CoinExchangeBean bean, long balance) {
        try {
            if (act != null && !act.isFinishing() && !act.isDestroyed() && bean != null) {
                Perm930Gate.showExchangeConfirm(act, bean.getName(), bean.getCoinCost(), (int) balance, -1,
                        bean.getDescText(), () -> exchangeCoinForReward(act, bean));
            }
        } catch (Exception e) {
            Toast.makeText(act, act.getString(R.string.copy_java_min_fragment_064), Toast.LENGTH_SHORT).show();
        }
    }

    // 服务端 ISO 时间转为北京时间显示
    static String formatServerTime(String raw) {
        // Parses a server timestamp such as one ending in T08:00:00.000Z and formats it in
        // Asia/Shanghai time, giving 16:00:00 for that example. A trailing Z is rewritten to +0000
        // because the Z pattern letter expects a numeric offset. Null or empty input gives "";
        // input that does not match, for example without milliseconds, is returned untouched and
        // untrimmed.
        if (raw == null || raw.isEmpty()) return "";
        String trimmed = raw.trim();
        String normalized = trimmed.endsWith("Z") ? trimmed.substring(0, trimmed.length() - 1) + "+0000" : trimmed;
        try {
            DateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            DateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            out.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            raw = out.format(in.parse(normalized));
        } catch (Exception ignored) {
        }
        return raw;
    }

    /**
     * Shows a dialog with a loading status at once, then fetches coin transactions with a 12 s
     * timeout and replaces the content with exchange rows or an empty note. Failures keep the
     * dialog and show a failure toast and status. The subscription is registered with the host
     * only when it is a BaseActivity.
     */
    final void showCoinRecords(final Activity act) {
        if (act == null || act.isFinishing() || act.isDestroyed()) return;
        try {
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            String title = UiLabels.copy2(act, "mine_page", "view.copy_coin_records_title",
                    R.string.copy_coin_records_title);
            final LinearLayout container = new LinearLayout(act);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setPadding(dp(16), dp(10), dp(16), dp(10));
            final TextView status = new TextView(act);
            status.setTextSize(12.0F);
            status.setTextColor(activity.getResources().getColor(R.color.color_text_aux));
            status.setPadding(dp(4), dp(14), dp(4), dp(14));
            status.setText(getString(R.string.copy_java_min_fragment_006));
            container.addView(status);
            new AlertDialog.Builder(act).setTitle(title).setView(container).setPositiveButton(android.R.string.ok, null)
                    .create().show();
            ApiClients.getInstance().getCoinTransactions(uid).timeout(12L, TimeUnit.SECONDS)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<List<CoinTransactionBean>>() {
                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                super.onError(e);
                            }
                            onNetError(-1, null);
                        }

                        @Override
                        public void onFinal() {
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                            if (act instanceof BaseActivity) {
                                ((BaseActivity) act).addDisposables(d);
                            }
                        }

                        @Override
                        public void onSuccess(List<CoinTransactionBean> list) {
                            try {
                                container.removeAllViews();
                                int shown = 0;
                                if (list != null) {
                                    for (CoinTransactionBean bean : list) {
                                        // Type and reference id are trimmed and null-safe before
                                        // matching.
                                        String type = bean.getType() == null ? "" : bean.getType().trim();
                                        String refId = bean.getRefId() == null ? "" : bean.getRefId().trim();
                                        String typeLower = type.toLowerCase(Locale.ROOT);
                                        String refLower = refId.toLowerCase(Locale.ROOT);
                                        // 只显示兑换类流水
                                        if (!typeLower.contains("exchange") && !type.contains("\u5151\u6362")
                                                && !refLower.startsWith("ex:")) {
                                            continue;
                                        }
                                        // Counts rows actually shown so the empty note appears
                                        // when the list only held non-exchange entries.
                                        shown++;
                                        LinearLayout row = new LinearLayout(act);
                                        row.setOrientation(LinearLayout.HORIZONTAL);
                                        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                                        row.setPadding(dp(4), dp(11), dp(4), dp(11));
                                        LinearLayout texts = new LinearLayout(act);
                                        texts.setOrientation(LinearLayout.VERTICAL);
                                        TextView name = new TextView(act);
                                        name.setText(getString(R.string.copy_perm930a_filter_src_exchange));
                                        name.setTextSize(13.0F);
                                        name.setTextColor(activity.getResources().getColor(R.color.color_text_main));
                                        texts.addView(name);
                                        TextView time = new TextView(act);
                                        // Keeps the first 16 characters, date plus hours and
                                        // minutes, and replaces T with a space, so a value ending
                                        // in T08:30:15Z is shown only up to 08:30.
                                        String created = bean.getCreatedAt() == null ? "" : bean.getCreatedAt();
                                        if (created.length() > 16) {
                                            created = created.substring(0, 16);
                                        }
                                        time.setText(created.replace('T', ' '));
                                        time.setTextSize(11.5F);
                                        time.setTextColor(activity.getResources().getColor(R.color.color_text_aux));
                                        texts.addView(time);
                                        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                                        TextView amount = new TextView(act);
                                        // Only positive amounts get a plus sign; negatives already
                                        // carry their minus and zero has no sign. Positive amounts
                                        // use gold, all others the secondary colour.
                                        String sign = bean.getAmount() > 0 ? "+" : "";
                                        amount.setText(sign + bean.getAmount() + " \u5b66\u5e01");
                                        amount.setTextSize(13.0F);
                                        amount.setTypeface(null, android.graphics.Typeface.BOLD);
                                        amount.setTextColor(activity.getResources().getColor(
                                                bean.getAmount() > 0 ? R.color.color_gold_deep : R.color.color_text_sub));
                                        row.addView(amount);
                                        container.addView(row);
                                        View line = new View(act);
                                        line.setBackgroundColor(activity.getResources().getColor(R.color.color_hairline));
                                        container.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
                                    }
                                }
                                if (shown == 0) {
                                    TextView empty = new TextView(act);
                                    empty.setText(getString(R.string.copy_coin_records_empty));
                                    empty.setTextSize(12.0F);
                                    empty.setTextColor(activity.getResources().getColor(R.color.color_text_aux));
                                    empty.setPadding(dp(4), dp(16), dp(4), dp(16));
                                    container.addView(empty);
                                }
                            } catch (Throwable t) {
                                LogUtils.logIgnored(t);
                            }
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            GlassToast.showToast(act, act.getString(R.string.copy_coin_records_fail));
                            try {
                                status.setText(act.getString(R.string.copy_coin_records_fail));
                            } catch (Throwable t) {
                                LogUtils.logIgnored(t);
                            }
                        }
                    });
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    private void buildCoinFlowCell() {
        // Puts one coin-detail tile plus three blank cells into the li_coin_flow host through
        // BlockGrid with three columns.
        View root = getView();
        if (root == null) return;
        try {
            final LinearLayout host = root.findViewById(R.id.li_coin_flow);
            if (host == null) return;
            List<String[]> cells = new ArrayList<>();
            cells.add(new String[]{"coin_detail", getString(R.string.copy_mine_coin_detail)});
            // 补三个空cell凑满一行 — CellFactory 对 label 为空返回空占位
            cells.add(new String[]{"__pad_1", ""});
            cells.add(new String[]{"__pad_2", ""});
            cells.add(new String[]{"__pad_3", ""});
            BlockGrid.fillStandard(getContext(), host, cells, 3, 8,
                    new BlockGrid.CellFactory() {
                        @Override
                        public View cell(Context ctx, int i, String[] def) {
                            // Blank labels return a bare View as a spacer instead of a tile.
                            if (def[1] == null || def[1].trim().isEmpty()) {
                                return new View(ctx);
                            }
                            View tile = ToolCenter.buildTileRes(
                                    ctx, def[1], def[0], "mine_page", R.drawable.ic_my_order, null);
                            // The tile gets a fixed id and no click handling, so a tap falls
                            // through to the li_coin_flow host, which setupViews wires to
                            // openCoinFlow.
                            tile.setId(R.id.copy_mine_coin_detail);
                            tile.setOnClickListener(null);
                            tile.setClickable(false);
                            return tile;
                        }
                    });
        } catch (Throwable t) {
            Log.e("MinFragment", "buildCoinDetailCell FAILED", t);
        }
    }

    /**
     * Dismisses with any exception logged instead of thrown.
     */
    private static void dismissDialog(final AlertDialog dlg, final View v) {
        try {
            dlg.dismiss();
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * Maps feature keys to icons for buildFeatureTile; null and unknown keys, "my_assets"
     * included, get the star icon.
     */
    private static int iconForScene(String code) {
        if (code == null) return R.drawable.ic_scene_star_v2;
        switch (code) {
            case "streak_signin":
                return R.drawable.ic_task_calendar_v2;
            case "analyze_doc":
                return R.drawable.ic_task_chart_v2;
            case "pomodoro":
                return R.drawable.ic_task_refresh_v2;
            case "doc2exam":
                return R.drawable.ic_task_doc_v2;
            case "level_map":
                return R.drawable.ic_task_target_v2;
            case "cards":
                return R.drawable.ic_task_diamond_v2;
            case "guardian_report":
                return R.drawable.ic_report_v2;
            case "erase_marks":
                return R.drawable.ic_task_pen_v2;
            case "search_photo":
                return R.drawable.ic_camera_v2;
            case "pk":
                return R.drawable.ic_scene_fire_v2;
            case "bedtime":
                return R.drawable.ic_moon_v2;
            case "alarm":
                return R.drawable.ic_bell_v2;
            case "team":
                return R.drawable.ic_task_star_v2;
            case "nurse_workbench":
                return R.drawable.ic_task_user_v2;
            case "nurse_exam_bank":
                return R.drawable.ic_task_book_v2;
            case "package":
                return R.drawable.ic_scene_vip_v2;
            case "activity":
                return R.drawable.ic_scene_gift_v2;
            default:
                return R.drawable.ic_scene_star_v2;
        }
    }

    /**
     * Opens the exchange notice through Perm930Gate only while the activity is alive; errors are
     * only logged at debug level.
     */
    final void showExchangeRules(final Activity act) {
        try {
            if (act == null || act.isFinishing() || act.isDestroyed()) return;
            Perm930Gate.showExchangeNotice(act);
        } catch (Exception e) {
            LogUtils.logDebug("showExchangeRules error " + e.getMessage());
        }
    }

    /**
     * Opens a tool page through ToolCenter under the "mine_page" scope; static because it only
     * needs the clicked view's context.
     */
    private static void openMyOrder(View v) {
        ToolCenter.open(v.getContext(), "mine_page", "my_order");
    }

    private static void openProductCenter(View v) {
        ToolCenter.open(v.getContext(), "mine_page", "product_center");
    }

    /**
     * Only the three VIP keys get ids; any other key keeps the id the tile was built with.
     */
    private void assignVipViewId(View tile, String key) {
        if (tile == null || key == null) return;
        int id;
        if ("vip_center".equals(key)) {
            id = R.id.tv_vip_center;
        } else if ("vip_order".equals(key)) {
            id = R.id.li_my_order;
        } else if ("vip_product".equals(key)) {
            id = R.id.li_product_center;
        } else {
            return;
        }
        tile.setId(id);
    }

    /**
     * Opens the feedback page through the layer route given.
     */
    private static void openFeedback(View v) {
        LayerNavigator.navigate(v.getContext(), "ops.O6");
    }

    /**
     * Any failure to start the activity is dropped without a log.
     */
    private static void openMyAssets(View v) {
        try {
            v.getContext().startActivity(new Intent(v.getContext(), MyAssetsActivity.class));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Picks a stable default name by hashing the user id: the absolute hash modulo the pool size.
     * A hash of -7 with five names gives index 2. An empty id uses index 0, an empty pool or any
     * exception gives the fixed fallback string.
     */
    private String defaultDisplayName(String uid) {
        try {
            String[] pool = getResources().getStringArray(R.array.copy_mine_default_names);
            if (pool == null || pool.length == 0) return getString(R.string.copy_java_min_fragment_033);
            int h = (uid == null || uid.isEmpty()) ? 0 : Math.abs(uid.hashCode());
            return pool[h % pool.length];
        } catch (Throwable t) {
            return getString(R.string.copy_java_min_fragment_033);
        }
    }

    /**
     * Archive entry opens the same layer route that the profile entry uses.
     */
    private static void openArchive(View v) {
        LayerNavigator.navigate(v.getContext(), "user.U3");
    }

    // ----- 列表交互:点击课程卡片进入学习/复习详情(LearnDetailsActivity)-----

    private void onCourseItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Opens the course detail with an empty tab argument; items with no display type are
        // ignored.
        UserCourseBean bean = (UserCourseBean) adapter.getItem(position);
        if (bean == null || bean.getDisplayType() == null) return;
        LearnDetailsActivity.launch(getContext(), bean.getDisplayType(), bean.getCourseId(), "",
                position, bean.getTitle(), bean.getCourseModelId(), bean.getImageUrl());
    }

    /*
     * 课程卡片中的三个快捷入口:看视频 / 知识点 / 做练习
     */
    private void onCourseChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Maps the three shortcut buttons to the escaped tab label passed to LearnDetailsActivity;
        // any other child id does nothing.
        UserCourseBean bean = (UserCourseBean) adapter.getItem(position);
        if (bean == null || bean.getDisplayType() == null) return;
        String tab;
        switch (view.getId()) {
            case R.id.tv_do_exercise:
                tab = "\u4e60\u9898";
                break;
            case R.id.tv_look_point:
                tab = "\u77e5\u8bc6\u70b9";
                break;
            case R.id.tv_look_video:
                tab = "\u89c6\u9891";
                break;
            default:
                return;
        }
        LearnDetailsActivity.launch(getContext(), bean.getDisplayType(), bean.getCourseId(), tab,
                position, bean.getTitle(), bean.getCourseModelId(), bean.getImageUrl());
    }

    /**
     * Used by the no-course guide; a launch failure is only logged.
     */
    private void openUserInfo(View v) {
        try {
            startActivity(new Intent(getContext(), UserInfoActivity.class));
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    //更多课程
    private void showAllCourses(View v) {
        // Shows the full list kept in totalCourses and hides the "more" link; totalCourses only
        // has content when more than three courses were loaded.
        mUserCourseAdapter.setNewData(totalCourses);
        v.setVisibility(View.GONE);
    }

    /**
     * The view is ignored; routing depends only on the feature key.
     */
    private void onSceneClickKey(String code, View v) {
        routeToKey(code);
    }

    //选择科目页面
    private void openChooseSubject(View v) {
        // Passes the stored course selection so the subject page opens on it; a failure shows a
        // plain toast.
        try {
            String course = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
            ChooseSubjectActivity.start(getContext(), 0, course);
        } catch (Exception e) {
            Toast.makeText(getContext(), "choose page error", Toast.LENGTH_SHORT).show();
        }
    }

    //消息中心
    private void openMessageCenter(View v) {
        // Opens the message center through the layer navigator, which decides how the activity is
        // launched.
        LayerNavigator.launchActivity(getContext(), "ops.O4", MessageCenterActivity.class);
    }

    //打开我的成就
    private void openAchievement(View v) {
        // Guests are sent to login; only logged-in users reach the achievement wall.
        try {
            String userid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (userid == null || userid.equals("")) {
                startActivity(new Intent(activity, LoginActivity.class));
                return;
            }

            AchievementWallActivity.start(activity);
        } catch (Exception e) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.copy_java_min_fragment_040), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * No login check here, unlike the neighbouring entries.
     */
    private void openDailyQuote(View v) {
        try {//每日一言
            startActivity(new Intent(getActivity(), DailyQuoteActivity.class));
        } catch (Exception e) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.copy_java_min_fragment_050), Toast.LENGTH_SHORT).show();
        }
    }

    //打开下载专区
    private void openDownloadZone(View v) {
        // Same login check as the other entries before opening the download zone.
        try {
            String userid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (userid == null || userid.equals("")) {
                startActivity(new Intent(activity, LoginActivity.class));
                return;
            }
            startActivity(new Intent(activity, DownloadZoneActivity.class));
        } catch (Exception e) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.copy_mine_doc_download_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Login check before opening the course list; failures show a toast.
     */
    private void openMyCourse(View v) {//我的课程
        try {
            String userid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (userid == null || userid.equals("")) {
                startActivity(new Intent(activity, LoginActivity.class));
                return;
            }
            startActivity(new Intent(getActivity(), MyCourseActivity.class));
        } catch (Exception e) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.copy_mine_my_course), Toast.LENGTH_SHORT).show();
        }
    }

    //邀请好友
    private void openInvite(View v) {//邀请好友
        // Invite and share entries both open InviteActivity.
        InviteActivity.start(activity);

    }

    //分享给好友
    private void openShareFriend(View v) {//分享好友

        InviteActivity.start(activity);

    }

    private void openInvoice(View v) {
        // Invoice page is opened by its name string through GenericPageActivity.
        GenericPageActivity.start(activity, "InvoiceActivity");

    }

    /**
     * Tries the coin layer page first; any throwable falls back to the coin dialog built in
     * showCoinDialog.
     */
    private void openCoinFlow(View v) {//打开C3
        try {
            LayerPageActivity.start(getContext(), "layer_page.coin.C3");
        } catch (Throwable t) {
            showCoinDialog();
        }
    }

    /**
     * Refreshes userId and sends guests to login; the report opens with the "user" scope extra.
     */
    private void openLearnReport(View v) {
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.equals("")) {
            startActivity(new Intent(activity, LoginActivity.class));
            return;
        }
        try {
            startActivity(new Intent(activity, LearnReportActivity.class)
                    .putExtra("scope", "user"));
        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.copy_java_min_fragment_053), Toast.LENGTH_SHORT).show();
        }
    }

    private void openSettings(View v) {//设置中心
        // Opens settings with no login check.
        startActivity(new Intent(getContext(), MySettingActivity.class));
    }

    @Override
    protected void setupViews() {
        // Order matters: the grids create tiles (VIP center, recharge, order, product center) that
        // the lookups and listener wiring below need to find by id.
        buildVipRightsGrid();
        buildMineGrids();
        buildCoinFlowCell();
        bindMineShortcuts();
        setupCourseList();
        try {
            // Views found by id here are optional; each lookup is guarded and the whole block is
            // wrapped, so one missing view does not stop the rest.
            View sub = getView() == null ? null : getView().findViewById(R.id.ll_mine_subject);
            if (sub != null) sub.setOnClickListener(this::openChooseSubject);
            View v;
            v = getView() == null ? null : getView().findViewById(R.id.iv_mine_msg);
            if (v != null) v.setOnClickListener(this::openMessageCenter);
            v = getView() == null ? null : getView().findViewById(R.id.iv_mine_setting);
            if (v != null) v.setOnClickListener(this::openSettings);

            // 会员区 — 会员中心/开通入口
            View vipEntry;
            vipEntry = getView() == null ? null : getView().findViewById(R.id.tv_vip_open);
            if (vipEntry != null) vipEntry.setOnClickListener(this::onVipOpenClick);
            // Finds the VIP-center tile added by buildVipRightsGrid, replacing its route listener
            // with onVipCenterClick.
            vipEntry = getView() == null ? null : getView().findViewById(R.id.tv_vip_center);
            if (vipEntry != null) vipEntry.setOnClickListener(this::onVipCenterClick);
            // 会员简介走文案下发
            TextView vipSub = getView() == null ? null : (TextView) getView().findViewById(R.id.tv_mine_vip_sub);
            // Subtitle comes from the page copy config with the string resource as fallback.
            if (vipSub != null) vipSub.setText(UiLabels.copy(getContext(), "mine_page", "mine_vip_sub", R.string.copy_mine_vip_sub));
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
        bindVipEntries();
        refreshNewFeaturesVisibility();
        // Counts are taken here, before the study-plan entry below is hidden; the recount in
        // onResume sees it as gone.
        updateGroupCounts();
        refreshCoinBalance();
        refreshStudyStats();
        if (tvMyCoinBalance != null) tvMyCoinBalance.setOnClickListener(this::onCoinBalanceClick);
        // Only set when buildVipRightsGrid found its host and created the tile.
        if (coinRechargeTile != null) {
            coinRechargeTile.setOnClickListener(this::onCoinRechargeClick);
        }
        if (giSign != null) giSign.setOnClickListener(this::onSignClick);
        if (liExchangeStore != null) liExchangeStore.setOnClickListener(this::onExchangeStoreClick);
        if (liTaskCenter != null) liTaskCenter.setOnClickListener(this::onTaskCenterClick);
        if (liAchievement != null) liAchievement.setOnClickListener(this::openAchievement);
        // 学习计划入口隐藏
        if (liStudyPlan != null) {
            liStudyPlan.setVisibility(View.GONE);
        }
        if (liDailyQuote != null) liDailyQuote.setOnClickListener(this::openDailyQuote);
        if (liMyDownload != null) liMyDownload.setOnClickListener(this::openDownloadZone);
        if (liMyCourse != null) liMyCourse.setOnClickListener(this::openMyCourse);
        if (liInviteFriend != null) liInviteFriend.setOnClickListener(this::openInvite);
        if (liShareFriend != null) liShareFriend.setOnClickListener(this::openShareFriend);
        if (liInvoice != null) liInvoice.setOnClickListener(this::openInvoice);
        if (liCoinFlow != null) liCoinFlow.setOnClickListener(this::openCoinFlow);
        if (liMineReport != null) liMineReport.setOnClickListener(this::openLearnReport);
        // Built last so the feature grid reflects the current AiSurface settings.
        buildNewFeatures();
    }

    // VIP 区域：点击中心/开通 → VIP 会员中心
    private void onVipOpenClick(View v) {
        // Open and center entries both go to the VIP center, tagged with the "mine_card" source.
        VipTouch.goVipCenter(getContext(), "mine_card");
    }

    private void onVipCenterClick(View v) {
        VipTouch.goVipCenter(getContext(), "mine_card");
    }

    // 任务入口 → 任务中心 T1，失败时退回任务弹窗
    private void onTaskCenterClick(View v) {
        // Opens the task layer page; if that throws, the in-code task dialog is shown instead.
        try {
            LayerPageActivity.start(getContext(), "layer_page.task.T1");
        } catch (Throwable t) {
            showTaskFilterDialog();
        }
    }

    @Override
    protected void loadCustomerService() {
        ApiClients.getInstance()
                .customerService("0")
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<CustomerService>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(CustomerService data) {
                        if (data != null) {
                            if (!TextUtils.isEmpty(data.getPhone())) {
                                AppPreferences.getInstance().putString("app_service_phone", data.getPhone());
                            }
                            if (!TextUtils.isEmpty(data.getWx())) {
                                AppPreferences.getInstance().putString("app_service_wx", data.getWx());
                            }
                        }
                    }
                });
    }

    @Override
    protected void handleArguments(Bundle b) {
    }

    /**
     * Guests go to login; otherwise the sign request result is handled by SignResultObserver,
     * which gets this fragment.
     */
    private void onSignClick(View v) {
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.equals("")) {
            startActivity(new Intent(activity, LoginActivity.class));
            return;
        }
        ApiClients.getInstance()
                .signCoin(userId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new SignResultObserver(this));
    }

    /**
     * Logged-in users go to the coin layer route; if navigate returns false, the recharge activity
     * opens instead. Guests go to login.
     */
    private void onCoinBalanceClick(View v) {
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        Intent intent;
        if (userId != null && !userId.equals("")) {
            if (LayerNavigator.navigate(activity, "coin.C2")) {
                return;
            }
            intent = new Intent(activity, CoinRechargeActivity.class);
        } else {
            intent = new Intent(activity, LoginActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Same login check as the other coin entries before opening recharge.
     */
    private void onCoinRechargeClick(View v) {
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.equals("")) {
            startActivity(new Intent(activity, LoginActivity.class));
            return;
        }
        startActivity(new Intent(activity, CoinRechargeActivity.class));
    }

    /**
     * Opens the exchange store activity; on any throwable the list-based showExchangeStore flow
     * runs instead.
     */
    private void onExchangeStoreClick(View v) {
        try {
            ExchangeStoreActivity.start(getContext());
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            showExchangeStore();
        }
    }

    // 场景入口：打开对应功能页
    private void routeToKey(String code) {
        // Tries a configured jump for the key first; only if none exists, or ActionRouter does not
        // handle it, the built-in switch runs. Cases that build an Intent break to a shared
        // startActivity, the rest start their page and return. Unknown keys do nothing, and any
        // launch exception shows a toast.
        Context ctx = activity;
        if (ctx == null || code == null) return;
        // 优先按配置路由执行
        try {
            // Config errors are caught below so a malformed jump object falls through to the
            // switch.
            JSONObject j = RenderConfigProvider.keyedJump(ctx, "mine_page", code);
            if (j != null && cn.pribetra.app.container.route.ActionRouter.dispatch(ctx, j)) {
                Log.i("MinFragment", "\u5bab\u683c\u53bb\u5411\u6309\u4e0b\u53d1\u8d70 key=" + code + " jump=" + j);
                return;
            }
        } catch (Throwable ignored) {
            // 容错：结构异常则下落到原 switch
        }
        try {
            Intent it;
            switch (code) {
                case "streak_signin":
                    // Only this case checks login before opening.
                    userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
                    if (userId == null || userId.isEmpty()) {
                        ctx.startActivity(new Intent(ctx, LoginActivity.class));
                        return;
                    }
                    StreakSigninActivity.start(ctx);
                    return;
                case "pomodoro":
                    it = new Intent(ctx, PomodoroActivity.class);
                    break;
                case "alarm":
                    AlarmSettingActivity.start(ctx);
                    return;
                case "pk":
                    PkActivity.start(ctx);
                    return;
                case "team":
                    TeamActivity.start(ctx);
                    return;
                case "cards":
                    // Cards open with the "user" scope extra.
                    it = new Intent(ctx, CardsActivity.class).putExtra("scope", "user");
                    break;
                case "level_map":
                    LevelMapActivity.start(ctx);
                    return;
                case "erase_marks":
                    EraseMarksActivity.launch(ctx);
                    return;
                case "nurse_workbench":
                    NurseWorkbenchActivity.start(ctx);
                    return;
                case "nurse_exam_bank":
                    NurseExamBankActivity.launch(ctx);
                    return;
                case "guardian_report":
                    GuardianDailyReportActivity.start(ctx);
                    return;
                case "search_photo":
                    it = new Intent(ctx, SearchByPhotoActivity.class);
                    break;
                case "doc2exam":
                    it = new Intent(ctx, UploadDocActivity.class);
                    break;
                case "analyze_doc":
                    AnalyzeDocActivity.start(ctx);
                    return;
                case "bedtime":
                    BedtimeActivity.start(ctx);
                    return;
                case "package":
                    MyPackageActivity.start(ctx);
                    return;
                case "activity":
                    ActivityCenterActivity.start(ctx, null, null);
                    return;
                case "my_assets":
                    it = new Intent(ctx, MyAssetsActivity.class);
                    break;
                default:
                    return;
            }
            ctx.startActivity(it);
        } catch (Exception e) {
            Toast.makeText(ctx, ctx.getString(R.string.copy_java_min_fragment_073), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When the tab becomes visible again, reloads the header (through fetchUserInfo for logged-in
     * users, directly for guests), the coin balance and the study stats; courses are only reloaded
     * in onStart.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (userId != null && !userId.equals("")) fetchUserInfo();
            else refreshHeaderAndService();
            refreshCoinBalance();
            refreshStudyStats();
        }
    }

    /**
     * Starts from the fallback rows and replaces them with server cells only when at least one
     * cell has a label. In the study zone the "mine_plan" cell is skipped. Each kept cell takes
     * its route from the fallback row with the same key unless it sets entryCode. Example: server
     * keys mine_wrong and new_x keep route "tv_error_set" and get "", and new_x takes the first
     * fallback icon.
     */
    private void buildGridFromServer(final View root, final int anchorId, final String zone,
                                     final String[][] fallbackDefs, final int[] fallbackRes) {
        String[][] defs = fallbackDefs;
        int[] icons = fallbackRes;
        try {
            LinkedHashMap<String, JSONObject> cells = RenderConfigProvider.keyedCells(getContext(), "mine_page", zone);
            if (cells != null && !cells.isEmpty()) {
                List<String[]> keptDefs = new ArrayList<>();
                List<Integer> keptIcons = new ArrayList<>();
                for (String key : cells.keySet()) {
                    if ("module_study".equals(zone) && "mine_plan".equals(key)) continue;
                    JSONObject cell = cells.get(key);
                    String label = cell == null ? null : cell.optString("label", null);
                    if (label == null || label.isEmpty()) continue;
                    String route = entryCodeFor(fallbackDefs, key);
                    String overrideRoute = cell.optString("entryCode", null);
                    if (overrideRoute != null && !overrideRoute.isEmpty()) route = overrideRoute;
                    keptDefs.add(new String[]{key, label, route == null ? "" : route});
                    int iconRes = iconFor(fallbackDefs, fallbackRes, key);
                    String icon = cell.optString("icon", null);
                    // URL icons cannot be used because tiles take resource ids, so the fallback
                    // icon stays; named icons replace it only when ScenesConfig maps them.
                    if (icon != null && !icon.isEmpty() && (icon.startsWith("http://") || icon.startsWith("https://"))) {
                        iconRes = iconFor(fallbackDefs, fallbackRes, key);
                    } else if (icon != null && !icon.isEmpty()) {
                        int mapped = ScenesConfig.iconOf(icon);
                        if (mapped > 0) iconRes = mapped;
                    }
                    keptIcons.add(iconRes);
                }
                if (!keptDefs.isEmpty()) {
                    defs = keptDefs.toArray(new String[0][]);
                    icons = new int[keptIcons.size()];
                    for (int i = 0; i < keptIcons.size(); i++) icons[i] = keptIcons.get(i);
                }
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
        // Any config failure leaves defs and icons as the fallbacks, so a grid is still drawn.
        fillGridFromRows(root, anchorId, defs, icons);
    }

    /**
     * Drops rows with fewer than three fields or an empty label while keeping each icon matched to
     * its original index. Example: rows a, (blank), c with icons 1, 2, 3 give a, c with 1, 3. The
     * anchor is cast to LinearLayout, so another view type throws, which the callers catch.
     */
    private void fillGridFromRows(View r, int anchorId, String[][] in, int[] res) {
        final String[][] defs;
        final int[] iconRes;
        LinearLayout anchor = (LinearLayout) r.findViewById(anchorId);
        if (anchor == null) return;
        List<String[]> kd = new ArrayList<>();
        List<Integer> ki = new ArrayList<>();
        for (int i = 0; i < in.length; i++) {
            if (in[i] == null || in[i].length < 3) continue;
            if (in[i][1] == null || in[i][1].isEmpty()) continue;
            kd.add(in[i]);
            ki.add(res != null && i < res.length ? res[i] : 0);
        }
        defs = kd.toArray(new String[0][]);
        iconRes = new int[ki.size()];
        for (int i = 0; i < ki.size(); i++) iconRes[i] = ki.get(i);

        final List<String[]> cells = new ArrayList<>();
        for (String[] d : defs) {
            cells.add(new String[]{d[0], d[1]});
        }
        // With nothing to show, the anchor is left as it is.
        if (cells.isEmpty()) return;

        // Column count comes from the "module_mine" zone for every grid, not from the zone passed
        // in.
        BlockGrid.fillStandard(getContext(), anchor, cells, layoutColumnsFor("module_mine"), 8,
                new BlockGrid.CellFactory() {
                    @Override
                    public View cell(Context ctx, int i, String[] def) {
                        // Route and icon are looked up by the index the grid passes, which lines
                        // up with defs because cells was built in the same order; out-of-range
                        // indexes get "" and 0.
                        String route = (i >= 0 && i < defs.length) ? defs[i][2] : "";
                        int icon = (i >= 0 && i < iconRes.length) ? iconRes[i] : 0;
                        View tile = ToolCenter.buildTileRes(ctx, def[1], def[0], "mine_page", icon, null);
                        tile.setOnClickListener(v -> dispatchMineAction(v, route));
                        return tile;
                    }
                });
    }

    /**
     * Reads the configured column count; zero, negative or a failed read gives 3.
     */
    private int layoutColumnsFor(String zone) {
        int columns;
        try {
            columns = RenderConfigProvider.layoutColumns(getContext(), "mine_page", zone);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            columns = 0;
        }
        return columns <= 0 ? 3 : columns;
    }

    /**
     * Attaches fixed handlers to layout views or to VIP tiles given these ids, replacing any
     * listener set while the grids were built.
     */
    private void bindMineShortcuts() {
        View root = getView();
        if (root == null) return;
        View li;
        li = root.findViewById(R.id.li_my_order);
        if (li != null) li.setOnClickListener(MinFragment::openMyOrder);
        li = root.findViewById(R.id.li_product_center);
        if (li != null) li.setOnClickListener(MinFragment::openProductCenter);
        li = root.findViewById(R.id.li_my_feedback);
        if (li != null) li.setOnClickListener(MinFragment::openFeedback);
        li = root.findViewById(R.id.li_my_contrib);
        if (li != null) li.setOnClickListener(MinFragment::openMyAssets);
        li = root.findViewById(R.id.li_my_archive);
        if (li != null) li.setOnClickListener(MinFragment::openArchive);
    }

    /**
     * Stores the current user id; guests return before any request, so the previous stats text
     * stays. The request uses the stored course choice ("" when missing) with a 15 s timeout, and
     * the rate is shown with a percent sign.
     */
    private void refreshStudyStats() {
        try {
            String userid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            this.userId = userid;
            if (userid == null || userid.isEmpty()) return;
            String course = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
            ApiClients.getInstance().queryStudyReport(userId, course == null ? "" : course)
                    .timeout(15L, TimeUnit.SECONDS)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<LearnReportBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(LearnReportBean r) {
                            if (r == null) return;
                            try {
                                if (tvMineDays != null)
                                    tvMineDays.setText(String.valueOf(r.getStudyQuestionDay()));
                                if (tvMineQuestions != null)
                                    tvMineQuestions.setText(String.valueOf(r.getStudyQuestion()));
                                if (tvMineRate != null)
                                    tvMineRate.setText(r.getStudyCurrentRightRate() + "%");
                            } catch (Exception e) {
                                LogUtils.logIgnored(e);
                            }
                        }

                        @Override
                        public void onFinal() {
                        }
                    }.silent());
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId != null && !userId.equals("")) fetchUserInfo();
        else refreshHeaderAndService();
        refreshCoinBalance();
        loadMyCourses();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSubjectName(getView());
        updateGroupCounts();
        refreshNewFeaturesVisibility();
        try {
            NewbieGiftPopup.checkAndShow(getActivity());
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    // ---------- 我的课程（rlv_mine_have_course） ----------
    private void setupCourseList() {
        // Wires the course RecyclerView to an adapter backed by HomeCourses, with item and
        // shortcut click handlers, the no-course guide and the "more" link; a missing list leaves
        // the adapter null.
        View rootC = getView();
        if (rootC == null) return;
        rlvMineHaveCourse = rootC.findViewById(R.id.rlv_mine_have_course);
        if (rlvMineHaveCourse == null) return;
        rlvMineHaveCourse.setNestedScrollingEnabled(false);
        rlvMineHaveCourse.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(getContext()));
        mUserCourseAdapter = new UserCourseAdapter(getContext(), HomeCourses, 0);
        rlvMineHaveCourse.setAdapter(mUserCourseAdapter);
        mUserCourseAdapter.setOnItemClickListener(this::onCourseItemClick);
        mUserCourseAdapter.setOnItemChildClickListener(this::onCourseChildClick);
        // 无课程时的引导入口
        View noCourse = rootC.findViewById(R.id.ll_mine_no_course);
        if (noCourse != null) noCourse.setOnClickListener(this::openUserInfo);
        // 查看更多课程入口
        View moreCoures = rootC.findViewById(R.id.tv_mine_course_more);
        if (moreCoures != null) moreCoures.setOnClickListener(this::showAllCourses);
    }

    //显示用户课程列表
    private void showCourses(ArrayList<UserCourseBean> courses) {
        // Null or empty input leaves the current list and guide state as they are. Otherwise the
        // guide is hidden; with five courses the first three are shown, all five kept for "more",
        // and the link shown; with three or fewer all are shown and the link hidden.
        if (courses == null || courses.isEmpty()) return;
        if (mUserCourseAdapter == null || getView() == null) return;

        View rootC = getView();
        View noCourse = rootC.findViewById(R.id.ll_mine_no_course);
        View moreCoures = rootC.findViewById(R.id.tv_mine_course_more);

        HomeCourses.clear();
        totalCourses.clear();

        if (noCourse != null) noCourse.setVisibility(View.GONE);

        if (courses.size() > 3) {
            // 超过3个：显示"更多课程"，Home展示前3个
            if (moreCoures != null) moreCoures.setVisibility(View.VISIBLE);
            totalCourses.addAll(courses);
            for (int i = 0; i < 3; i++) {
                HomeCourses.add(courses.get(i));
            }
        } else {
            // ≤3个：隐藏"更多课程"，全部展示
            if (moreCoures != null) moreCoures.setVisibility(View.GONE);
            HomeCourses.addAll(courses);
        }

        mUserCourseAdapter.setNewData(HomeCourses);
    }

    private void loadMyCourses() {
        // Guests see the no-course guide and an empty list. Logged-in users first see the per-user
        // cached list, then the server list, which is cached and shown on success; an empty server
        // list is cached but does not change the display.
        View rootC = getView();
        if (rootC == null || this.mUserCourseAdapter == null) return;
        View noCourse = rootC.findViewById(R.id.ll_mine_no_course);
        View moreCoures = rootC.findViewById(R.id.tv_mine_course_more);
        String user_id = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (user_id == null || user_id.isEmpty()) {
            if (noCourse != null) noCourse.setVisibility(View.VISIBLE);
            if (moreCoures != null) moreCoures.setVisibility(View.GONE);
            HomeCourses.clear();
            mUserCourseAdapter.setNewData(HomeCourses);
            return;
        }
        // 缓存优先显示
        showCourses(cn.pribetra.app.uilts.LastGoodCache.load(activity, courseCacheKey(),
                new com.google.gson.reflect.TypeToken<ArrayList<UserCourseBean>>() {
                }));
        ApiClients.getInstance().queryUserCourse(user_id)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<ArrayList<UserCourseBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(ArrayList<UserCourseBean> data) {
                        cn.pribetra.app.uilts.LastGoodCache.save(activity, courseCacheKey(), data);
                        showCourses(data);
                    }
                });
    }

    private void fetchUserInfo() {
        // Shows a loading dialog while the profile request runs with a 15 s timeout; the dialog is
        // dismissed in onFinal whatever the result.
        Dialog loading = LoadingDialogs.show(activity);
        ApiClients.getInstance().userBaseInfo(userId)
                .timeout(15L, TimeUnit.SECONDS)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<UserInfoBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(UserInfoBean data) {
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        LoadingDialogs.dismiss(loading);
                        refreshHeaderAndService();
                    }

                    @Override
                    public void onNetError(int errorCode, String msg) {
                        super.onNetError(errorCode, msg);
                        // Error code 40007 clears the stored user id, so later reads treat the
                        // user as logged out.
                        if (errorCode == 40007) {
                            AppPreferences.getInstance().putString("user_id", "");
                        }
                    }
                });

    }

    /**
     * Rebinds the header from preferences, then refreshes customer service contacts.
     */
    private void refreshHeaderAndService() {
        bindUserHeader();
        loadCustomerService();
    }

    /**
     * Binds avatar, name and hint from preferences. A logged-in user's avatar comes from the local
     * file, else the stored URL, else the hash-picked default, with the default also used on load
     * error. Guests get the default avatar, the guest name and a visible hint. The hint text goes
     * through RenderConfigProvider with a key that differs for guests.
     */
    private void bindUserHeader() {
        userAvatar = AppPreferences.getInstance().getStringOrDefault("user_avatar", "");
        userNickname = AppPreferences.getInstance().getStringOrDefault("user_nickname", "");
        int avatarRes = defaultAvatarRes(userId);
        View phoneView = getView() == null ? null : (TextView) getView().findViewById(R.id.tv_user_phone);
        TextView hintView;
        Context hintContext;
        String hintText;
        String hintKey;
        if (userId != null && !userId.equals("")) {
            Object avatarSource = LocalAvatarFile.getLocalAvatarFile(activity);
            if (avatarSource == null) {
                if (userAvatar != null && !userAvatar.trim().isEmpty()) {
                    avatarSource = userAvatar;
                } else {
                    avatarSource = avatarRes;
                }
            }
            RequestBuilder<Drawable> request = Glide.with(activity).load(avatarSource);
            new RequestOptions().transform(new com.bumptech.glide.load.resource.bitmap.CircleCrop());
            request.apply(RequestOptions.bitmapTransform(new CircleCropTransform(2.0F,
                    activity.getResources().getColor(R.color.white))).error(avatarRes)).into(mUserAvatar);
            String nickname = userNickname == null ? "" : userNickname.trim();
            // Spaces, dashes and parentheses are removed before the phone-number test.
            String compact = nickname.replaceAll("[\\s\\-\\(\\)]", "");
            // 昵称像手机号时不直接展示
            boolean looksLikePhone = !compact.isEmpty() && compact.matches("[0-9+]+")
                    && compact.replaceAll("[^0-9]", "").length() >= 7;
            tvUserName.setText(nickname.isEmpty() || looksLikePhone ? defaultDisplayName(userId) : nickname);
            if (phoneView != null) {
                phoneView.setVisibility(View.GONE);
            }
            if (tvUserHint != null) {
                tvUserHint.setVisibility(View.GONE);
            }
            hintView = tvUserHint;
            hintContext = hintView.getContext();
            // The hint string depends on whether a nickname is stored, though the hint view is
            // hidden in this branch.
            hintText = getString(userNickname != null && !userNickname.isEmpty() ? R.string.copy_java_min_fragment_082
                    : R.string.copy_java_min_fragment_081);
            hintKey = "view.tv_user_hint";
        } else {
            RequestBuilder<Drawable> request = Glide.with(activity).load(Integer.valueOf(avatarRes));
            new RequestOptions().transform(new com.bumptech.glide.load.resource.bitmap.CircleCrop());
            request.apply(RequestOptions.bitmapTransform(new CircleCropTransform(2.0F,
                    activity.getResources().getColor(R.color.white))).error(avatarRes)).into(mUserAvatar);
            tvUserName.setText(tvUserName.getContext().getString(R.string.copy_java_min_fragment_033));
            if (phoneView != null) {
                phoneView.setVisibility(View.GONE);
            }
            if (tvUserHint != null) {
                tvUserHint.setVisibility(View.VISIBLE);
            }
            hintView = tvUserHint;
            hintContext = hintView.getContext();
            hintText = tvUserHint.getContext().getString(R.string.copy_java_min_fragment_034);
            hintKey = "view.tv_user_hint_guest";
        }
        RenderConfigProvider.bindCopy(hintView, hintContext, "mine_page", hintKey, hintText);
    }

    // 按用户 id 固定挑选一个默认头像
    private int defaultAvatarRes(String uid) {
        // Picks one of six default avatars by absolute user-id hash modulo 6; a hash of 13 gives
        // index 1, the second avatar. Empty or null ids use the first.
        return (new int[]{R.drawable.ic_avatar_line_1, R.drawable.ic_avatar_line_2, R.drawable.ic_avatar_line_3,
                R.drawable.ic_avatar_line_4, R.drawable.ic_avatar_line_5, R.drawable.ic_avatar_line_6})[(uid != null
                && !uid.isEmpty() ? Math.abs(uid.hashCode()) : 0) % 6];
    }

    /**
     * Cache key is per user, so switching accounts does not show another user's cached courses; a
     * guest gets the bare prefix.
     */
    private String courseCacheKey() {
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        return "mine_course_" + (uid == null ? "" : uid);
    }

    private void onVipCardClick(View v) {
        VipTouch.goVipCenter(getContext(), "mine_card");
    }

    private void onVipRightsClick(View v) {
        VipTouch.goVipCenter(getContext(), "mine_card");
    }

    /**
     * Attaches VIP-center handlers to the card and the rights link when they exist; failures are
     * logged, not thrown.
     */
    private void bindVipEntries() {
        View root = getView();
        if (root == null || getContext() == null) return;
        try {
            View card = root.findViewById(R.id.card_mine_vip);
            if (card != null) card.setOnClickListener(this::onVipCardClick);
            View rights = root.findViewById(R.id.tv_mine_vip_rights);
            if (rights != null) rights.setOnClickListener(this::onVipRightsClick);
        } catch (Throwable t) {
            Log.w("MinFragment", "applyVipEntry306 failed: " + t);
        }
    }

    // 会员等级行：读缓存的等级与成长值
    private void bindMemberLevel(View root) {
        // Shows the level row only when a cached level number and a non-empty level name exist, as
        // "L" plus number and name, followed by growth text when cached. Example: number "3" and
        // growth "120" give "L3 " plus the name plus the growth suffix. Otherwise the row is
        // hidden.
        try {
            View row = root.findViewById(R.id.ll_member_level_row);
            TextView levelText = (TextView) root.findViewById(R.id.tv_member_level_mine);
            View goArrow = root.findViewById(R.id.iv_member_level_mine_go);
            if (row != null && levelText != null) {
                AppPreferences prefs = AppPreferences.getInstance();
                String levelNo = prefs.getStringOrDefault("member_cache_cur_no", null);
                String levelName = prefs.getStringOrDefault("member_cache_cur_name", null);
                String growth = prefs.getStringOrDefault("member_cache_growth", null);
                if (levelNo != null && levelName != null && !levelName.isEmpty()) {
                    levelText.setText("L" + levelNo + " " + levelName
                            + (growth == null ? "" : " \u00b7 \u6210\u957f\u503c " + growth));
                    levelText.setVisibility(View.VISIBLE);
                    if (goArrow != null) {
                        goArrow.setVisibility(View.VISIBLE);
                    }
                    // Tapping the row opens MemberLevelActivity; only set up when a level is
                    // shown.
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                startActivity(new Intent(getActivity(), MemberLevelActivity.class));
                            } catch (Throwable t) {
                                LogUtils.logIgnored(t);
                            }
                        }
                    });
                    Log.e("yhzj", "MEMBER_LEVEL_MINE " + levelText.getText());
                    return;
                }
                row.setVisibility(View.GONE);
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * Builds the coin dialog in code: a header with close icon, divider, balance card with "--"
     * placeholder, a 240 dp scrolling record list and a footer close button. After showing it, it
     * fetches the balance into the card and starts the record load. Guests go to login, and build
     * errors show a toast.
     */
    private void showCoinDialog() {
        try {
            userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (userId == null || userId.equals("")) {
                startActivity(new Intent(activity, LoginActivity.class));
                return;
            }
            int pad16 = dp(16);
            int pad14 = dp(14);
            int pad12 = dp(12);
            int pad10 = dp(10);
            int pad8 = dp(8);
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(pad16, pad12, pad16, pad12);
            LinearLayout header = new LinearLayout(activity);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(android.view.Gravity.CENTER_VERTICAL);
            TextView title = new TextView(activity);
            title.setText(title.getContext().getString(R.string.copy_java_min_fragment_001));
            title.setTextSize(14.0F);
            title.setTextColor(activity.getResources().getColor(R.color.color_text_main));
            title.setTypeface(null, android.graphics.Typeface.BOLD);
            header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            ImageView close = new ImageView(activity);
            close.setImageResource(R.drawable.ic_close_v2);
            close.setColorFilter(activity.getResources().getColor(R.color.color_text_aux));
            close.setPadding(0, dp(4), 0, dp(4));
            header.addView(close, new LinearLayout.LayoutParams(dp(20), dp(20)));
            content.addView(header);
            View divider = new View(activity);
            divider.setBackgroundColor(activity.getResources().getColor(R.color.color_hairline));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
            dividerParams.topMargin = pad8;
            dividerParams.bottomMargin = pad12;
            content.addView(divider, dividerParams);
            LinearLayout balanceCard = new LinearLayout(activity);
            balanceCard.setOrientation(LinearLayout.HORIZONTAL);
            balanceCard.setGravity(android.view.Gravity.CENTER_VERTICAL);
            balanceCard.setPadding(pad14, pad10, pad14, pad10);
            GradientDrawable cardBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{activity.getResources().getColor(R.color.white),
                            activity.getResources().getColor(R.color.color_surface_card)});
            cardBg.setCornerRadius(dp(14));
            cardBg.setStroke(dp(1), activity.getResources().getColor(R.color.color_hairline));
            balanceCard.setBackground(cardBg);
            LinearLayout coinBadge = new LinearLayout(activity);
            coinBadge.setOrientation(LinearLayout.HORIZONTAL);
            coinBadge.setGravity(android.view.Gravity.CENTER);
            GradientDrawable badgeBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{activity.getResources().getColor(R.color.color_gold_light),
                            activity.getResources().getColor(R.color.color_gold_mid)});
            badgeBg.setCornerRadius(dp(11));
            coinBadge.setBackground(badgeBg);
            ImageView coinIcon = new ImageView(activity);
            coinIcon.setImageResource(R.drawable.ic_coin_gold_v2);
            coinBadge.addView(coinIcon,
                    new LinearLayout.LayoutParams(dp(LayoutApplier.tileIconDp()), dp(LayoutApplier.tileIconDp())));
            balanceCard.addView(coinBadge,
                    new LinearLayout.LayoutParams(dp(LayoutApplier.tileDp()), dp(LayoutApplier.tileDp())));
            TextView balanceHint = new TextView(activity);
            balanceHint.setText(balanceHint.getContext().getString(R.string.copy_java_min_fragment_002));
            balanceHint.setTextSize(11.0F);
            balanceHint.setTextColor(activity.getResources().getColor(R.color.color_text_aux));
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
            hintParams.leftMargin = pad10;
            balanceCard.addView(balanceHint, hintParams);
            LinearLayout balanceColumn = new LinearLayout(activity);
            balanceColumn.setOrientation(LinearLayout.VERTICAL);
            balanceColumn.setGravity(android.view.Gravity.RIGHT);
            TextView balanceLabel = new TextView(activity);
            balanceLabel.setText(balanceLabel.getContext().getString(R.string.copy_java_min_fragment_003));
            balanceLabel.setTextSize(11.0F);
            balanceLabel.setTextColor(activity.getResources().getColor(R.color.color_text_aux));
            balanceColumn.addView(balanceLabel);
            final TextView balanceView = new TextView(activity);
            balanceView.setText("--");
            balanceView.setTextSize(22.0F);
            balanceView.setTypeface(null, android.graphics.Typeface.BOLD);
            balanceView.setTextColor(activity.getResources().getColor(R.color.color_gold_deep));
            balanceColumn.addView(balanceView);
            balanceCard.addView(balanceColumn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            content.addView(balanceCard);
            final LinearLayout recordList = new LinearLayout(activity);
            recordList.setOrientation(LinearLayout.VERTICAL);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(recordList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(240));
            scrollParams.topMargin = pad12;
            content.addView(scroll, scrollParams);
            LinearLayout footer = new LinearLayout(activity);
            footer.setOrientation(LinearLayout.HORIZONTAL);
            footer.setGravity(android.view.Gravity.RIGHT);
            TextView closeButton = new TextView(activity);
            closeButton.setText(closeButton.getContext().getString(R.string.copy_java_min_fragment_004));
            closeButton.setTextSize(13.0F);
            closeButton.setTextColor(activity.getResources().getColor(R.color.color_text_sub));
            closeButton.setTypeface(null, android.graphics.Typeface.BOLD);
            closeButton.setGravity(android.view.Gravity.CENTER);
            closeButton.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_v2);
            closeButton.setPadding(dp(22), 0, dp(22), 0);
            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(40));
            closeParams.topMargin = pad12;
            footer.addView(closeButton, closeParams);
            content.addView(footer);
            AlertDialog dialog = new AlertDialog.Builder(activity).setView(content).create();
            // Close icon and close button share one listener that dismisses the dialog.
            View.OnClickListener dismiss = v -> dismissDialog(dialog, v);
            close.setOnClickListener(dismiss);
            closeButton.setOnClickListener(dismiss);
            dialog.show();
            TextView loading = new TextView(activity);
            loading.setText(loading.getContext().getString(R.string.copy_java_min_fragment_005));
            loading.setTextSize(11.0F);
            loading.setTextColor(activity.getResources().getColor(R.color.color_text_aux));
            loading.setGravity(android.view.Gravity.CENTER);
            loading.setPadding(0, dp(30), 0, dp(30));
            // Loading line shown until loadCoinTransactions replaces the list content.
            recordList.addView(loading);
            ApiClients.getInstance().getCoinBalance(userId).compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<CoinBalanceBean>() {
                        @Override
                        public void onFinal() {
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(CoinBalanceBean bean) {
                            if (bean != null) {
                                try {
                                    if (balanceView != null) {
                                        balanceView.setText(String.valueOf(bean.getBalance()));
                                    }
                                } catch (Exception e) {
                                    LogUtils.logIgnored(e);
                                }
                            }
                        }
                    });
            // 流水列表可由自身重新加载
            Runnable[] reload = new Runnable[1];
            // A one-element array lets the lambda hand itself to loadCoinTransactions, because a
            // lambda cannot refer to the variable it is being assigned to.
            reload[0] = () -> loadCoinTransactions(recordList, pad10, pad8, reload);
            reload[0].run();
        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.copy_java_min_fragment_055), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the list, shows a loading line, and fetches transactions for userId with a 12 s
     * timeout; CoinFlowObserver receives the list, spacing values and the reload holder.
     */
    private void loadCoinTransactions(LinearLayout list, int gap, int smallGap, Runnable[] reload) {
        try {
            list.removeAllViews();
            TextView loading = new TextView(activity);
            loading.setText(loading.getContext().getString(R.string.copy_java_min_fragment_006));
            loading.setTextSize(11.0F);
            loading.setTextColor(activity.getResources().getColor(R.color.color_text_aux));
            loading.setGravity(android.view.Gravity.CENTER);
            loading.setPadding(0, dp(30), 0, dp(30));
            list.addView(loading);
            ApiClients.getInstance().getCoinTransactions(userId).timeout(12L, TimeUnit.SECONDS)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new CoinFlowObserver(this, list, gap, smallGap, reload));
        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.copy_java_min_fragment_054), Toast.LENGTH_SHORT).show();
        }
    }

    private void showExchangeStore() {
        // Guests go to login; otherwise, while the host activity is alive, the exchange list is
        // fetched and handled by CoinExchangeObserver with this fragment and the host.
        try {
            userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (userId == null || userId.equals("")) {
                if (activity != null) {
                    startActivity(new Intent(activity, LoginActivity.class));
                }
                return;
            }
            Activity host = getActivity();
            if (host == null || host.isFinishing() || host.isDestroyed()) {
                return;
            }
            ApiClients.getInstance().getExchangeList().compose(RxSchedulers.applySchedulers())
                    .subscribe(new CoinExchangeObserver(this, host));
        } catch (Exception e) {
            LogUtils.logDebug("showExchangeStore outer error "
                    + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    /**
     * Stores the current user id; if the balance view is missing nothing happens. Guests see "--";
     * logged-in users keep the current text until the balance arrives, and a null result or a
     * failure leaves it unchanged.
     */
    final void refreshCoinBalance() {
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (tvMyCoinBalance == null) {
            return;
        }
        if (userId != null && !userId.equals("")) {
            ApiClients.getInstance().getCoinBalance(userId).compose(RxSchedulers.applySchedulers())
                    .subscribe(new DataObserver<CoinBalanceBean>() {
                        @Override
                        public void onFinal() {
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(CoinBalanceBean bean) {
                            if (bean != null) {
                                tvMyCoinBalance.setText(String.valueOf(bean.getBalance()));
                            }
                        }
                    });
            return;
        }
        tvMyCoinBalance.setText("--");
    }

    /**
     * Renders HTML to plain text and trims it; null gives "". If the plain text is empty the
     * original string is returned, so "<b>Read</b>" gives "Read" while "<br>" is returned as is.
     */
    private static String stripHtml(String raw) {
        if (raw == null) {
            return "";
        }
        try {
            String text = Html.fromHtml(raw).toString().trim();
            if (text.length() > 0) {
                raw = text;
            }
        } catch (Exception ignored) {
        }
        return raw;
    }

    /**
     * Takes feature names and keys from the page config or the UiLabels fallback, keeps only those
     * AiSurface allows, and lays them out four per row. With no allowed features the grid and its
     * count are hidden. Example: six features give one full row and a second row of two tiles plus
     * two fillers.
     */
    private void buildNewFeatures() {
        if (llNewFeatures == null || activity == null) return;
        llNewFeatures.removeAllViews();
        LinkedHashMap<String, String> labels = RenderConfigProvider.keyedLabels(activity, "mine_page");
        String[] names;
        String[] keys;
        if (labels != null && !labels.isEmpty()) {
            names = labels.values().toArray(new String[0]);
            keys = labels.keySet().toArray(new String[0]);
        } else {
            names = UiLabels.mergeFeatures();
            keys = UiLabels.mergeFeatureKeys();
        }
        List<String> shownNames = new ArrayList<>();
        List<String> shownKeys = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // A missing key is passed as null both to AiSurface and to the tile, which then gets
            // the star icon.
            String key = i < keys.length ? keys[i] : null;
            if (AiSurface.allowKey(activity, key)) {
                shownNames.add(names[i]);
                shownKeys.add(key);
            }
        }
        String[] featureNames = shownNames.toArray(new String[0]);
        String[] featureKeys = shownKeys.toArray(new String[0]);
        if (featureNames.length == 0) {
            llNewFeatures.setVisibility(View.GONE);
            if (tvNewFeaturesCount != null) {
                tvNewFeaturesCount.setVisibility(View.GONE);
            }
            return;
        }
        if (tvNewFeaturesCount != null) {
            tvNewFeaturesCount.setText(activity.getString(R.string.copy_mine_new_features_count, featureNames.length));
        }
        // 每行 4 个，最后一行用空位补齐
        LinearLayout row = null;
        for (int i = 0; i < featureNames.length; i++) {
            if (i % 4 == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                llNewFeatures.addView(row);
            }
            row.addView(buildFeatureTile(featureNames[i], i < featureKeys.length ? featureKeys[i] : null));
        }
        if (row != null && featureNames.length % 4 != 0) {
            for (int i = featureNames.length % 4; i < 4; i++) {
                View filler = new View(activity);
                filler.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                row.addView(filler);
            }
        }
    }

    /**
     * Builds one weighted tile with a tinted scene icon and a bold label; the label also serves as
     * the icon's content description, and a tap routes through onSceneClickKey to routeToKey.
     */
    private View buildFeatureTile(String label, String key) {
        LinearLayout tile = new LinearLayout(activity);
        tile.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(android.view.Gravity.CENTER);
        tile.setPadding(0, dp(4), 0, dp(4));
        FrameLayout iconBox = new FrameLayout(activity);
        iconBox.setLayoutParams(new FrameLayout.LayoutParams(dp(LayoutApplier.tileDp()), dp(LayoutApplier.tileDp())));
        iconBox.setBackgroundResource(R.drawable.bg_tile_v2);
        ImageView icon = new ImageView(activity);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(LayoutApplier.tileIconDp()),
                dp(LayoutApplier.tileIconDp()));
        iconParams.gravity = android.view.Gravity.CENTER;
        icon.setLayoutParams(iconParams);
        icon.setImageResource(iconForScene(key));
        icon.setColorFilter(activity.getResources().getColor(R.color.color_brand));
        icon.setContentDescription(label);
        iconBox.addView(icon);
        tile.addView(iconBox);
        TextView name = new TextView(activity);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = dp(4);
        name.setLayoutParams(nameParams);
        name.setText(label);
        name.setGravity(android.view.Gravity.CENTER);
        name.setTextColor(activity.getResources().getColor(R.color.color_text_strong));
        // Size is set in px from a dimension resource, which is already converted, so it is not
        // scaled a second time.
        name.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.ts_aux));
        name.setTypeface(null, android.graphics.Typeface.BOLD);
        tile.addView(name);
        tile.setOnClickListener(v -> onSceneClickKey(key, v));
        return tile;
    }

    /**
     * Shows the scope's subject name; null, blank, or 20 or more characters after trimming are
     * ignored and the current text stays. The text is only set when it differs.
     */
    private void updateSubjectName(View root) {
        if (root == null) {
            return;
        }
        try {
            TextView subject = (TextView) root.findViewById(R.id.tv_mine_subject);
            if (subject == null) {
                return;
            }
            String name = ScopeSources.subjectDisplayName();
            if (name == null) {
                return;
            }
            String trimmed = name.trim();
            if (trimmed.isEmpty() || trimmed.length() >= 20) {
                return;
            }
            if (!trimmed.contentEquals(subject.getText())) {
                subject.setText(trimmed);
            }
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    // 宫格点击：优先点击页面上同名入口，否则直接跳转
    private void dispatchMineAction(View v, String key) {
        // Three keys open their activities first. Keys naming layout view ids then click that
        // view, so the tile acts exactly like the on-page entry and its login checks. Remaining
        // keys open member, coin or tool pages directly, and unknown keys do nothing.
        View root = getView();
        if (root == null || key == null || key.isEmpty()) {
            return;
        }
        // Opens TaskCenterActivity directly, so grid tiles do not go through onTaskCenterClick's
        // layer page.
        if ("li_task_center".equals(key)) {
            try {
                TaskCenterActivity.launch(getContext());
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
            return;
        }
        if ("wrong_retry".equals(key)) {
            try {
                WrongGroupSpecialActivity.start(getContext());
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
            return;
        }
        if ("my_coupon".equals(key) || "coupon".equals(key)) {
            try {
                CouponListActivity.start(getContext());
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
            return;
        }
        View target;
        if ("tv_error_set".equals(key)) {
            target = root.findViewById(R.id.tv_error_set);
        } else if ("tv_collect_exercises".equals(key)) {
            target = root.findViewById(R.id.tv_collect_exercises);
        } else if ("li_my_archive".equals(key)) {
            target = root.findViewById(R.id.li_my_archive);
        } else if ("my_study_report".equals(key)) {
            target = root.findViewById(R.id.my_study_report);
        } else if ("img_user_info".equals(key)) {
            target = root.findViewById(R.id.img_user_info);
        } else if ("li_task_center".equals(key)) {
            target = root.findViewById(R.id.li_task_center);
        } else if ("li_my_feedback".equals(key)) {
            target = root.findViewById(R.id.li_my_feedback);
        } else if ("li_my_contrib".equals(key)) {
            target = root.findViewById(R.id.li_my_contrib);
        } else if ("li_share_friend".equals(key)) {
            target = root.findViewById(R.id.li_share_friend);
        } else if ("tv_coin_recharge".equals(key)) {
            target = root.findViewById(R.id.tv_coin_recharge);
        } else if ("copy_mine_coin_detail".equals(key)) {
            target = root.findViewById(R.id.copy_mine_coin_detail);
        } else if ("li_exchange_store".equals(key)) {
            target = root.findViewById(R.id.li_exchange_store);
        } else if ("li_coin_flow".equals(key)) {
            target = root.findViewById(R.id.li_coin_flow);
        } else {
            target = null;
        }
        if (target != null) {
            // Reuses the view's own click handler instead of duplicating its navigation here.
            target.performClick();
            return;
        }
        if ("coin_wallet".equals(key)) {
            try {
                CoinWalletActivity.start(getContext());
            } catch (Throwable t) {
                LogUtils.logIgnored(t);
            }
            return;
        }
        if ("member_ticket".equals(key)) {
            getContext().startActivity(new Intent(getContext(), MemberTicketV8Activity.class));
            return;
        }
        if ("bundle_mine".equals(key)) {
            getContext().startActivity(new Intent(getContext(), BundleMineActivity.class));
            return;
        }
        if ("member_order".equals(key)) {
            getContext().startActivity(new Intent(getContext(), MemberTicketV8Activity.class));
            return;
        }
        if ("level_growth".equals(key)) {
            getContext().startActivity(new Intent(getContext(), MemberGrowthV8Activity.class));
            return;
        }
        if ("member_setting".equals(key)) {
            getContext().startActivity(new Intent(getContext(), MemberSettingV8Activity.class));
            return;
        }
        if ("vip_center".equals(key)) {
            VipTouch.goVipCenter(getContext(), "mine_card");
            return;
        }
        if ("li_my_order".equals(key)) {
            ToolCenter.open(getContext(), "mine_page", "my_order");
            return;
        }
        if ("li_product_center".equals(key)) {
            ToolCenter.open(getContext(), "mine_page", "product_center");
            return;
        }
        if ("member_level".equals(key)) {
            getContext().startActivity(new Intent(getContext(), MemberLevelActivity.class));
            return;
        }
        if ("member_rights".equals(key)) {
            Intent intent = new Intent(getContext(), MemberBenefitV8Activity.class);
            intent.putExtra("benefit", "analysis");
            getContext().startActivity(intent);
            return;
        }
        // This key returns without any action.
        if ("edu.J3".equals(key)) {
            return;
        }
        if ("coupon".equals(key)) {
            GenericPageActivity.start(getContext(), "CouponActivity");
        }
    }

    /**
     * ButterKnife sends clicks for the listed ids here; the switch matches against R.id constants
     * and ignores any other id. It uses the stored userId without re-reading preferences, and
     * cases that set intent share the startActivity at the end.
     */
    @OnClick({2131298115, 2131300794, 2131300791, 2131299904, 2131299658, 2131300335, 2131299657, 2131298116,
            2131298716})
    public void onViewClicked(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.img_user_avatar:
            case R.id.img_user_info:
            case R.id.tv_user_hint:
            case R.id.tv_user_name:
                if (userId != null && !userId.equals("")) {
                    LayerNavigator.launchActivity(getActivity(), "user.U3", UserInfoActivity.class);
                    return;
                }
                intent = new Intent(activity, LoginActivity.class);
                break;
            case R.id.my_study_report:
                if (userId != null && !userId.equals("")) {
                    LayerNavigator.launchActivityWithScope(activity, "user.U4", LearnReportActivity.class, "user");
                    return;
                }
                intent = new Intent(activity, LoginActivity.class);
                break;
            case R.id.tv_collect_course:
                if (userId != null && !userId.equals("")) {
                    intent = new Intent(activity, CollectCourseActivity.class).putExtra("scope", "user");
                    break;
                }
                intent = new Intent(activity, LoginActivity.class);
                break;
            case R.id.tv_collect_exercises:
                if (userId != null && !userId.equals("")) {
                    LayerNavigator.launchActivityWithScope(activity, "user.U5", CollectExercisesActivity.class, "user");
                    return;
                }
                intent = new Intent(activity, LoginActivity.class);
                break;
            case R.id.tv_error_set:
                if (userId != null && !userId.equals("")) {
                    intent = new Intent(activity, ErrorExercisesActivity.class).putExtra("scope", "user");
                    break;
                }
                intent = new Intent(activity, LoginActivity.class);
                break;
            case R.id.tv_offline_video:
                if (userId != null && !userId.equals("")) {
                    // Loads all stored download records before starting their services.
                    List<VideoLoadDownBean> videos = LitePal.findAll(VideoLoadDownBean.class);
                    Log.i(TAG, "\u6570\u636e\u5e93: " + videos.size());
                    // 去掉重复的下载记录
                    for (int i = 0; i < videos.size() - 1; i++) {
                        for (int j = videos.size() - 1; j > i; j--) {
                            if (videos.get(j).getVideoId().equals(videos.get(i).getVideoId())) {
                                videos.remove(j);
                            }
                        }
                    }
                    // Starts the download service once per remaining record, passing its URL, the
                    // record itself and the fixed extras as given.
                    for (int i = 0; i < videos.size(); i++) {
                        Context appContext = AppContextHolder.getAppContext();
                        Intent service = new Intent(appContext, LoadDownService.class);
                        service.putExtra("video_url", videos.get(i).getUrl());
                        service.putExtra("video_type", 8);
                        service.putExtra("last_wait_video", 1);
                        service.putExtra("video_download_bean", (Serializable) videos.get(i));
                        appContext.startService(service);
                    }
                    Log.e(TAG, "onViewClicked: " + videos.size());
                    OfflineVideoActivity.start(activity, 0);
                    return;
                }
                intent = new Intent(activity, LoginActivity.class);
                break;
            default:
                return;
        }
        // Shared launch for the cases that break with an intent.
        activity.startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // The subject name is set from the view passed in, before the base class's own view setup.
        updateSubjectName(view);
        super.onViewCreated(view, bundle);
        try {
            LinearLayout body = (LinearLayout) view.findViewById(R.id.mine_shell_body);
            if (body == null) {
                return;
            }
            // Assembles the "mine_page" shell into the body container with scene and chip
            // callbacks that do nothing; any failure is logged and the rest of the page is
            // unaffected.
            PageShell.assembleEx(getActivity(), view, body, "mine_page", null, new PageShell.OnSceneClick() {
                @Override
                public void onScene(PageRenderParser.Block block, SceneConfig config, int position) {
                }
            }, new PageShell.OnChipClick() {
                @Override
                public void onChip(PageRenderParser.Block block, String key, String label, int position) {
                }
            });
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }
}
