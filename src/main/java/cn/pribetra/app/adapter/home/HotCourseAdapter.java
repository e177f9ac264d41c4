/*
 * Binds hot-course cards with a title, a content-count line, a sales line, a price area and a
 * cover image. The wording of the count line follows displayType, while the price area follows the
 * course type. For a type 1 course, displayType 8 also changes the price. formatDiscount turns
 * decimal strings from the item into whole-number text for both the current price and the old
 * price.
 */
package cn.pribetra.app.adapter.home;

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
import cn.pribetra.app.uilts.TextViewStyles;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.chad.library.adapter.base.BaseViewHolder;

import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class HotCourseAdapter extends ComRecyclerAdapter<HotCourseBean.RecordsBean> {
    public HotCourseAdapter(Context context, @Nullable List<HotCourseBean.RecordsBean> data) {
        super(context, R.layout.adapter_hot_course, data);
    }

    /**
     * 将折扣值格式化为百分比
     * @param discount 折扣值
     * @return 格式化后的百分比，如 0.75 转换为 "75"
     */
    protected String formatDiscount(String discount) {
        // Multiplies the trimmed decimal by 100 and rounds half up, so "0.756" gives 75.6 and then
        // "76". Null or blank input, or a NumberFormatException from Double.parseDouble, falls
        // through to "0".
        try {
            if (discount != null && !discount.trim().isEmpty()) {
                double discountValue = Double.parseDouble(discount.trim());
                // 四舍五入到整数
                long percent = Math.round(discountValue * 100);
                return String.valueOf(percent);
            }
        } catch (Exception e) {
            // 解析失败，返回默认值
        }
        return "0";
    }

    @Override
    protected void convert(@NonNull final BaseViewHolder helper, HotCourseBean.RecordsBean item) {
        TextView tv_course_title = helper.getView(R.id.tv_course_title);
        TextView tv_course_all_num = helper.getView(R.id.tv_course_all_num);
        TextView tv_course_all_time = helper.getView(R.id.tv_course_all_time);
        TextView tv_now_sate = helper.getView(R.id.tv_now_sate);
        TextView tv_coin_unit = helper.getView(R.id.tv_coin_unit);
        TextView tv_old_price = helper.getView(R.id.tv_old_price);
        TextView tv_learns_num = helper.getView(R.id.tv_learns_num);
        ImageView img_course = helper.getView(R.id.img_course);

        // 添加划线样式
        TextViewStyles.applyStrikeThrough(tv_old_price);

        // An empty name leaves the title text as it was.
        if (!TextUtils.isEmpty(item.getCourseName())) {
            tv_course_title.setText(item.getCourseName());
        }
        // Hidden when all three counts are 0 and shown otherwise; displayType 8 below hides it in
        // any case.
        if (item.getQuestionCount() == 0 && item.getVideoCount() == 0 && item.getKgCount() == 0) {
            tv_course_all_num.setVisibility(View.GONE);
        } else {
            tv_course_all_num.setVisibility(View.VISIBLE);
        }
        
        // 根据displayType显示不同的内容
        switch (item.getDisplayType()) {
            // Each case joins only the counts it covers: 1 questions and videos, 3 videos and kg,
            // 4 questions and kg, 5 videos, 6 questions, 7 kg, and any other value all three. The
            // text is set even when the line is hidden.
            case 1:
                tv_course_all_num.setText(context.getString(R.string.copy_java_hot_course_adapter_006) + item.getQuestionCount() + context.getString(R.string.copy_java_hot_course_adapter_007) + item.getVideoCount() + context.getString(R.string.copy_java_hot_course_adapter_008));
                break;
            case 3:
                tv_course_all_num.setText(context.getString(R.string.copy_java_hot_course_adapter_006) + item.getVideoCount() + context.getString(R.string.copy_java_hot_course_adapter_009) + item.getKgCount() + context.getString(R.string.copy_java_hot_course_adapter_010));
                break;
            case 4:
                tv_course_all_num.setText(context.getString(R.string.copy_java_hot_course_adapter_006) + item.getQuestionCount() + context.getString(R.string.copy_java_hot_course_adapter_007) + item.getKgCount() + context.getString(R.string.copy_java_hot_course_adapter_010));
                break;
            case 5:
                tv_course_all_num.setText(context.getString(R.string.copy_java_hot_course_adapter_006) + item.getVideoCount() + context.getString(R.string.copy_java_hot_course_adapter_008));
                break;
            case 6:
                tv_course_all_num.setText(context.getString(R.string.copy_java_hot_course_adapter_006) + item.getQuestionCount() + context.getString(R.string.copy_java_hot_course_adapter_011));
                break;
            case 7:
                tv_course_all_num.setText(context.getString(R.string.copy_java_hot_course_adapter_006) + item.getKgCount() + context.getString(R.string.copy_java_hot_course_adapter_010));
                break;
            case 8: // 不显示数量
                tv_course_all_num.setVisibility(View.GONE);
                break;
            default: // 其他情况，显示完整课程统计
                tv_course_all_num.setText(context.getString(R.string.copy_java_hot_course_adapter_006) + item.getQuestionCount() + context.getString(R.string.copy_java_hot_course_adapter_007) + item.getVideoCount() + context.getString(R.string.copy_java_hot_course_adapter_009) + item.getKgCount() + context.getString(R.string.copy_java_hot_course_adapter_010));
                break;
        }
        tv_learns_num.setText(context.getString(R.string.copy_java_hot_course_adapter_012) + String.valueOf(item.getSale()));
        
        // 设置默认颜色为主题色
        tv_now_sate.setTextColor(context.getResources().getColor(R.color.color_brand_deep));
        
        // 根据课程类型设置不同的显示
        if (item.getType() == 1) {
            // With no price and a discount of "0.5", this shows "50" followed by the unit string.
            if (item.getDisplayType() == 8) {
                // 优先使用price字段，为空时使用discount字段
                String displayPrice = !TextUtils.isEmpty(item.getPrice()) ? item.getPrice() : item.getDiscount();
                tv_now_sate.setText(formatDiscount(displayPrice));
                tv_coin_unit.setText(tv_coin_unit.getContext().getString(R.string.copy_java_hot_course_adapter_001));
                tv_coin_unit.setVisibility(View.VISIBLE);
                tv_old_price.setVisibility(View.GONE);
            } else {
                // Every other type 1 course shows a fixed label with no unit and no old price.
                tv_now_sate.setText(tv_now_sate.getContext().getString(R.string.copy_java_hot_course_adapter_002));
                tv_now_sate.setTextColor(context.getResources().getColor(R.color.color_brand_deep));
                tv_coin_unit.setVisibility(View.GONE);
                tv_old_price.setVisibility(View.GONE);
                TextViewStyles.applyStrikeThrough(tv_old_price);
            }
        } else if (item.getType() == 2) {
            // Only this branch sets gold; the brand color applied before the branches resets it
            // when a recycled card is rebound.
            tv_now_sate.setText(tv_now_sate.getContext().getString(R.string.copy_java_hot_course_adapter_003));
            tv_now_sate.setTextColor(context.getResources().getColor(R.color.color_gold_deep));
            tv_coin_unit.setVisibility(View.GONE);
            tv_old_price.setVisibility(View.GONE);
        } else if (item.getType() == 4) {
            // Type 4 shows only the discount number with its own unit.
            tv_now_sate.setText(formatDiscount(item.getDiscount()));
            tv_coin_unit.setText(tv_coin_unit.getContext().getString(R.string.copy_java_hot_course_adapter_004));
            tv_coin_unit.setVisibility(View.VISIBLE);
            tv_old_price.setVisibility(View.GONE);
        } else {
            // The old price also goes through formatDiscount, so a price of "1.2" is shown as
            // "120" before its suffix.
            tv_now_sate.setText(formatDiscount(item.getDiscount()));
            tv_coin_unit.setText(tv_coin_unit.getContext().getString(R.string.copy_java_hot_course_adapter_005));
            tv_coin_unit.setVisibility(View.VISIBLE);
            tv_old_price.setVisibility(View.VISIBLE);
            // 显示原价
            tv_old_price.setText(formatDiscount(item.getPrice()) + context.getString(R.string.copy_java_hot_course_adapter_013));
        }
        // Center-crops the cover and then rounds it to 12-pixel corners, showing img_default while
        // it loads.
        Glide.with(context)
                .load(item.getImgUrl())
                .apply(new RequestOptions()
                        .transform(new CenterCrop(), new RoundedCorners(12))
                        .placeholder(R.drawable.img_default))
                .into(img_course);
    }

}
