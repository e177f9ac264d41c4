/*
 * Shows the signed-in user's collected rhymes for the chosen course in a pull-to-refresh list.
 * onCreate binds views and listeners, then calls loadCollect, which also runs on refresh and on
 * retry. loadCollect reads the user id, asks the API for the collection, refills the collectList
 * that the adapter reads directly, and switches between list, empty and error layouts. Tapping a
 * row opens DoRhymeActivity for that row's batch. The title bar's right text opens
 * KoujueRecordActivity, and the empty-state action opens KoujueReciteActivity.
 */
package cn.pribetra.app.system.activity.rhyme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.entity.learn.KoujueSearchResult;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.SwipeRefreshStyler;
import cn.pribetra.app.view.CommonTitleBar;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏 · 口诀页。
 * 列出收藏的口诀，点击条目进入 DoRhymeActivity。
 */
public class KoujueCollectActivity extends ThemedAppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener {

    private CommonTitleBar titleBar;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private TextView netErrorText;
    private LinearLayout netErrorLayout;
    private TextView retryButton;

    private CollectAdapter adapter;
    /**
     * Handed to the adapter by reference, so loads change it in place with clear and addAll;
     * assigning a new list here would leave the adapter reading the old one.
     */
    private final List<KoujueSearchResult> collectList = new ArrayList<>();
    private String userId;

    /**
     * Course code for the collect query: the user_choose_course_code preference, or
     * user_choose_course when that is empty, and an empty string rather than null.
     */
    private String getChosenCourseCode() {
        String code = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        if (code == null || code.isEmpty()) {
            code = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
        }
        return code != null ? code : "";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_koujue_collect);

        titleBar = findViewById(R.id.common_title);
        refreshLayout = findViewById(R.id.swipe_refresh);
        recyclerView = findViewById(R.id.recycler_koujue_collect);
        emptyLayout = findViewById(R.id.ll_koujue_collect_empty);
        netErrorText = findViewById(R.id.tv_collect_net_error);
        netErrorLayout = findViewById(R.id.ll_collect_net_error);
        retryButton = findViewById(R.id.btn_collect_retry);
        // Optional views are null-checked before wiring, while titleBar and refreshLayout are used
        // without checks.
        if (retryButton != null) {
            retryButton.setOnClickListener(v -> loadCollect());
        }
        View emptyAction = findViewById(R.id.btn_kc_empty_action);
        if (emptyAction != null) {
            emptyAction.setOnClickListener(v ->
                startActivity(new Intent(this, KoujueReciteActivity.class)));
        }

        // ─── 空态文案 ───
        RenderConfigProvider.bindCopy((TextView) findViewById(R.id.tv_kc_empty_title),
            this, "KoujueCollectActivity", "view.tv_kc_empty_title", getString(R.string.copy_kc_empty));
        RenderConfigProvider.bindCopy((TextView) findViewById(R.id.tv_kc_empty_desc),
            this, "KoujueCollectActivity", "view.tv_kc_empty_desc", getString(R.string.copy_kc_empty_desc));

