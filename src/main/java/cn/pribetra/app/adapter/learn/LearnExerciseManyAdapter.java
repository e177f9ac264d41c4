/*
 * Binds a two-level expandable list of exercise chapters and their child exercises, using one
 * layout per item type. Chapter rows show a question summary chosen by status 1, 2 or 3, and
 * expand or collapse their children on tap. Child rows show their own status summary and a
 * continue label. Tapping a child posts a ShowProgressEvent on the default EventBus and then opens
 * that child's exam through SelmeTroActivity. The awaitingExam flag is the only state shared
 * between the child click handler and startExam.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.LearnExamManyChapter;
import cn.pribetra.app.entity.learn.LearnExamManyChild;
import cn.pribetra.app.system.activity.learn.SelmeTroActivity;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import de.greenrobot.event.EventBus;

import app.model2.ShowProgressEvent;

import java.util.List;

public class LearnExerciseManyAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    private Context context;

    /**
     * Gate for startExam: the child click handler sets it to true just before calling startExam,
     * and startExam clears it after launching, so a call that was not armed does nothing.
     */
    private boolean awaitingExam = false;

    /**
     * Item type 0 maps to the chapter layout and type 1 to the child layout. convert casts by
     * these same numbers, so a type-0 item must be a LearnExamManyChapter and a type-1 item must
     * be a LearnExamManyChild.
     */
    public LearnExerciseManyAdapter(List<MultiItemEntity> data, Context context) {
        super(data);
        this.context = context;
        addItemType(0, R.layout.adapter_many_learn_exercise);
        addItemType(1, R.layout.adapter_many_learn_exercise_child);
    }

    /**
     * Launches the exam for the given id, passing 0 as the second argument, only while
     * awaitingExam is true, then resets the flag so a repeated call without re-arming is a no-op.
     */
    private void startExam(String id) {
        if (awaitingExam) {
            SelmeTroActivity.startExam(context, 0, id);
            awaitingExam = false;
        }
    }

    @Override
    protected void convert(@NonNull final BaseViewHolder holder, MultiItemEntity item) {
        // The holder's view type comes from the item's type through the base adapter; any type
        // other than 0 or 1 binds nothing.
        switch (holder.getItemViewType()) {
            case 0:
                final LearnExamManyChapter chapter = (LearnExamManyChapter) item;
                TextView tvExercise = holder.getView(R.id.tv_exercise_name);
                TextView tvExerciseNum = holder.getView(R.id.tv_exercise_num);
                final ImageView mImgState = holder.getView(R.id.img_item_state);
                final ImageView mImgLearnState = holder.getView(R.id.img_learn_state);
                final View mVerticalLine = holder.getView(R.id.vertical_line);
                // Reset the state dot to the default shape before the status branches, because a
                // recycled holder may still carry another chapter's background; status 1 keeps
                // this default.
                mImgState.setBackgroundResource(R.drawable.shape_round_9d_90);
                tvExercise.setText(chapter.getTitle());
                // Status 1 shows the total question count. Status 2 also shows the correct rate
                // followed by a percent sign, so a rate of 80 ends in "80%". Status 3 uses the
                // done count instead of the total. Any other status sets no text.
                if (chapter.getStatus() == 1) {
                    tvExerciseNum.setText(context.getString(R.string.copy_java_learn_exercise_many_adapter_001) + chapter.getAllQuestionNum() + context.getString(R.string.copy_java_learn_exercise_many_adapter_002));
                } else if (chapter.getStatus() == 2) {
                    tvExerciseNum.setText(context.getString(R.string.copy_java_learn_exercise_many_adapter_003) + chapter.getAllQuestionNum() + context.getString(R.string.copy_java_learn_exercise_many_adapter_004) + chapter.getRightRate() + "%");
                    mImgState.setBackgroundResource(R.drawable.bg_btn_primary);
                } else if (chapter.getStatus() == 3) {
                    tvExerciseNum.setText(context.getString(R.string.copy_java_learn_exercise_many_adapter_005) + chapter.getDoneQuestionNum() + context.getString(R.string.copy_java_learn_exercise_many_adapter_004) + chapter.getRightRate() + "%");
                    mImgState.setBackgroundResource(R.drawable.shape_round_1c_20_white);
                }
                // The connector line and the open/close icon are set from the chapter's expanded
                // flag on every bind.
                if (chapter.isExpanded()) {
                    mVerticalLine.setVisibility(View.VISIBLE);
                    mImgLearnState.setBackgroundResource(R.drawable.ic_learn_close);
                } else {
                    mVerticalLine.setVisibility(View.GONE);
                    mImgLearnState.setBackgroundResource(R.drawable.ic_learn_open);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Read the adapter position at click time rather than capturing it at bind
                        // time, since chapters above may have expanded or collapsed since this
                        // holder was bound.
                        int pos = holder.getAdapterPosition();
                        // expand and collapse are base-adapter calls that insert or remove this
                        // chapter's sub-items below pos; the icon and line are then changed
                        // directly on this holder.
                        if (chapter.isExpanded()) {
                            collapse(pos);
                            mImgLearnState.setBackgroundResource(R.drawable.ic_learn_close);
                            mVerticalLine.setVisibility(View.GONE);
                        } else {
                            expand(pos);
                            mImgLearnState.setBackgroundResource(R.drawable.ic_learn_open);
                            mVerticalLine.setVisibility(View.VISIBLE);
                        }
                    }
                });
                break;
            case 1:
                final LearnExamManyChild child = (LearnExamManyChild) item;
                final TextView mTvKnowledge = holder.getView(R.id.tv_exercise_name);
                final View mImgGrayPoint = holder.getView(R.id.gray_point);
                final TextView mTvChildPos = holder.getView(R.id.tv_exercise_num);
                final TextView mTvContinueLearn = holder.getView(R.id.tv_continue_learn);
                final View mBottomVerticalLine = holder.getView(R.id.bottom_vertical_line);
                mTvKnowledge.setText(child.getTitle());
                // Hide the connector below the last child of a group so the line does not run past
                // it.
                if (child.isLastOne()) {
                    mBottomVerticalLine.setVisibility(View.GONE);
                } else {
                    mBottomVerticalLine.setVisibility(View.VISIBLE);
                }
                // The continue label is shown only when isStudying is exactly 1.
                if (child.getIsStudying() == 1) {
                    mTvContinueLearn.setVisibility(View.VISIBLE);
                } else {
                    mTvContinueLearn.setVisibility(View.GONE);
                }
                // Follows the chapter rule, except that statuses 2 and 3 share the primary dot and
                // status 3 reports the right-question count; any other status changes neither text
                // nor dot.
                if (child.getStatus() == 1) {
                    mTvChildPos.setText(context.getString(R.string.copy_java_learn_exercise_many_adapter_001) + child.getQuestionNum() + context.getString(R.string.copy_java_learn_exercise_many_adapter_002));
                    mImgGrayPoint.setBackgroundResource(R.drawable.shape_round_9d_90);
                } else if (child.getStatus() == 2) {
                    mTvChildPos.setText(context.getString(R.string.copy_java_learn_exercise_many_adapter_003) + child.getQuestionNum() + context.getString(R.string.copy_java_learn_exercise_many_adapter_004) + child.getRightRate() + "%");
                    mImgGrayPoint.setBackgroundResource(R.drawable.bg_btn_primary);
                } else if (child.getStatus() == 3) {
                    mTvChildPos.setText(context.getString(R.string.copy_java_learn_exercise_many_adapter_005) + child.getRightQuestion() + context.getString(R.string.copy_java_learn_exercise_many_adapter_004) + child.getRightRate() + "%");
                    mImgGrayPoint.setBackgroundResource(R.drawable.bg_btn_primary);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The progress event is posted before the exam is opened, and awaitingExam
                        // is armed immediately before startExam so the call passes its guard.
                        EventBus.getDefault().post(new ShowProgressEvent());
                        awaitingExam = true;
                        startExam(child.getId());
                    }
                });
                break;
        }
    }
}
