/*
 * Binds each LowerLevelsBean to an adapter_subject_name row, showing its name and, when the bean
 * is checked, the deep brand text color and a visible pick icon.
 */
package cn.pribetra.app.adapter.subject;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.subject.SubjectChooseBean;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class ChooseSubjectChildAdapter extends ComRecyclerAdapter<SubjectChooseBean.LowerLevelsBean> {

    public ChooseSubjectChildAdapter(Context con, @Nullable List<SubjectChooseBean.LowerLevelsBean> data) {
        super(con, R.layout.adapter_subject_name, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, SubjectChooseBean.LowerLevelsBean item) {
        TextView subjectName = holder.getView(R.id.tv_subject_name);
        subjectName.setText(item.getName());
        // Selection is read from the bean itself on each bind, so a changed checked flag shows
        // only after the row is rebound.
        boolean preview = item.isChecked();
        subjectName.setTextColor(context.getResources().getColor(preview ? R.color.color_brand_deep : R.color.color_text_main));
        ImageView imageView = holder.getView(R.id.iv_subject_pick);
        // INVISIBLE keeps the icon's space, so checked and unchecked rows stay aligned.
        imageView.setVisibility(preview ? View.VISIBLE : View.INVISIBLE);
    }
}
