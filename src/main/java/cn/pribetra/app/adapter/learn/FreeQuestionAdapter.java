/*
 * Binds free-exam category rows. Each row has a name, a progress line chosen by the category's
 * doStatus string, an accuracy line and a round cover image loaded with Glide. Status "0" or a
 * null status shows only the total question count and hides the accuracy. Status "1" shows done
 * versus total with the accuracy. Status "2" shows a fixed text with the accuracy.
 */
package cn.pribetra.app.adapter.learn;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.learn.FreeCourseBean;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.chad.library.adapter.base.BaseViewHolder;

import imageoptions.GlideOptions;

public class FreeQuestionAdapter extends ComRecyclerAdapter<FreeCourseBean.LstFreeExamCategoryBean> {


    @Override
    protected void convert(@NonNull BaseViewHolder baseViewHolder, FreeCourseBean.LstFreeExamCategoryBean data) {
        TextView tv_free_name = baseViewHolder.getView(R.id.tv_free_name);
        TextView tv_free_state = baseViewHolder.getView(R.id.tv_free_state);
        TextView tv_accuracy_rate = baseViewHolder.getView(R.id.tv_accuracy_rate);
        ImageView img_free = baseViewHolder.getView(R.id.img_free);
        tv_free_name.setText(data.getName());
        // Any status other than "0", "1" or "2" leaves the state text and the accuracy visibility
        // as the recycled row had them.
        if (data.getDoStatus() != null) {
            switch (data.getDoStatus()) {
                case "0":
                    tv_free_state.setText(new StringBuffer(context.getString(R.string.copy_java_free_question_adapter_002)).append(data.getQuestionCount()).append(context.getString(R.string.copy_java_free_question_adapter_003)));
                    tv_accuracy_rate.setVisibility(View.GONE);
                    break;
                case "1":
                    StringBuffer sBuffer = new StringBuffer(context.getString(R.string.copy_java_free_question_adapter_004));
                    sBuffer.append(data.getDoneQuestion());
                    sBuffer.append(context.getString(R.string.copy_java_free_question_adapter_005));
                    sBuffer.append(data.getQuestionCount());
                    sBuffer.append(context.getString(R.string.copy_java_free_question_adapter_003));
                    tv_free_state.setText(sBuffer);
                    tv_accuracy_rate.setVisibility(View.VISIBLE);
                    break;
                case "2":
                    tv_free_state.setText(tv_free_state.getContext().getString(R.string.copy_java_free_question_adapter_001));
                    tv_accuracy_rate.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        } else {
            tv_free_state.setText(new StringBuffer(context.getString(R.string.copy_java_free_question_adapter_002)).append(data.getQuestionCount()).append(context.getString(R.string.copy_java_free_question_adapter_003)));
            tv_accuracy_rate.setVisibility(View.GONE);
        }


        // The accuracy text is filled in for every row, even where the switch above has hidden it,
        // and the percent sign is appended after the raw value.
        tv_accuracy_rate.setText(new StringBuffer(context.getString(R.string.copy_java_free_question_adapter_006)).append(data.getRightQuestionRate()).append("%"));
        // CircleCrop makes the image round, and the placeholder is shown until the image has
        // loaded.
        Glide.with(context).load(data.getImageUrl())
                .apply(new GlideOptions()
                        .transform(new CircleCrop())
                        .placeholder(R.drawable.img_default))
                .into(img_free);
    }

    protected FreeQuestionAdapter() {
        super(null, 0, null);
    }


}
