/*
 * Binds each SpeedBean to an adapter_speeds row, showing its name in white when the bean is
 * selected and in color_3535 otherwise.
 */
package cn.pribetra.app.adapter.subject;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.mian.SpeedBean;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class SpeedAdapter extends ComRecyclerAdapter<SpeedBean> {
    public SpeedAdapter(Context con, @Nullable List<SpeedBean> data) {
        super(con, R.layout.adapter_speeds, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, SpeedBean item) {
        TextView tv_speed_name = holder.getView(R.id.tv_speed_name);
        tv_speed_name.setText(item.getName());
        // Both branches set a color on every bind, so a recycled row never keeps the color of the
        // bean it showed before.
        tv_speed_name.setTextColor(item.isSelect() ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.color_3535));
    }
}
