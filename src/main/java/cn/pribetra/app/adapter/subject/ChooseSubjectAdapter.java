/*
 * Binds each SubjectChooseBean to an adapter_subject row and highlights one row as the current
 * pick. setSelectedPosition stores an index and redraws the whole list, and convert compares each
 * holder's layout position with that index to set the row background, rail bar, text color and
 * weight. The rail bar color goes through resolveColor, which prefers a day/night value from
 * ThemeColors and falls back to the plain resource color.
 */
package cn.pribetra.app.adapter.subject;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.container.ThemeManager;
import cn.pribetra.app.entity.subject.SubjectChooseBean;
import cn.pribetra.app.theme.ThemeColors;
import cn.pribetra.app.uilts.ErrorLogger;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class ChooseSubjectAdapter extends ComRecyclerAdapter<SubjectChooseBean> {

    private String title;

    public ChooseSubjectAdapter(Context con, @Nullable List<SubjectChooseBean> data, String title) {
        super(con, R.layout.adapter_subject, data);
        this.title = title;
    }

    /**
     * 优先取 ThemeColors 按日/夜间给出的颜色，取不到时用资源原色。
     */
    private int resolveColor(int resId) {
        // Any Throwable from the theme lookup is logged and swallowed, so a theming failure still
        // yields the resource color instead of breaking the bind.
        try {
            Integer nf = ThemeColors.resolveColor(resId, ThemeManager.isNight(context));
            if (nf != null) return nf;
        } catch (Throwable t) {
            ErrorLogger.logIgnored(t);
        }
        return context.getResources().getColor(resId);
    }

    //当前选中的位置 动态刷新
    private int selectPosition = -1;

    @Override
    protected void convert(@NonNull BaseViewHolder holder, SubjectChooseBean item) {
        TextView tv_subject = holder.getView(R.id.tv_subject);

        tv_subject.setText(item.getName());
        // Example: after setSelectedPosition(2), only the row at layout position 2 gets color_bg,
        // a visible bar and bold strong text; every other row gets a transparent background and
        // normal sub-colored text.
        boolean preview = holder.getLayoutPosition() == selectPosition;

        View rootView = holder.getView(R.id.ll_rail_root);
        View railBar = holder.getView(R.id.v_rail_bar);
        rootView.setBackgroundColor(context.getResources().getColor(preview ? R.color.color_bg : android.R.color.transparent));
        // INVISIBLE rather than GONE keeps the bar's space, so the text does not shift when a row
        // is selected.
        railBar.setVisibility(preview ? View.VISIBLE : View.INVISIBLE);
        railBar.setBackgroundColor(resolveColor(R.color.color_brand));
        tv_subject.setTextColor(context.getResources().getColor(preview ? R.color.color_text_strong : R.color.color_text_sub));
        tv_subject.setTypeface(null, preview ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setSelectedPosition(int position) {
        selectPosition = position;
        // Both the old and the new selected row must be rebound, which a full refresh covers.
        notifyDataSetChanged();
    }


}