        titleBar.setmTitle("我的收藏 · 口诀");
        titleBar.setRightShowOrHide(true);
        titleBar.setRightText("学习记录 ›");
        // The record link is attached only when the title bar exposes its right text view.
        if (titleBar.getRightText() != null) {
            titleBar.getRightText().setOnClickListener(v ->
                    startActivity(new Intent(this, KoujueRecordActivity.class)));
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CollectAdapter(this, collectList);
        recyclerView.setAdapter(adapter);

        SwipeRefreshStyler.setRefreshingWithMainColor(refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        // Only the row's batch name is passed, or null for a null item, and batchIndex is always 0
        // from this page.
        adapter.setRowClickListener((position, item) -> {
            Intent intent = new Intent(this, DoRhymeActivity.class);
            intent.putExtra("batchName", item == null ? null : item.getBatchName());
            intent.putExtra("batchIndex", 0);
            startActivity(intent);
        });

        loadCollect();
    }

    @Override
    public void onRefresh() {
        loadCollect();
    }

    /**
     * 从服务端加载当前用户在所选课程下收藏的口诀。
     * 未登录时直接显示空态。
     */
    private void loadCollect() {
        // The id is re-read on every load, so a login or logout since the last load is picked up.
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // With no stored id nothing is requested, so the spinner must be stopped here; the
        // observer's onFinal is never reached on this path.
        if (userId == null || userId.equals("")) {
            showEmptyState();
            if (refreshLayout != null) refreshLayout.setRefreshing(false);
            return;
        }
        ApiClients.getInstance().getMyKoujueCollect(userId, getChosenCourseCode())
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<ArrayList<KoujueSearchResult>>() {
                    @Override
                    public void onFinal() {
                        // Network loads clear the spinner only here; onSuccess and onNetError
                        // leave it alone.
                        if (refreshLayout != null) refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onSuccess(ArrayList<KoujueSearchResult> list) {
                        // A successful reply hides any earlier error panel before choosing between
                        // the empty state and the list.
                        if (netErrorLayout != null) netErrorLayout.setVisibility(View.GONE);
                        collectList.clear();
                        // A null list is treated as empty: a reply of null or of no items leaves
                        // collectList empty and shows the empty state.
                        if (list != null) collectList.addAll(list);
                        if (collectList.isEmpty()) {
                            showEmptyState();
                        } else {
                            if (emptyLayout != null) emptyLayout.setVisibility(View.GONE);
                            if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
                            // The adapter is notified only on this branch; the empty branch hides
                            // the list instead.
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        showNetError(code, msg);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });
    }

    /**
     * Shows only the empty layout. It is used when no user id is stored and when the collection
     * comes back empty.
     */
    private void showEmptyState() {
        if (netErrorLayout != null) netErrorLayout.setVisibility(View.GONE);
        if (emptyLayout != null) emptyLayout.setVisibility(View.VISIBLE);
        if (recyclerView != null) recyclerView.setVisibility(View.GONE);
    }

    /**
     * Shows only the error panel. Code 404 uses a fixed copy string, and any other code shows
     * DataObserver.netErrorTip built from the server message.
     */
    private void showNetError(int code, String msg) {
        if (recyclerView != null) recyclerView.setVisibility(View.GONE);
        if (emptyLayout != null) emptyLayout.setVisibility(View.GONE);
        if (netErrorText != null) {
            netErrorText.setText(code == 404
                    ? getString(R.string.copy_java_koujue_collect_activity_001)
                    : DataObserver.netErrorTip(msg));
        }
        if (netErrorLayout != null) netErrorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 口诀收藏列表适配器。
     */
    static class CollectAdapter extends RecyclerView.Adapter<CollectAdapter.ViewHolder> {
        /**
         * Receives the bound position and item of a tapped row.
         */
        interface OnRowClickListener {
            void onRowClick(int position, KoujueSearchResult item);
        }

        private Context context;
        /**
         * The activity's collectList itself, read on every bind and count.
         */
        private List<KoujueSearchResult> items;
        private OnRowClickListener rowClickListener;

        CollectAdapter(Context context, List<KoujueSearchResult> items) {
            this.context = context;
            this.items = items;
        }

        void setRowClickListener(OnRowClickListener listener) {
            this.rowClickListener = listener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_koujue_collect, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            KoujueSearchResult item = items.get(position);
            // Batch name and title are HTML-entity decoded. When blank, each falls back to 口诀卡
            // plus the one-based position, so a third row with a blank batch name shows 口诀卡3.
            String batch = AppUtils.decodeHtmlEntities(item.getBatchName());
            holder.titleText.setText(
                    (batch == null || batch.trim().isEmpty()) ? ("口诀卡" + (position + 1)) : batch);
            String title = AppUtils.decodeHtmlEntities(item.getTitle());
            holder.subtitleText.setText((title == null || title.trim().isEmpty())
                    ? ("口诀卡" + (position + 1)) : title);
            // Content goes through AppUtils.parseContent and is trimmed, and blank content shows a
            // shared placeholder string.
            String content = AppUtils.parseContent(item.getContent());
            holder.contentText.setText((content == null || content.trim().isEmpty())
                    ? context.getString(R.string.copy_java_do_rhyme_activity_002)
                    : content.trim());
            // A positive coin cost marks a paid row. A cost of 5 shows "5 " plus the coin unit in
            // deep gold with the coin icon. A cost of 0 or less shows the free label in the
            // auxiliary colour and hides the icon.
            boolean isPaid = item.getCoinCost() > 0;
            holder.priceText.setText(isPaid
                    ? (item.getCoinCost() + " " + context.getString(R.string.copy_coin_unit))
                    : context.getString(R.string.copy_relate_free));
            holder.priceText.setTextColor(context.getResources()
                    .getColor(isPaid ? R.color.color_gold_deep : R.color.color_text_aux));
            holder.coinIcon.setVisibility(isPaid ? View.VISIBLE : View.GONE);

            // The click handler is set again on every bind with that bind's position and item, so
            // a recycled row reports its current data. Without a row listener, taps do nothing.
            holder.itemView.setOnClickListener(v -> {
                if (rowClickListener != null) rowClickListener.onRowClick(position, item);
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return items == null ? 0 : items.size();
        }

        /**
         * Looks up each row's views once when the row is inflated, so binding does no view
         * searches.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            TextView subtitleText;
            TextView contentText;
            TextView priceText;
            ImageView coinIcon;
            ImageView starIcon;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.tv_kc_batch);
                subtitleText = itemView.findViewById(R.id.tv_kc_title);
                contentText = itemView.findViewById(R.id.tv_kc_content);
                priceText = itemView.findViewById(R.id.tv_kc_price);
                coinIcon = itemView.findViewById(R.id.iv_kc_coin);
                starIcon = itemView.findViewById(R.id.iv_kc_star);
            }
        }
    }
}
