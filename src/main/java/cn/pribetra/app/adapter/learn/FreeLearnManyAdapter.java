/*
 * Shows a two-level expandable list of free exercises. View type 0 is a chapter row and view type
 * 1 is one of its exercises. Tapping a chapter expands or collapses its children through the base
 * adapter and turns the arrow icon. Tapping an exercise posts a progress event on EventBus and
 * then starts that exam through SelmeTroActivity with the exercise's id.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.FreeExamMany;
import cn.pribetra.app.system.activity.learn.SelmeTroActivity;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import de.greenrobot.event.EventBus;

import app.model2.ShowProgressEvent;

import java.util.List;

public class FreeLearnManyAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {


    private Context mContext;

    public FreeLearnManyAdapter(List<MultiItemEntity> data, Context context) {
        super(data);
        this.mContext = context;
        // These view types must match the item types reported by the entities, because convert
        // casts type 0 to FreeExamMany and type 1 to UserExamsBean.
        addItemType(0, R.layout.adapter_learn_many_free_chapter);
        addItemType(1, R.layout.adapter_learn_many_free_child);
    }


    @Override
    protected void convert(@NonNull BaseViewHolder helper, MultiItemEntity item) {
        switch (helper.getItemViewType()) {
            case 0:
                FreeExamMany free = (FreeExamMany) item;
                TextView tv_free_name = helper.getView(R.id.tv_exercise_name);
                TextView tv_accuracy_rate = helper.getView(R.id.tv_exercise_num);
                ImageView img_free = helper.getView(R.id.img_learn_state);
                tv_free_name.setText(free.getTitle());
                if (free.getUserExams() != null) {
                    // The done count is the size of the chapter's exercise list, and a null list
                    // counts as 0.
                    tv_accuracy_rate.setText(free.getUserExams().size() + mContext.getString(R.string.copy_java_free_learn_many_adapter_001) + free.getAllQuestionNum() + mContext.getString(R.string.copy_java_free_learn_many_adapter_002));
                } else {
                    tv_accuracy_rate.setText(0 + mContext.getString(R.string.copy_java_free_learn_many_adapter_001) + free.getAllQuestionNum() + mContext.getString(R.string.copy_java_free_learn_many_adapter_002));
                }
                // The rotation is set on every bind because recycled rows keep the previous
                // rotation. 180 means expanded.
                img_free.setRotation(free.isExpanded() ? 180 : 0);
                helper.itemView.setOnClickListener(v -> {
                    boolean isExpanded = free.isExpanded();
                    // The position is read at click time, because expanding or collapsing earlier
                    // chapters shifts the rows below them.
                    int position = helper.getAdapterPosition();

                    if (isExpanded) {
                        collapse(position);
                    } else {
                        expand(position);
                    }
                    // The arrow is read back from the item's state after expand or collapse has
                    // changed it.
                    img_free.setRotation(free.isExpanded() ? 180 : 0);
                });
                break;
            case 1:
                FreeExamMany.UserExamsBean leaf = (FreeExamMany.UserExamsBean) item;
                TextView tv_exercise_name = helper.getView(R.id.tv_exercise_name);
                TextView tv_accuracy_rate_free = helper.getView(R.id.tv_exercise_num);
                TextView tv_continue_learn = helper.getView(R.id.tv_continue_learn);
                tv_exercise_name.setText(leaf.getTitle());
                // The continue-learning label appears only when isStudying is 1.
                tv_continue_learn.setVisibility(leaf.getIsStudying() == 1 ? View.VISIBLE : View.GONE);
                StringBuffer sb = new StringBuffer();
                sb.append("共 ").append(leaf.getQuestionNum()).append(" 题 · ");
                // Status 1 shows the not-done text. Any other status shows the rate rounded to a
                // whole number, so 87.6 becomes "88%".
                if (leaf.getStatus() == 1) {
                    sb.append("未做过");
                } else {
                    sb.append("已做过 · 正确率 ").append(Math.round(leaf.getRightRate())).append("%");
                }
                tv_accuracy_rate_free.setText(sb);
                helper.itemView.setOnClickListener(v -> onChildClicked(leaf, v));
                break;
            default:
                break;

        }
    }

    /**
     * Set just before the exam is started and cleared right after, so each child tap starts one
     * exam.
     */
    private boolean mIsCanClick = false;

    /**
     * The progress event is posted before the exam activity is launched.
     */
    private void onChildClicked(FreeExamMany.UserExamsBean leaf, View v) {
        EventBus.getDefault().post(new ShowProgressEvent());
        mIsCanClick = true;
        doFreeExamOnClick(leaf.getId());
    }

    //开始自由考试
    private void doFreeExamOnClick(String examId) {
        if (mIsCanClick) {
            SelmeTroActivity.startExam(mContext, 0, examId);
            mIsCanClick = false;
        }
    }


}
