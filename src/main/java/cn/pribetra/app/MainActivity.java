/*
 * Hosts the main screen: items on a bottom bar swap fragments in one shared frame by hiding the
 * current fragment and showing or adding the target, while a small dot slides under the chosen
 * item. initUiAndListener builds the bar as a three- or five-item layout fixed at startup, hides
 * some items until the user agreement is accepted, restores or creates the first fragment, and
 * then applies any requested tab. Tab requests that arrive through onNewIntent are only flagged,
 * and onResume carries them out. A config listener recreates the activity when the layout kind
 * changes, and onDestroy removes it.
 */
package cn.pribetra.app;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;

import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.container.CourseContext;
import cn.pribetra.app.container.NewbieGiftPopup;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.UiStructure;
import cn.pribetra.app.entity.GoHome;
import cn.pribetra.app.nursenews.fragment.NewsFragment;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.info.VipCenterActivity;
import cn.pribetra.app.system.fragment.DiscoverFragment;
import cn.pribetra.app.system.fragment.PracticeModeFragment;
import cn.pribetra.app.system.fragment.QuestionBankFragment;
import cn.pribetra.app.system.fragment.RhymelistFragment;
import cn.pribetra.app.system.fragment.VIPFragment;
import cn.pribetra.app.system.fragment.VideoPageFragment;
import cn.pribetra.app.system.fragment.min.MinFragment;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.StatusBarPadding;
import cn.pribetra.app.uilts.UserAgreementManager;
import cn.pribetra.app.view.dialog.FreezeUserDialog;
import cn.pribetra.app.view.dialog.UserAgreementAndPolicyDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

public class MainActivity extends BaseActivity {
    /**
     * Static, so the last item picked on the bar outlives this instance and is reselected by
     * initUiAndListener after a recreate; zero means nothing has been picked yet.
     */
    private static int selectedItemId;
    /** 是否为五格底栏结构（启动时锁定）。 */
    private boolean fiveTabMode = false;
    private boolean tabsRestored = false;
    /** 配置更新监听，onDestroy 时移除 */
    private RenderConfigProvider.OnConfigChanged configListener;
    /** 本进程内是否已在主屏补弹过协议 */
    private static boolean agreementPromptShown;
    /** 启动时是否已同意协议；未同意时隐藏部分底栏项 */
    boolean agreed = UserAgreementManager.isAgreed();
    /**
     * These three flags are set in onNewIntent and consumed once in onResume, so each requested
     * switch runs after the activity has resumed.
     */
    private boolean pendingQuestionBank = false;
    private boolean pendingVip = false;
    private boolean pendingMainTab = false;
    @BindView(R.id.bottom_bar)
    BottomNavigationView mBottomBar;
    @BindView(R.id.frame_layout)
    FrameLayout mFrameLayout;
    
    /** 底栏选中项下方的提示点 */
    @BindView(R.id.tab_dot)
    View mTabDot;

    /** homeTag 为此值时进入「我的」 */
    public static int myTabIndex = 4;
    /**
     * Fragment shown in frame_layout right now; switchFragment hides it on the next switch and
     * ignores a switch to this same instance.
     */
    private Fragment currentFragment;
    /**
     * Shown by the bar's main_home item and created in setupInitialFragment; rhymeFragment below
     * is a separate instance that is created lazily and used only by switchToRhyme.
     */
    private RhymelistFragment rhymeListFragment;
    // 刷题练习Fragment
    private PracticeModeFragment practiceFragment;
    private VIPFragment vipFragment;
    private MinFragment minFragment;
    private QuestionBankFragment homeFragment;
    private RhymelistFragment rhymeFragment;
    private NewsFragment newsFragment;
    /** 五格结构的「视频」格 */
    private VideoPageFragment videoFragment;
    /** 五格结构的「发现」格 */
    private DiscoverFragment discoverFragment;
    /**
     * Created on first use and kept for later switches, unless setupInitialFragment has already
     * filled the field with an instance restored after a recreate.
     */
    private Fragment getVideoFragment() {
        if (videoFragment == null) {
            videoFragment = new VideoPageFragment();
        }
        return videoFragment;
    }

