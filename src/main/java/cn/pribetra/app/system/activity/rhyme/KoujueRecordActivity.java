/*
 * Fetches the stored user's Koujue learning log for the chosen course and shows it as a summary
 * panel above a list of log rows. The panel holds total, mastered, pending and due counts and a
 * mastery percentage ring. onCreate binds the views, gives the items list to KoujueRecordAdapter
 * and calls loadRecord, which the pull-to-refresh gesture also calls. loadRecord reads the user id
 * and course code from AppPreferences and subscribes to getKoujueLearnLog; its callbacks switch
 * the screen between loading, empty, error and list states through showEmptyState and showError.
 * The adapter reads the same items list that the success callback clears and refills, and uses
 * formatDate and formatShortDate for each row's dates.
 */
package cn.pribetra.app.system.activity.rhyme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.KoujueLearnLogBean;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.SwipeRefreshStyler;
import cn.pribetra.app.uilts.TimeUtils;
import cn.pribetra.app.view.CircularProgressView;
import cn.pribetra.app.view.CommonTitleBar;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class KoujueRecordActivity extends ThemedAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private CommonTitleBar titleBar;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TextView loadingView;
    private LinearLayout emptyView;
    private TextView errorView;

    // 概览
    private TextView totalView, masteredView, pendingView, dueView;
    private CircularProgressView progressView;
    private TextView ringNoteView;

    private TextView goButton;
    private KoujueRecordAdapter adapter;
    /**
     * Final list handed to the adapter by reference; each load clears and refills it in place, so
     * the adapter sees the new rows without being given another list.
     */
    private final List<KoujueLearnLogBean.LogItem> items = new ArrayList<>();

    private String userId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_koujue_record);

        titleBar = findViewById(R.id.common_title);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        recyclerView = findViewById(R.id.recycler_koujue_record);
        loadingView = findViewById(R.id.tv_kj_record_loading);
        emptyView = findViewById(R.id.ll_kj_record_empty);
        errorView = findViewById(R.id.tv_kj_record_error);

        totalView = findViewById(R.id.tv_record_total);
        masteredView = findViewById(R.id.tv_record_mastered);
        pendingView = findViewById(R.id.tv_record_pending);
        dueView = findViewById(R.id.tv_record_due);
        progressView = findViewById(R.id.pg_kj_record_mastery);
        ringNoteView = findViewById(R.id.tv_kj_record_ringnote);
        goButton = findViewById(R.id.btn_kj_record_go);

        titleBar.setmTitle("\u53E3\u8BC0\u5B66\u4E60\u8BB0\u5F55");

        // findViewById yields null when the layout lacks this id, so the click handler that opens
        // KoujueReciteActivity is attached only if the button exists.
        if (goButton != null) {
            goButton.setOnClickListener(v -> openReciteActivity(v));
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new KoujueRecordAdapter(this, items);
        recyclerView.setAdapter(adapter);

        SwipeRefreshStyler.setRefreshingWithMainColor(swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);

        loadRecord();
    }

    @Override
    public void onRefresh() {
        loadRecord();
    }

    /**
     * Prefers user_choose_course_code, falls back to user_choose_course when that is null or
     * empty, and turns a null result into an empty string so the request gets a non-null code.
     */
    private String getCourseCode() {
        String courseCode = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        if (courseCode == null || courseCode.isEmpty()) {
            courseCode = AppPreferences.getInstance().getStringOrDefault("user_choose_course", "");
        }
        return courseCode != null ? courseCode : "";
    }

    private void openReciteActivity(View view) {
        startActivity(new Intent(this, KoujueReciteActivity.class));
    }

    /**
     * With no stored user id no request is sent: the empty state is shown and the refresh spinner
     * is stopped here, because none of the observer callbacks will run.
     */
    private void loadRecord() {
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.equals("")) {
            showEmptyState();
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            return;
        }

        ApiClients.getInstance().getKoujueLearnLog(userId, getCourseCode())
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<KoujueLearnLogBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (errorView != null) errorView.setVisibility(View.GONE);
                        if (emptyView != null) emptyView.setVisibility(View.GONE);
                        // The loading text appears only while the list is still empty; on a
                        // pull-to-refresh the old rows stay on screen and the swipe spinner shows
                        // progress.
                        if (loadingView != null && items.isEmpty()) loadingView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(KoujueLearnLogBean data) {
                        if (loadingView != null) loadingView.setVisibility(View.GONE);
                        if (errorView != null) errorView.setVisibility(View.GONE);

                        if (data == null) {
                            showEmptyState();
                            return;
                        }

                        KoujueLearnLogBean.OverviewBean overview = data.getOverview();
                        // Without an overview the summary views keep whatever they showed before.
                        if (overview != null) {
                            int total = overview.getTotal();
                            int mastered = overview.getMastered();
                            totalView.setText(String.valueOf(total));
                            masteredView.setText(String.valueOf(mastered));
                            pendingView.setText(String.valueOf(overview.getPending()));
                            dueView.setText(String.valueOf(overview.getDueNow()));

                            int percent = 0;
                            // Rounded share of mastered cards: 7 mastered of 9 gives round(77.8) =
                            // 78. A total of 0 leaves 0 and avoids dividing by zero; the clamp
                            // keeps a mastered count above total, or a negative one, inside 0 to
                            // 100.
                            if (total > 0) percent = (int) Math.round(100.0 * mastered / total);
                            percent = Math.min(100, Math.max(0, percent));

                            if (progressView != null) {
                                progressView.setProgress(percent);
                                progressView.invalidate();
                            }
                            if (ringNoteView != null) {
                                // The note joins three string resources with the percent, the
                                // mastered count and the total, and ends with a fixed suffix
                                // character.
                                ringNoteView.setText(getString(R.string.copy_java_koujue_record_activity_001) + percent + getString(R.string.copy_java_koujue_record_activity_002) + mastered + getString(R.string.copy_java_koujue_record_activity_003) + total + "\uFF09");
                            }
                        }

                        // Cleared before refilling so a refresh replaces the rows instead of
                        // appending; a null log list leads to the empty state.
                        items.clear();
                        if (data.getLogs() != null) {
                            items.addAll(data.getLogs());
                        }

                        if (items.isEmpty()) {
                            showEmptyState();
                        } else {
                            if (emptyView != null) emptyView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        // Failures that carry a status code; showError gives 404 its own message
                        // and passes other messages through DataObserver.netErrorTip.
                        showError(code, msg);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Other exceptions have no status code, so -1 is passed, which never
                        // matches 404, with text from DataObserver.classifyText; onFinal is called
                        // directly here to stop the refresh spinner.
                        showError(-1, DataObserver.classifyText(e));
                        onFinal();
                    }

                    @Override
                    public void onFinal() {
                        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                    }
                });
    }

    private void showEmptyState() {
        if (loadingView != null) loadingView.setVisibility(View.GONE);
        if (errorView != null) errorView.setVisibility(View.GONE);
        if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
        if (recyclerView != null) recyclerView.setVisibility(View.GONE);
    }

    private void showError(int code, String msg) {
        if (loadingView != null) loadingView.setVisibility(View.GONE);
        if (recyclerView != null) recyclerView.setVisibility(View.GONE);
        if (emptyView != null) emptyView.setVisibility(View.GONE);

        if (errorView != null) {
            // A 404 gets a dedicated string resource; any other code shows the message as
            // formatted by DataObserver.netErrorTip.
            errorView.setText(code == 404 ? getString(R.string.copy_java_koujue_record_activity_004) : DataObserver.netErrorTip(msg));
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reduces a date or timestamp string to its first ten characters and returns an empty string
     * for null, blank or unusable input. A string of only ASCII digits is read as a Unix timestamp
     * and formatted by TimeUtils.formatTimestamp; any other string is assumed to begin with a
     * ten-character date.
     */
    private static String formatDate(String dateStr) {
        if (dateStr == null) return "";
        String trimmed = dateStr.trim();
        if (trimmed.isEmpty()) return "";
        // Starts true because the string is known to be non-empty; the loop clears it at the first
        // non-digit, so a sign or separator sends the value to the text branch.
        boolean allDigits = trimmed.length() > 0;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c < '0' || c > '9') { allDigits = false; break; }
        }
        if (allDigits) {
            try {
                // A 13-digit value above 10^12 is divided by 1000, while a 10-digit seconds value
                // passes unchanged; digit strings too long for a long throw NumberFormatException
                // and give an empty result.
                long ts = Long.parseLong(trimmed);
                // Millisecond timestamps are reduced to seconds
                long seconds = ts > 1000000000000L ? ts / 1000L : ts;
                String full = TimeUtils.formatTimestamp(seconds);
                return full.length() >= 10 ? full.substring(0, 10) : "";
            } catch (Exception e) {
                return "";
            }
        }
        // Text with a time part, for instance, keeps just its leading ten characters; shorter text
        // yields an empty string.
        if (trimmed.length() >= 10) return trimmed.substring(0, 10);
        return "";
    }

    /**
     * Keeps the last five of the ten characters from formatDate by dropping the leading five;
     * empty when formatDate produced nothing.
     */
    private static String formatShortDate(String dateStr) {
        String full = formatDate(dateStr);
        if (full.length() >= 10) {
            return full.substring(5);
        }
        return "";
    }

    // ==================== RecyclerView Adapter ====================
    static class KoujueRecordAdapter extends RecyclerView.Adapter<KoujueRecordAdapter.KoujueRecordViewHolder> {

        private Context context;
        private List<KoujueLearnLogBean.LogItem> items;

        KoujueRecordAdapter(Context context, List<KoujueLearnLogBean.LogItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull KoujueRecordViewHolder holder, int position) {
            KoujueLearnLogBean.LogItem item = items.get(position);

            // \u9898\u76EE
            String title = item.getTitle() != null ? item.getTitle() : "";
            // The decoded title may be null; a blank one falls back to a fixed label numbered from
            // 1, so the third row gets that label plus 3.
            title = AppUtils.decodeHtmlEntities(title);
            if (title == null || title.trim().isEmpty()) {
                title = "\u53E3\u8BC0\u5361" + (position + 1);
            }
            if (title.length() > 20) {
                title = title.substring(0, 20);
            }
            holder.titleView.setText(title);

            // \u526F\u6807\u9898\uFF1A\u6279\u6B21 \u00B7 \u638C\u63E1 \u2605\u2605\u2606\u2606 \u00B7 \u6700\u8FD1 \u65E5\u671F
            String batchName = item.getBatchName() != null ? item.getBatchName() : "";
            batchName = AppUtils.decodeHtmlEntities(batchName);
            // A null or blank batch name is replaced with a fixed label.
            if (batchName == null || batchName.trim().isEmpty()) batchName = "\u53E3\u8BC0";

            String masteryLabel = "\u638C\u63E1 ";
            int mastery = item.getMastery();
            // Mastery is clamped to 0..4 so each row shows exactly four star glyphs: mastery 2
            // gives two of the first glyph then two of the second, and 7 is treated as 4.
            if (mastery < 0) mastery = 0;
            if (mastery > 4) mastery = 4;
            StringBuilder stars = new StringBuilder();
            for (int i = 0; i < mastery; i++) stars.append("\u2605");
            for (int i = mastery; i < 4; i++) stars.append("\u2606");

            String lastReview = KoujueRecordActivity.formatShortDate(item.getLastReview());
            String lastText = lastReview.isEmpty() ? "" : " \u00B7 \u6700\u8FD1 " + lastReview;
            SpannableString bottomSpan = new SpannableString(batchName.trim() + " \u00B7 " + masteryLabel + stars + lastText);
            // Each star is coloured by its glyph at offset prefix length + i. The prefix is the
            // trimmed batch name, separator and mastery label exactly as placed in the text, and
            // the same trim on both sides keeps the offsets aligned. The first glyph uses
            // color_text_sub and the second color_text_muted.
            for (int i = 0; i < stars.length(); i++) {
                char star = stars.charAt(i);
                int color = (star == '\u2605')
                        ? context.getResources().getColor(R.color.color_text_sub)
                        : context.getResources().getColor(R.color.color_text_muted);
                bottomSpan.setSpan(new ForegroundColorSpan(color),
                        (batchName.trim() + " \u00B7 " + masteryLabel).length() + i,
                        (batchName.trim() + " \u00B7 " + masteryLabel).length() + i + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.subView.setText(bottomSpan);

            // \u6765\u81EA\u540E\u7AEF\u7684\u8FC7\u671F\u6807\u8BB0
            String due = formatDate(item.getDueDate());
            boolean showChip = false;
            if (due.length() >= 10) {
                String today = TimeUtils.getTodayDate();
                if (today != null && due.compareTo(today) <= 0) showChip = true;
            }
            // Visibility is set on every bind because recycled holders keep the state of earlier
            // rows.
            holder.dueChip.setVisibility(showChip ? View.VISIBLE : View.GONE);
        }

        @NonNull
        @Override
        public KoujueRecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passing parent with attachToRoot false gives the row the parent's layout params
            // without adding it; RecyclerView attaches it later.
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_koujue_record, parent, false);
            return new KoujueRecordViewHolder(itemView);
        }

        static class KoujueRecordViewHolder extends RecyclerView.ViewHolder {
            TextView titleView, subView, dueChip;

            KoujueRecordViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tv_kjr_title);
                subView = itemView.findViewById(R.id.tv_kjr_sub);
                dueChip = itemView.findViewById(R.id.tv_kjr_due_chip);
            }
        }
    }
}
