/*
 * Shows a drop-down list of five fixed speed labels, 0.75x to 2.0x, with 1.0x flagged as selected
 * at the start, and feeds them to SpeedAdapter inside a RecyclerView. A tap passes the tapped
 * label to the registered OnSpeedListener, rewrites the selection flags in the shared list,
 * refreshes the adapter and closes the window.
 */
package cn.pribetra.app.view.pop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.subject.SpeedAdapter;
import cn.pribetra.app.entity.mian.SpeedBean;

import java.util.ArrayList;
import java.util.List;

public class SpeedPopupWindow extends PopupWindow {
    private Context context;
    private List<SpeedBean> speeds = new ArrayList<>();
    private RecyclerView recyclerView;
    private SpeedAdapter adapter;
    private OnSpeedListener listener;

    public SpeedPopupWindow(Context context) {
        super(context);
        this.context = context;
        init();
    }

    /**
     * The labels are added to the list before the adapter is built, and the window is made
     * focusable and outside-touchable so it takes input and reacts to touches outside its bounds.
     */
    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.pop_speed_view, null);
        recyclerView = view.findViewById(R.id.recycler);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(null);
        speeds.add(new SpeedBean("0.75x", false));
        speeds.add(new SpeedBean("1.0x", true));
        speeds.add(new SpeedBean("1.25x", false));
        speeds.add(new SpeedBean("1.5x", false));
        speeds.add(new SpeedBean("2.0x", false));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new SpeedAdapter(context, speeds);
        recyclerView.setAdapter(adapter);
        //选中点击的倍速，通知监听后关闭弹窗
        adapter.setOnItemClickListener((adapter, view1, position) -> {
            // The listener gets the label text, for example "1.25x", before any flag changes, so
            // it hears about every tap whatever the earlier selection was.
            if (listener != null) {
                listener.OnSpeedListener(speeds.get(position).getName());
            }

            // The tapped row ends up selected only if it was not selected before. Tapping the row
            // that is already selected clears it, which leaves no row selected.
            for (int i = 0; i < speeds.size(); i++) {
                if (position == i && !speeds.get(i).isSelect()) {
                    speeds.get(i).setSelect(true);
                } else {
                    speeds.get(i).setSelect(false);
                }
                adapter.notifyDataSetChanged();
            }
            SpeedPopupWindow.this.dismiss();
        });
    }

    public void setListener(OnSpeedListener listener) {
        this.listener = listener;
    }

    /**
     * The window is first placed below the anchor as a normal drop-down, then shifted 350 pixels
     * upward from that spot.
     */
    public void showDropDown(View view) {
        this.showAsDropDown(view, 0, -350);
    }

    /**
     * The callback for a tapped row. Its one method shares the interface's name and receives the
     * row's label text.
     */
    public interface OnSpeedListener {
        void OnSpeedListener(String name);
    }

}
