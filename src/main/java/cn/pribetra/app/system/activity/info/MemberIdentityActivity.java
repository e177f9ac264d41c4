/*
 * Lists the member levels the user has reached and lets one be worn as an identity. onCreate shows
 * the stored choice, then fetches the user's level data and adds a tappable row for each reached
 * level; a tap stores that level name and redraws the label. The choice lives only in
 * AppPreferences under KEY_WEARING. loadWearing is the static read, usable without this activity.
 * onDestroy clears the request's disposable.
 */
package cn.pribetra.app.system.activity.info;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.VipLevelBean;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.uilts.AppPreferences;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * 身份中心：已达到的会员等级可作为身份佩戴（存本地），个人资料页显示「已佩戴：xxx」。
 */
public class MemberIdentityActivity extends ThemedAppCompatActivity {
    /**
     * Preference key shared by the write in each row's click handler and the read in loadWearing.
     */
    private static final String KEY_WEARING = "member_identity_wearing";
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set in onCreate before the first showWearing call; showWearing uses it without a check, so
     * it must not run earlier.
     */
    private TextView wearingView;

    /** 当前佩戴的身份名；未佩戴为 ""。 */
    public static String loadWearing() {
        return AppPreferences.getInstance().getStringOrDefault(KEY_WEARING, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_identity);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.member_identity_title);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        wearingView = findViewById(R.id.tv_identity_wearing);
        // Runs before the request, so the stored choice shows even when the level fetch fails or
        // returns nothing.
        showWearing();
        final LinearLayout list = findViewById(R.id.ll_identities);
        // When no user id is stored, the empty string from getStringOrEmpty is sent as is.
        ApiClients.getIpService().queryVipLevel(AppPreferences.getInstance().getStringOrEmpty("user_id"))
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<VipLevelBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(VipLevelBean bean) {
                        if (bean == null || bean.getLevels() == null) return;
                        for (VipLevelBean.LevelBean level : bean.getLevels()) {
                            // 只有已达到的等级可佩戴
                            if (bean.getGrowth() < level.getMinGrowth()) continue;
                            // Captured in a final local so that each row's listener stores its own
                            // level name.
                            final String name = level.getLevelName();
                            TextView row = new TextView(MemberIdentityActivity.this);
                            row.setText(name);
                            // These padding values are raw pixels, not dp.
                            row.setPadding(24, 24, 24, 24);
                            // A tap overwrites any earlier choice, so only one identity is ever
                            // stored.
                            row.setOnClickListener(v -> {
                                AppPreferences.getInstance().putString(KEY_WEARING, name);
                                showWearing();
                            });
                            list.addView(row);
                        }
                    }
                });
    }

    private void showWearing() {
        String wearing = loadWearing();
        // Null and empty both count as not wearing; otherwise the name fills the format string's
        // argument.
        wearingView.setText(wearing == null || wearing.isEmpty()
                ? getString(R.string.member_identity_none)
                : getString(R.string.member_identity_wearing_fmt, wearing));
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }
}
