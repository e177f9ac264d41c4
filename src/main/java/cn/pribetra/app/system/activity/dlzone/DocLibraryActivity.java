/*
 * Shows a three-tab library screen whose single ListView is fed from one of two lists, chosen by
 * tabIndex. Tab 0 downloads a JSON manifest on a worker thread into books. Tab 1 asks the paper
 * API for the user's papers and puts them into papers. Tab 2 only clears both lists and shows a
 * hint. Tab changes run through reloadTabContent, which resets the count line and starts the
 * matching load. Row download buttons lead to DlZoneDocs or PaperDownloadHelper, and a successful
 * document download recomputes the monthly quota line from DlZoneStore.
 */
package cn.pribetra.app.system.activity.dlzone;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.PaperDownloadHelper;
import cn.pribetra.app.view.download.dlzone.DlZoneDocApi;
import cn.pribetra.app.view.download.dlzone.DlZoneDocs;
import cn.pribetra.app.view.download.dlzone.DlZoneStore;
import cn.pribetra.app.view.download.dlzone.DownloadRecord;
import cn.pribetra.app.view.download.dlzone.RemoteFetcher;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import network.ApiConfig;

/**
 * 资料库：资料 / 试卷 / 口诀三个 Tab。资料数据源见 {@link #MANIFEST_URL}。
 */
public class DocLibraryActivity extends BaseActivity {

    /**
     * The replace swaps only the file name, so this resolves to the manifest.json that sits beside
     * index.html under library/doc, on the host {@link ApiConfig#docsHostWithSlash} sets.
     */
    private static final String MANIFEST_URL =
            "library/doc/index.html"
                    .replace("index.html", "manifest.json");

    private TextView countText;
    private TextView quotaText;
    private ListView listView;
    private DocListAdapter adapter;
    /** 0 资料 / 1 试卷 / 2 口诀 */
    private int tabIndex = 0;
    /**
     * Rows of the paper tab, each an org.json copy of one Gson "list" element; only read by the
     * adapter while tabIndex is 1.
     */
    private final List<JSONObject> papers = new ArrayList<>();
    /**
     * Rows of the document tab, filled from the manifest's "docs" array; the adapter falls back to
     * this list for tabs 0 and 2.
     */
    private final List<JSONObject> books = new ArrayList<>();

    /**
     * Opens this screen from any activity; a null caller is ignored and any start failure is
     * logged rather than thrown.
     */
    public static void launch(Activity activity) {
        if (activity == null) return;
        try {
            activity.startActivity(new Intent(activity, DocLibraryActivity.class));
        } catch (Throwable e) {
            LogUtils.logError(e);
        }
    }

    @Override
    public String getActivityTitle() {
        return "资料库";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bline_doc_library;
    }

    @Override
    protected void net() {
        // 按需请求
    }

    @Override
    protected void initUiAndListener() {
        // Views are looked up with null checks where the layout may lack them, but listView is
        // used directly, so the layout must contain list_doclib.
        View back = findViewById(R.id.img_back);
        if (back != null) {
            back.setOnClickListener(this::onBackClicked);
        }
        View btnMyDownloads = findViewById(R.id.tv_doclib_mydownload);
        if (btnMyDownloads != null) {
            btnMyDownloads.setOnClickListener(this::openMyDownloads);
        }

        countText = findViewById(R.id.tv_doclib_count);
        quotaText = findViewById(R.id.tv_doclib_quota);
        listView = findViewById(R.id.list_doclib);

        adapter = new DocListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onDocItemClick);

        // The tabs are added before the listener, so selecting the first tab fires no callback;
        // the reloadTabContent call at the end loads the default tab 0 instead.
        TabLayout tabs = findViewById(R.id.tabs_doclib);
        if (tabs != null) {
            tabs.addTab(tabs.newTab().setText("\u8d44\u6599"));
            tabs.addTab(tabs.newTab().setText("\u8bd5\u5377"));
            tabs.addTab(tabs.newTab().setText("\u53e3\u8bc0"));
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Tab positions 0, 1 and 2 follow the order of the addTab calls, so that order
                    // must match the tabIndex meanings used everywhere else.
                    tabIndex = tab == null ? 0 : tab.getPosition();
                    reloadTabContent();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }

