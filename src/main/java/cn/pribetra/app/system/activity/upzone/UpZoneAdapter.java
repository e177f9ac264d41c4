/*
 * Lists DocItem rows and tracks which ones are ticked while selection mode is on. setItems
 * replaces the whole list, and setSelectionMode swaps each row between a checkbox and its action
 * buttons. Both clear ticks where needed and rebind every row. Each change to the ticked set runs
 * the optional selection callback, so a host can refresh counts or toolbar state. Taps go to the
 * Listener, except a row tap in selection mode, which only toggles that row's tick.
 */
package cn.pribetra.app.system.activity.upzone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.document.DocItem;
import app.document.DocStorage;

import cn.pribetra.app.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 「我的资料」列表适配器：一行一条（勾选 / 标题 / 说明 / 打开 / 备份·恢复·导出）。
 */
public class UpZoneAdapter extends RecyclerView.Adapter<UpZoneAdapter.RowViewHolder> {

    /** 点整行或「打开」走 onPrimary；次按钮走 onSecondary。 */
    public interface Listener {
        void onPrimary(DocItem item);

        void onSecondary(DocItem item);
    }

    /**
     * Caches the row's child views once per inflated row, so binding never searches the view tree
     * again.
     */
    static class RowViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final TextView titleView;
        final TextView metaView;
        final TextView actionView;
        final TextView secondaryView;

        RowViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cb_choose);
            titleView = itemView.findViewById(R.id.tv_row_title);
            metaView = itemView.findViewById(R.id.tv_row_meta);
            actionView = itemView.findViewById(R.id.tv_row_action);
            secondaryView = itemView.findViewById(R.id.tv_row_export);
        }
    }

    private final Context context;
    private final Listener listener;
    /**
     * The adapter owns this list, and getItems hands out this same object, so a caller that
     * changes it must also notify the adapter.
     */
    private final List<DocItem> items = new ArrayList<>();
    /**
     * Holds ids, not positions. A tick follows its item across rebinds and is dropped whenever the
     * list is replaced or selection mode ends.
     */
    private final Set<String> selectedIds = new HashSet<>();
    private boolean selectionMode;
    private Runnable selectionChangedCallback;

    public UpZoneAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setItems(List<DocItem> newItems) {
        items.clear();
        // Ticks are cleared along with the old list, so an id that appears again in the new list
        // starts unticked.
        selectedIds.clear();
        // A null list leaves the adapter empty instead of failing.
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    public List<DocItem> getItems() {
        return items;
    }

    public Set<String> getSelectedIds() {
        return selectedIds;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!selectionMode) selectedIds.clear();
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    public void setSelectionChangedCallback(Runnable callback) {
        this.selectionChangedCallback = callback;
    }

    private void notifySelectionChanged() {
        // With no callback registered, selection changes only refresh the rows.
        if (selectionChangedCallback != null) selectionChangedCallback.run();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dlzone_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
        final DocItem item = items.get(position);
        holder.titleView.setText(item.title);
        StringBuilder meta = new StringBuilder(item.typeLabel());
        // sizeKB is turned into bytes for formatSize; for example, sizeKB 3 passes 3072. A size of
        // zero or less leaves the size segment out.
        if (item.sizeKB > 0) meta.append(" · ").append(DocStorage.formatSize(item.sizeKB * 1024));
        meta.append(" · ").append(item.statusText());
        // The error text is added only for failed items that have a non-empty message, after the
        // status text.
        if (item.isFailed() && item.errorMsg != null && !item.errorMsg.isEmpty()) {
            meta.append("：").append(item.errorMsg);
        }
        holder.metaView.setText(meta);
        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selectedIds.contains(item.id));
        holder.actionView.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        holder.actionView.setText("打开");
        // A local copy needs both a recorded path and a file that exists on disk, so a path whose
        // file was deleted counts as no local copy.
        boolean hasLocal = item.hasPath() && DocStorage.localFile(context, item).exists();
        // Only remote gives restore, only local gives backup, both give export, and neither gives
        // an empty label, which hides the button below.
        String secondary = !hasLocal && item.hasRemoteCopy() ? "从云端恢复"
                : (hasLocal && !item.hasRemoteCopy() ? "备份到云端" : (hasLocal ? "导出" : ""));
        holder.secondaryView.setText(secondary);
        // In selection mode the secondary button is hidden, so taps only toggle ticks.
        holder.secondaryView.setVisibility(selectionMode || secondary.isEmpty() ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(v -> {
            if (selectionMode) {
                // remove returns false when the id was not ticked, so this one line unticks a
                // ticked row and ticks an unticked one.
                if (!selectedIds.remove(item.id)) selectedIds.add(item.id);
                // Uses the holder's current position, because the position captured at bind time
                // can be stale by the time of the click.
                notifyItemChanged(holder.getAdapterPosition());
                notifySelectionChanged();
            } else {
                listener.onPrimary(item);
            }
        });
        // This view is hidden in selection mode, so it opens the item only in normal mode.
        holder.actionView.setOnClickListener(v -> listener.onPrimary(item));
        holder.secondaryView.setOnClickListener(v -> listener.onSecondary(item));
    }
}
