/*
 * Draws the numbered cells of an answer sheet grid, one cell per question map, and picks each
 * cell's style from the map's string keys. convert applies exactly one style in priority order:
 * current question, then answered, then marked, then unanswered. Each private apply helper sets
 * the background and text colour. Answered cells use a plain theme colour or right/wrong
 * colouring, depending on the static AnswerReportActivity.showReport flag. Marked state comes from
 * the map's "marked" key or from a position set supplied through setMarkedPositions, which also
 * refreshes the whole list.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.system.activity.learn.AnswerReportActivity;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.LogUtils;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * 答题卡Adapter
 */

public class AnswerCardAdapter extends ComRecyclerAdapter<HashMap<String, String>> {
    /**
     * "已做标记"的位置集合
     */
    private Set<Integer> markedPositions = Collections.emptySet();

    public AnswerCardAdapter(Context context, @Nullable ArrayList<HashMap<String, String>> data) {
        super(context, R.layout.adapter_answer_card, data);
    }

    /**
     * 应用"当前题"样式
     */
    private void applyCurrentStyle(TextView tvAnswerNum) {
        tvAnswerNum.setBackgroundResource(R.drawable.shape_frame_1890_bg_20);
        tvAnswerNum.setTextColor(AppUtils.getColorById(R.color.white));
    }

    /**
     * 应用"错误"样式
     */
    private void applyWrongStyle(TextView tvAnswerNum) {
        tvAnswerNum.setBackgroundResource(R.drawable.shape_frame_4c_bg_20);
        tvAnswerNum.setTextColor(AppUtils.getColorById(R.color.color_brand_deep));
    }

    /**
     * 判断当前条目是否为"已做标记"：map中的"marked"字段为"1"，
     * 或位置在markedPositions集合中，两者任一为true即视为已做标记。
     */
    private boolean isMarked(int position, HashMap<String, String> mapValue) {
        // The map flag is checked first. Otherwise the set is searched with the question index,
        // which may come from the "position" key rather than from the row index.
        if ("1".equals(mapValue.get("marked"))) {
            return true;
        }
        return markedPositions.contains(position);
    }

    /**
     * 应用"已做标记"样式
     */
    private void applyMarkedStyle(TextView tvAnswerNum) {
        // A marked cell replaces its number with a resource string in a larger bold face. convert
        // resets text, size and typeface at the start of every bind, so recycled cells do not keep
        // this look.
        tvAnswerNum.setText(R.string.copy_java_answer_card_adapter_001);
        tvAnswerNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvAnswerNum.getResources().getDimension(R.dimen.ts_body_l));
        tvAnswerNum.setTypeface(Typeface.DEFAULT_BOLD);
        tvAnswerNum.setBackgroundResource(R.drawable.shape_frame_f67c_bg_20);
        tvAnswerNum.setTextColor(AppUtils.getColorById(R.color.white));
    }

    /**
     * 应用"主题选中"样式
     */
    private void applyThemeStyle(TextView tvAnswerNum) {
        tvAnswerNum.setBackgroundResource(R.drawable.shape_frame_theme_bg_20);
        tvAnswerNum.setTextColor(AppUtils.getColorById(R.color.color_brand_deep));
    }

    /**
     * 应用"未作答"样式
     */
    private void applyUnansweredStyle(TextView tvAnswerNum) {
        tvAnswerNum.setBackgroundResource(R.drawable.shape_frame_9da3_20);
        tvAnswerNum.setTextColor(AppUtils.getColorById(R.color.color_text_aux));
    }

    /**
     * 应用"正确"样式
     */
    private void applyCorrectStyle(TextView tvAnswerNum) {
        tvAnswerNum.setBackgroundResource(R.drawable.shape_frame_1cc_bg_20);
        tvAnswerNum.setTextColor(AppUtils.getColorById(R.color.color_success));
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, HashMap<String, String> item) {
        TextView tv_answer_num = helper.getView(R.id.tv_answer_num);
        int position;
        if (item.get("position") != null) {
            // A "position" key lets a cell carry its index across the whole paper, so a group's
            // grid can start at any number. For example, "position" "12" shows 13. Without the
            // key, the row's layout position is used.
            position = Integer.valueOf(item.get("position"));
        } else {
            position = helper.getLayoutPosition();
        }
        // Display numbers are 1-based while positions stay 0-based.
        tv_answer_num.setText("" + (position + 1));
        // Size and typeface are reset on every bind because applyMarkedStyle changes both.
        tv_answer_num.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv_answer_num.getResources().getDimension(R.dimen.ts_module_m));
        tv_answer_num.setTypeface(Typeface.DEFAULT);

        String label = item.get("answer_label");          // 当前选项
        String correct = item.get("correct_answer");      // 正确选项

        // 当前题优先级最高
        if (item.get("current") != null && item.get("current").equals("1")) {
            applyCurrentStyle(tv_answer_num);
            return;
        }
        // Any non-empty "answer" value counts as answered, whatever its content.
        if (item.get("answer") != null && !item.get("answer").equals("")) {
            // showReport is a static flag, so every instance of this adapter reads the same mode
            // at bind time.
            if (!AnswerReportActivity.showReport) {
                // 常规模式：选项变成主题色
                applyThemeStyle(tv_answer_num);
                LogUtils.logVerbose("AnswerCardAdapter", "常规选项染色 " + label);
            } else {
                // 报告模式：按正误染色
                if (label.equals(correct)) {
                    applyCorrectStyle(tv_answer_num);
                    LogUtils.logVerbose("AnswerCardAdapter", "正确选项染色 " + label);
                } else {
                    applyWrongStyle(tv_answer_num);
                    LogUtils.logVerbose("AnswerCardAdapter", "错误选项染色 " + label);
                }
            }
        } else if (isMarked(position, item)) {
            // 已做标记优先于未作答
            applyMarkedStyle(tv_answer_num);
        } else {
            applyUnansweredStyle(tv_answer_num);
        }
    }

    /**
     * 设置已标记题目的position集合并刷新，传null表示清空标记。
     */
    public void setMarkedPositions(Set<Integer> positions) {
        // Null becomes an empty set so isMarked needs no null check. A non-null set is kept by
        // reference, and notifyDataSetChanged rebinds every cell.
        this.markedPositions = positions == null ? Collections.emptySet() : positions;
        notifyDataSetChanged();
    }
}
