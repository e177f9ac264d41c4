/*
 * Shows the launch screen and moves on to FlashScreenActivity after a short countdown. onResume
 * starts countdownTask, which re-posts itself on jumpTv once per second until countdown reaches
 * zero. onPause removes the pending task, and skipToFlashScreen removes it again before starting
 * the next activity and finishing this one.
 */
package cn.pribetra.app.system.activity.base;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.StatusBarPadding;

/**
 * app启动页
 */
public class OpenPageActivity extends BaseActivity {
    @BindView(R.id.jumpTv)
    TextView jumpTv;
    @BindView(R.id.root_layout_open)
    ConstraintLayout rootLayout;
    // 每秒倒计时一次，结束后进入闪屏页
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Starting from 2: the first run posts and drops to 1, the next posts and drops to 0,
            // and the third jumps, so the jump comes about two seconds after resume.
            if (countdown <= 0) {
                skipToFlashScreen();
            } else {
                jumpTv.postDelayed(this, 1000);
            }
            countdown--;
        }
    };
    /**
     * The countdown is never reset, so after a pause and resume the count continues from whatever
     * value is left.
     */
    int countdown = 2;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_open_page;
    }

    @Override
    protected void initUiAndListener() {
        StatusBarPadding.applyTopSafeArea(this);

    }

    @Override
    protected void net() {
    }

    private void skipToFlashScreen() {
        if(jumpTv!=null){
            // Removes any pending run so the countdown cannot fire again after this screen has
            // started leaving.
            jumpTv.removeCallbacks(countdownTask);
        }
        startActivity(FlashScreenActivity.class);
        finish();
    }

    @Override
    public String getActivityTitle() {
        return "启动页";
    }

    @Override
    protected void onResume() {
        super.onResume();
        countdownTask.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (jumpTv != null) {
            jumpTv.removeCallbacks(countdownTask);
        }
    }
}
