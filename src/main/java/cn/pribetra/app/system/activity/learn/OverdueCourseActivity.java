/*
 * Shows the expired courses for the user id stored in preferences and opens the course details
 * when one is tapped. initUiAndListener reads that id and sets up the list with an adapter over an
 * empty list. net then fetches the courses and either replaces the adapter data or shows the empty
 * view.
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
import cn.pribetra.app.system.activity.home.CourseDetailsActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.EmptyView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class OverdueCourseActivity extends BaseActivity {

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.recycler)
    RecyclerView recycler;

    private UserCourseAdapter courseAdapter;

    private List<UserCourseBean> courses;
    private EmptyView emptyView;

    private String userId;

    @Override
    public String getActivityTitle() {
        return "过期课程";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_overdue_course;
    }

    @Override
    protected void initUiAndListener() {
        imgBack.setOnClickListener(view1 -> onBackClick(view1));

        // A missing id falls back to an empty string, and that string is still sent in the
        // request.
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        courses = new ArrayList<>();


        emptyView = new EmptyView(mContext);
        emptyView.setText(emptyView.getContext().getString(R.string.copy_java_overdue_course_activity_001));
        recycler.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter starts on this empty list; setNewData later swaps in the fetched list.
        courseAdapter = new UserCourseAdapter(mContext, courses, 1);
        recycler.setAdapter(courseAdapter);
        courseAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The item comes from the adapter's current data, which is the fetched list after
                // a successful load.
                UserCourseBean courseBean = (UserCourseBean) adapter.getItem(position);
                CourseDetailsActivity.start(mContext, courseBean.getCourseId());
            }
        });

    }

    @Override
    protected void net() {

        // The subscription is handed to addDisposables in onSubscribe, before any result arrives.
        ApiClients.getIpService()
                .queryUserExpriedCourse(userId)
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<UserCourseBean>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposables(disposable);
                    }

                    @Override
                    public void onSuccess(ArrayList<UserCourseBean> data) {
                        // A null or empty result shows the empty view; a non-empty list replaces
                        // the adapter data.
                        if (data != null && data.size() > 0) {
                            courseAdapter.setNewData(data);
                        } else {
                            courseAdapter.setEmptyView(emptyView);
                        }
                    }

                    @Override
                    public void onNetError(int code, String message) {
                        super.onNetError(code, message);
                        // A network error keeps the base handling and then shows the same empty
                        // view as an empty result.
                        courseAdapter.setEmptyView(emptyView);
                    }
                });
    }

    private void onBackClick(View view) {
        finish();
    }
}
