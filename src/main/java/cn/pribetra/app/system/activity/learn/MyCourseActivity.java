/*
 * Shows the course list for the user id stored in preferences. initUiAndListener reads that id,
 * attaches an initially empty adapter with a prepared empty-state view, and wires the click
 * handlers. net() then asks the service for that user's courses and either fills the adapter or
 * shows the empty view. Tapping a row, or one of its three buttons, opens LearnDetailsActivity for
 * that course with a label chosen by what was tapped.
 */
package cn.pribetra.app.system.activity.learn;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.UserCourseAdapter;
import cn.pribetra.app.entity.learn.UserCourseBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.EmptyView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class MyCourseActivity extends BaseActivity {

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.recycler)
    RecyclerView recycler;

    private List<UserCourseBean> courses;
    private UserCourseAdapter adapter;
    private EmptyView emptyView;
    private String userId;

    @Override
    protected void net() {
        // Relies on initUiAndListener having already set userId, adapter and emptyView, because
        // every callback below uses them.
        ApiClients.getIpService().queryUserCourse(userId).compose(RxSchedulers
                .ioToMain()).subscribe(new DataObserver<ArrayList<UserCourseBean>>() {
            @Override
            public void onNetError(int code, String msg) {
                super.onNetError(code, msg);
                // A failed request keeps the base error handling but also shows the empty view, so
                // failure and an empty result look alike in the list.
                adapter.setEmptyView(emptyView);
            }

            @Override
            public void onSubscribe(Disposable d) {
                // Registers the subscription through addDisposables instead of the observer's
                // default onSubscribe.
                addDisposables(d);
            }

            @Override
            public void onSuccess(ArrayList<UserCourseBean> data) {
                // A null list and a zero-length list both fall through to the empty view, and only
                // a non-empty result replaces the adapter's data.
                if (data != null && data.size() > 0) {
                    adapter.setNewData(data);
                } else {
                    adapter.setEmptyView(emptyView);
                }
            }
        });
    }

    @Override
    public String getActivityTitle() {
        return "我的课程";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_course;
    }

    @Override
    protected void initUiAndListener() {
        imgBack.setOnClickListener(view -> onBackClick(view));

        // With the empty default, a missing id is still sent to queryUserCourse as an empty
        // string.
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        courses = new ArrayList<>();
        emptyView = new EmptyView(mContext);
        emptyView.setText(emptyView.getContext().getString(R.string.copy_amc_empty));
        recycler.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter starts on the empty courses list, so nothing is shown until net() delivers
        // data.
        adapter = new UserCourseAdapter(mContext, courses, 0);
        recycler.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int i) {
                // Tapping the row itself opens the details with the same label as the
                // tv_look_video button.
                UserCourseBean user = (UserCourseBean) adapter.getItem(i);
                LearnDetailsActivity.launch(mContext, user.getDisplayType(), user.getCourseId(),
                        "视频", i,user.getTitle(),user.getCourseModelId(),user.getImageUrl());
            }
        });
        adapter.setOnItemChildClickListener((adapter, view, i) -> onItemChildClick(adapter, view, i));
    }


    /**
     * Returns silently when the item or its display type is null; otherwise the tapped button's id
     * picks the label passed to LearnDetailsActivity, and any other id does nothing.
     */
    private void onItemChildClick(BaseQuickAdapter adapter, View view, int i) {
        UserCourseBean user = (UserCourseBean) adapter.getItem(i);
        if(user==null||user.getDisplayType()==null){
            return;
        }
        switch (view.getId()) {
            case R.id.tv_look_video:
                LearnDetailsActivity.launch(mContext, user.getDisplayType(), user.getCourseId(),
                        "视频", i,user.getTitle(),user.getCourseModelId(),user.getImageUrl());
                break;
            case R.id.tv_do_exercise:
                LearnDetailsActivity.launch(mContext,  user.getDisplayType(), user.getCourseId(),
                        "习题", i,user.getTitle(),user.getCourseModelId(),user.getImageUrl());
                break;
            case R.id.tv_look_point://知识点

                LearnDetailsActivity.launch(mContext, user.getDisplayType(), user.getCourseId(),
                        "知识点", i,user.getTitle(),user.getCourseModelId(),user.getImageUrl());
                break;
        }
    }


    /**
     * Closes this screen when the back image is tapped.
     */
    private void onBackClick(View view) {
        finish();
    }
}
