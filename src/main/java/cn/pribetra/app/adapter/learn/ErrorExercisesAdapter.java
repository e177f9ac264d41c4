/*
 * Binds wrong-answer sets to rows with a title, a question count, a two-segment mastery bar and a
 * "mastered x/y" label. Counts are clamped before use, and a set with no wrong questions hides
 * both the bar and the label. After binding, a posted task applies IconTags to the row's view tree
 * once the current work on the UI thread has finished.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.container.icon.IconTags;
import cn.pribetra.app.entity.learn.ErrorExercisesBean;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class ErrorExercisesAdapter extends ComRecyclerAdapter<ErrorExercisesBean> {

    public ErrorExercisesAdapter(Context context, @Nullable List<ErrorExercisesBean> data) {
        super(context, R.layout.adapter_wrong_exercise_row, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, ErrorExercisesBean item) {
        TextView tv_exercise_des = holder.getView(R.id.tv_exercise_des);
        TextView tv_exercise_num = holder.getView(R.id.tv_exercise_num);
        TextView tv_mastered = holder.getView(R.id.tv_exercise_mastered);

        String title = item.getTitle();
        // A blank or null title falls back to the fixed prefix plus a 1-based position, so adapter
        // position 0 shows 错题卷1.
        tv_exercise_des.setText(title == null || title.trim().isEmpty() ? "错题卷" + (holder.getAdapterPosition() + 1) : title);
        tv_exercise_num.setText(context.getString(R.string.copy_java_error_exercises_adapter_001)
                + item.getIncorrectQuestionCount()
                + context.getString(R.string.copy_java_error_exercises_adapter_002));

        // Clamping keeps total at zero or above and mastered within [0, total]. For example, 5
        // wrong with 7 mastered gives 5/5, and a negative mastered count gives 0.
        int total = Math.max(0, item.getIncorrectQuestionCount());
        int mastered = Math.max(0, Math.min(item.getMasteredCount(), total));

        View row = holder.getView(R.id.ll_row_progress);
        View fill = holder.getView(R.id.v_row_progress_fill);
        View rest = holder.getView(R.id.v_row_progress_rest);
        // A total of zero or less hides the bar and the label; every view is null-checked so that
        // layouts without them still bind.
        if (total <= 0) {
            if (row != null) row.setVisibility(View.GONE);
            if (tv_mastered != null) tv_mastered.setVisibility(View.GONE);
        } else {
            if (row != null) row.setVisibility(View.VISIBLE);
            // Both weights are at least 1, so neither segment disappears. With total 4, mastered 0
            // gives weights 1 and 4, and mastered 4 gives 4 and 1, so the bar is only approximate
            // at either end.
            setProgressWeight(fill, Math.max(1, mastered));
            setProgressWeight(rest, Math.max(1, total - mastered));
            if (tv_mastered != null) {
                tv_mastered.setVisibility(View.VISIBLE);
                tv_mastered.setText(context.getString(R.string.copy_wrong_stat_mastered) + " " + mastered + "/" + total);
            }
        }
        // The task is posted to the row view, so it runs after this bind returns and works on
        // whatever views the row holds at that point.
        holder.itemView.post(new Runnable() {
            @Override
            public void run() {
                IconTags.applyTree(holder.itemView);
            }
        });
    }

    /**
     * Changes weight only when the view sits in LinearLayout params; other layouts and null views
     * are left as they are. Calling setLayoutParams again is what makes the new weight take
     * effect.
     */
    private void setProgressWeight(View v, int weight) {
        if (v == null) return;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).weight = weight;
            v.setLayoutParams(lp);
        }
    }

}
