/*
 * Binds a two-level list of wrong-question collections. Group rows (type 0, CollectExercisesMany)
 * show a title and an incorrect-question count and expand or collapse their children when tapped,
 * with the arrow rotated to match. Child rows (type 1, UserExamsBean) show the same count and have
 * view and practice buttons. Both buttons call SelmeTroActivity.startExamWithCourse with the mode,
 * a true or false flag and an id, which is the exam id or else the course id. After every bind,
 * IconTags.applyTree is queued on the row's view.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.pribetra.app.R;
import cn.pribetra.app.container.icon.IconTags;
import cn.pribetra.app.entity.learn.CollectExercisesMany;
import cn.pribetra.app.system.activity.learn.SelmeTroActivity;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

/**
 *一级章节的习题
 */
public class ManyExerciseAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    private Context context;
    /**
     * Holds the group that was bound last; every type-0 bind overwrites it.
     */
    private CollectExercisesMany chapter;
    /**
     * Forwarded unchanged to SelmeTroActivity, both for viewing and for practice.
     */
    private int mode;

    /**
     * The Context is kept for the string resources, the toasts and the activity launch.
     */
    public ManyExerciseAdapter(List<MultiItemEntity> list, Context context, int mode) {
        super(list);
        this.context = context;
        this.mode = mode;
        addItemType(0, R.layout.adapter_many_exercise);
        addItemType(1, R.layout.adapter_many_exercise_child);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, MultiItemEntity multiItemEntity) {
        switch (holder.getItemViewType()) {
            case 0:
                chapter = (CollectExercisesMany) multiItemEntity;
                // The group is copied into a final local so the click handler keeps this row's
                // group even after the field is overwritten by a later bind.
                final CollectExercisesMany group = chapter;
                TextView tv_exercise_name = holder.getView(R.id.tv_exercise_name);
                TextView tv_exercise_num = holder.getView(R.id.tv_exercise_num);
                ImageView img_item_state = holder.getView(R.id.img_item_state);
                tv_exercise_name.setText(chapter.getTitle());
                StringBuffer stringBuffer = new StringBuffer(context.getString(R.string.copy_java_many_exercise_adapter_003));
                stringBuffer.append(chapter.getIncorrectQuestionCount()).append(context.getString(R.string.copy_java_many_exercise_adapter_004));
                tv_exercise_num.setText(stringBuffer);
                // The arrow is set to 90 degrees when expanded and 0 when collapsed on every bind,
                // so a recycled holder shows the right arrow.
                img_item_state.setRotation(chapter.isExpanded() ? 90 : 0);
                holder.itemView.setOnClickListener((v) -> toggleExpand(holder, group, img_item_state, v));
                break;
            case 1:
                CollectExercisesMany.UserExamsBean userExamsBean = (CollectExercisesMany.UserExamsBean) multiItemEntity;
                holder.setText(R.id.tv_exercise_name, userExamsBean.getTitle());
                TextView tv_child_num = holder.getView(R.id.tv_exercise_num);
                TextView tv_look = holder.getView(R.id.tv_look);
                TextView tv_do_practice = holder.getView(R.id.tv_do_practice);
                StringBuffer stringBuffer1 = new StringBuffer(context.getString(R.string.copy_java_many_exercise_adapter_003));
                stringBuffer1.append(userExamsBean.getIncorrectQuestionCount()).append(context.getString(R.string.copy_java_many_exercise_adapter_004));
                tv_child_num.setText(stringBuffer1);
                // The exam id is used when it is non-empty, otherwise the course id; if that is
                // null or empty too, the button handlers show a toast and do not launch.
                final String visitExamId = (userExamsBean.getExamId() != null && !userExamsBean.getExamId().isEmpty())
                        ? userExamsBean.getExamId()
                        : userExamsBean.getCourseId();
                tv_look.setOnClickListener((v) -> lookExam(visitExamId, userExamsBean, v));
                tv_do_practice.setOnClickListener((v) -> selmeTro(visitExamId, userExamsBean, v));
                break;
        }
        // post runs applyTree later from the view's message queue, after this bind has returned,
        // so it sees the finished row for either view type.
        if (holder.itemView != null) {
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    IconTags.applyTree(holder.itemView);
                }
            });
        }
    }

    /** 点击父项：展开/折叠子项，并更新箭头旋转 */
    private void toggleExpand(BaseViewHolder holder, CollectExercisesMany group, ImageView arrow, View v) {
        // The position is taken at click time, since rows inserted by expanding a group above
        // shift this group's position.
        int pos = holder.getAdapterPosition();
        if (group.isExpanded()) {
            collapse(pos);
            arrow.setRotation(0f);
        } else {
            expand(pos);
            arrow.setRotation(90f);
        }
    }

    /** 点击 item 子项「查看」 */
    private void lookExam(String examId, CollectExercisesMany.UserExamsBean ue, View v){
        // An id that is null or empty shows toast 001 and does not launch.
        if(examId!=null && !examId.isEmpty()){
            // The third argument is true here and false in selmeTro. The id is passed both as the
            // exam id and as the last argument.
            SelmeTroActivity.startExamWithCourse(context, mode, true,
                    null, ue.getTitle(), ue.getCourseId(), examId, 0, examId);
        }else {
            Toast.makeText(context, context.getString(R.string.copy_java_many_exercise_adapter_001), Toast.LENGTH_SHORT).show();
        }
    }

    /** 点击 item 子项「练习」 */
    private void selmeTro(String examId, CollectExercisesMany.UserExamsBean ue, View v) {
        // Same launch as lookExam, with the flag false; a missing id shows toast 002 instead.
        if(examId!=null && !examId.isEmpty()){
            SelmeTroActivity.startExamWithCourse(context, mode, false,
                    null, ue.getTitle(), ue.getCourseId(), examId, 0, examId);
        }else {
            Toast.makeText(context, context.getString(R.string.copy_java_many_exercise_adapter_002), Toast.LENGTH_SHORT).show();
        }
    }
}
