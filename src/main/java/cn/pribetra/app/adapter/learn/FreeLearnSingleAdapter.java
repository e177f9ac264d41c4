/*
 * Shows a flat list of free exercises. Each row shows the title, a continue-learning label when
 * isStudying is 1, and a summary line with the question count and either a not-done note or the
 * rounded accuracy.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.course.FreeExamSingle;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class FreeLearnSingleAdapter extends ComRecyclerAdapter<FreeExamSingle.LstExamBean> {


    /**
     * 以下 参数说明
     *
     * @param context  上下文对象
     * @param data     适配器数据
     */
    public FreeLearnSingleAdapter(Context context, @Nullable List<FreeExamSingle.LstExamBean> data) {
        super(context, R.layout.adapter_learn_single_free, data);
    }


    @Override
    protected void convert(@NonNull BaseViewHolder helper, FreeExamSingle.LstExamBean item) {
        TextView tv_exercise_name = helper.getView(R.id.tv_exercise_name);
        TextView tv_accuracy_rate = helper.getView(R.id.tv_exercise_num);
        TextView tv_continue_learn = helper.getView(R.id.tv_continue_learn);
        tv_exercise_name.setText(item.getTitle());
        // Any isStudying value other than 1 hides the continue-learning label.
        tv_continue_learn.setVisibility(item.getIsStudying() == 1 ? View.VISIBLE : View.GONE);
        StringBuffer sb = new StringBuffer();
        sb.append("共 ").append(item.getQuestionNum()).append(" 题 · ");
        // Status 1 means the not-done text is shown. Otherwise a rate of 72.4 is shown as "72%",
        // because Math.round drops the fraction.
        if (item.getStatus() == 1) {
            sb.append("未做过");
        } else {
            sb.append("已做过 · 正确率 ").append(Math.round(item.getRightRate())).append("%");
        }
        tv_accuracy_rate.setText(sb);
    }


}