    /** 切换到「发现」格（仅五格结构生效）；三格模式返回 false。 */
    public boolean switchToDiscover() {
        if (!fiveTabMode) return false;
        // Any Throwable is caught, so a failed switch is only logged and false goes back to the
        // caller.
        try {
            switchFragment(getDiscoverFragment());
            mBottomBar.setSelectedItemId(R.id.main_discover);
            android.view.MenuItem item = mBottomBar.getMenu().findItem(R.id.main_discover);
            if (item != null) showTabDot(item);
            return true;
        } catch (Throwable e) {
            Log.w("MainActivity", "switchToDiscover failed: " + e);
            return false;
        }
    }

    private Fragment getDiscoverFragment() {
        if (discoverFragment == null) {
            discoverFragment = new DiscoverFragment();
        }
        return discoverFragment;
    }
    private FragmentTransaction fragmentTransaction;
    /**
     * Time of the last back press that showed the exit toast; with its start value of zero the
     * first press always shows the toast.
     */
    private long lastBackPressTime = 0;

    /**
     * 切换到我的Fragment
     */
    public void switchToMy() {
        try {
            if (minFragment == null) {
                minFragment = new MinFragment();
            }
            switchFragment(minFragment);
            // setSelectedItemId also fires the bar's listener, which calls switchFragment again
            // with this same instance, and that second call does nothing because it is already
            // current.
            mBottomBar.setSelectedItemId(R.id.main_my);
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * 切换到刷题练习Fragment
     */
    public void switchToPractice() {
        try {
            if (practiceFragment == null) {
                practiceFragment = new PracticeModeFragment();
            }
            // Practice has no bar item, so the bar's selection is left alone; handleBackPress
            // returns from this fragment to the question bank.
            switchFragment(practiceFragment);
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * 切换到题库首页Fragment
     */
    public void switchToNews() {
        try {
            if (homeFragment == null) {
                homeFragment = new QuestionBankFragment();
            }
            switchFragment(homeFragment);
            mBottomBar.setSelectedItemId(R.id.main_news);
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * 切换到口诀Fragment
     */
    public void switchToRhyme() {
        try {
            if (rhymeFragment == null) {
                rhymeFragment = new RhymelistFragment();
            }
            switchFragment(rhymeFragment);
            mBottomBar.setSelectedItemId(R.id.main_home);
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    public boolean switchToVideo() {
        // Only the five-item layout has a video item, so in three-item mode nothing changes and
        // false is returned.
        if (!fiveTabMode) return false;
        try {
            switchFragment(getVideoFragment());
            mBottomBar.setSelectedItemId(R.id.main_video);
            android.view.MenuItem item = mBottomBar.getMenu().findItem(R.id.main_video);
            if (item != null) showTabDot(item);
            return true;
        } catch (Throwable e) {
            Log.w("MainActivity", "switchToVideo failed: " + e);
            return false;
        }
    }

    /** 五格结构跳转全屏 VipCenterActivity，否则切到 VIPFragment。 */
    public void switchToLearn() {
        try {
            if (fiveTabMode) {
                // The five-item bar has no main_learn item (applyStructureTabs removes it), so the
                // VIP area opens as its own activity.
                startActivity(new Intent(this, VipCenterActivity.class));
                return;
            }
            if (vipFragment == null) {
                vipFragment = new VIPFragment();
            }
            switchFragment(vipFragment);
            android.view.MenuItem item = mBottomBar.getMenu().findItem(R.id.main_learn);
            mBottomBar.setSelectedItemId(R.id.main_learn);
            if (item != null) showTabDot(item);
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * 隐藏当前 Fragment、显示（必要时添加）目标 Fragment
     */
    private void switchFragment(Fragment targetFragment) {
        // A null target is ignored, and switching to the fragment already shown does nothing,
        // which keeps repeated calls from the listener harmless.
        if (targetFragment == null) return;
        if (currentFragment == targetFragment) return;

        // 先执行挂起的事务，异常时忽略
        try {
            // Flushes earlier commits so isAdded below reflects fragments added by transactions
            // that are still queued; otherwise a fragment committed but not yet run could be added
            // a second time.
            getSupportFragmentManager().executePendingTransactions();
        } catch (Throwable ignore) {
            LogUtils.logIgnored(ignore);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null && currentFragment.isAdded()) {
            ft.hide(currentFragment);
        }
        // The first visit adds the fragment to frame_layout, and later visits only show it again,
        // so each fragment keeps its view and state while hidden.
        if (!targetFragment.isAdded()) {
            ft.add(R.id.frame_layout, targetFragment);
        } else {
            ft.show(targetFragment);
        }
        // commit runs later, but currentFragment changes now, so the next call already hides the
        // right fragment.
        ft.commit();
        currentFragment = targetFragment;
    }

    /**
     * Creates default instances for the main tabs, then swaps in any fragments the manager
     * restored into frame_layout after a recreate. If one of those is visible it becomes
     * currentFragment and nothing new is added; otherwise the homeTag extra picks the first
     * fragment.
     */
    private void setupInitialFragment() {
        rhymeListFragment = new RhymelistFragment();
        vipFragment = new VIPFragment();
        minFragment = new MinFragment();
        homeFragment = new QuestionBankFragment();
        newsFragment = new NewsFragment();
        // After a recreate the manager has restored the fragments that were added: those are reused.
        Fragment restoredShown = null;
        // Only fragments whose container is frame_layout count; if several of them are visible,
        // the last one in the list becomes current.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f.getId() != R.id.frame_layout) continue;
            if (f instanceof RhymelistFragment) rhymeListFragment = (RhymelistFragment) f;
            if (f instanceof VIPFragment) vipFragment = (VIPFragment) f;
            if (f instanceof MinFragment) minFragment = (MinFragment) f;
            if (f instanceof QuestionBankFragment) homeFragment = (QuestionBankFragment) f;
            if (f instanceof PracticeModeFragment) practiceFragment = (PracticeModeFragment) f;
            if (f instanceof VideoPageFragment) videoFragment = (VideoPageFragment) f;
            if (f instanceof DiscoverFragment) discoverFragment = (DiscoverFragment) f;
            if (!f.isHidden()) restoredShown = f;
        }
        if (restoredShown != null) {
            currentFragment = restoredShown;
            return;
        }
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Example: homeTag 1 adds the rhyme list and selects main_home, homeTag 4 (myTabIndex)
        // adds the profile fragment and selects main_my, and a missing extra (read as -1) or any
        // other value adds the question bank.
        if (getIntent() != null && getIntent().getIntExtra("homeTag", -1) == 1) {
            fragmentTransaction.add(R.id.frame_layout, rhymeListFragment).commit();
            currentFragment = rhymeListFragment;
            switchFragment(currentFragment);
            mBottomBar.setSelectedItemId(R.id.main_home);
        } else if (getIntent() == null || getIntent().getIntExtra("homeTag", -1) != myTabIndex) {
            fragmentTransaction.add(R.id.frame_layout, homeFragment).commit();
            currentFragment = homeFragment;
        } else {
            fragmentTransaction.add(R.id.frame_layout, minFragment).commit();
            currentFragment = minFragment;
            switchFragment(currentFragment);
            mBottomBar.setSelectedItemId(R.id.main_my);
        }
        try {
            // Runs the add now, so the first fragment is attached before the listener and later
            // tab requests in initUiAndListener can switch away from it.
            getSupportFragmentManager().executePendingTransactions();
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Order matters here: the menu is built before items are hidden, the first fragment exists
     * before the listener and the saved selection switch to it, and applyMainTab runs last so an
     * explicit main_tab request overrides the restored selection.
     */
    @Override
    protected void initUiAndListener() {
        //禁用手势右滑
        mSwipeBackLayout.setEnableGesture(false);

        // 按视觉结构决定底栏，启动时锁定
        fiveTabMode = UiStructure.isFiveTab(this);
        applyStructureTabs(fiveTabMode);

        // 配置更新后结构变化则重建
        listenStructureChanges();

        // 未同意协议：隐藏部分底栏项并补弹协议
        if (!agreed) {
            // Runs after applyStructureTabs, whose three-item rebuild would otherwise bring these
            // items back; the null checks skip items that the current layout does not have.
            MenuItem myItem = mBottomBar.getMenu().findItem(R.id.main_my);
            if (myItem != null) myItem.setVisible(false);
            MenuItem discoverItem = mBottomBar.getMenu().findItem(R.id.main_discover);
            if (discoverItem != null) discoverItem.setVisible(false);
            MenuItem learnItem = mBottomBar.getMenu().findItem(R.id.main_learn);
            if (learnItem != null) learnItem.setVisible(false);
            promptAgreement();
        }

        // 记录会员入口来源
        recordVipTouchSource(getIntent());

        StatusBarPadding.applyTopSafeArea(this);

        setupInitialFragment();

        // 确保课程集已解析
        CourseContext.ensureResolved();
        // Stores the picked id in the static selectedItemId, switches to the matching fragment and
        // moves the dot; an unknown id returns false, so the bar does not select it.
        mBottomBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                selectedItemId = menuItem.getItemId();
                switch (menuItem.getItemId()) {
                    case R.id.main_news:
                        switchFragment(homeFragment);
                        break;
                    case R.id.main_home:
                        switchFragment(rhymeListFragment);
                        break;
                    case R.id.main_learn:
                        switchFragment(vipFragment);
                        break;
                    case R.id.main_my:
                        switchFragment(minFragment);
                        break;
                    case R.id.main_video:
                        switchFragment(getVideoFragment());
                        break;
                    case R.id.main_discover:
                        switchFragment(getDiscoverFragment());
                        break;
                    default:
                        return false;
                }
                showTabDot(menuItem);
                return true;
            }
        });

        // 冻结用户状态
        if (AppPreferences.getInstance().getInt("status") < 0) {
            FreezeUserDialog freezeDialog;
            if (AppPreferences.getInstance().getInt("status") == 0 || AppPreferences.getInstance().getInt("status") == -1) {
                freezeDialog = new FreezeUserDialog(this, 0L);
            } else {
                freezeDialog = new FreezeUserDialog(this, AppPreferences.getInstance().getLong("lockTime", 0L));
            }
            freezeDialog.show();
        }

        try {
            // Reselects the item picked earlier in this process, for example after a recreate, and
            // setSelectedItemId fires the listener that switches the fragment; this step is
            // skipped if nothing was picked yet or the bar already shows that item.
            if (selectedItemId != 0 && mBottomBar != null &&
                    selectedItemId != mBottomBar.getSelectedItemId()) {
                mBottomBar.setSelectedItemId(selectedItemId);
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }

        // 按 main_tab extra 切换到指定 tab
        applyMainTab(getIntent());

        NewbieGiftPopup.checkAndShow(this);
    }

    @Override
    protected void net() {

    }

    @Override
    public String getActivityTitle() {
        return "主页";
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /** 刷题练习页返回题库首页，否则两次返回退出应用 */
    private void handleBackPress() {
        // From the practice fragment, back returns to the question bank and does not count toward
        // exiting.
        if (practiceFragment != null && currentFragment == practiceFragment) {
            switchToNews();
            return;
        }
        long now = System.currentTimeMillis();
        // Example: presses at 0 ms and 1500 ms exit the app, while presses at 0 ms and 2500 ms
        // each show the toast, because the window restarts only when the toast is shown.
        if (now - lastBackPressTime > 2000L) {
            AppUtils.showToast(this, AppUtils.getStringById(R.string.copy_java_main_activity_007));
            lastBackPressTime = now;
            return;
        }
        HjApplication.exitApp();
        finish();
    }

    /**
     * Runs on the main thread for each GoHome event: it shows the question bank, selects main_news
     * and moves the dot.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void OnGoHome(GoHome home) {
        switchFragment(homeFragment);
        mBottomBar.setSelectedItemId(R.id.main_news);
        MenuItem item = mBottomBar.getMenu().findItem(R.id.main_news);
        if (item != null) showTabDot(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unregisters the listener added in listenStructureChanges, which holds this activity
            // and would call recreate on it.
            RenderConfigProvider.OnConfigChanged listener = configListener;
            if (listener != null) {
                RenderConfigProvider.removeConfigListener(listener);
            }
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so the double-press rule in handleBackPress applies in
        // place of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, which onResume later passes to
        // applyMainTab.
        setIntent(intent);
        // Only flags are set here; onResume, which follows onNewIntent when the activity comes
        // back, performs the switches.
        if (intent != null && intent.getBooleanExtra("goQuestionBank", false)) {
            pendingQuestionBank = true;
        }
        if (intent != null && intent.getBooleanExtra("goVip", false)) {
            pendingVip = true;
        }
        if (intent != null && intent.hasExtra("main_tab")) {
            pendingMainTab = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each flag is cleared before it is acted on, so a request runs once; if several are set,
        // the question bank runs first, then VIP, then the main_tab extra.
        if (pendingQuestionBank) {
            pendingQuestionBank = false;
            switchToNews();
        }
        if (pendingVip) {
            pendingVip = false;
            switchToLearn();
        }
        if (pendingMainTab) {
            pendingMainTab = false;
            applyMainTab(getIntent());
        }
        applyTabColors();
    }

    public boolean isFiveTabMode() {
        return fiveTabMode;
    }

    /** 监听配置更新：视觉结构变化时重建界面。 */
    private void listenStructureChanges() {
        try {
            // The lambda captures this activity, which is why onDestroy removes it again.
            configListener = () -> checkStructureChanged();
            RenderConfigProvider.addConfigListener(configListener);
        } catch (Throwable e) {
            Log.w("MainActivity", "watchStructureSwitch failed: " + e);
        }
    }

    /**
     * Compares the current layout kind with the one locked at startup; only a change calls
     * recreate, and the new instance reads the kind again in initUiAndListener while
     * setupInitialFragment reuses the restored fragments.
     */
    private void checkStructureChanged() {
        try {
            boolean newMode = UiStructure.isFiveTab(this);
            if (newMode != fiveTabMode) {
                Log.i("MainActivity", "ui.structure changed "
                        + fiveTabMode + " -> " + newMode + ", recreating");
                recreate();
            }
        } catch (Throwable e) {
            Log.w("MainActivity", "structure re-eval failed: " + e);
        }
    }

    /** 五格结构下未同意协议时，本进程补弹一次协议弹窗 */
    private void promptAgreement() {
        // The static flag limits this to once per process, and it runs only in five-item mode
        // while the agreement is still not accepted; declining just closes the dialog.
        if (fiveTabMode && !agreementPromptShown && !UserAgreementManager.isAgreed()) {
            // Set before the try, so a dialog that fails to build is not attempted again in this
            // process.
            agreementPromptShown = true;
            try {
                UserAgreementAndPolicyDialog dialog = new UserAgreementAndPolicyDialog(this);
                dialog.setDisagreementListener(dialog::dismiss);
                dialog.setAgreementListener(() -> onAgreementAccepted(dialog));
                dialog.show();
                Log.i("MainActivity",
                        "\u672a\u540c\u610f\u534f\u8bae\uff1a\u8fdb\u4e3b\u5c4f\u8865\u5f39\u4e00\u6b21\u534f\u8bae\u5165\u53e3\uff08\u5e95\u680f\u5f53\u524d 3 \u683c\uff09");
            } catch (Throwable e) {
                Log.w("MainActivity", "promptAgreeOnMain failed: " + e);
            }
        }
    }

    /**
     * recreate builds a new instance whose agreed field is read again at construction, so the
     * items hidden before agreement come back.
     */
    private void onAgreementAccepted(UserAgreementAndPolicyDialog dialog) {
        dialog.dismiss();
        Log.i("MainActivity",
                "\u8865\u5f39\u534f\u8bae\u5df2\u540c\u610f \u2192 \u91cd\u5efa\u4e3b\u5c4f\u6062\u590d 5 \u683c");
        recreate();
    }

    /** Intent 带 source 时写入 vip_touch_last_source；空值或异常不做处理。 */
    private void recordVipTouchSource(android.content.Intent intent) {
        // Does nothing if the intent is null, if it has no source extra, or if that extra is
        // empty.
        if (intent == null) return;
        try {
            String source = intent.getStringExtra("source");
            if (source == null || source.isEmpty()) return;
            AppPreferences.getInstance().putString("vip_touch_last_source", source);
            Log.i("MainActivity", "vip touch source=" + source);
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    /** 按视觉结构整理底栏：五格移除 main_learn；三格清空后重建四项。 */
    private void applyStructureTabs(boolean fiveTab) {
        // Five-item mode keeps the inflated menu minus main_learn; three-item mode replaces
        // everything with main_news, main_home, main_learn and main_my at orders 0 to 3. On a
        // failure the menu stays as far as it got and the error is only logged.
        try {
            Menu menu = mBottomBar.getMenu();
            if (fiveTab) {
                if (menu.findItem(R.id.main_learn) != null) {
                    menu.removeItem(R.id.main_learn);
                }
                return;
            }
            menu.clear();
            menu.add(0, R.id.main_news, 0, getString(R.string.main_news))
                    .setIcon(R.drawable.ops_icon_home_nav_bank);
            menu.add(0, R.id.main_home, 1, getString(R.string.main_home))
                    .setIcon(R.drawable.ops_icon_home_nav_rhyme);
            menu.add(0, R.id.main_learn, 2, getString(R.string.main_learn))
                    .setIcon(R.drawable.ops_icon_home_nav_vip);
            menu.add(0, R.id.main_my, 3, getString(R.string.main_min))
                    .setIcon(R.drawable.ops_icon_home_nav_mine);
        } catch (Throwable e) {
            Log.w("MainActivity", "applyStructureTabs failed: " + e);
        }
    }

    /** 布局完成后再移动提示点，以便取得底栏宽度 */
    private void showTabDot(MenuItem item) {
        if (mTabDot == null || item == null) return;
        // The bar and dot have width 0 before layout, so moveTabDot is posted to run after the
        // next layout pass.
        mTabDot.post(() -> moveTabDot(item));
    }

    /** 把提示点以动画移到选中项所在格的中央 */
    private void moveTabDot(MenuItem item) {
        // Treats the cells as equal in width: a 1080 px bar with 4 items gives 270 px cells, and
        // index 2 with a 12 px dot gives 2*270 + 135 - 6 = 669 px; an item that is not found falls
        // back to index 0.
        int count = mBottomBar.getMenu().size();
        if (count <= 0) return;
        int schunkWidth = mBottomBar.getWidth() / count;
        int indexOnBar = 0;
        for (int cursorOnBottomBar = 0; cursorOnBottomBar < count; cursorOnBottomBar++) {
            if (mBottomBar.getMenu().getItem(cursorOnBottomBar).getItemId() == item.getItemId()) {
                indexOnBar = cursorOnBottomBar;
                break;
            }
        }
        // A dot not yet measured reports width 0, so 4 dp is used for the centring in its place.
        int dotWidth = mTabDot.getWidth() > 0 ? mTabDot.getWidth() : dpToPx(4);
        float dotX = indexOnBar * schunkWidth + schunkWidth / 2f - dotWidth / 2f;
        mTabDot.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(mTabDot, "translationX", dotX)
                .setDuration(220).start();
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // The + 0.5f rounds to the nearest pixel: 4 dp at density 2.625 is 10.5 + 0.5 = 11.
        return (int) (dp * density + 0.5f);
    }

    /** 设置底栏图标与文字的着色 */
    private void applyTabColors() {
        // Called from each onResume, so the tint lists are set again every time the screen comes
        // back.
        try {
            BottomNavigationView bottomNav = mBottomBar;
            if (bottomNav == null) return;
            Resources res = getResources();
            bottomNav.setItemIconTintList(res.getColorStateList(R.drawable.tab_icon_color));
            bottomNav.setItemTextColor(res.getColorStateList(R.drawable.bottom_view_text_color));
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    /** 按 Intent 的 main_tab extra 切换到对应 tab。 */
    private void applyMainTab(android.content.Intent intent) {
        // Example: main_tab "my" calls switchToMy; an unknown value is logged and returns before
        // the success log, while "video" and "discover" in three-item mode change nothing but are
        // still logged as handled.
        if (intent == null) return;
        String tab = intent.getStringExtra("main_tab");
        if (tab == null || tab.isEmpty()) return;
        try {
            if ("news".equals(tab)) {
                switchToNews();
            } else if ("my".equals(tab)) {
                switchToMy();
            } else if ("practice".equals(tab)) {
                switchToPractice();
            } else if ("rhyme".equals(tab)) {
                switchToRhyme();
            } else if ("video".equals(tab)) {
                switchToVideo();
            } else if ("discover".equals(tab)) {
                switchToDiscover();
            } else {
                Log.w("MainActivity", "unknown main_tab=" + tab);
                return;
            }
            Log.i("MainActivity", "main tab via page code: " + tab);
        } catch (Throwable e) {
            Log.w("MainActivity", "applyMainTab failed: " + e);
        }
    }
}
