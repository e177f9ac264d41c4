/*
 * Shows a read-only list of AI decision records for one answer id. onCreate sets the layout, wires
 * the close control and starts loadHistory. loadHistory puts a loading message in the empty-state
 * text, asks the API service for the logs, and on success turns the response map into row maps
 * through extractList. HistoryAdapter then builds each row in code and fills its three text lines
 * from each map through stringValue. The empty-state text and the list are shown one at a time,
 * never both.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.theme.ThemeApplier;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * AI 记录查看对话框。
 *
 * <p>按 finalAnswerId 拉取 AI 判定记录，在输入摘要、输出摘要、时间三处简要回放，只读展示。</p>
 */
public class AiHistoryDialog extends Dialog {
    /**
     * Kept from construction and read once in loadHistory; a null or blank value means no request
     * is made at all.
     */
    private final String mFinalAnswerId;

    public AiHistoryDialog(@NonNull Context context, String finalAnswerId) {
        super(context, R.style.MyDialog);
        mFinalAnswerId = finalAnswerId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wrong_ai_history);
        ThemeApplier.applyToWindow(getWindow());

        findViewById(R.id.tv_ai_history_close).setOnClickListener(this::onCloseClick);
        // Runs after setContentView, so the views that loadHistory looks up already exist.
        loadHistory();
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    /**
     * Drives the three visible states: loading text first, then either the list or the empty or
     * failure text. If either view is missing from the layout, it returns before any request is
     * sent.
     */
    private void loadHistory() {
        TextView emptyView = findViewById(R.id.tv_ai_history_empty);
        RecyclerView recyclerView = findViewById(R.id.rv_ai_history);
        if (emptyView == null || recyclerView == null) {
            return;
        }

        // Starts in the loading state with the list hidden. The failure branch relies on this,
        // since onError only changes the text and leaves the list GONE.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(R.string.copy_review_loading);
        recyclerView.setVisibility(View.GONE);

        // A blank id such as "  " skips the network call and goes straight to the empty message.
        if (mFinalAnswerId == null || mFinalAnswerId.trim().isEmpty()) {
            emptyView.setText(R.string.copy_wrong_ai_history_empty);
            return;
        }

        // Requests the logs by the answer id; the callbacks below update the two views captured
        // above.
        ApiClients.getIpService().queryAiDecisionLogs(mFinalAnswerId, "")
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<Map<String, Object>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onSuccess(Map<String, Object> data) {
                        List<Map<String, Object>> items = extractList(data);
                        // A response with no usable "list" (null from extractList) and one with
                        // zero map entries both show the empty message.
                        if (items == null || items.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText(R.string.copy_wrong_ai_history_empty);
                            recyclerView.setVisibility(View.GONE);
                            return;
                        }

                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // Each success sets the layout manager and a fresh adapter over the
                        // extracted items.
                        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                        recyclerView.setAdapter(new HistoryAdapter(items));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the text view stays visible, now showing the failure message
                        // instead of loading.
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.setText(R.string.copy_wrong_ai_history_fail);
                    }
                }.silent());
    }

    /**
     * 从接口返回的 {@code map("list")} 抽取子列表。
     *
     * @param data 来源数据
     * @return 每条子项为 {@code Map<String,Object>} 的列表
     */
    private List<Map<String, Object>> extractList(Map<String, Object> data) {
        if (data == null) {
            return null;
        }
        Object listObj = data.get("list");
        // Anything other than a List under "list", such as a missing key, a map or a string,
        // yields null, which the caller treats as empty.
        if (!(listObj instanceof List)) {
            return null;
        }
        List<Map<String, Object>> result = new ArrayList<>();
        // Non-map entries are dropped instead of failing the whole list, so [{...}, "x", null]
        // gives a one-item result. The cast is unchecked, so the key and value types inside each
        // map are not verified.
        for (Object objectItem : (List<?>) listObj) {
            if (objectItem instanceof Map) {
                result.add((Map<String, Object>) objectItem);
            }
        }
        return result;
    }

    private Resources resources() {
        return getContext().getResources();
    }

    /**
     * Resolves the color through Resources without a theme.
     */
    private int colorOf(int colorRes) {
        return getContext().getResources().getColor(colorRes);
    }

    /**
     * Maps only the sizes 2, 4, 8 and 12 to their dimension resources, returned as whole pixels.
     * Any other value falls back to the dp_8 size, so 16 returns the same as 8.
     */
    private int dimensionForDp(int dp) {
        if (dp == 4) {
            return resources().getDimensionPixelSize(R.dimen.dp_4);
        }
        if (dp == 2) {
            return resources().getDimensionPixelSize(R.dimen.dp_2);
        }
        if (dp == 8) {
            return resources().getDimensionPixelSize(R.dimen.dp_8);
        }
        if (dp == 12) {
            return resources().getDimensionPixelSize(R.dimen.dp_12);
        }
        return resources().getDimensionPixelSize(R.dimen.dp_8);
    }

    /**
     * Turns a field into display text. A null item, a missing key or a null value gives "", and
     * anything else goes through String.valueOf, so a number 3 becomes "3".
     */
    private static String stringValue(Map<String, Object> item, String key) {
        Object value = item == null ? null : item.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Backed by the list handed over by onSuccess; nothing here modifies it, so the item count
     * stays fixed for this adapter.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
        private final List<Map<String, Object>> mItems;

        HistoryAdapter(List<Map<String, Object>> mItems) {
            this.mItems = mItems;
        }

        @NonNull
        @Override
        public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are built in code, not inflated: a vertical LinearLayout padded by 12
            // horizontally and 8 vertically through dimensionForDp.
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dimensionForDp(12), dimensionForDp(8), dimensionForDp(12), dimensionForDp(8));

            TextView input = new TextView(parent.getContext());
            input.setTextColor(colorOf(R.color.color_text_main));
            // The size is set in pixels because getDimension already converts the resource to
            // pixels.
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources().getDimension(R.dimen.ts_body));
            row.addView(input, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // The output summary and the time use the smaller aux size and sit below the input
            // with top margins of 4 and 2.
            TextView output = new TextView(parent.getContext());
            output.setTextColor(colorOf(R.color.color_text_sub));
            output.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources().getDimension(R.dimen.ts_aux));
            LinearLayout.LayoutParams outputParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            outputParams.topMargin = dimensionForDp(4);
            row.addView(output, outputParams);

            TextView timestamp = new TextView(parent.getContext());
            timestamp.setTextColor(colorOf(R.color.color_text_aux));
            timestamp.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources().getDimension(R.dimen.ts_aux));
            LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            timeParams.topMargin = dimensionForDp(2);
            row.addView(timestamp, timeParams);

            // The holder keeps direct references to the three text views, so binding never has to
            // search the row.
            return new HistoryViewHolder(row, input, output, timestamp);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
            // Each row reads inputSummary, outputSummary and createTime; a missing field shows as
            // blank instead of failing.
            Map<String, Object> item = mItems.get(position);
            holder.mInput.setText(AiHistoryDialog.stringValue(item, "inputSummary"));
            holder.mOutput.setText(AiHistoryDialog.stringValue(item, "outputSummary"));
            holder.mTimestamp.setText(AiHistoryDialog.stringValue(item, "createTime"));
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        class HistoryViewHolder extends RecyclerView.ViewHolder {
            final TextView mInput;
            final TextView mOutput;
            final TextView mTimestamp;

            HistoryViewHolder(@NonNull View itemView, TextView input, TextView output, TextView timestamp) {
                super(itemView);
                this.mInput = input;
                this.mOutput = output;
                this.mTimestamp = timestamp;
            }
        }
    }
}
