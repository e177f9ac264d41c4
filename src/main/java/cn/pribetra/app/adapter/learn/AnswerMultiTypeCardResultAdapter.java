/*
 * Shows the result-page answer sheet grouped by question type. Each outer row is one group's list
 * of question maps, drawn as a title and a seven-column grid of AnswerCardResultAdapter cells. A
 * tap on an inner cell is converted to that map's "position" string and passed to the listener
 * registered with setItemTypeClickListener. The listener has to be set before cells are tapped.
 */
package cn.pribetra.app.adapter.learn;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.base.ComRecyclerAdapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 题型分组答题卡Adapter（结果页版本，与AnswerMultiTypeCardAdapter对应）
 */
public class AnswerMultiTypeCardResultAdapter extends ComRecyclerAdapter<ArrayList<HashMap<String, String>>> {
    /**
     * Context used to build each row's inner layout manager and adapter.
     */
    private Context context3;

    public AnswerMultiTypeCardResultAdapter(Context context, @Nullable ArrayList<ArrayList<HashMap<String, String>>> data) {
        super(context, R.layout.item_answer_multi_type, data);
        this.context3 = context;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, ArrayList<HashMap<String, String>> item) {
        // Null or empty groups are skipped, so reading item.get(0) below has an element.
        if (item == null || item.size() == 0) {
            return;
        }

        try {
            TextView tv_answer_multi_type_name = helper.getView(R.id.tv_answer_multi_type_name);
            String type = item.get(0).get("type");
            // Only the first map's "typeName" titles the whole group.
            tv_answer_multi_type_name.setText(item.get(0).get("typeName"));
            // spanCount 7 lays the question numbers out seven per grid row.
            GridLayoutManager manager = new GridLayoutManager(context3, 7);
            RecyclerView recycler_view_multi_type = (RecyclerView) helper.getView(R.id.recycler_view_multi_type);
            recycler_view_multi_type.setLayoutManager(manager);
            // A fresh inner adapter per bind means no marked-position set reaches these cells
            // unless it is set on the new adapter.
            AnswerCardResultAdapter answerCardAdapter = new AnswerCardResultAdapter(context3, item);
            recycler_view_multi_type.setAdapter(answerCardAdapter);
            answerCardAdapter.setNewData(item);
            answerCardAdapter.setOnItemClickListener((adapter, view, position) -> onInnerItemClick(item, adapter, view, position));
        } catch (Exception e) {
            // Exceptions during binding are printed and swallowed, leaving the row as it was.
            e.printStackTrace();
        }
    }

    private void onInnerItemClick(ArrayList<HashMap<String, String>> item, BaseQuickAdapter adapter, View view, int position) {
        // Sends the paper-wide "position" string of the tapped map, not the tapped cell's index
        // within this group. A map lacking the key sends null.
        itemTypeClickListener.onItemTypeClick((String) item.get(position).get("position"));
    }

    public void setItemTypeClickListener(onItemTypeClickListener listener) {
        this.itemTypeClickListener = listener;
    }

    private onItemTypeClickListener itemTypeClickListener;

    /**
     * 点击事件
     */
    public interface onItemTypeClickListener {
        void onItemTypeClick(String position);
    }
}
