/*
 * Binds favourited courses to list rows showing title, task counts, sales, a price line and a
 * cover image. convert chooses the task-count text from the course's display type and the price
 * layout from its numeric type, and formatPrice turns decimal price strings into whole numbers for
 * display. An edit mode flag, set from outside, shows a checkbox per row reflecting each item's
 * check state. The cover is loaded through Glide with a centre crop and rounded corners.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.entity.learn.CollectCourseBean;
import cn.pribetra.app.uilts.TextViewStyles;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.chad.library.adapter.base.BaseViewHolder;

import com.bumptech.glide.request.RequestOptions;

import java.util.List;

/**
 * 收藏课程适配
 */

public class CollectCourseAdapter extends ComRecyclerAdapter<CollectCourseBean.CollectCourseList> {
    /**
     * Controls checkbox visibility for every row. Changing it takes effect when rows are rebound.
     */
    private boolean editMode = false;

    public CollectCourseAdapter(Context context, @Nullable List<CollectCourseBean.CollectCourseList> data) {
        super(context, R.layout.adapter_collect_course, data);
    }

    /**
     * 价格乘100后四舍五入，为空或解析失败时返回"0"
     */
    protected String formatPrice(String priceYuan) {
        // Multiplies the value by 100 and rounds it. "12.345" becomes 1234.5, then 1235. Null,
        // blank or unparsable input gives "0".
        try {
            if (priceYuan == null || priceYuan.trim().isEmpty()) {
                return "0";
            }
            // Math.round rounds halves upward, so "0.005" gives 0.5 and then 1.
            return String.valueOf(Math.round(Double.parseDouble(priceYuan.trim()) * 100));
        } catch (Exception e) {
            return "0";
        }
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, CollectCourseBean.CollectCourseList item) {
        TextView tv_course_title = (TextView) helper.getView(R.id.tv_course_title);
        TextView tv_course_all_num = (TextView) helper.getView(R.id.tv_course_all_num);
        TextView tv_course_all_time = (TextView) helper.getView(R.id.tv_course_all_time);
        TextView tv_now_sate = (TextView) helper.getView(R.id.tv_now_sate);
        TextView tv_coin_unit = (TextView) helper.getView(R.id.tv_coin_unit);
        TextView tv_old_price = (TextView) helper.getView(R.id.tv_old_price);
        TextView tv_learns_num = (TextView) helper.getView(R.id.tv_learns_num);
        ImageView img_course = (ImageView) helper.getView(R.id.img_course);
        CheckBox cb_choose = (CheckBox) helper.getView(R.id.cb_choose);

        //选择框（编辑模式才展示）
        if (editMode) {
            cb_choose.setVisibility(View.VISIBLE);
        } else {
            cb_choose.setVisibility(View.GONE);
        }
        // The check state is always applied, even when the box is hidden, so leaving edit mode
        // keeps each item's state.
        cb_choose.setChecked(item.isCheck());

        //标题
        tv_course_title.setText(item.getCourseName());

        //原价划线
        TextViewStyles.applyStrikeThrough(tv_old_price);

        //课程的任务数量（为0则全部隐藏）
        if (item.getQuestionCount() == 0 && item.getVideoCount() == 0 && item.getKgCount() == 0) {
            tv_course_all_num.setVisibility(View.GONE);
        } else {
            tv_course_all_num.setVisibility(View.VISIBLE);
        }

        //按展示类型拼接任务数量
        String displayType = item.getDisplayType();
        // Each display type picks which of question, video and another count appear, wrapped in
        // resource strings. For example, "5" shows only the video count, and any unlisted value
        // shows all three.
        switch (displayType) {
            case "1":
                tv_course_all_num.setText(context.getString(R.string.copy_java_collect_course_adapter_006) + item.getQuestionCount() + context.getString(R.string.copy_java_collect_course_adapter_007) + item.getVideoCount() + context.getString(R.string.copy_java_collect_course_adapter_008));
                break;
            case "3":
                tv_course_all_num.setText(context.getString(R.string.copy_java_collect_course_adapter_006) + item.getVideoCount() + context.getString(R.string.copy_java_collect_course_adapter_009) + item.getKgCount() + context.getString(R.string.copy_java_collect_course_adapter_010));
                break;
            case "4":
                tv_course_all_num.setText(context.getString(R.string.copy_java_collect_course_adapter_006) + item.getQuestionCount() + context.getString(R.string.copy_java_collect_course_adapter_007) + item.getKgCount() + context.getString(R.string.copy_java_collect_course_adapter_010));
                break;
            case "5":
                tv_course_all_num.setText(context.getString(R.string.copy_java_collect_course_adapter_006) + item.getVideoCount() + context.getString(R.string.copy_java_collect_course_adapter_008));
                break;
            case "6":
                tv_course_all_num.setText(context.getString(R.string.copy_java_collect_course_adapter_006) + item.getQuestionCount() + context.getString(R.string.copy_java_collect_course_adapter_011));
                break;
            case "7":
                tv_course_all_num.setText(context.getString(R.string.copy_java_collect_course_adapter_006) + item.getKgCount() + context.getString(R.string.copy_java_collect_course_adapter_010));
                break;
            case "8":
                // 不展示任务数量
                tv_course_all_num.setVisibility(View.GONE);
                break;
            default:
                tv_course_all_num.setText(context.getString(R.string.copy_java_collect_course_adapter_006) + item.getQuestionCount() + context.getString(R.string.copy_java_collect_course_adapter_007) + item.getVideoCount() + context.getString(R.string.copy_java_collect_course_adapter_009) + item.getKgCount() + context.getString(R.string.copy_java_collect_course_adapter_010));
                break;
        }

        // 销量
        tv_learns_num.setText(context.getString(R.string.copy_java_collect_course_adapter_012) + item.getSale());

        // 按课程类型展示价格
        if (item.getType() == 1) {
            if ("8".equals(item.getDisplayType())) {
                // 价格为空时取discount
                String showPrice = TextUtils.isEmpty(item.getPrice()) ? item.getDiscount() : item.getPrice();
                tv_now_sate.setText(formatPrice(showPrice));
                tv_now_sate.setTextColor(context.getResources().getColor(R.color.color_gold_deep));
                tv_coin_unit.setText(tv_coin_unit.getContext().getString(R.string.copy_java_collect_course_adapter_001));
                tv_coin_unit.setVisibility(View.VISIBLE);
            } else {
                tv_now_sate.setText(tv_now_sate.getContext().getString(R.string.copy_java_collect_course_adapter_002));
                tv_now_sate.setTextColor(context.getResources().getColor(R.color.color_brand_deep));
                tv_coin_unit.setVisibility(View.GONE);
            }
            tv_old_price.setVisibility(View.GONE);
        } else if (item.getType() == 2) {
            tv_now_sate.setText(tv_now_sate.getContext().getString(R.string.copy_java_collect_course_adapter_003));
            tv_now_sate.setTextColor(context.getResources().getColor(R.color.color_brand_deep));
            tv_coin_unit.setVisibility(View.GONE);
            tv_old_price.setVisibility(View.GONE);
        } else if (item.getType() == 4) {
            // 价格为空时取discount
            String showPrice2 = TextUtils.isEmpty(item.getPrice()) ? item.getDiscount() : item.getPrice();
            tv_now_sate.setText(formatPrice(showPrice2));
            tv_now_sate.setTextColor(context.getResources().getColor(R.color.color_gold_deep));
            tv_coin_unit.setText(tv_coin_unit.getContext().getString(R.string.copy_java_collect_course_adapter_004));
            tv_coin_unit.setVisibility(View.VISIBLE);
            tv_old_price.setVisibility(View.GONE);
        } else {
            // 其他类型：现价取discount，原价取price
            tv_now_sate.setText(formatPrice(item.getDiscount()));
            tv_now_sate.setTextColor(context.getResources().getColor(R.color.color_gold_deep));
            tv_coin_unit.setText(tv_coin_unit.getContext().getString(R.string.copy_java_collect_course_adapter_005));
            tv_coin_unit.setVisibility(View.VISIBLE);
            tv_old_price.setVisibility(View.VISIBLE);
            tv_old_price.setText(formatPrice(item.getPrice()) + context.getString(R.string.copy_java_collect_course_adapter_013));
        }

        // 列表的封面
        Glide.with(context).load(item.getImgUrl()).apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(12)).placeholder(R.drawable.img_default)).into(img_course);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
}
