/*
 * Requests the user's level data once on create and lists it: first a growth line, then one line
 * per level. Each level is marked reached or locked by comparing the user's growth with that
 * level's minimum. The lines are added to the page column from the response, so the list appears
 * only after the request succeeds.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.VipLevelBean;
import cn.pribetra.app.system.activity.base.ThemedActivity;
import cn.pribetra.app.uilts.AppPreferences;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

/**
 * Level map: the user's growth points and every level with the growth it needs, reached levels
 * marked.
 */
public class LevelMapActivity extends ThemedActivity {
    /**
     * Holds the level request's subscription. It is cleared in onDestroy so a late response does
     * not add lines to a screen that has finished.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private LinearLayout column;
    private TextView growthText;

    public static void start(Context context) {
        context.startActivity(new Intent(context, LevelMapActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        column = ScreenViews.page(this, R.string.level_map_title);
        growthText = ScreenViews.text(column, "");
        String userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        ApiClients.getIpService().queryVipLevel(userId).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<VipLevelBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(VipLevelBean bean) {
                        // A null response leaves the page with only the empty growth line.
                        if (bean == null) return;
                        growthText.setText(getString(R.string.level_map_growth, bean.getGrowth()));
                        // Growth is still shown when there are no levels to list.
                        if (bean.getLevels() == null) return;
                        for (VipLevelBean.LevelBean level : bean.getLevels()) {
                            // A level counts as reached at exactly its minimum: growth 300 against
                            // a minimum of 300 is reached, while 299 is locked.
                            boolean reached = bean.getGrowth() >= level.getMinGrowth();
                            ScreenViews.text(column, getString(reached ? R.string.level_map_reached : R.string.level_map_locked,
                                    level.getLevelName(), level.getMinGrowth()));
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }
}
