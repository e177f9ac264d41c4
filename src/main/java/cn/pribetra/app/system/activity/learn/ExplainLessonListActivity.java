/*
 * Shows a chapter's explanation lessons as a tappable list and manages whole-chapter audio caching
 * around it. Lessons come from a remote config string, or from a bundled string array when that
 * yields nothing, and each line is parsed into an {id, title} pair. These pairs are held in the
 * lessons field, which the adapter, the play action, prefetching and the download toggle all
 * share. Tapping a row loads the play queue from that position and opens an explanation dialog.
 * While the page is resumed, a main-thread ticker re-reads download progress every second to
 * relabel the download button, and the listening task card is rebuilt on each resume.
 */
package cn.pribetra.app.system.activity.learn;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.explain.ExplainCacheHelper;
import cn.pribetra.app.view.explain.ExplainDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.explain.ListenTimeTracker;
import app.explain.PlayQueue;
import app.explain.StudyHourReporter;

import network.ApiConfig;

/** 讲解课程列表页；顶部「下载」键可在后台顺序缓存整章讲解音频。 */
public class ExplainLessonListActivity extends BaseActivity {
    /**
     * Set once in initUiAndListener from the launching intent, before the adapter is attached, so
     * each bound row picks its listen or watch tail label from it.
     */
    private boolean audioListenMode;
    private TextView emptyView;
    private RecyclerView lessonList;

    /**
     * Each entry is {id, title}, both non-empty after parseLessonLine; replaced by loadLessons
     * during setup and then passed as the same list to the adapter, PlayQueue, prefetching and
     * startDownload.
     */
    private List<String[]> lessons = new ArrayList<>();

    /**
     * Adapter over the shared {id, title} list; a row shows the title, and a tap starts that
     * lesson through the outer activity.
     */
    private class ExplainLessonAdapter extends RecyclerView.Adapter<ExplainLessonAdapter.ExplainLessonViewHolder> {
        private final List<String[]> items;

        /**
         * Passes the row's id, title and adapter position to the outer activity; the clicked view
         * is not used.
         */
        private void onItemClick(String[] item, int position, View view) {
            ExplainLessonListActivity.this.playLesson(item[0], item[1], position);
        }

        ExplainLessonAdapter(List<String[]> items) {
            this.items = items;
        }

        class ExplainLessonViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;

            ExplainLessonViewHolder(View itemView) {
                super(itemView);
                this.titleView = (TextView) itemView.findViewById(R.id.tv_lesson_title);
            }
        }

