/*
 * Shared base for the app's screens: onCreate runs one fixed setup sequence and then hands off to
 * the subclass through initUiAndListener and net, then applies page configuration twice. Runtime
 * theming runs at several points: the window and root backgrounds and the skin on create, the skin
 * again on every resume, and getResources pins font scale and the night bit to a baseline taken on
 * its first call. One CompositeDisposable holds the subclass's Rx work and is cleared on destroy
 * or when loadDialog is cancelled. onResume and onPause pair up through pageStayStart to report
 * how long the page stayed visible.
 */
package cn.pribetra.app.system.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.pribetra.app.R;
import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.container.PackagingAttrs;
import cn.pribetra.app.container.PageRegistry;
import cn.pribetra.app.container.RuntimePackaging;
import cn.pribetra.app.container.ScreenBridge;
import cn.pribetra.app.container.ThemeManager;
import cn.pribetra.app.container.TierManager;
import cn.pribetra.app.container.icon.IconTags;
import cn.pribetra.app.container.switches.AiSurface;
import cn.pribetra.app.entity.evenbus.FreezeUser;
import cn.pribetra.app.entity.evenbus.LoginHint;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.uilts.StatusBarUtil;
import cn.pribetra.app.uilts.SystemUtils;
import cn.pribetra.app.uilts.AppConfig;
import cn.pribetra.app.uilts.EventTracker;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.MinorModeGuard;
import cn.pribetra.app.uilts.CrashHandler;
import cn.pribetra.app.view.dialog.LoginHintDialog;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public abstract class BaseActivity extends AppBaseActivity {
    private HashMap<String, Fragment> fragmentHashMap;
    /**
     * Fragments passed to addFragment, created on first use; the list is walked to hide the others
     * before one is shown, and it is set to null in onDestroy.
     */
    private ArrayList<Fragment> mFragments;
    protected SwipeBackLayout mSwipeBackLayout;
    private FragmentManager fragmentManager;
    private Unbinder bind;
    /**
     * Created in onCreate, so addDisposables, removeDisposables and clearDisposables only work
     * after onCreate has passed the AiSurface gate.
     */
    private CompositeDisposable disposables;
    /**
     * One login-hint dialog per activity, created on the first LoginHint event and reused
     * afterwards.
     */
    private LoginHintDialog dialog;
    protected String TAG;
    public Context mContext;
    public int pageNo = 1;
    public int page;
    public int pageSize = 10;
    public int num = 15;
    public Dialog loadDialog;
    /**
     * True from onResume until onStop, so it stays true while the activity is paused but still
     * visible.
     */
    public boolean isVisible = false;
    public boolean isNetFuctionRequested = false;
    // 手动页面停留统计起点（onResume 置当前时间，onPause 上报时长；≤0 表示未在计时）
    protected long pageStayStart = 0;

    @LayoutRes
    protected abstract int getLayoutId();

    protected abstract void initUiAndListener();

    protected abstract void net();

    public abstract String getActivityTitle();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 离线 AI 自我关闭时拦截
        if (AiSurface.blockIfSelfOff(this, R.string.copy_entry_offline_ai)) {
            return;
        }
        // 先铺运行期窗口背景，再 setContentView
        applyRuntimeWindowBackground();
        setContentView(getLayoutId());
        // Needs the inflated layout, so it must follow setContentView; applyDefaultIcons and
        // applyRuntimeSkin read the same content tree.
        applyRuntimeRootBackground();
        applyDefaultIcons();
        applyRuntimeSkin();
        mContext = this;
        TAG = this.getClass().getSimpleName();
        // Paired with removeActivity in onDestroy.
        HjApplication.addActivity(this);
        bind = ButterKnife.bind(this);
        mSwipeBackLayout = getSwipeBackLayout();
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        fragmentManager = getSupportFragmentManager();
        // The isRegistered check keeps a second registration from being attempted for the same
        // instance.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        setStatusBar();
        // Passing true sets the light-status-bar flag, which asks for dark icons, the same as
        // setDarkStatusIcons above.
        changStatusIconColor(true);
        // Created before the subclass hooks so initUiAndListener and net can already call
        // addDisposables.
        disposables = new CompositeDisposable();
        initUiAndListener();
        net();
        // 应用运行期页面配置
        PageRegistry.apply(this);
        // 布局完成后再应用一次，并套用本页的文案覆写
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                PageRegistry.apply(BaseActivity.this);
                ScreenBridge.applyCopyOverrides(BaseActivity.this, ScreenBridge.pageCodeOf(BaseActivity.this));
            }
        });
    }

    /**
     * 运行期背景色铺到窗口；没有配置色时，若有待撤回的配置则清空窗口背景。
     */
    private void applyRuntimeWindowBackground() {
        // A null colour means no token for the current mode or a failed lookup; only then may a
        // pending revert clear a background set earlier.
        Integer color = runtimeBgColor();
        if (color == null) {
            try {
                if (RuntimePackaging.isRevertPending()) {
                    getWindow().setBackgroundDrawable(null);
                }
            } catch (Exception e) {
                LogUtils.logIgnored(e);
            }
            return;
        }
        try {
            getWindow().setBackgroundDrawable(new ColorDrawable(color));
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * 给 content 根下第 0 个子 view 铺运行期页面背景。
     */
    private void applyRuntimeRootBackground() {
        try {
            View content = findViewById(android.R.id.content);
            if (!(content instanceof ViewGroup)) {
                return;
            }
            ViewGroup contentGroup = (ViewGroup) content;
            // An empty content frame means no layout root, so nothing is painted.
            if (contentGroup.getChildCount() <= 0) {
                return;
            }
            PackagingAttrs.applyPageBackgroundTree(this, contentGroup.getChildAt(0));
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * 给 content 根应用运行期主题皮并挂上监听。
     */
    private void applyRuntimeSkin() {
        try {
            View content = findViewById(android.R.id.content);
            if (content != null) {
                ThemeApplier.applyTheme(content);
                ThemeApplier.attachWatch(content);
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    private Integer runtimeBgColor() {
        try {
            // The night flag picks which token key is read; any exception becomes null, which the
            // caller treats as no configured colour.
            return RuntimePackaging.token(ThemeManager.isNight(this) ? "bg_night" : "bg");
        } catch (Exception e) {
            return null;
        }
    }

    public void addDisposables(Disposable disposable) {
        disposables.add(disposable);
    }

    protected void setStatusBar() {
        StatusBarUtil.initStatusBar(this);
        StatusBarUtil.setFitsSystemWindows(this, true);
        StatusBarUtil.setDarkStatusIcons(this, true);
    }

    /**
     * A plain launch with optional extras, unlike the single-argument startActivity, which adds
     * FLAG_ACTIVITY_SINGLE_TOP.
     */
    public void startActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }


    public void startActivitySingleTop(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Goes to the framework's startActivity directly, so a subclass override of
        // startActivity(Intent) is not used on this path.
        super.startActivity(intent);
    }

    public void startActivityForResult(Class<?> cls, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        startActivityForResult(intent, requestCode);
    }

    public void startActivity(Class<?> cls) {
        startActivitySingleTop(new Intent(this, cls));
    }

    public Context getContext() {
        return this;
    }

    public void removeDisposables(Disposable disposable) {
        disposables.remove(disposable);
    }

    public void clearDisposables() {
        disposables.clear();
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void loginHint(LoginHint str) {
        LogUtils.logDebug("\u91cd\u65b0\u767b\u5f55\u5f39\u51fa\u6846\u88ab\u8c03\u7528");
        if (dialog == null) {
            dialog = new LoginHintDialog(mContext);
        }
        /*
         * 可能会连续收到多个，增加判断，以免重复出现重新登录
         */
        if (!dialog.isShowing()) {
            dialog.show();
        }
        LogUtils.logDebug("\u91cd\u65b0\u767b\u5f55\u5f39\u51fa\u6846\u53ea\u8c03\u7528\u4e86\u4e00\u6b21=====>");
    }

    /**
     * 解决弹出软键盘时，在EditText外点击后关闭软键盘 点击别的地方不起作用 问题
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked; when the keyboard is actually hidden, the whole gesture
        // start is consumed and no child view sees it.
        boolean result = false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (SystemUtils.isTouchOutsideEditText(v, ev)) {
                IBinder token = v.getWindowToken();
                result = SystemUtils.hideKeyboard(token, mContext);
            }
        }
        if (result) {
            return true; //隐藏键盘时，其他控件不响应点击事件
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Reads the current system UI flags and changes only the light-status-bar bit, so other flags
     * already set on the decor view are kept.
     */
    public void changStatusIconColor(boolean setDecor) {
        View decorView = getWindow().getDecorView();
        int ui = decorView.getSystemUiVisibility();
        if (setDecor) {
            ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        decorView.setSystemUiVisibility(ui);
    }

    /**
     * Finds a vendor-specific LayoutParams class and its flag value by reflection, then calls
     * setExtraFlags(value, mask): dark mode passes the flag as both value and mask, light mode
     * passes 0 with the flag as mask to clear it. Returns true only when every reflective step
     * succeeded; it returns false on a null window or when the class or method is absent.
     */
    public static boolean MIUISetStatusBarLightMode(Activity activity, boolean darkmode) {
        boolean result = false;
        Window window = activity.getWindow();
        if (null != window) {
            Class<? extends Window> clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (darkmode) {
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//状态栏透明且黑色字体
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                result = true;
            } catch (Exception e) {
                Log.e("yhzj", "MIUI\u72b6\u6001\u680f\u56fe\u6807\u6a21\u5f0f\u8bbe\u7f6e\u5f02\u5e38", e);
            }

        }
        return result;
    }

    /**
     * Reads a static bit and a per-window int field from WindowManager.LayoutParams by reflection,
     * sets or clears that bit, and writes the params back with setAttributes. Returns false for a
     * null activity or any reflection failure, for example when the fields do not exist.
     */
    private static boolean FlymeSetStatusBarLightMode(Activity activity, boolean darkmode) {
        boolean result = false;
        if (activity != null) {
            try {
                Window window = activity.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (darkmode) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {
                Log.e("yhzj", "Flyme\u72b6\u6001\u680f\u56fe\u6807\u6a21\u5f0f\u8bbe\u7f6e\u5f02\u5e38", e);
            }
        }
        return result;
    }

    /**
     * Every already-added fragment in the list is hidden, then frag is added into frameId or, if
     * already added, shown. Each step is its own commit, and they apply in order, so re-showing
     * fragment A hides A and the others and then shows A, leaving only A visible.
     */
    public synchronized void addFragment(Fragment frag, int frameId) {

        if (mFragments == null)
            mFragments = new ArrayList<Fragment>();
        for (Fragment tempFrag : mFragments) {
            if (tempFrag != null && tempFrag.isAdded()) {
                fragmentManager.beginTransaction().hide(tempFrag).commit();
            }
        }
        if (!frag.isAdded()) {
            mFragments.add(frag);
            fragmentManager.beginTransaction().add(frameId, frag).commit();
        } else {
            fragmentManager.beginTransaction().show(frag).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Each later step has its own catch, so a failure in one still lets the later steps run.
        super.onDestroy();
        // 每步单独 try/catch：一处失败不影响其余释放步骤
        try {
            android.view.View contentView = findViewById(android.R.id.content);
            if (contentView != null) {
                ThemeApplier.detachWatch(contentView);
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
        try {
            HjApplication.removeActivity(this);
        } catch (Throwable t) {
            android.util.Log.w("BaseActivity", "[Destroy] \u6458\u6d3b\u52a8\u6808\u5931\u8d25", t);
        }
        try {
            clearDisposables();
        } catch (Throwable t) {
            android.util.Log.w("BaseActivity", "[Destroy] \u53d6\u6d88\u5728\u9014\u8bf7\u6c42\u5931\u8d25", t);
        }
        try {
            bind.unbind();
        } catch (Throwable t) {
            android.util.Log.w("BaseActivity", "[Destroy] \u89e3\u7ed1\u89c6\u56fe\u5f15\u7528\u5931\u8d25", t);
        }
        try {
            EventBus.getDefault().unregister(this);
        } catch (Throwable t) {
            android.util.Log.w("BaseActivity", "[Destroy] \u6ce8\u9500\u4e8b\u4ef6\u603b\u7ebf\u5931\u8d25", t);
        }
        // Drops the fragment references.
        fragmentHashMap = null;
        mFragments = null;
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void freezeUser(FreezeUser str) {
        // Subscribed so FreezeUser events reach this activity on the main thread; the count is
        // read into a local only.
        int times = str.getTimes();
    }

    @Override
    public Resources getResources() {
        // The Configuration returned by the resources is changed in place only when a value
        // differs from the baseline, and updateConfiguration is called only then.
        Resources res = super.getResources();
        if (res != null) {
            try {
                // 懒初始化：首次调用时捕获字号缩放与夜间基线
                if (mAppliedFontScale < 0f) {
                    mAppliedFontScale = TierManager.getFontScale(this);
                    mAppliedNight = ThemeManager.isNight(this);
                }
                Configuration cfg = res.getConfiguration();
                boolean dirty = false;
                if (cfg.fontScale != mAppliedFontScale) {
                    cfg.fontScale = mAppliedFontScale;
                    dirty = true;
                }
                // 使 uiMode 的夜间位与基线一致
                int desiredUiMode = mAppliedNight ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
                // Only the night bits are swapped. With a day baseline, uiMode 0x21 (night 0x20
                // with type 0x01) gives 0x21 & 0x30 = 0x20, not 0x10, so it becomes (0x21 & ~0x30)
                // | 0x10 = 0x11.
                if ((cfg.uiMode & Configuration.UI_MODE_NIGHT_MASK) != desiredUiMode) {
                    cfg.uiMode = (cfg.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | desiredUiMode;
                    dirty = true;
                }
                if (dirty) {
                    res.updateConfiguration(cfg, res.getDisplayMetrics());
                }
            } catch (Exception e) {
                LogUtils.logIgnored(e);
            }
        }
        // The wrap also runs when the adjustment failed or super returned null.
        res = ThemeApplier.wrapResources(res);
        return res;
    }

    /** 本 Activity 生效时的基线字号缩放（懒初始化，-1 表示尚未捕获有效值） */
    private float mAppliedFontScale = -1f;
    /** 本 Activity 生效时的夜间基线 */
    private boolean mAppliedNight;

    /** intent 的 "scope" 为 "user" 时表示用户级 */
    @Nullable
    protected String intentScope() {
        android.content.Intent intent = getIntent();
        // Null when there is no intent or no "scope" extra.
        return intent == null ? null : intent.getStringExtra("scope");
    }

    /** 非用户级时取当前选择的课程码 */
    protected String scopeCourseCode() {
        if ("user".equals(intentScope())) {
            return "";
        }
        // Never returns null: "user" scope gives an empty string, and so does a missing or null
        // stored course code.
        String courseCode = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        return courseCode != null ? courseCode : "";
    }

    /** 给内容视图树填充默认图标 */
    private void applyDefaultIcons() {
        // The count returned is only used for the info log, which is written when at least one
        // icon was filled.
        int applied = IconTags.applyTree(findViewById(android.R.id.content));
        if (applied > 0) {
            android.util.Log.i("IconTags", "[IconTags] activity=" + getClass().getSimpleName() + " filled=" + applied);
        }
    }

    /** 页面停留时长：onResume 记录起点，onPause 上报停留时长 */
    @Override
    protected void onResume() {
        // The title falls back to the class name when getActivityTitle throws or returns null.
        super.onResume();
        isVisible = true;
        String title = "";
        try {
            title = getActivityTitle();
        } catch (Throwable t) {
            android.util.Log.w("BaseActivity", "[Resume] getActivityTitle \u5931\u8d25", t);
            title = getClass().getSimpleName();
        }
        try {
            EventTracker.initialize(this);
            // 上传缓存的崩溃日志
            try { CrashHandler.uploadCachedCrashes(this); } catch (Throwable t) { LogUtils.logIgnored(t); }
            EventTracker.trackPageView(title != null ? title : getClass().getSimpleName());
            // Set only after initialize and trackPageView succeed; if either throws, pageStayStart
            // stays 0 and the next onPause reports no stay.
            pageStayStart = System.currentTimeMillis();
            AppConfig.syncAppConfig();
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
        // 每次 onResume 重新应用运行期主题皮
        applyRuntimeSkin();
        // 检查应用锁
        MinorModeGuard.checkLock(this);

        Log.d("BaseActivity", "" + this.getClass().getSimpleName());
        // 加载框被取消时取消在途请求
        if (loadDialog != null) {
            // The listener is attached here, so a loadDialog created after this resume gets no
            // listener until the next onResume. CompositeDisposable.clear disposes the pending
            // work but leaves the container usable for new additions.
            loadDialog.setOnCancelListener(dialog -> {
                try {
                    clearDisposables();
                } catch (Exception e) {
                    LogUtils.logDebug(e.toString());
                }
            });
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Screen time is recorded before the stay report and whether or not a stay is reported.
        MinorModeGuard.recordScreenTime(this);
        // 手动页面停留统计：上报本次停留时长（毫秒）
        String title = "";
        try {
            title = getActivityTitle();
        } catch (Throwable t) {
            android.util.Log.w("BaseActivity", "[Pause] getActivityTitle \u5931\u8d25", t);
            title = getClass().getSimpleName();
        }
        try {
            // Start 10,000 ms and pause at 13,500 ms report 3,500 ms; resetting to 0 keeps a
            // second onPause without a resume from reporting again.
            if (pageStayStart > 0) {
                long stayMs = System.currentTimeMillis() - pageStayStart;
                EventTracker.trackPageStay(title != null ? title : getClass().getSimpleName(), stayMs);
                pageStayStart = 0;
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared here rather than in onPause.
        isVisible = false;
    }

}
