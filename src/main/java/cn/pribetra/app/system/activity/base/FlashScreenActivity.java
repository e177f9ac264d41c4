/*
 * Shows a bundled splash image and a skip label that counts down from five seconds, then opens
 * either subject selection or the main screen. net() asks the server whether subject choice is
 * needed and stores the answer in needChooseSubject; goToNextScreen reads that flag, so if the
 * countdown or a skip tap comes first, the default false routes to the main screen. The countdown
 * runnable runs on the skip label's message queue; it is reposted on every resume and removed
 * before navigation and on destroy. The skip label's touch area is enlarged with a TouchDelegate
 * on its parent.
 */
package cn.pribetra.app.system.activity.base;

import android.content.Intent;
import android.graphics.Rect;
import android.view.Menu;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.bumptech.glide.Glide;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.EveryOpenBean;
import cn.pribetra.app.system.activity.login.ChooseSubjectActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.StatusBarUtil;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

/**
 * 公共 - 开屏广告页
 */
public class FlashScreenActivity extends BaseActivity {

    /**
     * Filled in by FlashScreenActivity_ViewBinding, as is jumpTv.
     */
    @BindView(R.id.img_ad)
    ImageView imageView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_flash_scree;
    }

    @BindView(R.id.jumpTv)
    TextView jumpTv;

    @Override
    protected void initUiAndListener() {
        StatusBarUtil.setStatusBarStyle(this, false);

        // 加载开屏资源图片
        Glide.with(mContext)
                .load(R.drawable.open_screen)
                .apply(new com.bumptech.glide.request.RequestOptions()
                        .skipMemoryCache(false)
                        .centerCrop())
                .into(imageView);
        // A skip tap navigates at once, without waiting for the countdown or the server response.
        jumpTv.setOnClickListener(v-> goToNextScreen());
        expandTouchArea(jumpTv);

        // The empty listener makes the image clickable while doing nothing on tap.
        imageView.setOnClickListener(v -> {
        });
    }

    /**
     * Rounds to nearest: 8dp at density 2.625 is 21 + 0.5 = 21.5, truncated to 21.
     */
    static int dpToPx(float d, int dp) {
        return (int) (dp * d + 0.5f);
    }

    /**
     * 扩大 View 的触摸区域（左 5dp/上 8dp/右 5dp/下 4dp）。
     * 监听布局变化，尺寸变化后重新计算 TouchDelegate。
     */
    private void expandTouchArea(View target) {
        if (target == null) return;
        View parent = (View) target.getParent();
        if (parent == null) return;

        // 在布局完成后设置 TouchDelegate（getWidth() > 0 时计算）
        Runnable setTouchDelegate = new Runnable() {
            @Override
            public void run() {
                // Before the first layout the view has no size, so the delegate is set only once
                // width and height are positive; the layout listener retries after sizing.
                if (target.getWidth() <= 0 || target.getHeight() <= 0) return;
                int[] exp = expandRect(
                        target.getLeft(), target.getTop(),
                        target.getRight(), target.getBottom(),
                        getResources().getDisplayMetrics().density);
                // A parent holds a single TouchDelegate, so each run replaces the previous
                // rectangle instead of adding one.
                parent.setTouchDelegate(new TouchDelegate(
                        new Rect(exp[0], exp[1], exp[2], exp[3]), target));
            }
        };
        // Posting defers the first attempt until after the pending layout pass; the listener then
        // recomputes whenever the bounds change.
        target.post(setTouchDelegate);
        // 布局变化后重新计算
        target.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                setTouchDelegate.run();
            }
        });
    }

    /*
     * 触摸热区各边扩展的像素值（左、上、右、下）。
     */
    static int[] touchPadding(float density) {
        // At density 3 this gives 15, 24, 15 and 12 pixels.
        return new int[]{
                dpToPx(density, 5),  // left
                dpToPx(density, 8),   // top
                dpToPx(density, 5),  // right
                dpToPx(density, 4),   // bottom
        };
    }

    /*
     * 将 View 的原始矩形扩展为触摸热区矩形。
     */
    static int[] expandRect(int left, int top, int right, int bottom, float density) {
        // A view at (100, 200, 300, 260) with density 2 gets padding (10, 16, 10, 8), giving a hot
        // zone of (90, 184, 310, 268) in parent coordinates.
        int[] p = touchPadding(density);
        return new int[]{
                left - p[0], top - p[1],
                right + p[2], bottom + p[3]
        };
    }

    @Override
    protected void net() {
        // Sends "" when no user id is stored.
        ApiClients.getInstance()
                .userEveryOpen(AppPreferences.getInstance().getStringOrDefault("user_id", ""))
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<EveryOpenBean>() {
                    @Override
                    public void onSuccess(EveryOpenBean data) {
                        if (data != null) {
                            // A null body leaves the flag false; true sends the user to subject
                            // selection.
                            needChooseSubject = data.isFlag();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On any failure the flag is forced false, so navigation falls back to the
                        // main screen.
                        needChooseSubject = false;
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        super.onNetError(code, msg);
                        needChooseSubject = false;
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is handed to addDisposables so the base class can
                        // release it.
                        addDisposables(d);
                    }
                });
    }

    /**
     * 标记：是否需要跳转到选科页面
     */
    private boolean needChooseSubject = false;

    @Override
    public String getActivityTitle() {
        return "广告页";
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (jumpTv != null) {
            // Removing before posting keeps repeated resumes from running two countdown chains;
            // countdownSeconds is not reset, so the count continues from where it stopped.
            jumpTv.removeCallbacks(countdownTask);
            jumpTv.post(countdownTask);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (jumpTv != null) {
            jumpTv.removeCallbacks(countdownTask);
        }
    }

    /**
     * Starting at 5, runs show "5s", "4s" … "1s" a second apart, decrementing each time; the run
     * that finds 0 navigates, roughly five seconds after the first post.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // 防止 Activity 已经销毁时执行导航
            if (isFinishing() || isDestroyed()) {
                return;
            }

            if (jumpTv != null) {
                if (countdownSeconds <= 0) {
                    //  跳转到下一页面
                    goToNextScreen();
                } else {
                    //  更新按钮文本，显示秒数
                    jumpTv.setText(getString(R.string.copy_op_skip) + countdownSeconds + "s");
                    jumpTv.postDelayed(this, 1000);
                }
                countdownSeconds--;
            }
        }
    };

    /**
     * Shared across runs of countdownTask and decremented after every run.
     */
    int countdownSeconds = 5;

    /**
     * 跳转到开屏页后的下一个页面
     * <p>
     * 根据接口返回的 userEveryOpen 结果决定跳转：
     * - flag = true  → 进入选科页（ChooseSubjectActivity）
     * - flag = false → 进入首页（MainActivity）
     */
    private void goToNextScreen() {
        // 安全检查：防止 Activity 已销毁时执行
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // 停止倒计时
        if (jumpTv != null) {
            // Stops further countdown ticks so a skip tap cannot be followed by a second
            // navigation.
            jumpTv.removeCallbacks(countdownTask);
        }

        // 跳转到选科页或首页
        if (needChooseSubject) {
            // A true server flag leads to subject selection instead of the main screen.
            ChooseSubjectActivity.start(mContext, 0, "");
        } else {
            Intent intent = new Intent(mContext, MainActivity.class);
            // CLEAR_TASK with NEW_TASK empties the current task, so pressing back on the main
            // screen does not return to this splash.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // Closes the splash on both branches.
        finish();
    }

    /**
     * This and the next two overrides return false, so no options or panel menu can open over the
     * splash.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return false;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return false;
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return false;
    }

}
