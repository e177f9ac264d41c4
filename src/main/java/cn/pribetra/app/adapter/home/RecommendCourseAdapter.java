/*
 * Binds recommended-course cards with a name, a price area and a cover image. The price area
 * follows the course type with the same branches as the hot-course cards. formatDiscount turns a
 * decimal string into a rounded whole number.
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
import cn.pribetra.app.entity.course.HomeCourse;
import cn.pribetra.app.uilts.TextViewStyles;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.chad.library.adapter.base.BaseViewHolder;

import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class RecommendCourseAdapter extends ComRecyclerAdapter<HomeCourse.RecommendCourseBean.RecordsBeanX> {
    public RecommendCourseAdapter(Context context, @Nullable List<HomeCourse.RecommendCourseBean.RecordsBeanX> data) {
        super(context, R.layout.item_recommend_course, data);
    }

    /**
     * 将折扣值格式化为百分比
     * @param discount 折扣值
     * @return 格式化后的百分比，如 0.77 转换为 "77"
     */
    protected String formatDiscount(String discount) {
        // Null, blank or unparsable text returns "0". Otherwise the value is multiplied by 100 and
        // rounded half up, so "0.125" gives 12.5 and then "13".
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
    protected void convert(@NonNull final BaseViewHolder helper, HomeCourse.RecommendCourseBean.RecordsBeanX item) {
        ImageView img_course = helper.getView(R.id.img_course_recommend);
        TextView tv_course_des = helper.getView(R.id.tv_course_des_recommend);
        TextView tv_now_sate = helper.getView(R.id.tv_price_now);
        TextView tv_coin_unit = helper.getView(R.id.tv_coin_unit);
        TextView tv_old_price = helper.getView(R.id.tv_old_price);

        // 设置课程名称
        tv_course_des.setText(item.getCourseName());

        // 添加划线样式
        TextViewStyles.applyStrikeThrough(tv_old_price);
        
        // 设置默认颜色为主题色
        tv_now_sate.setTextColor(context.getResources().getColor(R.color.color_brand_deep));
        
        // 根据课程类型设置不同的显示
        if (item.getType() == 1) {
            // With no price and a discount of "0.8", this shows "80" followed by the unit string.
            if (item.getDisplayType() == 8) {
                // 优先使用price字段，为空时使用discount字段
                String displayPrice = !TextUtils.isEmpty(item.getPrice()) ? item.getPrice() : item.getDiscount();
                tv_now_sate.setText(formatDiscount(displayPrice));
                tv_coin_unit.setText(tv_coin_unit.getContext().getString(R.string.copy_java_recommend_course_adapter_001));
                tv_coin_unit.setVisibility(View.VISIBLE);
                tv_old_price.setVisibility(View.GONE);
            } else {
                // Every other type 1 course shows a fixed label with no unit and no old price.
                tv_now_sate.setText(tv_now_sate.getContext().getString(R.string.copy_java_recommend_course_adapter_002));
                tv_now_sate.setTextColor(context.getResources().getColor(R.color.color_brand_deep));
                tv_coin_unit.setVisibility(View.GONE);
                tv_old_price.setVisibility(View.GONE);
                TextViewStyles.applyStrikeThrough(tv_old_price);
            }
        } else if (item.getType() == 2) {
            // Gold is set only here; the brand color set before the branches restores a rebound
            // recycled card.
            tv_now_sate.setText(tv_now_sate.getContext().getString(R.string.copy_java_recommend_course_adapter_003));
            tv_now_sate.setTextColor(context.getResources().getColor(R.color.color_gold_deep));
            tv_coin_unit.setVisibility(View.GONE);
            tv_old_price.setVisibility(View.GONE);
        } else if (item.getType() == 4) {
            // Type 4 shows the discount number with its own unit and no old price.
            tv_now_sate.setText(formatDiscount(item.getDiscount()));
            tv_coin_unit.setText(tv_coin_unit.getContext().getString(R.string.copy_java_recommend_course_adapter_004));
            tv_coin_unit.setVisibility(View.VISIBLE);
            tv_old_price.setVisibility(View.GONE);
        } else {
            // The old price is derived from price through formatDiscount, so a price of "2"
            // becomes "200" plus the suffix string.
            tv_now_sate.setText(formatDiscount(item.getDiscount()));
            tv_coin_unit.setText(tv_coin_unit.getContext().getString(R.string.copy_java_recommend_course_adapter_005));
            tv_coin_unit.setVisibility(View.VISIBLE);
            tv_old_price.setVisibility(View.VISIBLE);
            // 显示原价
            tv_old_price.setText(formatDiscount(item.getPrice()) + context.getString(R.string.copy_java_recommend_course_adapter_006));
        }

        // Center-crops the cover and then rounds it to 12-pixel corners, with a placeholder shown
        // while it loads.
        Glide.with(context)
                .load(item.getImgUrl())
                .apply(new RequestOptions()
                        .transform(new CenterCrop(), new RoundedCorners(12))
                        .placeholder(R.drawable.img_default))
                .into(img_course);
    }
}
