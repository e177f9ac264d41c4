/*
 * Binds a flat list of single exercises to a one-layout adapter. Each row gets its title, a
 * continue label, a question summary chosen by status, and a bottom connector that is hidden on
 * the last row.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.learn.LearnExamSingleBean;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class LearnExerciseSingleAdapter extends ComRecyclerAdapter<LearnExamSingleBean.SingleExamBean> {

    public LearnExerciseSingleAdapter(Context context, @Nullable List<LearnExamSingleBean.SingleExamBean> data) {
        super(context, R.layout.adapter_learn_exercise_single, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, final LearnExamSingleBean.SingleExamBean singleExamBean) {
        TextView tvExercise = holder.getView(R.id.tv_exercise_name);
        TextView tvExerciseNum = holder.getView(R.id.tv_exercise_num);
        TextView tvContinueLearn = holder.getView(R.id.tv_continue_learn);
        View mBottomVerticalLine = holder.getView(R.id.bottom_vertical_line);
        View mVerticalLine = holder.getView(R.id.vertical_line);
        ImageView grayView = holder.getView(R.id.gray_point);

        tvExercise.setText(singleExamBean.getTitle());
        // The continue label is visible only when isStudying equals 1.
        if (singleExamBean.getIsStudying() == 1) {
            tvContinueLearn.setVisibility(View.VISIBLE);
        } else {
            tvContinueLearn.setVisibility(View.GONE);
        }
        // Status 1 shows the question count. Status 2 adds the correct rate with a percent sign.
        // Status 3 shows the right-question count instead of the total. Any other status sets no
        // text.
        if (singleExamBean.getStatus() == 1) {
            tvExerciseNum.setText(context.getString(R.string.copy_java_learn_exercise_single_adapter_001) + singleExamBean.getQuestionNum() + context.getString(R.string.copy_java_learn_exercise_single_adapter_002));
        } else if (singleExamBean.getStatus() == 2) {
            tvExerciseNum.setText(context.getString(R.string.copy_java_learn_exercise_single_adapter_003) + singleExamBean.getQuestionNum() + context.getString(R.string.copy_java_learn_exercise_single_adapter_004) + singleExamBean.getRightRate() + "%");
        } else if (singleExamBean.getStatus() == 3) {
            tvExerciseNum.setText(context.getString(R.string.copy_java_learn_exercise_single_adapter_005) + singleExamBean.getRightQuestion() + context.getString(R.string.copy_java_learn_exercise_single_adapter_004) + singleExamBean.getRightRate() + "%");
        }
        // Only the last row in the data list hides its bottom connector; with 5 items, only
        // position 4 hides it. INVISIBLE rather than GONE keeps the view's space, so the row
        // layout does not shift.
        if (holder.getLayoutPosition() == getData().size() - 1) {
            mBottomVerticalLine.setVisibility(View.INVISIBLE);
        } else {
            mBottomVerticalLine.setVisibility(View.VISIBLE);
        }
    }

}
