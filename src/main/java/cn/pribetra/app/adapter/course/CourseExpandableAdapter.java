/*
 * Shows a course outline as a two-level expandable list: type 0 rows are chapters that expand or
 * collapse, and type 1 rows are lessons that open content when clicked. The owner must call
 * setCourseType before child rows bind and setCourseId before any click. A click on a child must
 * pass the agreement and login checks. It then branches on the child's type string: in learn mode
 * it opens LearnDetailsActivity, and otherwise only try items play a video, open a knowledge point
 * or start a trial exam.
 */
package cn.pribetra.app.adapter.course;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.entity.course.OutlineRepsChild;
import cn.pribetra.app.entity.course.OutlineRepsParent;
import cn.pribetra.app.entity.evenbus.VideoPlaye;
import cn.pribetra.app.entity.learn.ExamInfoBean;
import cn.pribetra.app.system.activity.learn.SelmeTroActivity;
import cn.pribetra.app.system.activity.learn.LearnDetailsActivity;
import cn.pribetra.app.system.activity.learn.PointDetailsActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.UserAgreementManager;
import cn.pribetra.app.view.dialog.UserAgreementAndPolicyDialog;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import de.greenrobot.event.EventBus;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import app.model2.ShowProgressEvent;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class CourseExpandableAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    private Context context;
    /**
     * Passed on unchanged to every LearnDetailsActivity launch.
     */
    private String source;
    private String courseKey;//课程key
    private int courseId;//课程ID
    /**
     * Child binding calls equals on this, so setCourseType must run before any child row is shown.
     */
    private String courseType;//课程类型

    //是否在学习
    private boolean inLearnMode;

    // 是否已经点击进入考试页
    private boolean waitingExam = false;



    /**
     * Registers a layout for item type 0 (chapter) and for item type 1 (lesson); every entity in
     * data must report one of these two types.
     */
    public CourseExpandableAdapter(List<MultiItemEntity> data, String courseKey, Context context, boolean inLearnMode,String source ) {
        super(data);
        addItemType(0, R.layout.itme_course_one);//一级
        addItemType(1, R.layout.itme_course_two);//二级
        this.courseKey = courseKey;
        this.context = context;
        this.inLearnMode = inLearnMode;
        this.source=source;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, MultiItemEntity item) {
        // The view type decides the cast: type 0 rows must be OutlineRepsParent and type 1 rows
        // OutlineRepsChild, or the cast fails.
        switch (holder.getItemViewType()) {
            case 0: {//一级
                OutlineRepsParent itemOne = (OutlineRepsParent) item;
                holder.setText(R.id.tv_one_title, itemOne.getName());
                //展开的时间+题目+课程
                TextView tv_total_time = holder.getView(R.id.tv_total_time);
                //展开的试学
                TextView tv_try = holder.getView(R.id.tv_try_learn);
                //展开状态图标
                ImageView imgItemState = holder.getView(R.id.img_item_state);
                // The arrow icon is set from the parent's current expanded state on each bind,
                // because rows are recycled.
                if (itemOne.isExpanded()) {
                    imgItemState.setBackgroundResource(R.drawable.ic_expand_course);
                } else {
                    imgItemState.setBackgroundResource(R.drawable.ic_collapse_course);
                }

                if (itemOne.getIsTry() == 0) {
                    tv_try.setVisibility(View.GONE);
                } else {
                    tv_try.setVisibility(View.VISIBLE);
                }

                // The listener is replaced on every bind and captures this holder, so the toggle
                // reads the live adapter position at click time.
                holder.itemView.setOnClickListener(v -> {
                    toggleParent(holder, itemOne, imgItemState, v);
                });
            }
            break;
            case 1: {//二级
                OutlineRepsChild two = (OutlineRepsChild) item;

                holder.setText(R.id.tv_two_name, two.getTitle());
                TextView tv_trys_learn = holder.getView(R.id.tv_trys_learn);
                TextView tv_two_time = holder.getView(R.id.tv_two_time);
                //树形结构的垂直线
                View bottomVerticalLine = holder.getView(R.id.bottom_vertical_line);

                // The default unit label is set first. Course types 4 and 3 replace it with their
                // own unit strings, and any other type, including 2, keeps the default.
                tv_two_time.setText(two.getNum() + this.context.getString(R.string.copy_java_course_expandable_adapter_001));
                if (courseType.equals("2")) {
                    tv_two_time.setText(two.getNum() + this.context.getString(R.string.copy_java_course_expandable_adapter_001));
                } else if (courseType.equals("4")) {
                    tv_two_time.setText(two.getNum() + this.context.getString(R.string.copy_java_course_expandable_adapter_002));
                } else if (courseType.equals("3")) {
                    tv_two_time.setText(two.getNum() + this.context.getString(R.string.copy_java_course_expandable_adapter_003));
                }

                // The vertical tree line is hidden under a chapter's last child so the connector
                // stops there.
                if (two.isLastOne()) {
                    bottomVerticalLine.setVisibility(View.GONE);
                } else {
                    bottomVerticalLine.setVisibility(View.VISIBLE);
                }

                if (two.getIsTry() == 0) {
                    tv_trys_learn.setVisibility(View.GONE);
                } else {
                    tv_trys_learn.setVisibility(View.VISIBLE);
                }

                holder.itemView.setOnClickListener(v -> {
                    onChildClick(two, v);
                });


            }
            break;
        }
    }

    private void toggleParent(BaseViewHolder holder, OutlineRepsParent itemOne, ImageView imgItemState, View view) {
        // The position is read at click time because expanding or collapsing earlier chapters
        // shifts the rows below them.
        int adapterPosition = holder.getAdapterPosition();
        // collapse and expand are BaseQuickAdapter calls that remove or insert this parent's
        // sub-items after its position. The icon is then switched to match the new state.
        if (itemOne.isExpanded()) {  //处于打开状态,需要关闭

            collapse(adapterPosition);
            imgItemState.setBackgroundResource(R.drawable.ic_collapse_course);
        } else {
            expand(adapterPosition);

            imgItemState.setBackgroundResource(R.drawable.ic_expand_course);

        }
    }

    /**
     * Starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which closes any activities above an
     * existing MainActivity instance; used as the accept action of the agreement dialog.
     */
    private void openMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    //处理学习内容开始
    private void onChildClick(OutlineRepsChild two, View view) {
        // The gates run in order: the user agreement must be accepted, then a non-empty user_id
        // must exist, before any content opens. A failed gate returns without acting on the item.
        if (!UserAgreementManager.isAgreed()) {
            UserAgreementAndPolicyDialog dialog = new UserAgreementAndPolicyDialog(context);
            dialog.setDisagreementListener(dialog::dismiss);
            dialog.setAgreementListener(this::openMainActivity);
            dialog.show();
            return;
        }
        if (AppPreferences.getInstance().getStringOrEmpty("user_id") == null || AppPreferences.getInstance().getStringOrEmpty("user_id").equals("")) {
            context.startActivity(new Intent(context, LoginActivity.class));
            return;
        }

        // Child type strings: 2 is video, 4 is knowledge point and 3 is exercise; any other value
        // does nothing.
        if ("2".equals(two.getType())) {//视频播放

            // In learn mode, the type label, index 0 and the child's title go to
            // LearnDetailsActivity instead of the try handling.
            if (inLearnMode) {
                LearnDetailsActivity.launch(context, String.valueOf(courseId), courseKey, "视频", 0, two.getTitle(), null, source);
                return;
            }
            // Outside learn mode, only items with isTry 1 open; all other items show the same
            // toast string.
            if (two.getIsTry() == 1) {
                EventBus.getDefault().post(new VideoPlaye(two.getVideoUrl()));
            } else {
                AppUtils.postToast(context.getString(R.string.copy_java_course_expandable_adapter_004));
            }


        } else if ("4".equals(two.getType())) {//知识点

            if (inLearnMode) {
                LearnDetailsActivity.launch(context, String.valueOf(courseId), courseKey, "知识点", 0, two.getTitle(), null, source);
                return;
            }
            if (two.getIsTry() == 1) {
                PointDetailsActivity.start(mContext, courseKey, two.getId(), two.getTitle(), "");
            } else {
                AppUtils.postToast(context.getString(R.string.copy_java_course_expandable_adapter_004));
            }


        } else if ("3".equals(two.getType())) {//习题

            if (inLearnMode) {
                LearnDetailsActivity.launch(context, String.valueOf(courseId), courseKey, "习题", 0, two.getTitle(), null, source);
                return;
            }
            if (two.getIsTry() == 1) {
                // A progress event is posted and waitingExam is set before startExam, which clears
                // the flag once it acts.
                EventBus.getDefault().post(new ShowProgressEvent());
                waitingExam = true;
                startExam(two.getId(), two.getIsTry());
            } else {
                AppUtils.postToast(context.getString(R.string.copy_java_course_expandable_adapter_004));
            }


        }

    }

    /**
     * There are two paths. In learn mode, the exam detail is fetched for the user and opened at
     * the returned index, but only if waitingExam is still true when the data arrives. Otherwise
     * the trial exam opens directly, with the flag cleared first so that one pending click starts
     * it only once.
     */
    private void startExam(String id, int isTry) {
        if (inLearnMode) {
            ApiClients.getIpService().queryExamDetail(AppPreferences.getInstance().getStringOrEmpty("user_id"), id)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<ExamInfoBean>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {

                        }

                        @Override
                        public void onSuccess(ExamInfoBean data) {
                            try {
                                // The launch is wrapped so that a failure while starting the
                                // activity is only logged.
                                if (data != null && waitingExam) {
                                    LearnDetailsActivity.launch(context, String.valueOf(courseId), courseKey, "习题", data.getIndex(), data.getTitle(), null, source);
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug(e.toString());
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            super.onError(throwable);
                        }

                        @Override
                        public void onFinal() {
                            waitingExam = false;
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            super.onNetError(code, msg);
                        }
                    });
        } else {
            if (waitingExam) {
                waitingExam = false;
                SelmeTroActivity.startExamTry(context, 0, id, isTry);
            }

        }
    }

    /**
     * Passed as a string in every LearnDetailsActivity launch; it stays 0 until set.
     */
    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public void setCourseType(String mCourseType) {
        this.courseType = mCourseType;
    }
}
