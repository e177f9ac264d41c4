/*
 * Draws the numbered cells of a result-page answer sheet, one per question map, using string keys
 * in each map to pick a style. convert checks, in order, the current question, then answered, then
 * marked, then unanswered. Unlike the report-aware card, it does not read any mode flag. Marked
 * state combines the map's "marked" key with a position set given through setMarkedPositions, and
 * that setter refreshes every cell.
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
import cn.pribetra.app.uilts.AppUtils;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * 答题卡Adapter（结果页版本）
 *
 * 与AnswerCardAdapter的区别：已答题目统一使用"已答"配色，不区分正确/错误。
 */
public class AnswerCardResultAdapter extends ComRecyclerAdapter<HashMap<String, String>> {

    /**
     * "已做标记"的位置集合，通过setMarkedPositions传入
     */
    private Set<Integer> markedPositions = Collections.emptySet();

    public AnswerCardResultAdapter(Context context, @Nullable ArrayList<HashMap<String, String>> data) {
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
     * 判断当前条目是否为"已做标记"，判断策略与AnswerCardAdapter一致：
     * - map中的"marked"字段为"1"
     * - 或位置在通过setMarkedPositions维护的position集合中
     * 两者任一为true即视为已做标记。
     */
    private boolean isMarked(int position, HashMap<String, String> mapValue) {
        // For example, a map without "marked" at position 3 counts as marked only when 3 is in the
        // supplied set.
        if ("1".equals(mapValue.get("marked"))) {
            return true;
        }
        return markedPositions.contains(position);
    }

    /**
     * 应用"已做标记"样式
     */
    private void applyMarkedStyle(TextView tvAnswerNum) {
        // Replaces the number with a resource string in a bold, larger face. convert restores
        // text, size and typeface at the start of each bind.
        tvAnswerNum.setText(tvAnswerNum.getContext().getString(R.string.copy_java_answer_card_result_adapter_001));
        tvAnswerNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvAnswerNum.getResources().getDimension(R.dimen.ts_body_l));
        tvAnswerNum.setTypeface(Typeface.DEFAULT_BOLD);
        tvAnswerNum.setBackgroundResource(R.drawable.shape_frame_f67c_bg_20);
        tvAnswerNum.setTextColor(AppUtils.getColorById(R.color.white));
    }

    /**
     * 应用"已答"样式（统一配色，不区分正误）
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

    @Override
    protected void convert(@NonNull BaseViewHolder helper, HashMap<String, String> item) {
        TextView tv_answer_num = helper.getView(R.id.tv_answer_num);
        int position;
        if (item.get("position") != null) {
            // The "position" key, when present, holds the question's index across the whole paper,
            // so "7" shows 8. Otherwise the layout position inside this grid is used.
            position = Integer.valueOf(item.get("position"));
        } else {
            position = helper.getLayoutPosition();
        }
        tv_answer_num.setText("" + (position + 1));
        // The size and typeface reset undoes the marked style left on a recycled cell.
        tv_answer_num.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv_answer_num.getResources().getDimension(R.dimen.ts_module_m));
        tv_answer_num.setTypeface(Typeface.DEFAULT);

        // 当前题优先级最高
        if (item.get("current") != null && item.get("current").equals("1")) {
            applyCurrentStyle(tv_answer_num);
            return;
        }
        // A non-empty "answer" string counts as answered. An empty string falls through to the
        // marked and unanswered checks.
        if (item.get("answer") != null && !item.get("answer").equals("")) {
            // 统一染成已答样式，不区分正确/错误
            applyThemeStyle(tv_answer_num);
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
        // Null is swapped for an empty set. A non-null set is stored by reference, and the whole
        // list is rebound.
        this.markedPositions = positions == null ? Collections.emptySet() : positions;
        notifyDataSetChanged();
    }
}