        updateQuota();
        reloadTabContent();
    }

    /**
     * Counts only "doc" records created at or after local midnight on the 1st of this month. For
     * example, 3 such records give "used 3, remaining 2", and 7 give a remaining count of max(0,
     * -2) = 0. If reading the store fails, the quota line is hidden instead of showing a wrong
     * number.
     */
    private void updateQuota() {
        if (quotaText == null) return;
        try {
            // 文档下载额度：每自然月 5 次
            java.util.List<DownloadRecord> all =
                    DlZoneStore.listAll(this);
            long monthStart = currentMonthStartMillis();
            int used = 0;
            for (DownloadRecord r : all) {
                if (r == null) continue;
                if (!"doc".equals(r.type)) continue;
                if (r.createdAt >= monthStart) used++;
            }
            int remain = Math.max(0, 5 - used);
            quotaText.setText("下载额度 5 次/月 · 本月已用 " + used + " 次（剩 " + remain + " 次）");
            quotaText.setVisibility(View.VISIBLE);
        } catch (Throwable e) {
            quotaText.setVisibility(View.GONE);
            LogUtils.logError(e);
        }
    }

    /**
     * Clears the count line first, so text left over from the previous tab never shows while the
     * new content loads.
     */
    private void reloadTabContent() {
        if (countText != null) {
            countText.setText("");
        }
        if (tabIndex == 1) {
            loadPapers();
        } else if (tabIndex == 2) {
            // Both lists are emptied because the adapter shows books for any tab other than 1, and
            // this tab has no rows of its own.
            books.clear();
            papers.clear();
            adapter.notifyDataSetChanged();
            if (countText != null) {
                countText.setText(
                        "口诀按科目分册 —— 在「口诀页 → 二级类型」里选批次下载；"
                                + "下载后在本页「我的下载 · 口诀」里离线看。");
            }
        } else {
            startManifestLoad();
        }
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void openMyDownloads(View view) {
        try {
            startActivity(new Intent(this, DownloadZoneActivity.class));
        } catch (Throwable e) {
            LogUtils.logError(e);
        }
    }

    /**
     * Only the document tab opens details. The position is checked against books again because the
     * list may have been reloaded between drawing the row and the click. Missing fields fall back
     * to "", "PDF" and 0.
     */
    @SuppressWarnings("unused")
    private void onDocItemClick(android.widget.AdapterView<?> parent, View view, int position,
                                long id) {
        // 仅资料 Tab 的条目可跳详情
        if (tabIndex != 0) return;
        if (position < 0 || position >= books.size()) return;
        JSONObject item = books.get(position);
        DocDetailActivity.start(this,
                item.optString("id", ""),
                item.optString("title", ""),
                item.optString("format", "PDF"),
                item.optInt("size_kb", 0),
                item.optInt("pages", 0));
    }

    /**
     * Runs on the UI thread. It drops the result if the activity is closing or the user has left
     * tab 0 since the fetch started, so a late manifest never replaces another tab's rows. A null
     * body or a parse error leaves books empty, and the count line then shows the connection hint.
     * Array entries that are not objects are skipped.
     */
    private void applyManifest(String body) {
        if (isFinishing() || tabIndex != 0) return;
        books.clear();
        if (body != null) {
            try {
                JSONObject root = new JSONObject(body);
                JSONArray arr = root.optJSONArray("docs");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o != null) books.add(o);
                    }
                }
            } catch (Throwable e) {
                LogUtils.logError(e);
            }
        }
        adapter.notifyDataSetChanged();
        if (countText != null) {
            countText.setText(books.isEmpty()
                    ? "暂时连不上资料库（检查网络后重进本页）"
                    : "共 " + books.size() + " 份资料");
        }
    }

    /**
     * Runs on the worker thread started by startManifestLoad. A fetch exception is logged and
     * turns into a null body, so applyManifest is still posted and the UI always leaves its
     * loading state.
     */
    private void fetchManifest() {
        String body = null;
        try {
            body = RemoteFetcher.fetchText(ApiConfig.docsHostWithSlash + MANIFEST_URL);
        } catch (Throwable e) {
            LogUtils.logError(e);
        }
        // The lambda needs an effectively final copy, because body is reassigned inside the try
        // block.
        final String finalBody = body;
        runOnUiThread(() -> applyManifest(finalBody));
    }

    /**
     * Every visit to tab 0 starts a new thread. Earlier fetches still deliver, but applyManifest
     * rebuilds books from scratch each time.
     */
    private void startManifestLoad() {
        new Thread(this::fetchManifest, "doclib-manifest").start();
    }

    /**
     * 拉当前用户的可下载试卷列表，结果放进 {@link #papers}。
     */
    private void loadPapers() {
        // Without a stored user id, no request is sent and the list is cleared, so the tab cannot
        // show papers belonging to a previous user.
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.trim().isEmpty()) {
            papers.clear();
            adapter.notifyDataSetChanged();
            if (countText != null) {
                countText.setText("登录后才能看可下试卷");
            }
            return;
        }
        // Only the first page of 20 papers is requested. There is no paging, so any further papers
        // are never listed.
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId.trim());
        params.put("page", 1);
        params.put("size", 20);
        if (countText != null) {
            countText.setText("正在读取试卷…");
        }
        try {
            DlZoneDocApi.get().paperLibrary(params)
                    .compose(network.RxSchedulers.applySchedulers())
                    .subscribe(new network.DataObserver<com.google.gson.JsonObject>() {
                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        }

                        @Override
                        public void onSuccess(com.google.gson.JsonObject data) {
                            // papers is rebuilt on each success. Every Gson object element is
                            // turned into an org.json JSONObject through its JSON text, so the
                            // adapter can read both lists with the same opt* calls.
                            if (isFinishing()) return;
                            papers.clear();
                            if (data != null) {
                                try {
                                    if (data.has("list")
                                            && data.get("list").isJsonArray()) {
                                        com.google.gson.JsonArray arr =
                                                data.getAsJsonArray("list");
                                        for (com.google.gson.JsonElement e : arr) {
                                            if (e == null || !e.isJsonObject()) continue;
                                            papers.add(
                                                    new JSONObject(e.toString()));
                                        }
                                    }
                                } catch (Throwable e) {
                                    LogUtils.logError(e);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            if (countText != null) {
                                String quota = "";
                                if (data != null) {
                                    try {
                                        // The server's optional quotaText is added after the paper
                                        // count, for example "共 12 份可下试卷 · …". A missing or
                                        // JSON-null value adds nothing.
                                        if (data.has("quotaText")
                                                && !data.get("quotaText").isJsonNull()) {
                                            quota = " · "
                                                    + data.get("quotaText").getAsString();
                                        }
                                    } catch (Throwable e) {
                                        LogUtils.logError(e);
                                    }
                                }
                                countText.setText(papers.isEmpty()
                                        ? "暂时没有可下试卷（换科目或稍后再试）"
                                        : "共 " + papers.size() + " 份可下试卷" + quota);
                            }
                        }

                        @Override
                        public void onNetError(int error, String msg) {
                            // On a network error the list is cleared and the server message is
                            // shown. If there is no message, the numeric error code is shown
                            // instead.
                            if (isFinishing()) return;
                            papers.clear();
                            adapter.notifyDataSetChanged();
                            if (countText != null) {
                                countText.setText("试卷库暂时打不开："
                                        + (msg != null ? msg : String.valueOf(error)));
                            }
                        }
                    });
        } catch (Throwable e) {
            LogUtils.logError(e);
        }
    }

    /**
     * Uses the default Calendar, so the result is in the device's time zone. For example, 15:42 on
     * the 17th becomes 00:00:00.000 on the 1st of the same month.
     */
    private static long currentMonthStartMillis() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.DAY_OF_MONTH, 1);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // ────────── adapter ──────────

    private class DocListAdapter extends BaseAdapter {

        @Override public int getCount() {
            // Chooses papers only for tab 1. Tabs 0 and 2 both read books, which tab 2 keeps
            // empty.
            return (tabIndex == 1 ? papers : books).size();
        }

        @Override public Object getItem(int position) {
            return (tabIndex == 1 ? papers : books).get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // A row view is inflated only when no recycled view is passed in. Every field and
                // click listener is set again below, so a reused row never keeps the previous
                // item's data or action.
                view = getLayoutInflater().inflate(R.layout.item_bline_doc_row, parent, false);
            }
            JSONObject item = (tabIndex == 1 ? papers : books).get(position);
            TextView title = view.findViewById(R.id.tv_doc_row_title);
            TextView meta = view.findViewById(R.id.tv_doc_row_meta);
            TextView downloadBtn = view.findViewById(R.id.tv_doc_row_download);

            title.setText(item.optString("title", ""));

            if (tabIndex == 1) {
                // 试卷 Tab：展示科目/题量/时长 + 解锁状态
                StringBuilder metaStr = new StringBuilder();
                // Missing paper fields fall back to an empty subject, 0 questions and 120 minutes.
                metaStr.append(item.optString("subjectName", ""))
                        .append(" · ")
                        .append(item.optInt("questionNum", 0))
                        .append(" 题 · ")
                        .append(item.optInt("examTime", 120))
                        .append(" 分钟");
                // myPaper is checked before free, so a paper that is both shows "我的卷".
                boolean myPaper = item.optBoolean("myPaper", false);
                boolean isFree = item.optBoolean("free", false);
                if (myPaper) {
                    metaStr.append(" · 我的卷");
                } else if (isFree) {
                    metaStr.append(" · 免费");
                } else {
                    metaStr.append(" · 需解锁");
                }
                meta.setText(metaStr.toString());

                downloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The user id is read at click time, not when the row was drawn, so a
                        // logout after the list loaded still blocks the download.
                        String userId =
                                AppPreferences.getInstance()
                                        .getStringOrDefault("user_id", "");
                        if (userId == null || userId.trim().isEmpty()) {
                            Toast.makeText(DocLibraryActivity.this,
                                    "登录后才能下载",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        PaperDownloadHelper
                                .startDownload(DocLibraryActivity.this,
                                        userId.trim(),
                                        item.optString("id", ""),
                                        item.optString("title", ""),
                                        PaperDownloadHelper.hostFor(DocLibraryActivity.this),
                                        "doc_library",
                                        "question_bank_home");
                    }
                });
                // Paper rows return here, so the document formatting below runs only for tabs 0
                // and 2.
                return view;
            }

            StringBuilder metaStr = new StringBuilder();
            boolean free = item.optBoolean("free", false);
            metaStr.append(free ? "限免" : "需购买");
            String format = item.optString("format", "");
            if (!format.isEmpty()) metaStr.append(" · ").append(format);
            int sizeKb = item.optInt("size_kb", 0);
            if (sizeKb > 0) {
                metaStr.append(" · ");
                // Sizes from 1024 KB up are shown as MB with one decimal, so 1536 becomes "1.5 MB"
                // while 1023 stays "1023 KB". Locale.US makes the decimal separator a dot on every
                // device. A size of 0 or less leaves the segment out.
                if (sizeKb >= 1024) {
                    metaStr.append(String.format(
                            java.util.Locale.US, "%.1f MB", sizeKb / 1024.0));
                } else {
                    metaStr.append(sizeKb).append(" KB");
                }
            }
            int pages = item.optInt("pages", 0);
            if (pages > 0) {
                metaStr.append(" · ").append(pages).append(" 页");
            }
            meta.setText(metaStr.toString());

            // The lambda captures this row's item, so resetting the listener on every bind keeps a
            // recycled row from downloading the item it showed before.
            downloadBtn.setOnClickListener(v -> onDownloadClick(item, v));

            return view;
        }

        @SuppressWarnings("unused")
        private void onDownloadClick(JSONObject item, View v) {
            startDownload(item);
        }
    }

    /**
     * 触发文档下载，结果回调到 {@link #onDownloadFinished}。
     */
    private void startDownload(JSONObject item) {
        String userId =
                AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.trim().isEmpty()) {
            Toast.makeText(this, "登录后才能下载到「我的下载」", Toast.LENGTH_SHORT).show();
            return;
        }
        String docId = item.optString("id", "");
        String title = item.optString("title", "");
        DlZoneDocs.startDownload(this, userId.trim(), docId, title,
                (success, message) -> onDownloadFinished(title, success, message));
    }

    /**
     * The callback may arrive after the screen has closed, so it returns early when the activity
     * is finishing. On failure the toast shows DlZoneDocs' message as it is. Only a success
     * re-reads the store to refresh the quota line.
     */
    private void onDownloadFinished(String title, boolean success, String message) {
        if (isFinishing()) return;
        Toast.makeText(this,
                success
                        ? "已下载到「我的下载」：" + title
                        : message,
                Toast.LENGTH_LONG).show();
        if (success) {
            updateQuota();
        }
    }
}
