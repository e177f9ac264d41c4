/*
 * Loads the user's batches from the server into a full list and shows them as rows, with tabs to
 * switch between all batches and only recently reviewed ones. net fills the lists, the tabs call
 * setFilter, and the first switch to the recent tab fetches a learning log once, ranks batch names
 * by last review, then lets refreshBatchList rebuild the shown list from the full one. The shown
 * list is a single instance that the adapter, the header stats and the start actions all read, so
 * it is changed in place and the adapter is notified. Card and row clicks check for a stored user
 * id and a non-empty shown list before opening DoRhymeActivity with a batch.
 */
package cn.pribetra.app.system.activity.rhyme;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.entity.learn.KoujueBatchBean;
import cn.pribetra.app.entity.learn.KoujueLearnLogBean;
import cn.pribetra.app.share.ShareCenter;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.CommonTitleBar;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KoujueReciteActivity extends BaseActivity {

    /**
     * The list currently shown and counted. The same instance is handed to every BatchAdapter, so
     * it must be cleared and refilled rather than reassigned, or the adapter would keep drawing a
     * stale list.
     */
    private List<KoujueBatchBean> batches = new ArrayList<>();
    /**
     * The full server result, kept unfiltered. refreshBatchList builds the shown list from it, and
     * updateStats counts from it.
     */
    private final List<KoujueBatchBean> allBatches = new ArrayList<>();
    /**
     * Batch names from the learning log, trimmed, without duplicates, and ordered from most to
     * least recently reviewed.
     */
    private final List<String> recentBatchNames = new ArrayList<>();
    private RecyclerView batchList;
    private View skeletonRoot;
    private View contentRoot;
    private View batchEmptyLayout;
    private TextView allTypeTab;
    private TextView recentTypeTab;
    private TextView emptyText;
    private TextView emptyDescText;
    private TextView tvTotal, tvMastered, tvReview, tvBatchCount;
    private TextView tvStatTotal;
    private TextView tvStatMastered;
    private TextView tvStatTodo;
    private TextView startText;
    private TextView startSubText;
    private TextView goText;
    private TextView dictationText;
    private TextView dictationSubText;
    private TextView reviewText;
    private TextView onlyUnmasteredText;
    /**
     * Becomes true once the learning log request has succeeded, failed, or been skipped for lack
     * of a user id. It is never reset, so later switches to the recent tab reuse recentBatchNames
     * without another request.
     */
    private boolean loaded = false;
    /**
     * Holds either "all" or "recent". It starts as "all", which refreshTypeTabs uses to select the
     * all tab on first draw.
     */
    private String filterType = "all";

    @Override
    public String getActivityTitle() { return "口诀背诵"; }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_koujue_recite;
    }

    @Override
    protected void initUiAndListener() {
        tvTotal = (TextView) findViewById(R.id.tv_total);
        tvMastered = (TextView) findViewById(R.id.tv_mastered);
        tvReview = (TextView) findViewById(R.id.tv_review);
        tvStatTotal = (TextView) findViewById(R.id.tv_kjr_stat_total);
        tvStatMastered = (TextView) findViewById(R.id.tv_kjr_stat_mastered);
        tvStatTodo = (TextView) findViewById(R.id.tv_kjr_stat_todo);
        startText = (TextView) findViewById(R.id.copy_recite_start);
        startSubText = (TextView) findViewById(R.id.copy_recite_start_sub);
        goText = (TextView) findViewById(R.id.copy_recite_go);
        dictationText = (TextView) findViewById(R.id.tv_kjr_dictation);
        dictationSubText = (TextView) findViewById(R.id.tv_kjr_dictation_sub);
        reviewText = (TextView) findViewById(R.id.copy_rhyme_review);
        onlyUnmasteredText = (TextView) findViewById(R.id.copy_recite_only_unmastered);
        bindCopy(tvStatTotal, "view.tv_kjr_stat_total", getString(R.string.copy_rhyme_stat_total));
        bindCopy(tvStatMastered, "view.tv_kjr_stat_mastered", getString(R.string.copy_rhyme_stat_mastered));
        bindCopy(tvStatTodo, "view.tv_kjr_stat_todo", getString(R.string.copy_rhyme_stat_todo));
        bindCopy(startText, "view.copy_recite_start", getString(R.string.copy_recite_start));
        bindCopy(startSubText, "view.copy_recite_start_sub", getString(R.string.copy_recite_start_sub));
        bindCopy(goText, "view.copy_recite_go", getString(R.string.copy_recite_go));
        bindCopy(dictationText, "view.tv_kjr_dictation", getString(R.string.copy_rhyme_dictation));
        bindCopy(dictationSubText, "view.tv_kjr_dictation_sub", getString(R.string.copy_recite_dictation_sub));
        bindCopy(reviewText, "view.copy_rhyme_review", getString(R.string.copy_rhyme_review));
        bindCopy(onlyUnmasteredText, "view.copy_recite_only_unmastered", getString(R.string.copy_recite_only_unmastered));
        tvBatchCount = (TextView) findViewById(R.id.tv_batch_count);
        batchList = (RecyclerView) findViewById(R.id.recycler_batches);
        skeletonRoot = findViewById(R.id.skeleton_root);
        contentRoot = findViewById(R.id.content_root);
        batchEmptyLayout = findViewById(R.id.ll_batch_empty);
        emptyText = (TextView) findViewById(R.id.copy_recite_empty);
        emptyDescText = (TextView) findViewById(R.id.copy_recite_empty_desc);
        allTypeTab = (TextView) findViewById(R.id.tv_recite_type_all);
        recentTypeTab = (TextView) findViewById(R.id.tv_recite_type_recent);
        // The tabs may be absent from the layout, so listeners are attached only when the views
        // exist.
        if (allTypeTab != null) {
            allTypeTab.setOnClickListener(v -> onAllTabClick(v));
        }
        if (recentTypeTab != null) {
            recentTypeTab.setOnClickListener(v -> onRecentTabClick(v));
        }
        // Paints the tabs for the initial "all" filter before any data arrives.
        refreshTypeTabs();
        // Disabling nested scrolling stops the list from handling nested scroll events with its
        // parent.
        batchList.setNestedScrollingEnabled(false);
        batchList.setLayoutManager(new LinearLayoutManager(this));
        // The skeleton pulses between full and half opacity, reversing every 650 ms with no end,
        // until updateContentVisibility clears the animation and hides it.
        if (skeletonRoot != null) {
            AlphaAnimation breathe = new AlphaAnimation(1.0f, 0.5f);
            breathe.setDuration(650);
            breathe.setRepeatMode(AlphaAnimation.REVERSE);
            breathe.setRepeatCount(AlphaAnimation.INFINITE);
            skeletonRoot.startAnimation(breathe);
        }

        // 卡片点击事件
        findViewById(R.id.card_recite).setOnClickListener(v -> onReciteCardClick(v));
        findViewById(R.id.card_dictation).setOnClickListener(v -> onDictationCardClick(v));
        findViewById(R.id.card_wrong).setOnClickListener(v -> onWrongCardClick(v));

        // Turns the right image into a dp_44 square with dp_10 padding on each side, so the share
        // icon sits inside a larger touch area. The layout params cast assumes that image is a
        // child of a RelativeLayout.
        CommonTitleBar titleBar = findViewById(R.id.common_title);
        if (titleBar != null) {
            ImageView recite4Share = titleBar.getmImgRight();
            int reciteShareSize = getResources().getDimensionPixelSize(R.dimen.dp_44);
            int reciteShareIconSize = getResources().getDimensionPixelSize(R.dimen.dp_10);
            recite4Share.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            recite4Share.setPadding(reciteShareIconSize, reciteShareIconSize, reciteShareIconSize, reciteShareIconSize);
            RelativeLayout.LayoutParams reciteShareLp = (RelativeLayout.LayoutParams) recite4Share.getLayoutParams();
            reciteShareLp.width = reciteShareSize;
            reciteShareLp.height = reciteShareSize;
            recite4Share.setLayoutParams(reciteShareLp);
            recite4Share.setContentDescription(getString(R.string.share_chooser_default));
            titleBar.setRightIcon1(R.drawable.ic_sem_share_v2);
            titleBar.setOnRightIcon1ClickListener(v -> onShareClick(v));
        }
    }

    /**
     * The recite and dictation cards both call startRecite and differ only in the dictation flag
     * passed on to DoRhymeActivity.
     */
    private void onReciteCardClick(View v) {
        startRecite(false);
    }

    private void onDictationCardClick(View v) {
        startRecite(true);
    }

    private void onWrongCardClick(View v) {
        openWrongOnly();
    }

    /**
     * Passes the same title string as the first two text arguments, the fixed "koujue_recite" tag
     * in two places, and the current course code.
     */
    private void onShareClick(View v) {
        ShareCenter.shareWithDefaults(this,
                getString(R.string.share_timeline_title),
                getString(R.string.share_timeline_title),
                getString(R.string.share_copy_bank_body),
                "koujue_recite",
                "koujue_recite",
                getCourseCode());
    }

    /**
     * Prefers the stored course code and falls back to the stored course key when the code is null
     * or empty. It never returns null. For example, code "" and course "X" give "X".
     */
    private String getCourseCode() {
        String code = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        if (code == null || code.isEmpty()) {
            code = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
        }
        return code != null ? code : "";
    }

    @Override
    protected void net() {
        // Without a stored user id, no request is made and the content is shown at once. Because
        // batches is still empty, the empty layout appears.
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (uid == null || uid.equals("")) {
            updateContentVisibility(true);
            return;
        }

        // Requests the batches for a fixed category string and the current course. ioToMain is
        // applied so the callbacks below can update views.
        ApiClients.getIpService().getKoujueByCategory(uid, "全部", getCourseCode())
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<List<KoujueBatchBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(List<KoujueBatchBean> result) {
                        // Both lists are cleared and refilled from the same result, so the full
                        // copy and the shown list start out identical. A null result leaves both
                        // empty.
                        allBatches.clear();
                        batches.clear();
                        if (result != null) {
                            allBatches.addAll(result);
                            batches.addAll(result);
                        }
                        // Each successful load installs a fresh adapter over the shared batches
                        // list, replacing any earlier one.
                        batchList.setAdapter(new BatchAdapter(batches));
                        updateStats();
                        updateContentVisibility(true);
                    }

                    @Override
                    public void onNetError(int code, String toast) {
                        // A failed load shows a toast but still reveals the content so the
                        // skeleton does not pulse forever. The lists keep whatever they held
                        // before.
                        Toast.makeText(KoujueReciteActivity.this, getString(R.string.copy_java_koujue_recite_activity_001), Toast.LENGTH_SHORT).show();
                        updateContentVisibility(true);
                    }

                    @Override
                    public void onFinal() {
                    }
                });
    }

    private void onAllTabClick(View v) {
        setFilter("all");
    }

    private void onRecentTabClick(View v) {
        setFilter("recent");
    }

    /**
     * A null type or the already active filter is ignored, so tapping the selected tab does
     * nothing. The first switch to "recent" fetches the learning log, which calls refreshBatchList
     * when it finishes. Every other switch rebuilds the list straight away from cached data.
     */
    private void setFilter(String type) {
        if (type == null || type.equals(filterType)) {
            return;
        }
        filterType = type;
        refreshTypeTabs();
        if ("recent".equals(type) && !loaded) {
            loadLearnLog();
        } else {
            refreshBatchList();
        }
    }

    private void refreshTypeTabs() {
        boolean recent = "recent".equals(filterType);
        if (allTypeTab != null) {
            allTypeTab.setBackgroundResource(recent ? R.drawable.bg_chip_normal : R.drawable.bg_chip_selected);
            allTypeTab.setTextColor(ContextCompat.getColor(this, recent ? R.color.legacy_text_sub_b : R.color.color_dawn_top));
        }
        if (recentTypeTab != null) {
            recentTypeTab.setBackgroundResource(recent ? R.drawable.bg_chip_selected : R.drawable.bg_chip_normal);
            recentTypeTab.setTextColor(ContextCompat.getColor(this, recent ? R.color.color_dawn_top : R.color.legacy_text_sub_b));
        }
    }

    /**
     * With no user id, the recent names stay as they are and loaded is still set, so the recent
     * tab shows its empty message instead of retrying.
     */
    private void loadLearnLog() {
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (uid == null || uid.equals("")) {
            loaded = true;
            refreshBatchList();
            return;
        }

        ApiClients.getIpService().getKoujueLearnLog(uid, getCourseCode())
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<KoujueLearnLogBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(KoujueLearnLogBean result) {
                        recentBatchNames.clear();
                        List<KoujueLearnLogBean.LogItem> logs = result == null ? null : result.getLogs();
                        if (logs != null) {
                            // Sorting a copy leaves the order of the list held by the result bean
                            // untouched.
                            List<KoujueLearnLogBean.LogItem> sortedLogs = new ArrayList<>(logs);
                            // The comparator compares the second argument's lastReview with the
                            // first's, which gives descending string order. A null lastReview
                            // counts as "" and sorts last. For example, reviews "b", null and "a"
                            // end up ordered "b", "a", null.
                            Collections.sort(sortedLogs, (next, current) -> orEmpty(current.getLastReview())
                                    .compareTo(orEmpty(next.getLastReview())));
                            // Walking in that order keeps only the first, and so most recent,
                            // occurrence of each trimmed name. Null items, null names and names
                            // that are blank after trimming are skipped.
                            for (KoujueLearnLogBean.LogItem item : sortedLogs) {
                                if (item == null || item.getBatchName() == null) {
                                    continue;
                                }
                                String name = item.getBatchName().trim();
                                if (!name.isEmpty() && !recentBatchNames.contains(name)) {
                                    recentBatchNames.add(name);
                                }
                            }
                        }
                        loaded = true;
                        refreshBatchList();
                    }

                    // On failure, recentBatchNames keeps its previous contents, which are empty on
                    // the first load. loaded is set anyway, so the log is not fetched again.
                    @Override
                    public void onNetError(int code, String toast) {
                        loaded = true;
                        refreshBatchList();
                    }

                    @Override
                    public void onFinal() {
                    }
                });
    }

    /**
     * Lets the sort compare missing review values as empty strings instead of failing on null.
     */
    private String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Rebuilds the shared batches list in place from allBatches according to filterType, then
     * reuses the current adapter if there is one.
     */
    private void refreshBatchList() {
        batches.clear();
        int emptyTitle = R.string.copy_recite_empty;
        int emptyDesc = R.string.copy_recite_empty_desc;
        if ("recent".equals(filterType)) {
            emptyTitle = R.string.copy_recite_recent_empty;
            emptyDesc = R.string.copy_recite_recent_empty_desc;
            // Recent mode keeps the order of recentBatchNames and, for each name, takes the first
            // batch in allBatches whose trimmed name matches. Names with no matching batch are
            // dropped. For example, names ["B","A"] over batches [A, B, C] give [B, A].
            for (String batchName : recentBatchNames) {
                for (KoujueBatchBean batch : allBatches) {
                    // A null batch or null name becomes "", which no recent name can equal because
                    // blank names were filtered out earlier.
                    String name = batch == null || batch.getBatchName() == null ? "" : batch.getBatchName().trim();
                    if (batchName.equals(name)) {
                        batches.add(batch);
                        break;
                    }
                }
            }
        } else {
            batches.addAll(allBatches);
        }
        // The empty message switches between the general wording and the recent wording to match
        // the active filter.
        setEmptyText(emptyTitle, emptyDesc);
        // Once an adapter exists it already holds this same list, so a data-change notification is
        // enough.
        if (batchList.getAdapter() == null) {
            batchList.setAdapter(new BatchAdapter(batches));
        } else {
            batchList.getAdapter().notifyDataSetChanged();
        }
        updateStats();
        updateContentVisibility(true);
    }

    private void setEmptyText(int titleRes, int descRes) {
        if (emptyText != null) {
            emptyText.setText(titleRes);
        }
        if (emptyDescText != null) {
            emptyDescText.setText(descRes);
        }
    }

    /**
     * Always hides the skeleton and shows the content area. When dataReady is true, it also shows
     * either the list or the empty layout, depending on whether batches has rows. Every call in
     * this class passes true.
     */
    private void updateContentVisibility(boolean dataReady) {
        if (skeletonRoot != null) {
            skeletonRoot.clearAnimation();
            skeletonRoot.setVisibility(View.GONE);
        }
        if (contentRoot != null) {
            contentRoot.setVisibility(View.VISIBLE);
        }
        if (dataReady) {
            boolean empty = batches == null || batches.isEmpty();
            if (batchList != null) {
                batchList.setVisibility(empty ? View.GONE : View.VISIBLE);
            }
            if (batchEmptyLayout != null) {
                batchEmptyLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Null views are skipped so optional layout texts never reach RenderConfigProvider. The class
     * name and key are passed along with the fallback text.
     */
    private void bindCopy(TextView view, String resId, CharSequence defaultText) {
        if (view != null) RenderConfigProvider.bindCopy(view, this, "KoujueReciteActivity", resId, defaultText);
    }

    /**
     * The header totals count items across allBatches, falling back to batches only when
     * allBatches is empty, so they stay the same when the recent filter narrows the list. The
     * batch count line uses batches and so follows the filter. For example, batches of 3 and 2
     * items with two items at mastery 1 give total 5, mastered 2 and review 3.
     */
    private void updateStats() {
        int total = 0, mastered = 0;
        for (KoujueBatchBean b : allBatches.isEmpty() ? batches : allBatches) {
            List<KoujueBatchBean.ItemBean> items = b.getItems();
            if (items == null) continue;
            total += items.size();
            for (KoujueBatchBean.ItemBean item : items) {
                // Only a mastery value of exactly 1 counts as mastered. Any other value, and any
                // null item, falls into the review figure through total minus mastered.
                if (item != null && item.getMastery() == 1) mastered++;
            }
        }
        tvTotal.setText(total + "");
        tvMastered.setText(mastered + "");
        tvReview.setText((total - mastered) + "");
        if (tvBatchCount != null) {
            tvBatchCount.setText(getString(R.string.copy_java_all_couser_adapter_003) + " " + batches.size() + getString(R.string.copy_java_koujue_recite_activity_002));
        }
    }

    /**
     * Opens LoginActivity when no user id is stored, and shows an explanatory dialog when the
     * shown list is empty. Otherwise it opens the first shown batch.
     */
    private void startRecite(boolean dictation) {
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (uid == null || uid.equals("")) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        if (batches == null || batches.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.copy_recite_empty2))
                    .setMessage(getString(R.string.copy_java_koujue_recite_activity_003))
                    .setPositiveButton(getString(R.string.copy_upgrade_ok), null)
                    .show();
            return;
        }
        openRhyme(0, dictation);
    }

    /**
     * Runs the same login and empty checks as startRecite, then opens the first shown batch with
     * wrongOnly set and no dictation extra.
     */
    private void openWrongOnly() {
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (uid == null || uid.equals("")) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        if (batches == null || batches.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.copy_recite_empty2))
                    .setMessage(getString(R.string.copy_java_koujue_recite_activity_004))
                    .setPositiveButton(getString(R.string.copy_upgrade_ok), null)
                    .show();
            return;
        }
        KoujueBatchBean batch = batches.get(0);
        Intent it = new Intent(this, DoRhymeActivity.class);
        it.putExtra("batchName", batch.getBatchName());
        it.putExtra("batchIndex", 0);
        it.putExtra("wrongOnly", true);
        startActivity(it);
    }

    /**
     * Repeats the login and emptiness checks because adapter rows call this method directly. An
     * out-of-range position falls back to 0; for example, position 5 with three batches opens the
     * first one. batchIndex is the index in the shown list, which may be filtered.
     */
    private void openRhyme(int position, boolean dictation) {
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (uid == null || uid.equals("")) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        if (batches == null || batches.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.copy_recite_empty2))
                    .setMessage(getString(R.string.copy_java_koujue_recite_activity_003))
                    .setPositiveButton(getString(R.string.copy_upgrade_ok), null)
                    .show();
            return;
        }
        if (position < 0 || position >= batches.size()) {
            position = 0;
        }
        KoujueBatchBean batch = batches.get(position);
        Intent it = new Intent(this, DoRhymeActivity.class);
        it.putExtra("batchName", batch.getBatchName());
        it.putExtra("batchIndex", position);
        it.putExtra("dictation", dictation);
        startActivity(it);
    }

    /**
     * Reads rows from the list it is given, which is the activity's shared batches list, so
     * changes made there appear after a notify.
     */
    public class BatchAdapter extends RecyclerView.Adapter<BatchAdapter.BatchViewHolder> {

        private final List<KoujueBatchBean> batches;

        public class BatchViewHolder extends RecyclerView.ViewHolder {
            TextView batchNameText;
            TextView descText;
            View dividerView;

            public BatchViewHolder(View v) {
                super(v);
                batchNameText = v.findViewById(R.id.tv_batch_name);
                descText = v.findViewById(R.id.tv_batch_desc);
                dividerView = v.findViewById(R.id.divider_top);
            }
        }

        public BatchAdapter(List<KoujueBatchBean> batches) {
            this.batches = batches;
        }

        @Override
        public BatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.item_koujue_batch, parent, false);
            return new BatchViewHolder(v);
        }

        @Override
        public void onBindViewHolder(BatchViewHolder holder, final int position) {
            // The top divider is hidden on the first row, so dividers only appear between rows.
            if (holder.dividerView != null) {
                holder.dividerView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }
            KoujueBatchBean b = batches.get(position);
            holder.batchNameText.setText(b.getBatchName() == null ? "" : b.getBatchName());
            List<KoujueBatchBean.ItemBean> items = b.getItems();
            // Each row counts its own items and its mastered items. A null item list counts as
            // zero for both.
            int total = items == null ? 0 : items.size();
            int mastered = 0;
            if (items != null) {
                for (KoujueBatchBean.ItemBean item : items) {
                    if (item != null && item.getMastery() == 1) {
                        mastered++;
                    }
                }
            }
            // The description is the total, then a resource string, then the mastered count,
            // joined with no separators.
            holder.descText.setText(total + getString(R.string.copy_java_koujue_recite_activity_005) + mastered);
            // The listener captures the position bound here. Rows are rebound after
            // notifyDataSetChanged, so clicks follow the current list order.
            holder.itemView.setOnClickListener(v -> onItemClick(position, v));
        }

        private void onItemClick(int position, View v) {
            openRhyme(position, false);
        }

        @Override
        public int getItemCount() {
            return batches.size();
        }
    }

}
