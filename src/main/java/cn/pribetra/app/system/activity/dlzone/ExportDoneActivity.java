/*
 * Shows the outcome of a finished export. It reads the path, type, batch and paper flag that
 * startExport packs into the launch intent, then resolves the path to a real file and fills in the
 * name, size and folder rows. When the type is "koujue" and the batch is not blank, it renders a
 * QR code of a deep link for that batch in the background and hides the row if that fails. The
 * buttons open the file in an external PDF viewer through the FileProvider, go to the task center,
 * or close the page. getBatchName pulls a batchName field out of a DownloadItem's JSON extra.
 */
package cn.pribetra.app.system.activity.dlzone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.pribetra.app.R;
import cn.pribetra.app.share.QrCode;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.home.DeepLinkActivity;
import cn.pribetra.app.system.activity.perm.TaskCenterActivity;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.CoinManager;
import cn.pribetra.app.view.download.dlzone.DownloadItem;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 导出成功后的结果页：展示导出文件的名称、大小与所在目录，提供打开 PDF、
 * 「去领取学币」（→ TaskCenterActivity）入口；口诀导出时额外展示扫码二维码。
 */
public class ExportDoneActivity extends BaseActivity {

    /** Intent extras。 */
    public static final String EXTRA_EXPORT_PATH = "bline_export_path"; // String：导出文件路径
    public static final String EXTRA_EXPORT_TYPE = "bline_export_type"; // String：导出类型，如 "koujue"
    public static final String EXTRA_EXPORT_BATCH = "bline_export_batch"; // String：来源批次，用于生成二维码链接
    public static final String EXTRA_EXPORT_IS_PAPER = "bline_export_is_paper"; // boolean：是否为试卷导出

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bline_export_done;
    }

    @Override
    protected void net() {
    }

    @Override
    public String getActivityTitle() {
        return "导出成功";
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected void initUiAndListener() {
        Intent intent = getIntent();
        final String path = intent.getStringExtra(EXTRA_EXPORT_PATH);
        if (path == null || path.trim().isEmpty()) {
            // 没路径直接退回，不留空壳页
            finish();
            return;
        }
        final String type = intent.getStringExtra(EXTRA_EXPORT_TYPE);
        final String batch = intent.getStringExtra(EXTRA_EXPORT_BATCH);
        // A launch without the paper flag defaults to true, so it shows the "first paper exported"
        // wording.
        final boolean isPaper = intent.getBooleanExtra(EXTRA_EXPORT_IS_PAPER, true);

        View backView = findViewById(R.id.img_back);
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        TextView taskText = (TextView) findViewById(R.id.tv_done_task);
        TextView balanceText = (TextView) findViewById(R.id.tv_done_balance);
        if (taskText != null) {
            taskText.setText(isPaper ? "「导出第一份试卷」完成 · 去领取学币" : "「首次导出」完成 · 去领取学币");
        }
        if (balanceText != null) {
            // -1 means the balance is unknown. If CoinManager throws, the value stays negative and
            // the label shows a prompt instead of a number. A real balance of 0 still shows as a
            // number.
            int balance = -1;
            try {
                balance = CoinManager.getBalance(this);
            } catch (Throwable ignored) {
                LogUtils.logIgnored(ignored);
            }
            balanceText.setText(balance >= 0 ? ("当前余额 " + balance + " 币") : "去领取学币可查当前余额");
        }

        // 只在口诀导出且带批次时显示扫码二维码，否则整行保持 GONE。
        View qrRow = findViewById(R.id.ll_done_qr);
        final ImageView imgQr = (ImageView) findViewById(R.id.img_done_qr);
        // The link is built from the batch, so both conditions must hold. For example, type
        // "koujue" with a batch of only spaces keeps the row hidden.
        boolean showQr = "koujue".equals(type) && batch != null && !batch.trim().isEmpty();
        if (qrRow != null && imgQr != null && showQr) {
            // The row is shown before any bitmap exists. Later, onReady fills the image or onFail
            // hides the row again.
            qrRow.setVisibility(View.VISIBLE);
            try {
                String deepLink = DeepLinkActivity.buildDeepLink(batch, "koujue_export");
                QrCode.generate(this, deepLink, 600, Color.BLACK, Color.WHITE, new QrCode.Callback() {
                    @Override
                    public void onReady(Bitmap bitmap) {
                        imgQr.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFail(String message) {
                        Log.w("bline-export", "qr render fail: " + message);
                        View row = findViewById(R.id.ll_done_qr);
                        if (row != null) {
                            row.setVisibility(View.GONE);
                        }
                    }
                });
            } catch (Throwable t) {
                // A synchronous failure while building the link or starting generation also hides
                // the row, so the page never shows an empty QR frame.
                qrRow.setVisibility(View.GONE);
                LogUtils.logIgnored(t);
            }
        } else if (qrRow != null) {
            qrRow.setVisibility(View.GONE);
        }

        // The file is resolved once and captured by the open button's listener, so the size shown
        // and the file opened are the same File.
        final File pdfFile = resolveExportFile(path);
        TextView fileNameView = (TextView) findViewById(R.id.tv_done_file);
        TextView fileSizeView = (TextView) findViewById(R.id.tv_done_size);
        TextView folderView = (TextView) findViewById(R.id.tv_done_path);
        if (fileNameView != null) {
            fileNameView.setText(pdfFile.getName());
        }
        if (fileSizeView != null) {
            // If the resolved file does not exist, length() returns 0 and formatFileSize shows a
            // dash.
            fileSizeView.setText(formatFileSize(pdfFile.length()));
        }
        if (folderView != null) {
            folderView.setText("Download/医护之家/");
        }

        TextView openPdf = (TextView) findViewById(R.id.tv_done_open);
        if (openPdf != null) {
            openPdf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPdf(pdfFile);
                }
            });
        }
        TextView moreTask = (TextView) findViewById(R.id.tv_done_more);
        if (moreTask != null) {
            moreTask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This button only closes the page, which returns to the screen that started
                    // it.
                    finish();
                }
            });
        }
        TextView taskCenter = (TextView) findViewById(R.id.tv_done_task_center);
        if (taskCenter != null) {
            taskCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int unused = TaskCenterActivity.ZERO;
                        startActivity(new Intent(ExportDoneActivity.this, TaskCenterActivity.class));
                    } catch (Throwable t) {
                        LogUtils.logIgnored(t);
                    }
                }
            });
        }
    }

    /** 用系统 PDF 应用打开导出文件；没有可用应用时给出提示。 */
    private void openPdf(File pdfFile) {
        try {
            // Android 7+ refuses file:// uris to other apps, so the viewer gets a content uri
            // from the app's FileProvider.
            final Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", pdfFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            // NEW_TASK lets the viewer run in its own task. The read grant is what lets it open
            // the content uri.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // If no app handles application/pdf, startActivity throws and the catch shows the
            // toast. A file outside the FileProvider's configured paths makes getUriForFile throw,
            // with the same result.
            startActivity(intent);
        } catch (Throwable ignored) {
            // 无应用可处理：不崩，给个轻提示
            Toast.makeText(this, "手机上还没有能打开 PDF 的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 优先用存在的绝对路径；否则按文件名到公共下载目录下查找，找不到同名文件时取同前缀里最新的产物。
     */
    private static File resolveExportFile(String rawPath) {
        // Lookup order: an existing absolute path is used as-is, then the bare file name in the
        // app folder under public Downloads, then the newest file there whose name starts with the
        // name minus its extension. For example, "exports/quiz_01.pdf" missing from both places
        // can still resolve to "quiz_01(1).pdf".
        try {
            File direct = new File(rawPath);
            if (direct.isAbsolute() && direct.exists()) {
                return direct;
            }
            String path = rawPath;
            // Both separators are handled, so "a\quiz.pdf" and "a/quiz.pdf" both give "quiz.pdf".
            // With no separator, the whole string is the name.
            int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            String name = slash >= 0 ? path.substring(slash + 1) : path;
            File publicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "医护之家");
            File target = new File(publicDir, name);
            if (target.exists()) {
                return target;
            }
            String prefix = name;
            int dot = prefix.lastIndexOf('.');
            // dot > 0 leaves a name that starts with a dot, such as ".pdf", whole as its own
            // prefix.
            if (dot > 0) {
                prefix = prefix.substring(0, dot);
            }
            // listFiles returns null when the folder is missing or unreadable. In that case the
            // loop is skipped and best stays null.
            File[] children = publicDir.listFiles();
            File best = null;
            if (children != null) {
                for (File child : children) {
                    if (child == null || !child.isFile() || !child.getName().startsWith(prefix)) {
                        continue;
                    }
                    // The strict comparison keeps the first file seen when modification times tie.
                    // Files at times 100 and 200 resolve to the one at 200.
                    if (best == null || child.lastModified() > best.lastModified()) {
                        best = child;
                    }
                }
            }
            // When nothing matches, the non-existent target is still returned, so the page has a
            // name to show.
            return best != null ? best : target;
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
            // Any failure here, such as a storage access error, falls back to the raw path
            // unchanged.
            return new File(rawPath);
        }
    }

    private static String formatFileSize(long bytes) {
        // A missing or empty file shows a dash rather than "0 B".
        if (bytes <= 0) {
            return "—";
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            // Integer division truncates: 1536 gives "1 KB" and 1048575 gives "1023 KB".
            return (bytes / 1024) + " KB";
        }
        double mb = bytes / 1024.0 / 1024.0;
        // Locale.US keeps a dot as the decimal separator on every device locale. 5242880 bytes
        // gives "5.0 MB".
        return String.format(Locale.US, "%.1f MB", mb);
    }

    /** 启动导出结果页；路径为空时不启动。 */
    public static void startExport(Activity caller, String exportedPath, String exportType,
                                   String batch, boolean isPaper) {
        // Blank paths are dropped here. The result page would otherwise finish at once on its own
        // blank-path check.
        if (caller == null || exportedPath == null || exportedPath.trim().isEmpty()) {
            return;
        }
        try {
            // Null type or batch extras are allowed. On the result page they simply keep the QR
            // row hidden.
            Intent intent = new Intent(caller, ExportDoneActivity.class);
            intent.putExtra(EXTRA_EXPORT_PATH, exportedPath);
            intent.putExtra(EXTRA_EXPORT_TYPE, exportType);
            intent.putExtra(EXTRA_EXPORT_BATCH, batch);
            intent.putExtra(EXTRA_EXPORT_IS_PAPER, isPaper);
            caller.startActivity(intent);
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
    }

    /** 从 DownloadItem.extra 里取 batchName；取不到时返回空串。 */
    public static String getBatchName(DownloadItem item) {
        if (item == null || item.extra == null || item.extra.isEmpty()) {
            return "";
        }
        try {
            // An extra that is not a JSON object throws and lands in the catch, so callers only
            // ever get a trimmed string or "".
            JSONObject extra = new JSONObject(item.extra);
            String name = extra.optString("batchName", "");
            return name != null ? name.trim() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

}