        @Override
        @NonNull
        public ExplainLessonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explain_lesson, parent, false);
            return new ExplainLessonViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(@NonNull ExplainLessonViewHolder holder, int position) {
            final String[] item = this.items.get(position);
            holder.titleView.setText(item[1]);
            // 听模式下条目尾部显示「听 ›」，否则显示「观看 ›」
            try {
                TextView tail = holder.itemView.findViewById(R.id.copy_explain_list_enter);
                if (tail != null) {
                    tail.setText(audioListenMode ? "听 ›" : "观看 ›");
                }
            } catch (Throwable e) {
                // A failure here only loses the tail label; the row keeps its title and still gets
                // its click listener below.
                LogUtils.logIgnored(e);
            }
            // The lambda captures the position at bind time, and playLesson uses it as the queue
            // start index within lessons.
            holder.itemView.setOnClickListener(v -> ExplainLessonAdapter.this.onItemClick(item, position, v));
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }
    }

    /**
     * Turns one config line into an {id, title} pair: blank and '#' lines are dropped, text before
     * the first '|' is the id and the rest is the title, and a missing title falls back to the id.
     * For example, 'a12|Intro' gives {a12, Intro}, 'a|b|c' gives {a, b|c}, and 'a12' gives {a12,
     * a12}. A line starting with '|' has separator 0, so the whole line becomes both id and title.
     */
    private void parseLessonLine(List<String[]> output, String line) {
        if (line == null) {
            return;
        }
        String raw = line.trim();
        if (raw.isEmpty() || raw.startsWith("#")) {
            return;
        }
        int separator = raw.indexOf('|');
        String id = separator > 0 ? raw.substring(0, separator).trim() : raw;
        String content = separator > 0 ? raw.substring(separator + 1).trim() : "";
        if (id.isEmpty()) {
            return;
        }
        if (content.isEmpty()) {
            content = id;
        }
        output.add(new String[]{id, content});
    }

    /**
     * Recursively totals file lengths under dir in bytes; a null path, a non-directory or an
     * unreadable listing counts as 0, and null entries are skipped.
     */
    private static long dirSize(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return 0L;
        }
        long sum = 0L;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0L;
        }
        for (File f : files) {
            if (f == null) {
                continue;
            }
            sum += f.isDirectory() ? dirSize(f) : f.length();
        }
        return sum;
    }

    @Override
    public String getActivityTitle() {
        return getString(R.string.copy_video_grid_3);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_explain_list;
    }

    @Override
    protected void initUiAndListener() {
        // bline_audio_listen 为 true 时是听模式，否则是观看模式
        try {
            android.content.Intent lin = getIntent();
            audioListenMode = lin != null && lin.getBooleanExtra("bline_audio_listen", false);
        } catch (Throwable e) {
            // Any failure reading the extra falls back to watch mode.
            audioListenMode = false;
            LogUtils.logIgnored(e);
        }
        View backView = findViewById(R.id.img_back);
        if (backView != null) {
            backView.setOnClickListener(this::onBackClick);
        }
        this.lessonList = (RecyclerView) findViewById(R.id.recycler_explain_lesson);
        this.emptyView = (TextView) findViewById(R.id.tv_explain_list_empty);
        this.lessonList.setLayoutManager(new LinearLayoutManager(this));
        // Lessons are loaded before the adapter is created so the adapter and the rest of the
        // activity share this one list instance.
        this.lessons = loadLessons();
        this.lessonList.setAdapter(new ExplainLessonAdapter(this.lessons));
        if (this.lessonList != null) {
            // 8 and 0 are View.GONE and View.VISIBLE, so exactly one of the list and the empty
            // text is shown.
            this.lessonList.setVisibility(this.lessons.isEmpty() ? 8 : 0);
        }
        if (this.emptyView != null) {
            this.emptyView.setVisibility(this.lessons.isEmpty() ? 0 : 8);
        }
        prefetchLessons();
        try {
            ExplainCacheHelper.applyGuestLimit(this);
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
        TextView downloadView = (TextView) findViewById(R.id.tv_explain_download);
        // Stored before refreshDownloadStatus runs, since that method returns early while the
        // field is null.
        this.downloadButton = downloadView;
        if (downloadView != null) {
            downloadView.setOnClickListener(this::onDownloadClick);
            downloadView.setOnLongClickListener(this::onDownloadLongClick);
            refreshDownloadStatus();
        }
        try {
            ExplainCacheHelper.pruneFailedCache(this);
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
        // After the views are set up, pending study hours and listening time are reported, then
        // the task card is built; only the listen-time report is wrapped, so its failure is just
        // logged.
        StudyHourReporter.reportPendingStudyHours(this);
        try { ListenTimeTracker.reportListenTime(this, true); } catch (Throwable e) { LogUtils.logIgnored(e); }
        refreshTaskCard();
    }

    @Override
    protected void net() {
    }

    private List<String[]> loadLessons() {
        List<String[]> items = new ArrayList<>();
        // 1) 优先使用远程下发的 whiteboard_list。
        String remote = null;
        // A throw from the config lookup is treated the same as having no remote list.
        try { remote = RenderConfigProvider.copyOverride(this, "video_page", "whiteboard_list"); } catch (Throwable e) { remote = null; LogUtils.logIgnored(e); }
        if (remote != null && !remote.trim().isEmpty()) {
            for (String line : remote.split("\\n")) parseLessonLine(items, line);
        }
        // 2) 为空时回退到内置资源数组。
        if (items.isEmpty()) {
            try {
                // The fallback runs whenever nothing was parsed, so a remote list made only of
                // blank or '#' lines also falls back to the bundled array.
                for (String line : getResources().getStringArray(R.array.explain_lessons)) parseLessonLine(items, line);
            } catch (Throwable e) { LogUtils.logIgnored(e); }
        }
        return items;
    }

    /**
     * Queues the lessons from the tapped position, asks the cache helper to prefetch the next two
     * and resume the chapter download, then opens an explanation dialog for a bean built from the
     * lesson id and title. Any throwable along the way is logged and reported with a short toast
     * instead of propagating out of the row tap.
     */
    private void playLesson(String lessonKey, String lessonTitle, int position) {
        try {
            // 以当前集为起点设置播放队列
            PlayQueue.load(lessons, position);
            // 预取后续 2 集
            ExplainCacheHelper.prefetchNext(this, lessonKey, PlayQueue.peek(2));
            ExplainCacheHelper.resumeChapterDownload(this, lessonKey);
            ExamJsonBean bean = new ExamJsonBean();
            bean.setId(lessonKey);
            // The explain URL is the lesson host followed by ai_explain/ and the id, so id a12
            // ends the URL with ai_explain/a12.
            bean.setAiExplainUrl(ApiConfig.lessonHostWithSlash + "ai_explain/" + lessonKey);
            bean.setType("1");
            bean.setContent(lessonTitle);
            bean.setAnswer("");
            bean.setAnalysis("");
            new ExplainDialog(this, bean, true).show2();
        } catch (Throwable e) {
            Log.w("ExplainList", "play failed: " + e);
            Toast.makeText(this, R.string.copy_java_explain_lesson_list_activity_001, Toast.LENGTH_SHORT).show();
        }
    }

    // 一键下载本章：后台顺序合成，下载状态每秒刷新
    private TextView downloadButton;
    /**
     * Bound to the main looper so the ticker's view updates run on the UI thread.
     */
    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Re-posts itself every second; onResume starts it after removing any pending copy and onPause
     * removes it, so at most one chain runs and none runs while paused.
     */
    private final Runnable refreshTicker = new Runnable() {
        @Override
        public void run() {
            refreshDownloadStatus();
            mainHandler.postDelayed(this, 1000L);
        }
    };
    private long msPerItem; // 估算的每集耗时（毫秒），用于计算剩余时间
    /**
     * Speed-sampling state: whether a baseline exists, its elapsedRealtime time in ms, and the
     * done count at that time; all three are cleared whenever no download is running.
     */
    private boolean speedSampling;
    private long sampleTime;
    private int lastDoneCount;

    /**
     * Relabels the download button from the helper's progress pair p, showing p[0] of p[1] and
     * treating p[0] >= p[1] as finished; a null pair gives the idle label. While unfinished, it
     * estimates a per-item time from how fast p[0] rises and appends a minute estimate.
     */
    private void refreshDownloadStatus() {
        if (downloadButton == null) return;
        int[] p = ExplainCacheHelper.getDownloadProgress();
        boolean running = ExplainCacheHelper.isDownloading();
        // elapsedRealtime is monotonic, so the interval arithmetic is unaffected by wall-clock
        // changes.
        long now = android.os.SystemClock.elapsedRealtime();
        // 未在下载时重置测速状态
        if (!running) {
            speedSampling = false;
            sampleTime = 0L;
            lastDoneCount = 0;
            msPerItem = 0L;
        }
        String text;
        int color;
        if (p == null) {
            text = "\u4e0b\u8f7d";
            color = R.color.color_text_sub;
            downloadButton.setText(text);
            downloadButton.setTextColor(ContextCompat.getColor(this, color));
            return;
        }
        if (p[0] >= p[1]) {
            text = "\u5df2\u4e0b\u8f7d"; // 已下载
            color = R.color.color_text_aux;
        } else {
            // The first unfinished tick only records a baseline, so msPerItem stays 0 and the
            // fallback suffix is shown until a qualifying sample arrives.
            if (!speedSampling) {
                // 开始采样
                speedSampling = true;
                sampleTime = now;
                lastDoneCount = p[0];
            } else if (p[0] > lastDoneCount) {
                // 按新完成的集数均摊耗时；只记录超过 5 秒的样本，取最大值
                long perItem = (now - sampleTime) / Math.max(1, p[0] - lastDoneCount);
                if (perItem > 5000L) msPerItem = Math.max(msPerItem, perItem);
                sampleTime = now;
                lastDoneCount = p[0];
            }
            // 有耗时估计时显示剩余分钟数，否则显示「准备中」
            String eta = msPerItem > 0L && p[1] > p[0] ? " \u00b7 \u7ea6\u5269 " + Math.max(1L, (msPerItem * (p[1] - p[0]) + 59999L) / 60000L) + " \u5206" : " \u00b7 \u51c6\u5907\u4e2d\u2026";
            text = "\u4e0b\u8f7d\u4e2d " + p[0] + "/" + p[1] + eta; // 下载中
            color = R.color.color_text_sub;
        }
        downloadButton.setText(text);
        downloadButton.setTextColor(ContextCompat.getColor(this, color));
    }

    // 每日听课任务卡：未登录或今日已听满 10 分钟时隐藏
        private void refreshTaskCard() {
        // Target in whole minutes, and today's seconds are floored to minutes. The card is hidden
        // without a user id or from 10 minutes on; otherwise it shows progress toward 10 and a
        // reward of +20 below 3 minutes, or +10 from 3 on. For example, 185 seconds is 3 minutes,
        // giving no first-time prefix, +10 and 3/10. If the card or subtitle view is missing,
        // nothing changes.
        final int target = 10;
        try {
            View taskCard = findViewById(R.id.ll_explain_taskcard);
            TextView sub = (TextView) findViewById(R.id.tv_explain_taskcard_sub);
            TextView reward = (TextView) findViewById(R.id.tv_explain_taskcard_reward);
            if (taskCard == null || sub == null) return;
            String uid = AppPreferences.getInstance().getStringOrEmpty("user_id");
            if (uid == null || uid.trim().isEmpty()) {
                taskCard.setVisibility(View.GONE);
                return;
            }
            int sec = ListenTimeTracker.getTodaySeconds(this);
            int min = sec / 60;
            if (min >= target) {
                taskCard.setVisibility(View.GONE);
                return;
            }
            int cur = min;
            StringBuilder sb = new StringBuilder();
            if (cur < 3) sb.append("\u9996\u6b21\u7528\u300c\u542c\u300d\u5b66 3 \u5206\u949f\uff0c\u5f97 20 \u5b66\u5e01 \u00b7 "); // 不足 3 分钟时显示首次奖励文案
            sb.append("\u6bcf\u65e5\u542c ").append(target).append(" \u5206\u949f \u00b7 \u5df2\u542c ").append(cur).append("/").append(target).append(" \u5206\u949f");
            sub.setText(sb.toString());
            if (reward != null) reward.setText(cur < 3 ? "+20" : "+10");
            taskCard.setVisibility(View.VISIBLE);
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    // 长按下载键显示本地语音缓存占用
    private boolean onDownloadLongClick(View view) {
        // Returning true consumes the long press, so no normal click follows it.
        showCacheSize();
        return true;
    }

    /**
     * Measures the app-private tts_cache directory, with a failure counting as 0, and shows the
     * result in a dialog, or in a long toast with the same message if the dialog cannot be shown.
     */
    private void showCacheSize() {
        long bytes = 0L;
        try { bytes = dirSize(new File(getFilesDir(), "tts_cache")); } catch (Throwable e) { bytes = 0L; LogUtils.logIgnored(e); }
        String size;
        // At 1 MiB and above the size shows one decimal in MB; below that it shows truncated whole
        // KB, so 1572864 bytes gives 1.5 MB and 800 bytes gives 0 KB.
        if (bytes >= 1024L * 1024L) size = String.format(java.util.Locale.CHINA, "%.1f", bytes / (1024d * 1024d)) + " MB";
        else size = (bytes / 1024L) + " KB";
        final String msg = "\u672c\u5730\u8bed\u97f3\u7f13\u5b58\u7ea6 " + size
                + "\n\u8fd9\u662f\u6574\u7ae0\u5907\u597d\u7684\u8bb2\u89e3\u97f3\u9891\uff0c\u5b58\u5728\u624b\u673a\u91cc\uff0c\u70b9\u5f00\u5c31\u79d2\u5f00\u3002"
                + "\n\u7a7a\u95f4\u7d27\u5f20\u65f6\u53ef\u5728\u7cfb\u7edf\u300c\u8bbe\u7f6e \u2192 \u5e94\u7528 \u2192 \u5b66\u4e60\u52a9\u624b \u2192 \u5b58\u50a8\u300d\u91cc\u6e05\u9664\u6570\u636e\uff0c\u4f1a\u4e00\u5e76\u6e05\u6389\u3002";
        try {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("\u8bed\u97f3\u7f13\u5b58")
                    .setMessage(msg)
                    .setPositiveButton("\u77e5\u9053\u4e86", null)
                    .show();
        } catch (Throwable e) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void onBackClick(View v) { finish(); }

    private void onDownloadClick(View v) {
        toggleDownload();
    }

    /**
     * Stops or starts the background chapter download according to the helper's current state,
     * then relabels the button at once rather than waiting for the next one-second tick; failures
     * are only logged.
     */
    private void toggleDownload() {
        try {
            if (ExplainCacheHelper.isDownloading()) {
                ExplainCacheHelper.stopDownload(this);
                Toast.makeText(this, "\u5df2\u505c\u6b62\u4e0b\u8f7d\uff08\u5df2\u4e0b\u597d\u7684\u96c6\u7559\u5728\u624b\u673a\u4e0a\uff0c\u70b9\u5f00\u4ecd\u662f\u79d2\u5f00\uff09", Toast.LENGTH_SHORT).show(); // 已停止下载
            } else {
                ExplainCacheHelper.startDownload(this, lessons); // 后台顺序合成整章音频
                Toast.makeText(this, "\u5f00\u59cb\u4e0b\u8f7d\u8fd9\u4e00\u7ae0\uff08\u5171 " + lessons.size() + " \u96c6\uff0c\u540e\u53f0\u9010\u96c6\u5408\u6210\uff0c\u53ef\u9000\u51fa\u672c\u9875\uff1b\u542c\u8bfe\u65f6\u4f1a\u81ea\u52a8\u8ba9\u8def\u3001\u542c\u5b8c\u63a5\u7740\u4e0b\uff09", Toast.LENGTH_LONG).show();
            }
            refreshDownloadStatus();
        } catch (Throwable e) {
            Log.w("ExplainList", "download failed: " + e);
            LogUtils.logIgnored(e);
        }
    }

    /**
     * Collects lesson ids in list order, skipping null or empty ones, and hands them to the cache
     * helper's prefetch with the argument 2; failures are only logged.
     */
    private void prefetchLessons() {
        try {
            List<String> ids = new ArrayList<>();
            for (String[] item : lessons) {
                if (item != null && item.length > 0 && item[0] != null && !item[0].isEmpty()) ids.add(item[0]);
            }
            ExplainCacheHelper.prefetch(this, ids, 2);
        } catch (Throwable e) {
            LogUtils.logIgnored(e);
        }
    }

    /**
     * The ticker's first run comes one second after resume rather than immediately, and the task
     * card re-reads today's listening time on every return to the page.
     */
    @Override protected void onResume() { super.onResume(); mainHandler.removeCallbacks(refreshTicker); mainHandler.postDelayed(refreshTicker, 1000L); refreshTaskCard(); }
    @Override protected void onPause() { mainHandler.removeCallbacks(refreshTicker); super.onPause(); }
    @Override protected void onDestroy() { super.onDestroy(); }
}
