/*
 * Detail screen for one document, filled from the extras that start writes and initUiAndListener
 * reads; a missing id or title becomes an empty string. It shows size, pages and format, a monthly
 * quota counted from the "doc" items created since the start of the current month in DlZoneStore,
 * and a gate line saying whether a ready "doc:"+id item already exists. Downloading needs a
 * non-blank user_id preference. It disables the button and calls DlZoneDocs.startDownload, whose
 * callback re-enables the button and, on success, recomputes the quota and the gate. Share sends
 * the title as plain text through a chooser.
 */
package cn.pribetra.app.system.activity.dlzone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.download.dlzone.DlZoneDocs;
import cn.pribetra.app.view.download.dlzone.DlZoneStore;
import cn.pribetra.app.view.download.dlzone.DownloadItem;

import java.util.List;
import java.util.Locale;

/**
 * 资料详情：展示资料概况（容量/页数/格式）、授权说明与本月剩余次数，
 * 提供「下载到『我的下载』」与「分享」。
 *
 * <p>Activity intent 参数：
 * <ul>
 *   <li>bline_doc_id        — String：资料 id
 *   <li>bline_doc_title     — String：资料名
 *   <li>bline_doc_format    — String：格式（可选）
 *   <li>bline_doc_size_kb   — int  ：容量 KB（可选）
 *   <li>bline_doc_pages     — int  ：页数（可选）
 * </ul>
 */
public class DocDetailActivity extends BaseActivity {

    /**
     * Non-null defaults that initUiAndListener overwrites, also replacing null extras with "".
     */
    private String docId = "";
    private String docTitle = "";

