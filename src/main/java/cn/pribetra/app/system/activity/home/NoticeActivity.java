/*
 * Notice screen that wires a back button to finish() and fetches an exam countdown for the saved
 * user and course, then writes the days left into tv_notice_countdown. The fetch starts once from
 * onCreate after setContentView, so the view lookups in the callback have a layout to search.
 * Failures in setup and in the success handler are logged and otherwise ignored, so the screen
 * still opens.
 */
package cn.pribetra.app.system.activity.home;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.CountdownBean;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

public class NoticeActivity extends ThemedAppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        try {
            View back = findViewById(R.id.iv_notice_back);
            if (back != null) {
                back.setOnClickListener(v -> onBackClick(v));
            }
        } catch (Exception e) { Log.e("yhzj", "通知页返回按钮初始化异常", e); }
        loadCountdown();
    }

    private void onBackClick(View v) { finish(); }

    private void loadCountdown() {
        try {
            // userId defaults to an empty string and is sent as it is; only the course value
            // decides whether a request goes out.
            String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            String courseCode = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
            // 没有课程编码时退回到已选课程
            if (courseCode == null || courseCode.isEmpty()) {
                courseCode = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
            }
            // If neither the course code nor the chosen-course fallback is saved, no request is
            // made and the countdown view keeps whatever text the layout gives it.
            if (courseCode == null || courseCode.isEmpty()) return;
            ApiClients.getInstance().getExamCountdown(userId, courseCode).compose(RxSchedulers.applySchedulers()).subscribe(new DataObserver<CountdownBean>() {
                @Override
                public void onSuccess(CountdownBean bean) {
                    try {
                        TextView tv = NoticeActivity.this.findViewById(R.id.tv_notice_countdown);
                        // A null bean or a negative day count leaves the text unchanged; a count
                        // of 0 is shown as "0".
                        if (tv != null && bean != null && bean.getDaysLeft() >= 0) tv.setText(String.valueOf(bean.getDaysLeft()));
                    } catch (Exception e) { LogUtils.logIgnored(e); }
                }

                @Override
                public void onFinal() {
                }

                @Override
                public void onSubscribe(Disposable d) {
                }
            });
        } catch (Exception e) { LogUtils.logIgnored(e); }
    }
}
