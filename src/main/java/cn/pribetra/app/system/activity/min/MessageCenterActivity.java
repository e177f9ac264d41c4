/*
 * Fetches the notice list once and renders each notice as an inflated row inside a plain
 * LinearLayout, toggling an empty-state label based on how many rows end up in it.
 */
package cn.pribetra.app.system.activity.min;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.NoticeListBean;
import cn.pribetra.app.system.activity.base.BaseActivity;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

/**
 * 消息中心：列出后台公告（/study/feature/notice），没有消息时显示空态。
 */
public class MessageCenterActivity extends BaseActivity {
    private LinearLayout llMessages;
    private TextView tvEmpty;

    @Override
    public String getActivityTitle() {
        return getString(R.string.message_center_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message_center;
    }

    @Override
    protected void initUiAndListener() {
        ((TextView) findViewById(R.id.tv_title)).setText(getActivityTitle());
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        llMessages = findViewById(R.id.ll_messages);
        tvEmpty = findViewById(R.id.tv_message_empty);
    }

    @Override
    protected void net() {
        ApiClients.getIpService().queryNotice()
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<NoticeListBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(NoticeListBean bean) {
                        // The callback assumes llMessages and tvEmpty were assigned in
                        // initUiAndListener.
                        showMessages(bean);
                    }
                });
    }

    private void showMessages(NoticeListBean bean) {
        // Old rows are cleared first, so a repeated call replaces the list rather than appending
        // to it.
        llMessages.removeAllViews();
        // A null bean or null list adds nothing, which falls through to the empty state.
        if (bean != null && bean.getList() != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            for (NoticeListBean.Notice notice : bean.getList()) {
                // Inflating with the parent but attachToRoot false gives the row the parent's
                // layout params; addView then attaches it exactly once.
                View item = inflater.inflate(R.layout.item_message_center, llMessages, false);
                ((TextView) item.findViewById(R.id.tv_message_title)).setText(notice.getTitle());
                ((TextView) item.findViewById(R.id.tv_message_content)).setText(notice.getContent());
                ((TextView) item.findViewById(R.id.tv_message_time)).setText(notice.getCreateTime());
                llMessages.addView(item);
            }
        }
        // The empty label depends on the actual child count: an empty list leaves 0 children and
        // shows the label, while three notices leave 3 children and hide it.
        tvEmpty.setVisibility(llMessages.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