    /**
     * 打开资料详情页
     */
    public static void start(Activity activity, String docId, String title, String format,
                             int sizeKb, int pages) {
        // A null activity is ignored, and any failure while building or starting the intent is
        // logged, not thrown.
        if (activity == null) {
            return;
        }
        try {
            Intent intent = new Intent(activity, DocDetailActivity.class);
            intent.putExtra("bline_doc_id", docId);
            intent.putExtra("bline_doc_title", title);
            intent.putExtra("bline_doc_format", format);
            intent.putExtra("bline_doc_size_kb", sizeKb);
            intent.putExtra("bline_doc_pages", pages);
            activity.startActivity(intent);
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }

    @Override
    public String getActivityTitle() {
        return "资料详情";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bline_doc_detail;
    }

    @Override
    protected void initUiAndListener() {
        // getStringExtra gives null for a missing key, hence the checks below.
        docId = getIntent().getStringExtra("bline_doc_id");
        docTitle = getIntent().getStringExtra("bline_doc_title");
        if (docId == null) {
            docId = "";
        }
        if (docTitle == null) {
            docTitle = "";
        }
        String format = getIntent().getStringExtra("bline_doc_format");
        // Missing int extras default to 0, which formatMeta treats as unknown and omits or shows
        // as a dash.
        int sizeKb = getIntent().getIntExtra("bline_doc_size_kb", 0);
        int pages = getIntent().getIntExtra("bline_doc_pages", 0);

        View back = findViewById(R.id.img_back);
        if (back != null) {
            back.setOnClickListener(view -> onBackClicked(view));
        }

        TextView titleView = findViewById(R.id.tv_docd_title);
        if (titleView != null) {
            titleView.setText(docTitle);
        }
        setTextById(R.id.tv_docd_size, formatMeta(sizeKb, pages, format));
        // The licence text is fixed and is not read from LicenseStore.
        setTextById(R.id.tv_docd_license, "下载后 30 天内可看");

        refreshQuota();

        // 下载闸门：已下载到「我的下载」？
        refreshDownloadGate();

        TextView download = findViewById(R.id.tv_docd_download);
        if (download != null) {
            download.setOnClickListener(view -> onDownloadClicked(view));
        }
        TextView share = findViewById(R.id.tv_docd_share);
        if (share != null) {
            share.setOnClickListener(view -> onShareClicked(view));
        }
    }

    /**
     * No network fetch; every value shown comes from intent extras or local stores.
     */
    @Override
    protected void net() {
        // 本页无独立拉取
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onDownloadClicked(View v) {
        requestDownload();
    }

    private void onShareClicked(View v) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // The title is followed by a fixed suffix; an empty title leaves only the suffix.
            share.putExtra(Intent.EXTRA_TEXT, docTitle + " —— 示例应用资料库");
            startActivity(Intent.createChooser(share, "分享"));
        } catch (Throwable t) {
            LogUtils.logError(t);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * For example, 1536 KB, 12 pages and "PDF" give "1.5 MB · 12 页 · PDF", 800 KB alone gives "800
     * KB", and size 0 gives "—". Locale.US keeps the decimal point as '.'.
     */
    private static String formatMeta(int sizeKb, int pages, String format) {
        StringBuilder sb = new StringBuilder();
        // 容量 + （可选）页数 + （可选）格式
        if (sizeKb > 0) {
            if (sizeKb >= 1024) {
                sb.append(String.format(Locale.US, "%.1f MB", sizeKb / 1024.0));
            } else {
                sb.append(sizeKb).append(" KB");
            }
        } else {
            sb.append("—");
        }
        if (pages > 0) {
            sb.append(" · ").append(pages).append(" 页");
        }
        if (format != null && !format.isEmpty()) {
            sb.append(" · ").append(format);
        }
        return sb.toString();
    }

    private void requestDownload() {
        String userId = AppPreferences.getInstance().getStringOrDefault(
                "user_id", "");
        // A null or blank user id shows a toast and starts nothing.
        if (userId == null || userId.trim().isEmpty()) {
            Toast.makeText(this, "登录后才能下载到「我的下载」",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        TextView button = findViewById(R.id.tv_docd_download);
        if (button != null) {
            // Disabling the button stops repeat starts while a download is pending.
            button.setEnabled(false);
            button.setText("下载中…");
        }
        DlZoneDocs.startDownload(this, userId.trim(), docId, docTitle, (ok, msg) ->
                onDownloadFinished(button, ok, msg));
    }

    private void onDownloadFinished(TextView button, boolean ok, String msg) {
        // Skips button and toast updates once the activity is closing.
        if (isFinishing()) {
            return;
        }
        if (button != null) {
            button.setEnabled(true);
            button.setText("下载到手机");
        }
        // A failure shows the downloader's message exactly as given.
        Toast.makeText(this, ok ? "已下载到「我的下载」" : msg, Toast.LENGTH_LONG).show();
        if (ok) {
            // 下载成功后刷新配额显示与下载状态
            refreshQuota();
            refreshDownloadGate();
        }
    }

    private void refreshDownloadGate() {
        TextView gate = findViewById(R.id.tv_docd_gate);
        if (gate == null) {
            return;
        }
        try {
            // The store key is the doc id prefixed with "doc:". An entry that exists but is not
            // ready counts as not downloaded.
            DownloadItem existing = DlZoneStore.findItemById(this, "doc:" + docId);
            boolean downloaded = existing != null && existing.isReady();
            gate.setText(downloaded
                    ? "已下载到「我的下载」（离线可看 30 天）"
                    : "还没下载 · 点下面的按钮下载到「我的下载」");
            gate.setTextColor(getResources().getColor(downloaded
                    ? R.color.color_brand_deep : R.color.color_text_sub));
        } catch (Throwable t) {
            // On any store error the gate line is blanked rather than showing stale text.
            gate.setText("");
            LogUtils.logError(t);
        }
    }

    private void refreshQuota() {
        try {
            List<DownloadItem> all = DlZoneStore.listAll(this);
            // The calendar is moved to 00:00:00.000 on day 1 of the current month in the default
            // time zone; from is that instant in milliseconds.
            java.util.Calendar month = java.util.Calendar.getInstance();
            month.set(java.util.Calendar.DAY_OF_MONTH, 1);
            month.set(java.util.Calendar.HOUR_OF_DAY, 0);
            month.set(java.util.Calendar.MINUTE, 0);
            month.set(java.util.Calendar.SECOND, 0);
            month.set(java.util.Calendar.MILLISECOND, 0);
            long from = month.getTimeInMillis();
            int used = 0;
            // Counts every doc item created this month, whatever its status. Example: three such
            // docs, one paper this month and one doc from last month give used 3 and "剩 2 次（5
            // 次/月）".
            for (DownloadItem item : all) {
                if (item != null
                        && "doc".equals(item.type)
                        && item.createdAt >= from) {
                    used++;
                }
            }
            int limit = 5;
            // Math.max keeps the shown count at 0 when used exceeds the limit, e.g. used 7 with
            // limit 5.
            int left = Math.max(0, limit - used);
            setTextById(R.id.tv_docd_quota, "剩 " + left + " 次（" + limit + " 次/月）");
        } catch (Throwable t) {
            // On error the quota shows a dash.
            setTextById(R.id.tv_docd_quota, "—");
            LogUtils.logError(t);
        }
    }

    private void setTextById(int viewId, String text) {
        // A view absent from the layout is skipped silently.
        TextView tv = findViewById(viewId);
        if (tv != null) {
            tv.setText(text);
        }
    }
}
