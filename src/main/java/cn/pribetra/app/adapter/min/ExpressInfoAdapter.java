/*
 * Binds each logistics tracking entry to a row showing its description, month and hours, and
 * highlights a single row as the latest. The row at layout position 1 gets the strong text colour,
 * bold type and the "new" icon. Every other row, including position 0, gets the sub colour, normal
 * type and the "old" icon.
 */
package cn.pribetra.app.adapter.min;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.course.LogsisticInfo;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class ExpressInfoAdapter extends ComRecyclerAdapter<LogsisticInfo.DataBean> {

    private Context context4;

    public ExpressInfoAdapter(Context context, @Nullable List<LogsisticInfo.DataBean> mData) {
        super(context, R.layout.adapter_info_express, mData);
        this.context4 = context;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, LogsisticInfo.DataBean bean) {
        int layoutPosition = holder.getLayoutPosition();
        // Both branches set colour, typeface and icon visibility on every bind, so a recycled view
        // never keeps the highlight of the row it showed before.
        boolean isFirst = layoutPosition == 1;
        int color = context4.getResources().getColor(isFirst ? R.color.color_text_strong : R.color.color_text_sub);
        int color2 = context4.getResources().getColor(R.color.color_text_aux);
        TextView date = (TextView) holder.getView(R.id.tv_date);
        TextView info = (TextView) holder.getView(R.id.tv_info);
        date.setTextColor(color);
        info.setTextColor(color);
        date.setTypeface(isFirst ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        info.setTypeface(isFirst ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.getView(R.id.iv_new).setVisibility(isFirst ? View.VISIBLE : View.GONE);
        holder.getView(R.id.iv_old).setVisibility(isFirst ? View.GONE : View.VISIBLE);
        // The time field always uses the auxiliary colour, whatever the highlight state.
        holder.setTextColor(R.id.tv_time, color2)
                .setText(R.id.tv_info, bean.getContext())
                .setText(R.id.tv_date, bean.getMonth())
                .setText(R.id.tv_time, bean.getHours());
    }
}
