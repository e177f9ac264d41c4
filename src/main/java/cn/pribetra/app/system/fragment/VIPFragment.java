/*
 * Builds the VIP page: membership status, coin balance, study statistics, purchasable VIP products
 * and the user's own courses, with three tabs that show or hide card sections. refreshAll,
 * onResume and pull-to-refresh start independent requests whose callbacks write into the views
 * bound by initViews and into the shared products and myCourses lists, which the two adapters read
 * directly. Every loader re-reads user_id from AppPreferences into the userId field, and
 * startPurchase relies on that field. A purchase passes through confirmation dialogs, then
 * buyCoinProduct2 sends the request and BuyProductCallback calls back into grantCourseRights and
 * the loaders.
 */
package cn.pribetra.app.system.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.container.PackagingAttrs;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.entity.learn.CoinBalanceBean;
import cn.pribetra.app.entity.learn.CoinProductBean;
import cn.pribetra.app.entity.learn.LearnReportBean;
import cn.pribetra.app.entity.learn.UserCourseBean;
import cn.pribetra.app.layer.LayerNavigator;
import cn.pribetra.app.system.activity.info.VipCenterActivity;
import cn.pribetra.app.system.activity.learn.CoinRechargeActivity;
import cn.pribetra.app.system.activity.learn.CollectExercisesActivity;
import cn.pribetra.app.system.activity.learn.ErrorExerciseListActivity;
import cn.pribetra.app.system.activity.learn.LearnDetailsActivity;
import cn.pribetra.app.system.activity.learn.LearnReportActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.theme.ThemeBackgrounds;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.uilts.ContentAccessUtils;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements OnRefreshListener so the swipe layout's pull gesture arrives in onRefresh.
 */
