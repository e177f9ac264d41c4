/*
 * Binds the rows of one course's content list, where each row is a video ("2"), knowledge-point
 * ("4") or exercise ("3") entry, and routes a tap to a screen. A tap first needs the terms to be
 * accepted and a stored user id. After that, isLearning opens LearnDetailsActivity, while
 * otherwise only trial entries open. setCourseId and setCourseType must be called before rows are
 * bound or tapped, because convert and the launches read those fields.
 */
package cn.pribetra.app.adapter.course;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.course.CourseTypeInfo;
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

import com.chad.library.adapter.base.BaseViewHolder;

import de.greenrobot.event.EventBus;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import app.model2.ShowProgressEvent;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class CourseSingleAdapter extends ComRecyclerAdapter<CourseTypeInfo.DataBean.RecordsBean> {
    private String sourceTag;
    private boolean isLearning;
    private String fromPage;
    /**
     * Sent to LearnDetailsActivity as a string, and stays 0 until setCourseId is called.
     */
    private int courseId;
    /**
     * Course-wide type that picks the count suffix in convert; it is read with equals, so it must
     * be set before binding.
     */
    private String courseType;
    /**
     * One-shot guard: a trial-exercise tap sets it, and loadExamDetail clears it, so one tap opens
     * at most one exam screen.
     */
    private boolean pendingExam = false;

    public CourseSingleAdapter(Context context, @Nullable List<CourseTypeInfo.DataBean.RecordsBean> data, String sourceTag, boolean isLearning, String fromPage) {
        super(context, R.layout.adapter_course_single, data);
        this.sourceTag = sourceTag;
        this.isLearning = isLearning;
        this.fromPage = fromPage;
    }

    /**
     * Agreement callback of the terms dialog; FLAG_ACTIVITY_CLEAR_TOP brings an existing
     * MainActivity forward and finishes the activities above it.
     */
    private void openMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Checks run in a fixed order: terms, login, then entry type. For a non-trial entry that is
     * not opened through isLearning, control falls through to the toast. Any other type string
     * ignores the tap.
     */
    private void onItemClick(CourseTypeInfo.DataBean.RecordsBean item, View view) {
        // 先检查是否已同意用户协议和隐私政策
        if (!UserAgreementManager.isAgreed()) {
            // 未同意用户协议，显示弹窗
            UserAgreementAndPolicyDialog dialog = new UserAgreementAndPolicyDialog(context);
            // Declining only closes the dialog, and agreeing reopens MainActivity, so in both
            // cases the tap itself is dropped.
            dialog.setDisagreementListener(dialog::dismiss);
            dialog.setAgreementListener(this::openMainActivity);
            dialog.show();
            return;
        }
        // A null or empty stored user_id counts as logged out.
        if (AppPreferences.getInstance().getStringOrEmpty("user_id") == null||AppPreferences.getInstance().getStringOrEmpty("user_id").equals("")) {
            context.startActivity(new Intent(context, LoginActivity.class));
        } else {
            if ("2".equals(item.getType())) {
                if (isLearning) {
                    LearnDetailsActivity.launch(context, String.valueOf(courseId), sourceTag, "视频", 0, item.getTitle(), null, fromPage);
                    return;
                }
                if (item.getIsTry() == 1) {
                    // The video is not opened here; its URL goes out on the EventBus for a
                    // subscriber to play.
                    EventBus.getDefault().post(new VideoPlaye(item.getVideoUrl()));
                    return;
                }
            } else if ("4".equals(item.getType())) {
                if (isLearning) {
                    LearnDetailsActivity.launch(context, String.valueOf(courseId), sourceTag, "知识点", 0, item.getTitle(), null, fromPage);
                    return;
                }
                if (item.getIsTry() == 1) {
                    PointDetailsActivity.start(context, sourceTag, item.getId(), item.getTitle(), "");
                    return;
                }
            } else if ("3".equals(item.getType())) {
                if (isLearning) {
                    LearnDetailsActivity.launch(context, String.valueOf(courseId), sourceTag, "习题", 0, item.getTitle(), null, fromPage);
                    return;
                }
                if (item.getIsTry() == 1) {
                    // The flag is set before the request so the launch is allowed, and the
                    // progress event is posted before loading starts.
                    pendingExam = true;
                    EventBus.getDefault().post(new ShowProgressEvent());
                    loadExamDetail(item.getId(), item.getIsTry());
                    return;
                }
            } else {
                return;
            }
            AppUtils.postToast(context.getString(R.string.copy_java_course_single_adapter_004));
        }
    }

    /**
     * When isLearning is true, this fetches the exam detail for the current user and opens
     * LearnDetailsActivity at the returned index. Otherwise it starts the trial exam directly.
     * Both paths act only while pendingExam is set.
     */
    private void loadExamDetail(String titleId, int istry) {
        if (isLearning) {
            ApiClients.getIpService()
                    .queryExamDetail(AppPreferences.getInstance().getStringOrEmpty("user_id"), titleId)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<ExamInfoBean>() {
                        @Override
                        public void onSuccess(ExamInfoBean bean) {
                            try {
                                // A null bean or a cleared flag skips the launch, and a failing
                                // launch is only logged.
                                if (bean != null && pendingExam) {
                                    LearnDetailsActivity.launch(context, String.valueOf(courseId), sourceTag, "习题", bean.getIndex(), bean.getTitle(), null, fromPage);
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug(e.toString());
                            }
                        }

                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                        }

                        @Override
                        public void onFinal() {
                            // Clears the flag in the observer's final callback so the next tap
                            // starts clean.
                            pendingExam = false;
                        }

                        @Override
                        public void onNetError(int code, String msg) {
                            super.onNetError(code, msg);
                        }
                    });
        } else {
            if (pendingExam) {
                // The flag is cleared before the activity starts, so a repeated call cannot open a
                // second exam.
                pendingExam = false;
                SelmeTroActivity.startExamTry(context, 0, titleId, istry);
            }
        }
    }

    /**
     * The trial badge is hidden only when isTry is 0. A courseType other than "2", "3" or "4"
     * leaves the info text unchanged.
     */
    @Override
    protected void convert(@NonNull BaseViewHolder helper, CourseTypeInfo.DataBean.RecordsBean item) {
        LinearLayout llLearn = helper.getView(R.id.ll_learn);
        TextView tvCourseName = helper.getView(R.id.tv_course_name);
        TextView tvCourseInfo = helper.getView(R.id.tv_course_info);
        TextView tvTryLearns = helper.getView(R.id.tv_try_learns);
        tvCourseName.setText(item.getTitle());
        tvTryLearns.setVisibility(item.getIsTry() == 0 ? View.GONE : View.VISIBLE);
        if (courseType.equals("2")) {
            tvCourseInfo.setText(item.getNum() + context.getString(R.string.copy_java_course_single_adapter_001));
        } else if (courseType.equals("4")) {
            tvCourseInfo.setText(item.getNum() + context.getString(R.string.copy_java_course_single_adapter_002));
        } else if (courseType.equals("3")) {
            tvCourseInfo.setText(item.getNum() + context.getString(R.string.copy_java_course_single_adapter_003));
        }
        // Set again on every bind so that a recycled row's click refers to the item it now shows.
        llLearn.setOnClickListener(v -> onItemClick(item, v));
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }
}
