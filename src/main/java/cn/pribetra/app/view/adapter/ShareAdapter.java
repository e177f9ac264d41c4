/*
 * Renders share entries whose items are integer positions into the parallel titles and icons
 * arrays, setting the label text and placing the matching icon above it.
 */
package cn.pribetra.app.view.adapter;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;
import cn.pribetra.app.uilts.AppUtils;

import com.chad.library.adapter.base.BaseViewHolder;

public class ShareAdapter extends ComRecyclerAdapter<Integer> {
    String[] titles ;
    int []icons ;

    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        TextView textView = helper.getView(R.id.desc_tv);
        // The item is an index into both arrays, so each must have an entry for every item value;
        // item 2 reads titles[2] and icons[2].
        textView.setText(titles[item]);
        Drawable drawable = AppUtils.getDrawableById(icons[item]);
        // setCompoundDrawables draws nothing useful without bounds, so the icon is sized to its
        // minimum width and height first.
        drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
        textView.setCompoundDrawables(null,drawable,null,null);
    }

    protected ShareAdapter() {
        super(null, 0, null);
    }
}
