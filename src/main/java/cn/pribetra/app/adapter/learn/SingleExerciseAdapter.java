/*
 * Binds a flat list of wrong-question papers. Each row shows a title, with a numbered fallback
 * when the title is blank, and an incorrect-question count, and it has view and practice buttons.
 * Both buttons go through startExam, which opens SelmeTroActivity with a look flag of true or
 * false and an id chosen as the exam id, or else the course id. A failed launch is caught and
 * shown as a toast.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.container.icon.IconTags;
import cn.pribetra.app.entity.learn.CollectExercisesSingle;
import cn.pribetra.app.system.activity.learn.SelmeTroActivity;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 *错题集一级
 */
public class SingleExerciseAdapter extends ComRecyclerAdapter<CollectExercisesSingle> {
    /**
     * Forwarded unchanged to SelmeTroActivity.
     */
    private int mode;

    /**
     * Every row inflates the single layout given here; mode is kept for every launch.
     */
    public SingleExerciseAdapter(Context context, @Nullable List<CollectExercisesSingle> data, int mode) {
        super(context, R.layout.adapter_single_exercise, data);
        this.mode = mode;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, CollectExercisesSingle item) {
        //试卷
        TextView tv_exercise_name = holder.getView(R.id.tv_exercise_name);
        TextView tv_look = holder.getView(R.id.tv_look);
        TextView tv_do_practice = holder.getView(R.id.tv_do_practice);
        TextView tv_exercise_num = holder.getView(R.id.tv_exercise_num);
        String rt = item.getTitle();
        // A null or blank title is replaced by a fixed prefix and the 1-based position; for
        // example, the row at adapter position 2 gets the number 3.
        if (rt == null || rt.trim().isEmpty()) {
            rt = "错题卷" + (holder.getAdapterPosition() + 1);
        }
        tv_exercise_name.setText(rt);
        StringBuffer stringBuffer = new StringBuffer(context.getString(R.string.copy_java_single_exercise_adapter_003));
        stringBuffer.append(item.getIncorrectQuestionCount()).append(context.getString(R.string.copy_java_single_exercise_adapter_004));
        tv_exercise_num.setText(stringBuffer);
        // The exam id is preferred when it is non-empty; otherwise the course id is used, and if
        // that is missing too, startExam shows a toast.
        final String visitExamId = (item.getExamId() != null && !item.getExamId().isEmpty())
                ? item.getExamId()
                : item.getCourseId();

        //查看
        tv_look.setOnClickListener((v) -> {
            lookExam(item, visitExamId, v);
        });
        //练习   doPractice
        tv_do_practice.setOnClickListener((v) -> {
            selmeTro(item, visitExamId, v);
        });
        // applyTree is queued on the row's message queue, so it runs after this bind has set the
        // texts and listeners.
        holder.itemView.post(new Runnable() {
            @Override
            public void run() {
                IconTags.applyTree(holder.itemView);
            }
        });
    }

    /**
     * 点击子项「查看」：交给 SelmeTroActivity 处理。
     */
    private void lookExam(CollectExercisesSingle item, String examId, View v) {
        // The view button passes look = true.
        startExam(item, examId, true);
    }

    /**
     * 点击子项「练习」：交给 SelmeTroActivity 处理。
     */
    private void selmeTro(CollectExercisesSingle item, String examId, View v) {
        // The practice button passes look = false.
        startExam(item, examId, false);
    }

    /** 内部启动逻辑：任意异常都给可见 Toast */
    private void startExam(CollectExercisesSingle item, String examId, boolean look) {
        // Any Exception thrown by startExamWithCourse is caught and shown as toast 002 instead of
        // crashing the tap handler.
        try {
            // A null or empty id shows toast 001; unlike ManyExerciseAdapter, the fourth argument
            // here is "" rather than null.
            if (examId != null && !examId.isEmpty()) {
                SelmeTroActivity.startExamWithCourse(context, mode, look, "",
                        item.getTitle(), item.getCourseId(), examId, 0, examId);
            } else {
                Toast.makeText(context, context.getString(R.string.copy_java_single_exercise_adapter_001), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.copy_java_single_exercise_adapter_002), Toast.LENGTH_SHORT).show();
        }
    }
}
