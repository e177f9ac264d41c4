/*
 * Shows every Koujue item that has a template image, taken from all batches returned for the
 * stored user and course, as rows of title, batch name and image. getLayoutId and getActivityTitle
 * give BaseActivity the layout and title, initUiAndListener attaches TemplateImageAdapter, and net
 * requests the batches with getKoujueByCategory. The success callback flattens the batches into
 * the items list that the inner adapter reads directly, then switches between the list and the
 * empty view through updateEmptyState.
 */
package cn.pribetra.app.system.activity.rhyme;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.KoujueBatchBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.ImageLoader;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class TemplateImageListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Filled only by net's success callback and read by the inner adapter, which keeps no list of
     * its own.
     */
    private final List<TemplateImageItem> items = new ArrayList<>();
    private TemplateImageAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_template_image_list;
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_rhyme_module_template);
    }

    @Override
    protected void initUiAndListener() {
        recyclerView = findViewById(R.id.recycler_templates);
        emptyView = findViewById(R.id.tv_empty);
        adapter = new TemplateImageAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void net() {
        // Without a stored user id no request is sent and the empty view is shown.
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.isEmpty()) {
            updateEmptyState(true);
            return;
        }

        // Requests a fixed category string together with the course code from getCourseCode.
        ApiClients.getInstance().getKoujueByCategory(userId, "\u5168\u90E8", getCourseCode())
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<List<KoujueBatchBean>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onSuccess(List<KoujueBatchBean> data) {
                        // Cleared first so a repeated load replaces rows rather than appending.
                        items.clear();
                        if (data != null) {
                            for (KoujueBatchBean batch : data) {
                                // Null batches, batches without an item list and null items are
                                // skipped instead of failing the whole list.
                                if (batch == null || batch.getItems() == null) {
                                    continue;
                                }
                                for (KoujueBatchBean.ItemBean itemBean : batch.getItems()) {
                                    if (itemBean == null) {
                                        continue;
                                    }
                                    String imgUrl = itemBean.getTemplateImageUrl();
                                    // Only items with a non-blank image URL become rows, with the
                                    // URL trimmed; title and batch name may still be null and are
                                    // handled when binding. Two batches of three items with one
                                    // blank URL give five rows.
                                    if (imgUrl == null || imgUrl.trim().isEmpty()) {
                                        continue;
                                    }
                                    items.add(new TemplateImageItem(
                                            itemBean.getTitle(),
                                            batch.getBatchName(),
                                            imgUrl.trim()
                                    ));
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        updateEmptyState(items.isEmpty());
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // Any network error shows the empty view; earlier rows stay in items, but
                        // the list is hidden.
                        updateEmptyState(true);
                    }

                    @Override
                    public void onFinal() {
                    }
                });
    }

    /**
     * Reads user_choose_course_code, falls back to user_choose_course when that is null or empty,
     * and returns an empty string instead of null.
     */
    private String getCourseCode() {
        String courseCode = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        if (courseCode == null || courseCode.isEmpty()) {
            courseCode = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
        }
        return courseCode == null ? "" : courseCode;
    }

    /**
     * Exactly one of the empty view and the list is visible after each call.
     */
    private void updateEmptyState(boolean empty) {
        if (emptyView != null) {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Immutable row built in net; only imageUrl is known to be non-blank.
     */
    private static class TemplateImageItem {
        final String title;
        final String batchName;
        final String imageUrl;

        TemplateImageItem(String title, String batchName, String imageUrl) {
            this.title = title;
            this.batchName = batchName;
            this.imageUrl = imageUrl;
        }
    }

    /**
     * Non-static inner class so it can read the activity's items and getLayoutInflater directly.
     */
    private class TemplateImageAdapter extends RecyclerView.Adapter<TemplateImageAdapter.TemplateImageViewHolder> {

        @Override
        public TemplateImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_template_image, parent, false);
            return new TemplateImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TemplateImageViewHolder holder, int position) {
            TemplateImageItem item = items.get(position);
            holder.titleView.setText(item.title == null ? "" : item.title);
            // Visibility is set on both branches because recycled holders keep the previous row's
            // state; a null or empty batch name hides the view.
            if (item.batchName != null && !item.batchName.isEmpty()) {
                holder.batchView.setVisibility(View.VISIBLE);
                holder.batchView.setText(item.batchName);
            } else {
                holder.batchView.setVisibility(View.GONE);
            }
            // The image is loaded with the activity as context and the trimmed URL.
            ImageLoader.loadImage(TemplateImageListActivity.this, item.imageUrl, holder.imageView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class TemplateImageViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;
            final TextView batchView;
            final ImageView imageView;

            TemplateImageViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tv_title);
                batchView = itemView.findViewById(R.id.tv_batch);
                imageView = itemView.findViewById(R.id.iv_image);
            }
        }
    }
}
