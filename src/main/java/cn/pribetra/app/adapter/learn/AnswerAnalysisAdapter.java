/*
 * Renders one row per question category in an answer report. Each row shows the category name,
 * that category's correct rate next to the overall rate, and an icon telling whether the category
 * is above or below the overall rate. The first row gets its own illustration so it stands apart
 * from the others.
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
import cn.pribetra.app.entity.learn.UserReportBean;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * 答案解析的适配
 */
public class AnswerAnalysisAdapter extends ComRecyclerAdapter<UserReportBean.TypeListBean> {

    public AnswerAnalysisAdapter(Context context, @Nullable List<UserReportBean.TypeListBean> data) {
        super(context, R.layout.adapter_answer_analysis, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, UserReportBean.TypeListBean item) {
        TextView tv_rate_des = (TextView) helper.getView(R.id.tv_rate_des);
        ImageView img_analysis = (ImageView) helper.getView(R.id.img_analysis);
        ImageView img_rate_state = (ImageView) helper.getView(R.id.img_rate_state);

        //这个类别的样式
        img_analysis.setBackgroundResource(helper.getAdapterPosition() == 0 ? R.drawable.img_this_rate : R.drawable.img_other_rate);

        //正确率
        tv_rate_des.setText((item.getTypeName() != null ? item.getTypeName() : "")
                + context.getString(R.string.copy_java_answer_analysis_adapter_001)
                + String.format("%.2f", item.getTypeRightRate())
                + context.getString(R.string.copy_java_answer_analysis_adapter_002)
                + String.format("%.2f", item.getAllTypeRightRate())
                + "%");

        //对比全部正确率
        if (item.getTypeRightRate() > item.getAllTypeRightRate()) {
            img_rate_state.setVisibility(View.VISIBLE);
            img_rate_state.setBackgroundResource(R.drawable.img_rate_higher);
        } else if (item.getTypeRightRate() < item.getAllTypeRightRate()) {
            img_rate_state.setVisibility(View.VISIBLE);
            img_rate_state.setBackgroundResource(R.drawable.img_rate_lower);
        } else {
            img_rate_state.setVisibility(View.GONE);
        }
    }


}
