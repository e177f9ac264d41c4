/*
 * Horizontal strip of title chips built on RecyclerView, with an inner adapter that reads the
 * outer titles list and currentPosition directly. The selected index lives in currentPosition and
 * is shared by setCurrentPosition and by chip taps. Either path changes the index, then rebinds
 * only the old and new rows so their colors swap. A tap on a non-selected chip also reports its
 * index and title id to the listener, while setCurrentPosition moves the selection silently and
 * scrolls to it. No rows show until setData is called, because the adapter counts zero items while
 * titles is null.
 */
package cn.pribetra.app.nursenews.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.nursenews.bean.TitleType;

import java.util.List;

public class NewsNavBar extends RecyclerView {
    private Context context;
    private NavAdapter adapter;
    private List<TitleType> titles;
    OnItemClickListener itemClickListener;
    /**
     * Index of the highlighted chip. It starts at 0, so the first title shows as selected after
     * setData with no further call.
     */
    int currentPosition = 0;

    public NewsNavBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        adapter = new NavAdapter();
        setAdapter(adapter);
    }

    public void setCurrentPosition(int position) {
        // Saves the old index before overwriting it so both rows get rebound: moving from 2 to 5
        // refreshes row 5 and then row 2. The item listener is not called here.
        int last = currentPosition;
        currentPosition = position;
        adapter.notifyItemRangeChanged(currentPosition, 1);
        adapter.notifyItemRangeChanged(last, 1);
        smoothScrollToPosition(currentPosition);
    }

    public void setData(List<TitleType> data) {
        this.titles = data;
        // Replaces the list by reference and rebinds every row; currentPosition is not reset by
        // this.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }


    class NavAdapter extends RecyclerView.Adapter<NavAdapter.NavViewHolder> {
        @Override
        public void onBindViewHolder(NavViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public NavViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(context).inflate(R.layout.item_tv, null);
            return new NavViewHolder(inflate);
        }

        @Override
        public int getItemCount() {
            return titles == null ? 0 : titles.size();
        }

        class NavViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;

            public NavViewHolder(View inflate) {
                super(inflate);
                titleView = inflate.findViewById(R.id.tv);
            }

            public void bind(int position) {
                // The selected chip gets white text on the red drawable, and every other chip gets
                // the auxiliary text color on the off-state drawable. A rebind alone is enough to
                // move the highlight.
                if (currentPosition == position) {
                    titleView.setTextColor(Color.WHITE);
                    titleView.setBackgroundResource(R.drawable.red_bg);
                } else {
                    titleView.setTextColor(getResources().getColor(R.color.color_text_aux));
                    titleView.setBackgroundResource(R.drawable.bg_chip_off_v2);

                }
                titleView.setText(titles.get(position).getTitle());
                titleView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the chip that is already selected does nothing and does not
                        // notify the listener.
                        if (position == currentPosition) {
                            return;
                        }
                        int currentLastPosition = currentPosition;
                        currentPosition = position;
                        // Same old/new row swap as setCurrentPosition, but without scrolling.
                        adapter.notifyItemRangeChanged(position, 1);
                        adapter.notifyItemRangeChanged(currentLastPosition, 1);

                        if (itemClickListener != null) {
                            itemClickListener.click(position, titles.get(position).getId());
                        }
                    }
                });
            }
        }
    }


    public interface OnItemClickListener {
        void click(int position, String id);
    }
}