public class VIPFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefresh;
    private TextView vipStatusView, vipDescView, vipExpireView, coinBalanceView;
    private TextView streakDaysView, totalHoursView, totalQuestionsView, correctRateView;
    private TextView errorBookButton, collectButton, recordButton, reportButton, openVipButton, openVipTextView;
    private TextView planMonthView, planSeasonView, planYearView;
    private TextView planMonthPriceView, planSeasonPriceView, planYearPriceView;
    private RecyclerView vipCourseList, myCourseList;
    private VipCourseAdapter vipCourseAdapter;
    private MyCourseAdapter myCourseAdapter;

    /**
     * Shared by reference with vipCourseAdapter; loadCoinProducts clears and refills it in place,
     * and its index order decides which product counts as the month, season and year tier in
     * getPlanPrice and bindPlanPrices.
     */
    private List<CourseItem> products = new ArrayList<>();
    /**
     * Shared by reference with myCourseAdapter; onMyCourseClick indexes it with the adapter's
     * bind-time position, so it changes only together with notifyDataSetChanged.
     */
    private List<UserCourseBean> myCourses = new ArrayList<>();

    /**
     * Last user_id read by any loader; null or empty means not logged in. startPurchase uses this
     * value without re-reading preferences.
     */
    private String userId;
    // Tab state management
    private TextView tabMyView, tabPlazaView, tabCenterView;
    /**
     * Assigned once the tabs are wired in initViews; selectTab uses a non-null value to know the
     * views exist.
     */
    private Consumer<Integer> tabSelectListener;
    /**
     * Changed only by selectTab, never by tab clicks, so initViews restores whatever selectTab
     * last requested when the view is rebuilt.
     */
    private int selectedTab = -1; // -1 means no tab selected yet

    // ---- Data/business logic ----

    private void refreshAll() {
        userId = AppPreferences.getInstance()
                .getStringOrDefault("user_id", "");
        // Each loader is asynchronous, so their callbacks may finish in any order;
        // refreshVipStatus writes its placeholder state at once, and loadCoinProducts overwrites
        // it when vip_end arrives.
        loadCoinProducts();
        refreshVipStatus();
        loadMyCourses();
        loadStudyReport();
    }

    /**
     * Package-private so BuyProductCallback in the same package can reload after a purchase;
     * refreshAll and onResume also run it.
     */
    final void loadMyCourses() {
        userId = AppPreferences.getInstance()
                .getStringOrDefault("user_id", "");

        // Logged-out path: empties the list and shows "--" in every statistic field without any
        // request. The null checks let it run before initViews has bound the views.
        if (userId == null || userId.equals("")) {
            myCourses.clear();
            if (myCourseAdapter != null) myCourseAdapter.notifyDataSetChanged();
            if (myCourseList != null) myCourseList.setVisibility(View.GONE);
            if (streakDaysView != null) streakDaysView.setText("--");
            if (totalHoursView != null) totalHoursView.setText("--");
            if (totalQuestionsView != null) totalQuestionsView.setText("--");
            if (correctRateView != null) correctRateView.setText("--");
            return;
        }

        // The response replaces the whole list; a null or empty list hides the RecyclerView
        // instead of leaving old rows visible.
        ApiClients.getIpService().queryUserCourse(userId).compose(RxSchedulers.ioToMain()).subscribe(new DataObserver<ArrayList<UserCourseBean>>() {
            @Override
            public void onSubscribe(Disposable d) {}

            @Override
            public void onSuccess(ArrayList<UserCourseBean> courses) {
                myCourses.clear();
                if (courses != null && courses.size() > 0) {
                    myCourses.addAll(courses);
                    myCourseList.setVisibility(View.VISIBLE);
                } else {
                    myCourseList.setVisibility(View.GONE);
                }
                myCourseAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFinal() {}
        });
    }

    // ---- Fragment lifecycle & UI setup ----

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vip, container, false);
        PackagingAttrs.applyPageBackgroundTree(getContext(), view);
        // Views must be bound before refreshAll, because refreshVipStatus and the request
        // callbacks dereference them.
        initViews(view);
        refreshAll();
        // A missing shimmer view or a failing animation is only logged and never stops the view
        // from being returned.
        try {
            View shimmer = view.findViewById(R.id.vip_shimmer);
            if (shimmer != null) {
                Animation shimmerAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shimmer_vip);
                shimmer.startAnimation(shimmerAnim);
            }
        } catch (Exception ex) {
            Log.e("yhzj", "VIP光效动画异常", ex);
        }
        return view;
    }

    private void initViews(@NonNull View view) {
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(this);
        }

        vipStatusView = view.findViewById(R.id.tv_vip_status);
        if (vipStatusView != null) {
            vipStatusView.setOnClickListener(this::onVipStatusClick);
        }
        vipDescView = view.findViewById(R.id.tv_vip_desc);
        vipExpireView = view.findViewById(R.id.tv_vip_expire);
        coinBalanceView = view.findViewById(R.id.tv_coin_balance_vip);

        // One listener serves all four entry buttons; onCourseEntryClick tells them apart by
        // comparing the clicked view with findViewById results from the same root.
        View.OnClickListener entryListener = v -> onCourseEntryClick(view, v);
        View btnQuestion = view.findViewById(R.id.btn_vip_question);
        View btnAiTeacher = view.findViewById(R.id.btn_ai_teacher);
        View btnVipCourse = view.findViewById(R.id.btn_vip_course);
        View btnVipExam = view.findViewById(R.id.btn_vip_exam);
        if (btnQuestion != null) btnQuestion.setOnClickListener(entryListener);
        if (btnAiTeacher != null) btnAiTeacher.setOnClickListener(entryListener);
        if (btnVipCourse != null) btnVipCourse.setOnClickListener(entryListener);
        if (btnVipExam != null) btnVipExam.setOnClickListener(entryListener);

        streakDaysView = view.findViewById(R.id.tv_streak_days);
        totalHoursView = view.findViewById(R.id.tv_total_hours);
        totalQuestionsView = view.findViewById(R.id.tv_total_questions);
        correctRateView = view.findViewById(R.id.tv_correct_rate);
        errorBookButton = view.findViewById(R.id.btn_error_book);
        // Tab sticky switch initialization
        try {
            // Everything up to the catch is best-effort: an exception is logged and skips the rest
            // of the tab and badge setup, but initViews then continues with the buttons and lists
            // below.
            TextView tabMy = view.findViewById(R.id.tv_tab_my);
            TextView tabPlaza = view.findViewById(R.id.tv_tab_plaza);
            TextView tabCenter = view.findViewById(R.id.tv_tab_center);

            // 初始化各区域容器引用
            View streakCardContainer = findCardAncestor(view.findViewById(R.id.tv_streak_days));
            View errorCardContainer = findCardAncestor(view.findViewById(R.id.btn_vip_question));
            View vipCourseContainer = findCardAncestor(view.findViewById(R.id.rv_vip_courses));
            View myCourseContainer = findCardAncestor(view.findViewById(R.id.rv_my_course));
            // The plan card is found through tv_plan_month and is passed to updateTabVisibility as
            // planCard; any container whose card isn't found stays null and is skipped there.
            View studyReportCardContainer = findCardAncestor(view.findViewById(R.id.tv_plan_month));
            View vipBtnCardContainer = findCardAncestor(view.findViewById(R.id.btn_open_vip));

            // Captures the six containers once; accepting 0, 1 or 2 shows that tab's two cards and
            // hides the other four.
            Consumer<Integer> tabConsumer = tab -> updateTabVisibility(
                    streakCardContainer, myCourseContainer,
                    studyReportCardContainer, vipCourseContainer,
                    errorCardContainer, vipBtnCardContainer,
                    tab
            );

            // The "my" tab gets a TabClickListener built with this fragment, the consumer and all
            // three tabs, while the other two tabs use lambdas.
            if (tabMy != null) {
                tabMy.setOnClickListener(new TabClickListener(this,
                        tabConsumer,
                        tabMy,
                        tabPlaza,
                        tabCenter));
            }
            if (tabPlaza != null) {
                // Plaza selects index 1 and center selects index 0; each also restyles the tabs
                // and shows a toast.
                tabPlaza.setOnClickListener(v -> selectSecondTab(
                        tabConsumer,
                        tabMy,
                        tabPlaza,
                        tabCenter,
                        v));

            }
            if (tabCenter != null) {
                tabCenter.setOnClickListener(v -> selectFirstTab(
                        tabConsumer,
                        tabMy,
                        tabPlaza,
                        tabCenter,
                        v));
            }
            tabMyView = tabMy;
            tabPlazaView = tabPlaza;
            tabCenterView = tabCenter;
            // These fields must be set before the restore below, because selectTab applies
            // visibility only when tabSelectListener is non-null.
            tabSelectListener = tabConsumer;

            // Restore previously selected tab state
            if (selectedTab >= 0) {
                // Re-applies a tab requested before this view existed; for example an earlier
                // selectTab(2) now shows the statistics and my-course cards.
                selectTab(selectedTab);
            }
            // VIP Badge 点击跳转 VIP 中心
            View vipBadge = view.findViewById(R.id.layout_vip_badge);
            if (vipBadge != null) {
                vipBadge.setOnClickListener(this::onVipBadgeClick);
            }
        } catch (Exception ignore) {
            LogUtils.logIgnored(ignore);
        }
        collectButton = view.findViewById(R.id.btn_collect);
        recordButton = view.findViewById(R.id.btn_record);
        reportButton = view.findViewById(R.id.btn_report);
        openVipButton = view.findViewById(R.id.btn_open_vip);
        openVipTextView = view.findViewById(R.id.tv_open_vip);
        if (vipDescView != null) {
            // 品牌金句文案可替换
            vipDescView.setText(UiLabels.copy(getContext(), "vip_page", "vip_slogan", R.string.copy_vip_slogan));
        }
        // 开通按钮文案可替换
        if (openVipTextView != null) {
            openVipTextView.setText(UiLabels.copy(getContext(), "vip_page", "vip_cta", R.string.copy_vip_cta));
        }
        if (openVipButton != null) {
            openVipButton.setText(UiLabels.copy(getContext(), "vip_page", "vip_cta", R.string.copy_vip_cta));
        }

        // 初始化VIP课程列表
        vipCourseList = view.findViewById(R.id.rv_vip_courses);
        // Nested scrolling is turned off so the enclosing scrolling parent drives the scroll
        // instead of this list.
        vipCourseList.setNestedScrollingEnabled(false);
        vipCourseList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter keeps the same products list object, so loadCoinProducts only has to refill
        // it and call notifyDataSetChanged.
        vipCourseAdapter = new VipCourseAdapter(getContext(), products);
        vipCourseList.setAdapter(vipCourseAdapter);
        vipCourseAdapter.setOnCourseClickListener(this::onProductClick);

        // 初始化我的课程列表
        myCourseList = view.findViewById(R.id.rv_my_course);
        myCourseList.setNestedScrollingEnabled(false);
        myCourseList.setLayoutManager(new LinearLayoutManager(getContext()));
        myCourseAdapter = new MyCourseAdapter(getContext(), myCourses);
        myCourseList.setAdapter(myCourseAdapter);
        myCourseAdapter.setOnCourseClickListener(this::onMyCourseClick);

        errorBookButton.setOnClickListener(this::onErrorBookClick);
        collectButton.setOnClickListener(this::onCollectClick);
        recordButton.setOnClickListener(this::onRecordClick);
        reportButton.setOnClickListener(this::onReportClick);
        // The open button buys the first product in products; the separate text button tv_open_vip
        // is bound below to the month-plan flow.
        openVipButton.setOnClickListener(this::onOpenVipClick);
        // VIP套餐档位视图绑定
        try {
            planMonthView = view.findViewById(R.id.tv_plan_month);
            planSeasonView = view.findViewById(R.id.tv_plan_season);
            planYearView = view.findViewById(R.id.tv_plan_year);
            // 绑定档位价格标签
            planMonthPriceView = view.findViewById(R.id.tv_plan_month_price);
            planSeasonPriceView = view.findViewById(R.id.tv_plan_season_price);
            planYearPriceView = view.findViewById(R.id.tv_plan_year_price);
            final TextView markPlanMonth = planMonthView;
            final TextView markPlanSeason = planSeasonView;
            final TextView markPlanYear = planYearView;
            View btnOpenVipText = view.findViewById(R.id.tv_open_vip);
            // The keys only label the entries; updatePlanSelection compares each view with the
            // clicked one and never reads the keys.
            final Map<String, TextView> planMap = new HashMap<>();
            planMap.put("m", markPlanMonth);
            planMap.put("s", markPlanSeason);
            planMap.put("y", markPlanYear);
            // 档位点击切换选中态
            View.OnClickListener planListener = v -> updatePlanSelection(planMap, markPlanMonth, markPlanSeason, markPlanYear, v);
            // Tapping any tier highlights it and immediately opens the confirmation dialog for
            // that tier.
            if (markPlanMonth != null) markPlanMonth.setOnClickListener(planListener);
            if (markPlanSeason != null) markPlanSeason.setOnClickListener(planListener);
            if (markPlanYear != null) markPlanYear.setOnClickListener(planListener);
            // 文案主按钮按月档开通
            if (btnOpenVipText != null) {
                // This path uses the constant 250 passed by onOpenVipMonthClick, not getPlanPrice.
                btnOpenVipText.setOnClickListener(this::onOpenVipMonthClick);
            }
        } catch (Exception ex) {
            // Logged only; the rest of the page keeps working without tier selection.
            Log.e("yhzj", "VIP套餐档位初始化异常", ex);
        }
    }

    // ---- Click handlers & dialog/confirmation helpers ----

    private void onVipStatusClick(View v) {
        // 点击身份标签跳转 VIP 中心
        LayerNavigator.launchActivity(getContext(), "vip.V4", VipCenterActivity.class);
    }

    /**
     * Does nothing when the host is not MainActivity. btn_vip_question and btn_vip_exam both fall
     * into the last branch and switch to the news section.
     */
    private void onCourseEntryClick(View view, View v) {
        // 课程入口按钮区：AI老师切换到我的Tab，视频课滚动到VIP课程列表顶部，其余入口切换Tab
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (v == view.findViewById(R.id.btn_ai_teacher)) {
                mainActivity.switchToMy();
            } else if (v == view.findViewById(R.id.btn_vip_course)) {
                // 滚动到VIP课程列表的顶部
                try {
                    if (vipCourseList != null) {
                        vipCourseList.smoothScrollToPosition(0);
                    }
                } catch (Exception e) {
                    LogUtils.logIgnored(e);
                }
            } else {
                mainActivity.switchToNews();
            }
        }
    }

    private void onCollectClick(View view) {
        // 收藏夹入口
        startActivity(new Intent(requireContext(), CollectExercisesActivity.class).putExtra("scope", "subject"));
    }

    private void onRecordClick(View view) {
        // 学习记录入口 → 学习报告
        startActivity(new Intent(requireContext(), LearnReportActivity.class).putExtra("scope", "subject"));
    }

    private void onReportClick(View view) {
        // 学习报告入口
        startActivity(new Intent(requireContext(), LearnReportActivity.class).putExtra("scope", "subject"));
    }

    /**
     * products.get(0) is whatever loadCoinProducts placed first, the same entry bindPlanPrices
     * shows as the month tier; before any products load only a toast appears.
     */
    private void onOpenVipClick(View v) {
        // VIP开通主按钮：购买第一个VIP产品
        if (products != null && !products.isEmpty()) startPurchase(products.get(0));
        else AppUtils.postToast(getString(R.string.copy_java_v_i_p_fragment_023));
    }

    /**
     * Static bridge that lets code outside this class trigger the private selectLastTab; the raw
     * Consumer type is accepted and passed on unchecked.
     */
    public static void forwardSelectLastTab(VIPFragment fragment, Consumer consumer, TextView tabMy, TextView tabPlaza, TextView tabCenter, View v) {
        fragment.selectLastTab(consumer, tabMy, tabPlaza, tabCenter, v);
    }

    /**
     * Index 2 is the "my" tab: it shows the statistics and my-course cards, restyles the tabs and
     * shows a toast.
     */
    private void selectLastTab(Consumer<Integer> consumer, TextView tabMy, TextView tabPlaza, TextView tabCenter, View v) {
        consumer.accept(2);
        updateTabSelection(tabMy, tabPlaza, tabCenter, 2);
        Toast.makeText(getContext(), getContext().getString(R.string.copy_java_v_i_p_fragment_017), Toast.LENGTH_SHORT).show();
    }

    /**
     * The array is ordered third, second, first, so index 0 styles tabThird (center), 1 styles
     * tabSecond (plaza) and 2 styles tabOne (my), matching updateTabVisibility. A selectedTab
     * outside 0..2, such as -1, leaves all three unstyled.
     */
    private void updateTabSelection(TextView tabOne, TextView tabSecond, TextView tabThird, int selectedTab) {
        try {
            TextView[] tabs = {tabThird, tabSecond, tabOne};
            for (int i = 0; i < tabs.length; i++) {
                if (tabs[i] == null) continue;
                if (i == selectedTab) {
                    tabs[i].setBackground(ThemeBackgrounds.createThemedBackground(tabs[i].getContext()));
                    tabs[i].setTextColor(getResources().getColor(R.color.color_brand_deep));
                    tabs[i].setTypeface(null, Typeface.BOLD);
                } else {
                    tabs[i].setBackgroundResource(0);
                    tabs[i].setTextColor(getResources().getColor(R.color.color_text_aux));
                    tabs[i].setTypeface(null, Typeface.NORMAL);
                }
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    private void selectSecondTab(Consumer<Integer> tabConsumer, TextView tabMy, TextView tabPlaza, TextView tabCenter, View v) {
        tabConsumer.accept(1);
        updateTabSelection(tabMy, tabPlaza, tabCenter, 1);
        Toast.makeText(getContext(), getContext().getString(R.string.copy_java_v_i_p_fragment_018), Toast.LENGTH_SHORT).show();
    }

    /**
     * Index 0 is the center tab, which shows the entry-button card and the open-VIP card.
     */
    private void selectFirstTab(Consumer<Integer> tabConsumer, TextView tabMy, TextView tabPlaza, TextView tabCenter, View v) {
        tabConsumer.accept(0);
        updateTabSelection(tabMy, tabPlaza, tabCenter, 0);
        Toast.makeText(getContext(), getContext().getString(R.string.copy_java_v_i_p_fragment_019), Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts VipCenterActivity directly, whereas the status label goes through LayerNavigator with
     * "vip.V4"; a failed start is logged.
     */
    private void onVipBadgeClick(View v) {
        try {
            startActivity(new Intent(getContext(), VipCenterActivity.class));
        } catch (Exception ignore) {
            LogUtils.logIgnored(ignore);
        }
    }

    /**
     * The tapped item goes to startPurchase, which applies the login and already-purchased checks.
     */
    private void onProductClick(int position, CourseItem course) {
        // 点击VIP产品购买按钮
        startPurchase(course);
    }

    /**
     * position is the bind-time position captured by the adapter; a null course or a null display
     * type stops the tap silently.
     */
    private void onMyCourseClick(int position) {
        // 点击我的课程，跳转到课程详情页
        UserCourseBean course = myCourses.get(position);
        if (course == null) return;

        String type = course.getDisplayType();
        if (type == null) return;

        // When LayerNavigator.navigate returns true for "edu.J2", the details screen is not
        // launched from here.
        if (LayerNavigator.navigate(getContext(), "edu.J2")) return;
        LearnDetailsActivity.launch(getContext(), type, course.getCourseId(),
                "", position, course.getTitle(), course.getCourseModelId(), course.getImageUrl());
    }

    private void onErrorBookClick(View view) {
        startActivity(new Intent(requireContext(), ErrorExerciseListActivity.class));
    }

    /**
     * 下拉刷新：重新拉取数据并关闭刷新指示器
     */
    private void reloadData() {
        refreshAll();
        // The loaders have only been started at this point, so the spinner stops before their
        // responses arrive.
        swipeRefresh.setRefreshing(false);
    }

    private void onRechargeConfirm(DialogInterface d, int w) {
        startActivity(new Intent(requireContext(), CoinRechargeActivity.class));
    }

    /**
     * Neutral choice of the recharge dialog: switches MainActivity to its "my" section, or shows a
     * toast when hosted by another activity.
     */
    private void onNeutralDialogClick(DialogInterface d, int w) {
        try {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).switchToMy();
            } else {
                AppUtils.postToast(getString(R.string.copy_java_v_i_p_fragment_038));
            }
        } catch (Exception ignore) {
            LogUtils.logIgnored(ignore);
        }
    }

    /**
     * Positive button of the plan confirmation; name and price come from the tier that was tapped.
     */
    private void onVipPlanConfirmed(String name, int price, DialogInterface dialog, int which) {
        checkCoinsAndPurchase(name, price);
    }

    /**
     * Login is checked before any dialog: with no user_id it opens LoginActivity and returns,
     * otherwise it confirms the month plan at 250 coins.
     */
    private void onOpenVipMonthClick(View v) {
        try {
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (uid == null || uid.equals("")) {
                startActivity(new Intent(getContext(), LoginActivity.class));
                return;
            }
            showVipPlanConfirm("月度会员", 250);
        } catch (Exception e) {
            Log.e("yhzj", "openVip 开通异常", e);
        }
    }

    // ---- Lifecycle overrides ----

    @Override
    public void onResume() {
        // coinBalanceView is non-null only after initViews has run, so this guard skips refreshing
        // before the layout exists; on first display both onCreateView and onResume start the
        // loaders.
        super.onResume();
        // 进入VIP页时刷新（用户状态/余额）
        if (coinBalanceView != null) {
            refreshVipStatus();
            loadCoinProducts();
            loadMyCourses();
            loadStudyReport();
        }
    }

    // ---- Data loading & status refresh ----

    final void refreshVipStatus() {
        // Package-private so BuyProductCallback can refresh the status after buying.
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // Logged-out path: placeholder texts only and no request; openVipButton keeps whatever
        // state it had.
        if (userId == null || userId.equals("")) {
            coinBalanceView.setText("--");
            vipStatusView.setText(vipStatusView.getContext().getString(R.string.copy_java_v_i_p_fragment_009));
            vipDescView.setText(vipDescView.getContext().getString(R.string.copy_java_v_i_p_fragment_010));
            if (openVipTextView != null) {
                openVipTextView.setText(openVipTextView.getContext().getString(R.string.copy_java_v_i_p_fragment_011));
                openVipTextView.setEnabled(true);
                openVipTextView.setAlpha(1.0f);
            }
            return;
        }

        // 读取学币余额
        ApiClients.getIpService().getCoinBalance(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<CoinBalanceBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onSuccess(CoinBalanceBean bean) {
                        if (bean != null) {
                            // The balance text is the number plus a unit string; a null bean
                            // leaves the previous text in place.
                            coinBalanceView.setText(bean.getBalance() + coinBalanceView.getContext().getString(R.string.copy_java_v_i_p_fragment_039));
                        }
                    }

                    @Override
                    public void onFinal() {}
                });

        // 先给一个默认状态，loadCoinProducts() 返回 vip_end 后再更新
        vipStatusView.setText(vipStatusView.getContext().getString(R.string.copy_java_v_i_p_fragment_012));
        vipDescView.setText(vipDescView.getContext().getString(R.string.copy_java_v_i_p_fragment_013));
        vipExpireView.setVisibility(View.GONE);
        openVipButton.setText(openVipButton.getContext().getString(R.string.copy_java_v_i_p_fragment_014));
        // Re-enables the button even if an earlier vip_end disabled it; it is disabled again only
        // when loadCoinProducts sees a non-empty vip_end.
        openVipButton.setEnabled(true);
        openVipButton.setAlpha(1.0f);
        if (openVipTextView != null) {
            openVipTextView.setText(openVipTextView.getContext().getString(R.string.copy_java_v_i_p_fragment_015));
            openVipTextView.setEnabled(true);
            openVipTextView.setAlpha(1.0f);
        }
    }

    /**
     * Package-private so BuyProductCallback can reload after a purchase. Unlike the other loaders
     * it still sends the request when no user is logged in, with an empty id, together with the
     * chosen course codes.
     */
    final void loadCoinProducts() {
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");

        // 获取课程代码
        String myCodes = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        if (myCodes == null) myCodes = "";

        ApiClients.getIpService().getCoinProducts(userId == null ? "" : userId, myCodes)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<CoinProductBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onSuccess(CoinProductBean bean) {
                        // 使用API返回的VIP产品列表
                        ContentAccessUtils.applyProductAccess(getContext(), bean);
                        // applyProductAccess above receives the bean before any null check. The
                        // list is cleared even when the response has no products, which empties
                        // the VIP course list while bindPlanPrices then leaves the tier prices
                        // untouched.
                        products.clear();
                        if (bean != null && bean.getProducts() != null) {
                            for (CoinProductBean.Product p : bean.getProducts()) {
                                String displayName = AppUtils.decodeHtmlEntities(p.getName());
                                String displayDesc = AppUtils.decodeHtmlEntities(p.getDescText());
                                // Product ids are stored as text and parsed back to long in
                                // buyCoinProduct2; an empty decoded name becomes "VIP 会员", which
                                // checkCoinsAndPurchase can then match by name.
                                products.add(new CourseItem(String.valueOf(p.getId()),
                                        displayName.isEmpty() ? "VIP 会员" : displayName,
                                        displayDesc,
                                        p.getCoinCost(),
                                        p.isPurchased()));
                            }
                        }
                        vipCourseAdapter.notifyDataSetChanged();
                        // 刷新档位价格
                        bindPlanPrices();
                        // 根据商品列表是否为空决定是否显示空态
                        try {
                            // getView() is null once the view is destroyed; the empty label here
                            // follows the VIP products list.
                            TextView tvEmpty = (getView() == null) ? null : getView().findViewById(R.id.tv_my_course_empty);
                            if (tvEmpty != null) {
                                boolean showEmpty = (products == null || products.isEmpty());
                                tvEmpty.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
                            }
                        } catch (Exception ignore) {
                            LogUtils.logIgnored(ignore);
                        }
                        // 解析vip_end字段，更新VIP状态UI
                        if (bean != null && bean.getVipEnd() != null && !bean.getVipEnd().isEmpty()) {
                            // A non-empty vip_end means an active membership: the expiry is synced
                            // to CoinManager, shown in two places, and both open buttons are
                            // disabled and dimmed to 0.6. Otherwise the stored expiry is cleared
                            // and both buttons are re-enabled.
                            CoinManager.syncVipExpiry(getContext(), bean.getVipEnd());
                            vipStatusView.setText(vipStatusView.getContext().getString(R.string.copy_java_v_i_p_fragment_004));
                            vipDescView.setText(getString(R.string.copy_java_v_i_p_fragment_040) + bean.getVipEnd());
                            vipExpireView.setVisibility(View.VISIBLE);
                            vipExpireView.setText(getString(R.string.copy_java_v_i_p_fragment_041) + bean.getVipEnd());
                            // 已开通：禁用开通按钮
                            if (openVipButton != null) {
                                openVipButton.setText(openVipButton.getContext().getString(R.string.copy_java_v_i_p_fragment_005));
                                openVipButton.setEnabled(false);
                                openVipButton.setAlpha(0.6f);
                            }
                            if (openVipTextView != null) {
                                openVipTextView.setText(openVipTextView.getContext().getString(R.string.copy_java_v_i_p_fragment_006));
                                openVipTextView.setEnabled(false);
                                openVipTextView.setAlpha(0.6f);
                            }
                        } else {
                            CoinManager.clearVipExpiry(getContext());
                            if (openVipButton != null) {
                                openVipButton.setText(openVipButton.getContext().getString(R.string.copy_java_v_i_p_fragment_007));
                                openVipButton.setEnabled(true);
                                openVipButton.setAlpha(1.0f);
                            }
                            if (openVipTextView != null) {
                                openVipTextView.setText(openVipTextView.getContext().getString(R.string.copy_java_v_i_p_fragment_008));
                                openVipTextView.setEnabled(true);
                                openVipTextView.setAlpha(1.0f);
                            }
                        }
                    }

                    @Override
                    public void onFinal() {}
                });
    }

    /**
     * 拉取学习报告数据并回填 VIP 学情卡。
     *
     * 字段映射（LearnReportBean → VIP 卡片）：
     *   连续打卡天数         ← StudyQuestionDay
     *   视频学习时长         ← StudyVideoTime / 60
     *   累计答题题目         ← StudyQuestion
     *   总正确率             ← StudyCurrentRightRate
     */
    private void loadStudyReport() {
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        this.userId = uid;
        // Also stops when the fragment is detached, since getContext() is null then.
        if (uid == null || uid.isEmpty() || getContext() == null) {
            return;
        }
        // The report is scoped by the user_choose_course value, while products use
        // user_choose_course_code.
        String eduCode = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
        if (eduCode == null) eduCode = "";

        // A response slower than 15 seconds becomes a timeout error instead of a success, so the
        // statistic fields keep their current text.
        ApiClients.getIpService().queryStudyReport(uid, eduCode)
                .timeout(15, TimeUnit.SECONDS)  // 学习数据请求15秒超时
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<LearnReportBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onSuccess(LearnReportBean bean) {
                        if (bean == null) return;
                        try {
                            if (streakDaysView != null) {
                                streakDaysView.setText(String.valueOf(bean.getStudyQuestionDay()));
                            }
                            if (totalHoursView != null) {
                                // Example: 45 gives 0.75 and shows "0.8"; 1230 gives 20.5 and
                                // rounds to "21"; 598 gives about 9.97 and shows "10.0" from the
                                // one-decimal branch. String.format uses the default locale, so
                                // the decimal separator follows the device.
                                double hours = bean.getStudyVideoTime() / 60.0;
                                // 不少于十小时四舍五入取整，否则保留一位小数
                                String hourText = hours >= 10 ? String.valueOf((int) Math.round(hours))
                                        : String.format("%.1f", hours);
                                totalHoursView.setText(hourText);
                            }
                            if (totalQuestionsView != null) {
                                totalQuestionsView.setText(String.valueOf(bean.getStudyQuestion()));
                            }
                            if (correctRateView != null) {
                                // The rate is shown as received with a "%" suffix; no scaling is
                                // applied.
                                correctRateView.setText(bean.getStudyCurrentRightRate() + "%");
                            }
                        } catch (Exception e) {
                            Log.e("yhzj", "VIP学习数据渲染异常", e);
                        }
                    }

                    @Override
                    public void onFinal() {}
                }.silent());
    }

    /**
     * 获取指定档位的价格
     *
     * @param index    档位索引（0=月度, 1=季度, 2=年度）
     * @param fallback 兜底价格（products中无该档位时使用）
     */
    private int getPlanPrice(int index, int fallback) {
        try {
            // Tiers are positional: products 0, 1 and 2 are month, season and year. With two
            // products loaded, getPlanPrice(2, 1680) returns 1680; with an empty list every tier
            // returns its fallback.
            if (products != null && products.size() > index && products.get(index) != null) {
                return products.get(index).coinCost;
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
        return fallback;
    }

    private String getPriceText(String copyKey, int fallbackCoin) {
        String override = null;
        try {
            override = RenderConfigProvider.copyOverride(getContext(), "vip_page", copyKey);
        } catch (Exception ignore) {
            LogUtils.logIgnored(ignore);
        }
        // A non-blank override from RenderConfigProvider replaces the whole price text after
        // trimming; otherwise the coin amount is followed by the unit string.
        if (override != null && !override.trim().isEmpty()) return override.trim();
        return fallbackCoin + getString(R.string.copy_java_v_i_p_fragment_039);
    }

    /**
     * loadCoinProducts 成功后回填网络档位价格
     */
    private void bindPlanPrices() {
        // Each tier is filled only when products has an entry at its index; missing tiers keep the
        // text the layout or an earlier response put there. Tier name and price are written
        // together.
        try {
            if (planMonthView != null && products.size() > 0 && products.get(0) != null) {
                planMonthView.setText(planMonthView.getContext().getString(R.string.copy_java_v_i_p_fragment_001));
                if (planMonthPriceView != null) {
                    planMonthPriceView.setText(getPriceText("vip_plan_month_price", products.get(0).coinCost));
                }
            }
            if (planSeasonView != null && products.size() > 1 && products.get(1) != null) {
                planSeasonView.setText(planSeasonView.getContext().getString(R.string.copy_java_v_i_p_fragment_002));
                if (planSeasonPriceView != null)
                    planSeasonPriceView.setText(getPriceText("vip_plan_season_price", products.get(1).coinCost));
            }
            if (planYearView != null && products.size() > 2 && products.get(2) != null) {
                planYearView.setText(planYearView.getContext().getString(R.string.copy_java_v_i_p_fragment_003));
                if (planYearPriceView != null)
                    planYearPriceView.setText(getPriceText("vip_plan_year_price", products.get(2).coinCost));
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    private void updatePlanSelection(Map<String, TextView> planMap, TextView markPlanMonth, TextView markPlanSeason, TextView markPlanYear, View v) {
        // Every tier is restyled, so only the clicked view ends up highlighted; HashMap order
        // doesn't matter because each view is handled on its own.
        for (Map.Entry<String, TextView> entry : planMap.entrySet()) {
            TextView tabView = entry.getValue();
            if (tabView == null) continue;
            boolean isSelected = tabView == v;
            tabView.setBackgroundResource(isSelected ? R.drawable.bg_plan_selected : R.drawable.bg_plan_normal);
            tabView.setTextColor(getResources().getColor(isSelected ? R.color.color_brand_deep : R.color.legacy_text_sub_b));
            tabView.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
        }
        // 取对应档位价格（从products数组或默认值）
        String name;
        int price;
        // Identity comparison picks the tier; a view that is none of the three is priced like the
        // month tier under a generic name.
        if (v == markPlanMonth) {
            price = getPlanPrice(0, 250);
            name = "月度会员";
        } else if (v == markPlanSeason) {
            price = getPlanPrice(1, 680);
            name = "季度会员";
        } else if (v == markPlanYear) {
            price = getPlanPrice(2, 1680);
            name = "年度会员";
        } else {
            price = getPlanPrice(0, 250);
            name = "VIP 会员";
        }

        // 弹窗确认用户是否要选中该档位
        showVipPlanConfirm(name, price);
    }

    private void showVipPlanConfirm(String name, int price) {
        try {
            // Returns silently when detached, and dialog errors are only logged; only the positive
            // button continues, to checkCoinsAndPurchase.
            if (getContext() == null) return;
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.copy_java_v_i_p_fragment_024)
                    .setMessage(getString(R.string.copy_java_v_i_p_fragment_025)
                            + name
                            + getString(R.string.copy_java_v_i_p_fragment_026))
                    .setPositiveButton(R.string.copy_java_v_i_p_fragment_027, (dialog, which) -> onVipPlanConfirmed(name, price, dialog, which))
                    .setNegativeButton(R.string.copy_java_v_i_p_fragment_028, null)
                    .show();
        } catch (Exception e) {
            Log.e("yhzj", "VIP套餐确认弹窗异常", e);
        }
    }

    private void checkCoinsAndPurchase(String name, int price) {
        // 从 SP 获取用户登录 id
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // Login is read again from preferences at confirmation time, not taken from the cached
        // field.
        if (userId == null || userId.isEmpty()) {
            // 未登录则跳转登录
            startActivity(new Intent(requireContext(), LoginActivity.class));
            return;
        }
        ApiClients.getIpService().getCoinBalance(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<CoinBalanceBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onSuccess(CoinBalanceBean bean) {
                        try {
                            // A null balance response counts as 0 coins. Example: price 680 with
                            // balance 500 opens the recharge dialog stating both numbers; balance
                            // 700 goes on to the product search.
                            int balance = (bean != null) ? bean.getBalance() : 0;
                            if (balance < price) {
                                showConfirmDialog("开通 VIP 需 " + price + " 学币，当前余额 " + balance + " 学币");
                                return;
                            }
                            // 余额够，从products找第一个未购买的VIP产品
                            CourseItem found = null;
                            // Takes the first unpurchased product, in list order, whose name
                            // contains "VIP", "vip" or "会员"; that product, with its own coinCost,
                            // is what gets bought.
                            for (CourseItem item : products) {
                                if (item != null && !item.purchased) {
                                    if (item.name != null && (item.name.contains("VIP") || item.name.contains("会员") || item.name.contains("vip"))) {
                                        found = item;
                                        break;
                                    }
                                }
                            }
                            // found stays null when every product is purchased or none has a
                            // matching name; that case falls through to a toast.
                            if (found != null) {
                                final CourseItem fc = found;
                                // Confirming calls startPurchase, which checks the purchased flag
                                // again and shows its own second confirmation before buying.
                                new AlertDialog.Builder(getContext())
                                        .setTitle(R.string.copy_java_v_i_p_fragment_024)
                                        .setMessage(getString(R.string.copy_java_v_i_p_fragment_029) + fc.coinCost + getString(R.string.copy_java_v_i_p_fragment_030) + fc.name + getString(R.string.copy_java_v_i_p_fragment_031))
                                        .setPositiveButton(R.string.copy_java_v_i_p_fragment_024, (d, w) -> startPurchase(fc))
                                        .setNegativeButton(R.string.copy_java_v_i_p_fragment_028, null)
                                        .show();
                                return;
                            }
                            // fallback: just show info
                            AppUtils.postToast(getString(R.string.copy_java_v_i_p_fragment_032));
                        } catch (Exception e) {
                            Log.e("yhzj", "VIP学币开通异常", e);
                        }
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // Any network failure of the balance check only shows a toast; no purchase
                        // dialog opens.
                        AppUtils.postToast(getString(R.string.copy_java_v_i_p_fragment_033));
                    }

                    @Override
                    public void onFinal() {}
                });
    }

    /**
     * 购买所选产品：未登录跳转登录，已购买则提示，否则弹窗确认后发起购买
     */
    private void startPurchase(CourseItem course) {
        // Uses the cached userId set by the last loader rather than re-reading preferences.
        if (userId == null || userId.equals("")) {
            startActivity(new Intent(requireContext(), LoginActivity.class));
            return;
        }
        // Products already bought stop here with a toast, so buyCoinProduct2 is never reached for
        // them.
        if (course.purchased) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_v_i_p_fragment_020), Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.copy_java_v_i_p_fragment_042)
                .setMessage(getString(R.string.copy_java_v_i_p_fragment_043) + course.coinCost
                        + getString(R.string.copy_java_v_i_p_fragment_044) + course.name + "」？")
                .setPositiveButton(R.string.copy_java_v_i_p_fragment_042, (dialog, which) -> buyCoinProduct2(course, dialog, which))
                .setNegativeButton(R.string.copy_java_v_i_p_fragment_028, null)
                .show();
    }

    /**
     * 调用购买接口，结果由 BuyProductCallback 处理；产品 id 解析失败时提示
     */
    private void buyCoinProduct2(CourseItem course,
                                 DialogInterface d,
                                 int w) {
        try {
            // course.id comes from String.valueOf of the product id, so items built by
            // loadCoinProducts parse; any exception while parsing or subscribing shows the failure
            // toast.
            long productId = Long.parseLong(course.id);
            // The observer is a new BuyProductCallback holding this fragment, so a success comes
            // back into grantCourseRights and the loaders.
            ApiClients.getIpService().buyCoinProduct(userId, productId)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new BuyProductCallback(this));
        } catch (Exception ignore) {
            Toast.makeText(getContext(), getContext().getString(R.string.copy_java_v_i_p_fragment_022),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Package-private entry used by BuyProductCallback when the server reports insufficient coins.
     */
    final void showInsufficientCoinsDialog() {
        showConfirmDialog("学币不足，去充值后即可购买");
    }

    /**
     * Three choices: recharge opens CoinRechargeActivity, the neutral button moves to the "my"
     * section, cancel just dismisses. The message is the caller's text followed by a resource
     * suffix.
     */
    private void showConfirmDialog(String msg) {
        try {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.copy_java_v_i_p_fragment_034)
                    .setMessage(msg + getString(R.string.copy_java_v_i_p_fragment_035))
                    .setPositiveButton(R.string.copy_java_v_i_p_fragment_036, (d, w) -> onRechargeConfirm(d, w))
                    .setNeutralButton(R.string.copy_java_v_i_p_fragment_037, (d, w) -> onNeutralDialogClick(d, w))
                    .setNegativeButton(R.string.copy_java_v_i_p_fragment_028, null)
                    .show();
        } catch (Exception ignore) {
            LogUtils.logIgnored(ignore);
        }
    }

    /**
     * 购买后按课程类型开通 VIP 权益，过期时间为 30 天后（yyyy-MM-dd HH:mm:ss，北京时间）。
     * 赋权失败静默处理。
     */
    final void grantCourseRights() {
        try {
            String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            if (uid == null || uid.isEmpty()) return;

            // 计算 30 天后过期时间
            Calendar cal = Calendar.getInstance();
            // Calendar.getInstance takes the current moment in the device time zone; after adding
            // 30 days, the formatter writes that same moment as Asia/Shanghai wall time.
            cal.add(Calendar.DATE, 30);
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            String expire = sdf.format(cal.getTime());

            // One rightOpen request per course type, each on its own: one failing doesn't stop the
            // others, and no result is awaited or reported.
            String[] courseTypes = {"exam", "koujue", "video", "knowledge"};
            for (String cType : courseTypes) {
                ApiClients.getIpService().rightOpen(uid, "1", "VIP", cType, "", expire)
                        .compose(RxSchedulers.ioToMain())
                        .subscribe(new DataObserver<Boolean>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onSuccess(Boolean ok) {
                                // 赋权成功不额外提示
                            }

                            @Override
                            public void onNetError(int code, String msg) {
                                // 赋权失败静默
                            }

                            @Override
                            public void onFinal() {
                            }
                        });
            }
        } catch (Exception ignore) {
            LogUtils.logIgnored(ignore);
        }
    }

    /**
     * Pull-to-refresh callback: posts reloadData 800 ms later on a Handler tied to the calling
     * thread's looper, which then restarts the loaders and hides the spinner.
     */
    @Override
    public void onRefresh() {
        // 延迟后重新拉取数据
        new Handler().postDelayed(this::reloadData, 800);
    }

    /**
     * 课程条目数据类
     */
    static class CourseItem {
        /**
         * Holds the product id as decimal text; buyCoinProduct2 parses it back to long.
         */
        String id;
        String name;
        String desc;
        /**
         * Price in coins, also read as the tier price by getPlanPrice and bindPlanPrices.
         */
        int coinCost;
        /**
         * Set from the server; purchased items show a grey label in the list and are turned away
         * by startPurchase.
         */
        boolean purchased;

        CourseItem(String id, String name, String desc, int coinCost, boolean purchased) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.coinCost = coinCost;
            this.purchased = purchased;
        }
    }

    /**
     * 查找向上最近的CardView父容器
     * 用于获取各功能区块的完整容器
     */
    private View findCardAncestor(View view) {
        if (view == null) return null;
        // Checks the view itself and then up to four ancestors, five views in all. A TextView
        // three levels inside a CardView returns that card; one six levels deep returns null. A
        // parent that isn't a View makes the cast throw, which is logged and ends the search with
        // null.
        View current = view;
        // 向上最多查找5层，查找CardView
        for (int i = 0; i < 5 && current != null; i++) {
            try {
                if (current instanceof CardView) {
                    return current;
                }
                // 向上查找
                current = (View) current.getParent();
            } catch (Exception ignore) {
                LogUtils.logIgnored(ignore);
                break;
            }
        }
        return null;
    }

    /**
     * Tab选中时，更新各功能区块的显示/隐藏状态
     */
    private static void updateTabVisibility(View streakCard, View myCourseCard, View planCard,
                                            View vipCourseCard, View questionCard, View btnCard, Integer selectedTab) {
        // Any value other than 0, 1 or 2 hides all six sections. A null selectedTab throws on
        // unboxing at the first non-null card; the exception is logged and the cards keep their
        // state.
        try {
            // 选中2（我的）：学习统计、我的课程
            if (streakCard != null) {
                streakCard.setVisibility(selectedTab == 2 ? View.VISIBLE : View.GONE);
            }
            if (myCourseCard != null) {
                myCourseCard.setVisibility(selectedTab == 2 ? View.VISIBLE : View.GONE);
            }

            // 选中1（广场）：VIP开通档位、VIP课程
            if (planCard != null) {
                planCard.setVisibility(selectedTab == 1 ? View.VISIBLE : View.GONE);
            }
            if (vipCourseCard != null) {
                vipCourseCard.setVisibility(selectedTab == 1 ? View.VISIBLE : View.GONE);
            }

            // 选中0（中心）：功能入口、VIP开通按钮
            if (questionCard != null) {
                questionCard.setVisibility(selectedTab == 0 ? View.VISIBLE : View.GONE);
            }
            if (btnCard != null) {
                btnCard.setVisibility(selectedTab == 0 ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * 外部调用接口：选择指定Tab
     *
     * @param tabIndex Tab索引：0=中心(center), 1=广场(plaza), 2=我的(my)
     */
    public void selectTab(int tabIndex) {
        // Stores the index first so that, if the views aren't built yet, initViews applies it
        // later; once built, visibility and tab styling change at once. Example: selectTab(1)
        // shows the plan and VIP course cards and highlights the plaza tab.
        selectedTab = tabIndex;
        try {
            // 如果已初始化，立即更新Tab状态
            if (tabSelectListener != null) {
                tabSelectListener.accept(tabIndex);
                // 更新TextView的选中状态
                updateTabSelection(tabMyView, tabPlazaView, tabCenterView, tabIndex);
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * Renders CourseItem rows straight from the fragment's products list object; clicks are
     * forwarded with the bind-time position to the listener set by setOnCourseClickListener.
     */
    static class VipCourseAdapter extends RecyclerView.Adapter<VipCourseAdapter.VipCourseViewHolder> {
        private List<CourseItem> products;
        private OnCourseClickListener courseClickListener;
        private Context context;

        interface OnCourseClickListener {
            void onCourseClick(int position, CourseItem course);
        }

        VipCourseAdapter(Context context, List<CourseItem> products) {
            this.context = context;
            this.products = products;
        }

        @NonNull
        @Override
        public VipCourseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with the context captured at construction, which initViews passes from
            // getContext().
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_vip_course, parent, false);
            return new VipCourseViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull VipCourseViewHolder holder, int position) {
            CourseItem product = products.get(position);
            holder.nameView.setText(product.name);
            // 解析 "710题 560视频" 类描述，数字部分高亮，文字部分降级灰色
            bindTagText(holder.descView, holder.tagView, product.desc);
            // 已购：灰显
            if (product.purchased) {
                holder.priceView.setText(holder.priceView.getContext().getString(R.string.copy_java_v_i_p_fragment_016));
                holder.priceView.setBackgroundResource(R.drawable.bg_tag_price_v2);
                holder.priceView.setTextColor(ContextCompat.getColor(holder.priceView.getContext(), R.color.color_text_aux));
            } else {
                // 未购：显示学币价格（金色字）
                holder.priceView.setText(product.coinCost + holder.priceView.getContext().getString(R.string.copy_java_v_i_p_fragment_039));
                holder.priceView.setBackgroundResource(R.drawable.bg_tag_slot_v2);
                holder.priceView.setTextColor(ContextCompat.getColor(holder.priceView.getContext(), R.color.color_gold_deep));
                // Coin icon on the left and arrow on the right; the zeros mean no drawable at the
                // top or bottom.
                holder.priceView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_slot_coin_v2, 0, R.drawable.ic_arrow_tag_v2, 0);
            }
            // The lambda captures position at bind time and passes it on unchanged to the
            // fragment's onProductClick.
            holder.itemView.setOnClickListener(v -> onItemClick(position, product, v));
        }

        /**
         * descText 解析，题目/视频数量高亮，剩余描述落到 tagView
         */
        private static void bindTagText(TextView textView, TextView tagView, String desc) {
            // Example: "710题 560视频 高清" gives questionCount 710 and videoCount 560 and the main
            // text "710 题 · 560 视频". After both matches are removed and the separators trimmed,
            // the tag shows "高清". Only the first match of each pattern counts.
            tagView.setVisibility(View.GONE);
            if (desc == null || desc.trim().isEmpty()) {
                textView.setText("");
                return;
            }
            // 提取 "X题" / "X视频" 的数字
            int questionCount = 0;
            int videoCount = 0;
            // A number too large for int makes parseInt throw; a count parsed before the failure
            // is kept and the other stays 0.
            try {
                Matcher mQ = Pattern.compile("(\\d+)\\s*题").matcher(desc);
                if (mQ.find()) questionCount = Integer.parseInt(mQ.group(1));
                Matcher mV = Pattern.compile("(\\d+)\\s*视频").matcher(desc);
                if (mV.find()) videoCount = Integer.parseInt(mV.group(1));
            } catch (Exception ignore) {
                LogUtils.logIgnored(ignore);
            }
            // A desc such as "高清" or "0题" has no positive count, so it is shown whole and the tag
            // stays hidden from the first line.
            if (questionCount <= 0 && videoCount <= 0) {
                // 无数字可解析：整串降级灰色展示
                textView.setText(desc);
                textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.legacy_text_sub_b));
                return;
            }
            int numColor = ContextCompat.getColor(textView.getContext(), R.color.color_3333);
            int subColor = ContextCompat.getColor(textView.getContext(), R.color.color_9999);
            SpannableStringBuilder sb = new SpannableStringBuilder();
            if (questionCount > 0) {
                appendCountSpan(sb, questionCount, "题", numColor, subColor);
            }
            // The dot separator appears only when both counts are present, and it takes the unit
            // colour.
            if (questionCount > 0 && videoCount > 0) {
                int s = sb.length();
                sb.append(" · ");
                sb.setSpan(new ForegroundColorSpan(subColor), s, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (videoCount > 0) {
                appendCountSpan(sb, videoCount, "视频", numColor, subColor);
            }
            textView.setText(sb);
            // 去掉数字部分及首尾分隔符后的剩余描述落到 tagView
            String remaining = desc;
            if (questionCount > 0) remaining = remaining.replaceFirst("\\d+\\s*题", "");
            if (videoCount > 0) remaining = remaining.replaceFirst("\\d+\\s*视频", "");
            // Strips leading and trailing runs of whitespace and the listed punctuation,
            // full-width forms included, while separators in the middle stay. An empty result
            // leaves the tag hidden.
            remaining = remaining.replaceAll("^[\\s·,，。.、|:：-]+", "").replaceAll("[\\s·,，。.、|:：-]+$", "");
            if (remaining.length() > 0) {
                tagView.setText(remaining);
                tagView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Example: count 710 with unit "题" appends "710 题"; bold and numColor cover characters 0
         * to 2, the space at index 3 gets no colour span, and subColor covers the unit from index
         * 4. start keeps the spans relative to text already in sb.
         */
        private static void appendCountSpan(SpannableStringBuilder sb, int count, String unit, int numColor, int subColor) {
            int start = sb.length();
            String numStr = String.valueOf(count);
            sb.append(numStr).append(" ").append(unit);
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, start + numStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(numColor), start, start + numStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 单位染灰
            sb.setSpan(new ForegroundColorSpan(subColor), start + numStr.length() + 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        private void onItemClick(int position, CourseItem product, View v) {
            if (courseClickListener != null) {
                courseClickListener.onCourseClick(position, product);
            }
        }

        @Override
        public int getItemCount() {
            return products == null ? 0 : products.size();
        }

        void setOnCourseClickListener(OnCourseClickListener listener) {
            this.courseClickListener = listener;
        }

        static class VipCourseViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView descView;
            TextView tagView;  // 底部描述标签
            TextView priceView;

            VipCourseViewHolder(@NonNull View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.tv_vip_course_name);
                descView = itemView.findViewById(R.id.tv_vip_course_desc);
                tagView = itemView.findViewById(R.id.tv_vip_course_tag);
                priceView = itemView.findViewById(R.id.tv_vip_course_price);
            }
        }
    }

    // 我的课程列表数据适配器
    static class MyCourseAdapter extends RecyclerView.Adapter<MyCourseAdapter.MyCourseViewHolder> {
        /**
         * Same object as the fragment's myCourses, so loadMyCourses updates the rows by refilling
         * it and calling notifyDataSetChanged.
         */
        private List<UserCourseBean> courses;
        private OnCourseClickListener courseClickListener;
        private Context context;

        interface OnCourseClickListener {
            void onCourseClick(int position);
        }

        MyCourseAdapter(Context context, List<UserCourseBean> courses) {
            this.context = context;
            this.courses = courses;
        }

        @NonNull
        @Override
        public MyCourseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_my_course, parent, false);
            return new MyCourseViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyCourseViewHolder holder, int position) {
            UserCourseBean course = courses.get(position);
            // A null title is shown as empty text.
            holder.titleView.setText(course.getTitle() != null ? course.getTitle() : "");

            // displayType 映射：1视频+习题 2视频+习题+知识点 5视频课 6习题课 7知识点课程，其余为班次
            String displayType = course.getDisplayType() != null ? course.getDisplayType() : "";
            String typeLabel = "班次";
            switch (displayType) {
                case "1":
                    typeLabel = "视频+习题";
                    break;
                case "2":
                    typeLabel = "视频+习题+知识点";
                    break;
                case "5":
                    typeLabel = "视频课";
                    break;
                case "6":
                    typeLabel = "习题课";
                    break;
                case "7":
                    typeLabel = "知识点课程";
                    break;
            }
            holder.typeView.setText(typeLabel);

            // 展示有效期
            String validity;
            // isForever "1" wins; otherwise the first ten characters of the close time are shown,
            // such as the date part of a "yyyy-MM-dd HH:mm:ss" value. A missing or shorter close
            // time is also shown as permanent.
            if (course.getIsForever() != null && "1".equals(course.getIsForever())) {
                validity = "永久有效";
            } else if (course.getValidityCloseTime() != null && course.getValidityCloseTime().length() >= 10) {
                validity = "有效期至 " + course.getValidityCloseTime().substring(0, 10);
            } else {
                validity = "永久有效";
            }
            holder.validityView.setText(validity);

            // Only the position is forwarded; onMyCourseClick looks the course up again in
            // myCourses.
            holder.itemView.setOnClickListener(v -> onItemClick(position, v));
        }

        @Override
        public int getItemCount() {
            return courses == null ? 0 : courses.size();
        }

        void setOnCourseClickListener(OnCourseClickListener listener) {
            this.courseClickListener = listener;
        }

        private void onItemClick(int position, View v) {
            if (courseClickListener != null) {
                courseClickListener.onCourseClick(position);
            }
        }

        static class MyCourseViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView typeView;
            TextView validityView;

            MyCourseViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tv_course_title);
                typeView = itemView.findViewById(R.id.tv_course_type);
                validityView = itemView.findViewById(R.id.tv_course_valid);
            }
        }
    }

}
