/*
 * Shows each string, trimmed, in the term-name view; entries must be non-null because trim is
 * called on each.
 */
package cn.pribetra.app.adapter.min;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;

import com.chad.library.adapter.base.BaseViewHolder;

public class UserChooseAdapter extends ComRecyclerAdapter<String> {
    @Override
    protected void convert(BaseViewHolder holder, String s) {
        holder.setText(R.id.tv_term_name, s.trim());
    }

    protected UserChooseAdapter() {
        super(null, 0, null);
    }
}
