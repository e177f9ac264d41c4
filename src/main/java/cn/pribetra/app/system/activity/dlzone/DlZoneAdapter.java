/*
 * Shows download-zone entries as RecyclerView rows with two modes. In normal mode a tap opens a
 * ready item, and an export link appears for exportable types; both go through Listener. In
 * selection mode a checkbox replaces those actions and a tap toggles it. The adapter owns the item
 * list and the set of selected ids. setItems and setSelectionMode(false) both clear the selection,
 * and every state change triggers a full or single-row rebind. onBindViewHolder derives visibility
 * from selectionMode and builds each row's second line through buildMeta, which reads DlZoneStore
 * and LicenseStore.
 */
package cn.pribetra.app.system.activity.dlzone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.view.download.dlzone.DownloadItem;
import cn.pribetra.app.view.download.dlzone.DlZoneStore;
import cn.pribetra.app.view.download.dlzone.LicenseStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 下载专区列表适配器：一行一条（勾选 / 标题 / 说明 / 查看 / 导出）
 */
public class DlZoneAdapter extends RecyclerView.Adapter<DlZoneAdapter.RowViewHolder> {

    /**
     * 打开 / 导出 回调
     */
    public interface Listener {
        void onOpen(DownloadItem item);   // 点击行本体 / 查看
        void onExport(DownloadItem item); // 导出
    }

    /**
     * Looks up the item_dlzone_row child views once per inflated row, so binding only sets their
     * text, visibility and listeners.
     */
    static class RowViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final TextView titleView;
        final TextView metaView;
        final TextView actionView;
        final TextView exportView;

        RowViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cb_choose);
            titleView = itemView.findViewById(R.id.tv_row_title);
            metaView = itemView.findViewById(R.id.tv_row_meta);
            actionView = itemView.findViewById(R.id.tv_row_action);
            exportView = itemView.findViewById(R.id.tv_row_export);
        }
    }

    private final Context context;
    private final Listener listener;
    private final List<DownloadItem> items = new ArrayList<>();
    /**
     * Selection is keyed by itemId, not position, so it survives rebinds. Rows that share an
     * itemId check and uncheck together.
     */
    private final Set<String> selectedIds = new HashSet<>();
    private boolean selectionMode = false;

    public DlZoneAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * 刷新数据（清空勾选）
     */
    public void setItems(List<DownloadItem> newItems) {
        // The selection is cleared together with the list so that no id from the previous data
        // stays selected.
        items.clear();
        selectedIds.clear();
        // A null list leaves the adapter empty rather than failing.
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /**
     * 进入 / 退出选择模式（退出即清空勾选）
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!selectionMode) {
            selectedIds.clear();
        }
        notifyDataSetChanged();
    }

    public boolean getSelectionMode() {
        return selectionMode;
    }

    /**
     * Returns the live list, so a caller's changes show only after a notify call.
     */
    public List<DownloadItem> getItems() {
        return items;
    }

    /**
     * 已勾选的条目 id 集合
     */
    public Set<String> getSelectedIds() {
        // Returns the live set; callers read it to act on the checked rows, and removing ids from
        // it unchecks those rows at the next bind.
        return selectedIds;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dlzone_row, parent, false);
        return new RowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RowViewHolder viewHolder, int position) {
        final DownloadItem item = items.get(position);

        viewHolder.titleView.setText(item.title);
        viewHolder.metaView.setText(buildMeta(item));

        // 选择模式：行首勾选框出现；非选择模式才显示「查看」；doc / paper / koujue 类型可导出
        viewHolder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // The checked state is set on every bind because holders are recycled. Without this, a
        // reused row would keep the previous row's tick.
        viewHolder.checkBox.setChecked(selectedIds.contains(item.itemId));
        viewHolder.actionView.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        // Export shows only outside selection mode and only for the types doc, paper and koujue;
        // any other type, including null, hides it.
        boolean canExport = !selectionMode && ("doc".equals(item.type) || "paper".equals(item.type)
                || "koujue".equals(item.type));
        viewHolder.exportView.setVisibility(canExport ? View.VISIBLE : View.GONE);

        // 点击整行：选择模式下勾选；否则打开
        viewHolder.itemView.setOnClickListener(view -> {
            // Listeners are reassigned on each bind so that the lambdas capture this row's current
            // item.
            if (selectionMode) {
                if (selectedIds.contains(item.itemId)) {
                    selectedIds.remove(item.itemId);
                } else {
                    selectedIds.add(item.itemId);
                }
                // The position is read at click time rather than captured at bind time, so it
                // stays correct after earlier rows move; only this row is rebound.
                notifyItemChanged(viewHolder.getAdapterPosition());
            } else if (item.isReady()) {
                listener.onOpen(item);
            }
        });
        viewHolder.actionView.setOnClickListener(view -> {
            if (item.isReady()) {
                listener.onOpen(item);
            }
        });
        // Export is forwarded straight to the listener, with no isReady check here.
        viewHolder.exportView.setOnClickListener(view -> listener.onExport(item));

    }

    /**
     * 一行说明：摘要 + 容量 + 状态 + 页数 + 授权剩余
     * <p>摘要取 item.source；为空时回退到类型标签。</p>
     */
    private String buildMeta(DownloadItem item) {
        // Joins parts with " · ". For example, an empty source, sizeKb 2048, a ready encrypted
        // item with 12 pages and 10 licence days gives: type label · formatted size · encrypted
        // tag · 12 页 · licence-left text.
        StringBuilder builder = new StringBuilder();
        String summary = item.source;
        builder.append(summary == null || summary.isEmpty() ? item.typeLabel() : item.source);
        if (item.sizeKb > 0) {
            // Converts KB to bytes, the unit formatSize is given here.
            builder.append(" · ").append(DlZoneStore.formatSize(item.sizeKb * 1024));
        }
        // 2：下载中
        if (item.status == 2) {
            builder.append(" · ").append(context.getString(R.string.dlzone_tag_downloading));
            // Returning early drops the state tag, page count and licence parts while downloading.
            return builder.toString();
        }
        // The separator is shared by the failed branch and the ready branch below.
        builder.append(" · ");
        // 3：下载失败
        if (item.status == 3) {
            builder.append(context.getString(R.string.dlzone_tag_failed));
            if (item.errorMsg != null && !item.errorMsg.isEmpty()) {
                // A full-width colon joins the error message, which is only added when non-empty.
                builder.append("：").append(item.errorMsg);
            }
            return builder.toString();
        }
        builder.append(context.getString(item.encrypted
                ? R.string.dlzone_tag_encrypted : R.string.dlzone_tag_legacy));
        if (item.pages > 0) {
            builder.append(" · ").append(item.pages).append(" 页");
        }
        if (item.encrypted) {
            // Read on each bind and the same for every encrypted row; zero or less shows the
            // expired text.
            int days = LicenseStore.remainingDays(context);
            builder.append(" · ").append(days > 0
                    ? context.getString(R.string.dlzone_license_left, days)
                    : context.getString(R.string.dlzone_license_expired));
        }
        return builder.toString();
    }
}
