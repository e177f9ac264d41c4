/*
 * Shows the user's invite code, reward and invite count from two independent requests, and offers
 * copy and share actions. The code goes through InviteManager's cache: the label starts from the
 * cached value, and the first request stores the fresh code and redisplays it. copyCode reads only
 * the cache, so copy works as soon as a code has been cached, even before this page's request
 * returns.
 */
package cn.pribetra.app.system.activity.min;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.InviteBean;
import cn.pribetra.app.entity.learn.InviteeBean;
import cn.pribetra.app.share.ShareCenter;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;

import app.invitecode.InviteManager;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * 邀请好友：拉取我的邀请码（缓存给分享链接用）和已邀请人数，可复制邀请码或分享邀请链接。
 */
public class InviteActivity extends BaseActivity {
    private TextView tvCode;
    private TextView tvReward;
    private TextView tvCount;
    private String userId;

    /**
     * Outside an activity context the intent needs FLAG_ACTIVITY_NEW_TASK, because Android refuses
     * to start an activity from such a context without it.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, InviteActivity.class);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.invite_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_invite;
    }

    @Override
    protected void initUiAndListener() {
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        tvCode = findViewById(R.id.tv_invite_code);
        tvReward = findViewById(R.id.tv_invite_reward);
        tvCount = findViewById(R.id.tv_invite_count);
        String cached = InviteManager.getCachedMyInviteCode();
        // An empty cache shows the loading text until the request answers.
        tvCode.setText(cached.isEmpty() ? getString(R.string.invite_code_loading) : cached);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        findViewById(R.id.tv_invite_copy).setOnClickListener(this::copyCode);
        // Sharing passes fixed title and description strings to ShareCenter.shareWithDefaults; the
        // invite code itself is not passed here.
        findViewById(R.id.tv_invite_share).setOnClickListener(v -> ShareCenter.shareWithDefaults(this,
                getString(R.string.invite_share_title), getString(R.string.invite_share_title),
                getString(R.string.invite_share_desc), "invite", "invite", ""));
    }

    @Override
    protected void net() {
        // The code request and the list request run in parallel and may finish in either order;
        // each one updates only its own labels.
        ApiClients.getIpService().getMyInviteCode(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<InviteBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(InviteBean bean) {
                        if (bean == null) return;
                        InviteManager.cacheMyInviteCode(bean.getInviteCode());
                        // The label is read back from the cache rather than from the bean, so it
                        // shows what copyCode will copy.
                        String code = InviteManager.getCachedMyInviteCode();
                        tvCode.setText(code.isEmpty() ? getString(R.string.invite_code_none) : code);
                        tvReward.setText(getString(R.string.invite_reward_fmt, bean.getRewardCoin()));
                    }
                });
        ApiClients.getIpService().getMyInviteList(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<List<InviteeBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(List<InviteeBean> list) {
                        // The count is the list size, with a null list counted as 0.
                        tvCount.setText(getString(R.string.invite_count_fmt, list == null ? 0 : list.size()));
                    }
                });
    }

    private void copyCode(View v) {
        String code = InviteManager.getCachedMyInviteCode();
        // Copy depends on the cache, not on the label, so the loading placeholder text is not what
        // gets copied.
        if (code.isEmpty()) {
            Toast.makeText(this, getString(R.string.invite_code_none), Toast.LENGTH_SHORT).show();
            return;
        }
        AppUtils.copyText(this, code);
        Toast.makeText(this, getString(R.string.invite_code_copied), Toast.LENGTH_SHORT).show();
    }
}
