/*
 * Binds hot-course records into the adapter_hot_course card: the title, a built-up count line, the
 * learner count, price labels and a rounded cover image. convert builds the count line from the
 * counts that displayType selects. It then picks the price text and whether the old price shows
 * from the course type. formatPrice sends every price string through
 * TextCompareUtils.toCentString. All text comes from the context held by ComRecyclerAdapter, so
 * this adapter needs a valid Context.
 */
package cn.pribetra.app.adapter.course;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.course.HotCourseBean;
import cn.pribetra.app.uilts.TextCompareUtils;
import cn.pribetra.app.uilts.TextViewStyles;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.chad.library.adapter.base.BaseViewHolder;

import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class AllCouserAdapter extends ComRecyclerAdapter<HotCourseBean.RecordsBean> {

    public AllCouserAdapter(Context context, @Nullable List<HotCourseBean.RecordsBean> data) {
        super(context, R.layout.adapter_hot_course, data);
    }

@Override
protected void convert(@NonNull BaseViewHolder helper, HotCourseBean.RecordsBean item) {
    TextView courseTitle = helper.getView(R.id.tv_course_title);
    TextView tv_course_all_num = helper.getView(R.id.tv_course_all_num);
    TextView tv_course_all_time = helper.getView(R.id.tv_course_all_time);

    TextView tv_now_sate = helper.getView(R.id.tv_now_sate);
    TextView tv_old_price = helper.getView(R.id.tv_old_price);
    TextView tv_learns_num = helper.getView(R.id.tv_learns_num);
    ImageView imgCourse = helper.getView(R.id.img_course);


    // With an empty name the title is not set at all, so the view keeps whatever text it already
    // had.
    if (!TextUtils.isEmpty(item.getCourseName())) {
        courseTitle.setText(item.getCourseName());
    }
    // The count line is hidden when the question, video and kg counts are all zero; displayType 8
    // below also hides it.
    if (item.getQuestionCount() == 0 && item.getVideoCount() == 0 && item.getKgCount() == 0) {
        tv_course_all_num.setVisibility(View.GONE);
    } else {
        tv_course_all_num.setVisibility(View.VISIBLE);
    }

    // The count line starts with a fixed prefix string, and each displayType then appends only its
    // relevant counts, each followed by its unit string. For example, displayType 3 with 5 videos
    // and a kg count of 2 gives prefix + "5" + unit006 + "2" + unit007.
    StringBuilder stringBuilder = new StringBuilder();
    String buttom = "";
    stringBuilder.append(this.context.getString(R.string.copy_java_all_couser_adapter_003));
    int displayType = item.getDisplayType();
    switch (displayType) {
        case 1:
            stringBuilder.append(item.getQuestionCount()).append(context.getString(R.string.copy_java_all_couser_adapter_004))
                    .append(item.getVideoCount()).append(this.context.getString(R.string.copy_java_all_couser_adapter_005));
            break;
        case 3:
            stringBuilder.append(item.getVideoCount()).append(this.context.getString(R.string.copy_java_all_couser_adapter_006))
                    .append(item.getKgCount()).append(this.context.getString(R.string.copy_java_all_couser_adapter_007));
            break;
        case 4:
            stringBuilder.append(item.getQuestionCount()).append(this.context.getString(R.string.copy_java_all_couser_adapter_004))
                    .append(item.getKgCount()).append(this.context.getString(R.string.copy_java_all_couser_adapter_007));
            break;
        case 5:
            stringBuilder.append(item.getVideoCount()).append(this.context.getString(R.string.copy_java_all_couser_adapter_005));
            break;
        case 6:
            stringBuilder.append(item.getQuestionCount()).append(this.context.getString(R.string.copy_java_all_couser_adapter_008));
            break;
        case 7:
            stringBuilder.append(item.getKgCount()).append(this.context.getString(R.string.copy_java_all_couser_adapter_007));
            break;
        // Type 8 writes no counts and hides the line even when some counts are non-zero.
        case 8:
            tv_course_all_num.setVisibility(View.GONE);
            break;

        // Any other displayType, including 2, lists all three counts in the order question, video,
        // kg.
        default:
            stringBuilder.append(item.getQuestionCount()).append(context.getString(R.string.copy_java_all_couser_adapter_004))
                    .append(item.getVideoCount()).append(this.context.getString(R.string.copy_java_all_couser_adapter_006))
                    .append(item.getKgCount()).append(this.context.getString(R.string.copy_java_all_couser_adapter_007));
    }
    // 类型 8 隐藏数量，不设置文字
    if (displayType != 8) {
        buttom = stringBuilder.append(buttom).toString();
        tv_course_all_num.setText(buttom);
    }
    // The learner line is a fixed prefix string followed directly by the sale value.
    tv_learns_num.setText(context.getString(R.string.copy_java_all_couser_adapter_009) + item.getSale());
    // The strike-through style is applied on every bind, whether or not the old price ends up
    // visible.
    TextViewStyles.applyStrikeThrough(tv_old_price);

    // Price choice by course type: type 1 shows a price only when displayType is 8 and otherwise a
    // fixed string; type 2 shows another fixed string; type 4 shows one price; any other type
    // shows the discount as the current price next to the struck-through original price.
    if (item.getType() == 1) {//免费
        if (item.getDisplayType() == 8) {
            // The price falls back to the discount when the price string is empty, then gets the
            // unit suffix string.
            tv_now_sate.setText((TextUtils.isEmpty(item.getPrice()) ? formatPrice(item.getDiscount()) : formatPrice(item.getPrice())) + this.context.getString(R.string.copy_java_all_couser_adapter_010));
            tv_now_sate.setTextColor(context.getResources().getColor(R.color.color_brand_deep));//价格
            tv_old_price.setVisibility(View.GONE);
        } else {
            tv_now_sate.setText(tv_now_sate.getContext().getString(R.string.copy_java_all_couser_adapter_001));
            tv_now_sate.setTextColor(context.getResources().getColor(R.color.color_brand_deep));//价格
            tv_old_price.setVisibility(View.GONE);
        }
    } else if (item.getType() == 2) {
        tv_now_sate.setText(tv_now_sate.getContext().getString(R.string.copy_java_all_couser_adapter_002));
        tv_now_sate.setTextColor(context.getResources().getColor(R.color.color_brand_deep));//价格
        tv_old_price.setVisibility(View.GONE);
    } else if (item.getType() == 4) {
        tv_now_sate.setText((TextUtils.isEmpty(item.getPrice()) ? formatPrice(item.getDiscount()) : formatPrice(item.getPrice())) + this.context.getString(R.string.copy_java_all_couser_adapter_010));
        tv_now_sate.setTextColor(context.getResources().getColor(R.color.color_brand_deep));//价格
        tv_old_price.setVisibility(View.GONE);
    } else {
        // Only this branch makes the old price visible, so every other branch hides it to clear a
        // recycled row.
        tv_now_sate.setText(formatPrice(item.getDiscount()) + this.context.getString(R.string.copy_java_all_couser_adapter_010));
        tv_now_sate.setTextColor(context.getResources().getColor(R.color.color_brand_deep));//价格

        tv_old_price.setVisibility(View.VISIBLE);
        tv_old_price.setText(formatPrice(item.getPrice()) + this.context.getString(R.string.copy_java_all_couser_adapter_010));

    }


    // The cover is center-cropped first and then given 5-pixel rounded corners, with img_default
    // shown while it loads.
    Glide.with(this.context)
            .load(item.getImgUrl())
            .apply(new RequestOptions()
                    .transform(new CenterCrop(), new RoundedCorners(5))
                    .placeholder(R.drawable.img_default))
            .into(imgCourse);

}

    /**
     * Shared price formatter; every price and discount text on the card goes through it.
     */
    protected String formatPrice(String str) {
        return TextCompareUtils.toCentString(str);
    }
}
