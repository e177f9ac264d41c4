/*
 * Base list adapter that passes a row layout and an optional data list to BaseQuickAdapter, and
 * keeps the given Context so subclasses can load strings and images.
 */
package cn.pribetra.app.adapter.base;

import android.content.Context;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public abstract class ComRecyclerAdapter<T> extends BaseQuickAdapter<T, BaseViewHolder> {

    public final Context context;

    public ComRecyclerAdapter(Context context, @LayoutRes int layoutResId, @Nullable List<T> data) {
        super(layoutResId, data);
        this.context = context;
    }
}
