/*
 * Binds each saved exercise set to a list row, showing its title, its saved-question count and two
 * tinted icons. convert fills the row, and both icons get their tint from resolveColor, which
 * tries the day/night theme palette first and then the plain resource color. A blank or missing
 * title is replaced by a numbered fallback built from the row's adapter position.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.container.ThemeManager;
import cn.pribetra.app.entity.learn.CollectExercisesBean;
import cn.pribetra.app.theme.ThemeColors;
import cn.pribetra.app.uilts.ErrorLogger;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class CollectExercisesAdapter extends ComRecyclerAdapter<CollectExercisesBean> {

    public CollectExercisesAdapter(Context context, @Nullable List<CollectExercisesBean> data) {
        super(context, R.layout.adapter_collect_exercises, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, CollectExercisesBean item) {
        TextView tv_exercise_des = holder.getView(R.id.tv_exercise_des);
        TextView tv_exercise_num = holder.getView(R.id.tv_exercise_num);
        String title = item.getTitle();
        // A null, empty or whitespace-only title becomes the fixed prefix plus a 1-based position,
        // so the third row (adapter position 2) shows 收藏卷3.
        tv_exercise_des.setText(title == null || title.trim().isEmpty() ? "收藏卷" + (holder.getAdapterPosition() + 1) : title);
        // The count sits between two string resources, with no separator added here, so any
        // spacing must come from the resources themselves.
        tv_exercise_num.setText(context.getString(R.string.copy_java_collect_exercises_adapter_001) + item.getCollectQuestionCount() + context.getString(R.string.copy_java_collect_exercises_adapter_002));
        ImageView img = holder.getView(R.id.img_exercise);
        // Both icons are null-checked, so a layout without them still binds; the tint is a single
        // color for every state.
        if (img != null) img.setImageTintList(ColorStateList.valueOf(resolveColor(R.color.color_brand_deep)));
        ImageView img_fav = holder.getView(R.id.img_fav);
        if (img_fav != null) img_fav.setImageTintList(ColorStateList.valueOf(resolveColor(R.color.color_tab_active)));
    }

    /**
     * Returns a color int for a color resource. A null theme result, or any Throwable raised
     * during the lookup, is logged and then falls through to the resource color.
     */
    private int resolveColor(int colorRes) {
        // Prefer the day/night theme color; fall back to the plain resource color.
        try {
            Integer themed = ThemeColors.resolveColor(colorRes, ThemeManager.isNight(context));
            if (themed != null) return themed;
        } catch (Throwable e) { ErrorLogger.logIgnored(e); }
        // This resource lookup takes no theme argument, so it returns the color as the resources
        // resolve it for the current configuration.
        return context.getResources().getColor(colorRes);
    }
}
