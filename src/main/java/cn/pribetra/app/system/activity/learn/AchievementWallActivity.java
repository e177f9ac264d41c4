/*
 * Builds a page through ScreenViews with a single status line. It asks the IP service for the
 * stored user's achievement list and, when the reply comes, sets the status text according to
 * whether a body arrived. The subscription is cleared in onDestroy.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.AchievementListBean;
import cn.pribetra.app.system.activity.base.ThemedActivity;
import cn.pribetra.app.uilts.AppPreferences;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

/**
 * Achievement wall: the user's achievements as the server lists them.
 */
public class AchievementWallActivity extends ThemedActivity {
    /**
     * Holds the request's subscription; onDestroy clears it so no reply reaches a destroyed
     * screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private TextView stateText;

    public static void start(Context context) {
        // No NEW_TASK flag is added, so callers need an Activity context.
        context.startActivity(new Intent(context, AchievementWallActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = ScreenViews.page(this, R.string.achievement_title);
        // Starts with the loading string shared with the bedtime page and keeps it until a reply
        // arrives.
        stateText = ScreenViews.text(column, getString(R.string.bedtime_loading));
        String userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        ApiClients.getIpService().queryAchievementList(userId).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<AchievementListBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(AchievementListBean list) {
                        // A null body maps to the none message and any non-null body to the loaded
                        // message.
                        stateText.setText(list == null ? R.string.achievement_none : R.string.achievement_loaded);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }
}
