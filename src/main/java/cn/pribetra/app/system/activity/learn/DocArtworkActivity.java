/*
 * Previews one piece of teaching content in a WebView and exports it as a long image, page images,
 * a square image or a print job. The content comes from the launching Intent: inline HTML first,
 * then a page URL, then a scene URL built from a material id, a scene and the saved document
 * style. The preview moves between loading, empty, error and page panes, tracked by the loaded and
 * failed flags. Each export goes through DocArtworkExport, which either returns a result at once
 * or reports it later through a callback while a timed progress bar runs. A successful result with
 * a file enables sharing the decoded image and saving it through ArtRepository.
 */
package cn.pribetra.app.system.activity.learn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.pribetra.app.R;
import cn.pribetra.app.container.icon.IconResolver;
import cn.pribetra.app.share.ShareCenter;
import cn.pribetra.app.system.activity.base.ThemedActivity;
import cn.pribetra.app.uilts.ErrorLogger;

import network.AiGateway;

/**
 * 教学资料作品规格页：预览正文，提供长图/页图/方图/打印导出。
 */
public class DocArtworkActivity extends ThemedActivity {

    /**
     * Intent extra keys; launch sets only the title and URL, while readIntent also reads inline
     * HTML, material id and scene.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_ARTWORK_HTML = "artworkHtml";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_MATERIAL_ID = "materialId";
    private static final String EXTRA_SCENE = "scene";

    private WebView webPreview;
    private View previewLoading;
    private View previewEmpty;
    private View previewError;
    private TextView errorSub;
    private TextView dimView;
    private TextView paperView;
    private TextView integrityView;
    private TextView statusView;
    private TextView shareView;
    private TextView retryView;
    private TextView saveView;
    private ProgressBar progressBar;

    /**
     * Route buttons, indexed 0 long image, 1 pages, 2 square, 3 print; exportRoute, saveWork and
     * highlightRoute all rely on this order.
     */
    private final TextView[] routeTabs = new TextView[4];

    /**
     * Trimmed inline HTML or URL chosen by readIntent; null when the Intent gave nothing usable.
     */
    private String content;
    private String title;

    /**
     * Last successful export result; a later failure does not replace it.
     */
    private DocArtworkExport.ExportResult result;

    /**
     * loaded is set when the main frame finishes without error; failed is set by showError and
     * stops onPageFinished from switching to the page pane; working blocks a second export while
     * one is pending.
     */
    private boolean loaded;
    private boolean failed;
    private boolean working;
    private int routeIndex;

    /**
     * Start time of the current export, read by the progress ticker to derive its percentage.
     */
    private long startTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable progressTicker;

    /**
     * 启动作品规格页。
     */
    public static void launch(Activity activity, String title, String pageUrl) {
        // A null Activity gives no context for the Intent, so the call does nothing.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, DocArtworkActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, pageUrl);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: views must be found before actions bind to them, and readIntent must
        // fill content before the preview decision.
        setContentView(R.layout.activity_doc_artwork);
        initViews();
        bindActions();
        showPaperInfo();
        resetInfo();
        highlightRoute(0);
        readIntent();
        if (isBlank(content)) {
            showPane(1);
        } else {
            loadPreview();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes any pending progress tick so it cannot run after the activity is gone; WebView
        // teardown errors are logged and ignored.
        stopProgress();
        try {
            if (webPreview != null) {
                webPreview.stopLoading();
                webPreview.destroy();
            }
        } catch (Throwable t) {
            ErrorLogger.logIgnored(t);
        }
        super.onDestroy();
    }

    private void initViews() {
        webPreview = findViewById(R.id.daw_preview);
        previewLoading = findViewById(R.id.daw_preview_loading);
        previewEmpty = findViewById(R.id.daw_preview_empty);
        previewError = findViewById(R.id.daw_preview_error);
        errorSub = findViewById(R.id.daw_error_sub);
        dimView = findViewById(R.id.daw_v_dim);
        paperView = findViewById(R.id.daw_v_paper);
        integrityView = findViewById(R.id.daw_v_integrity);
        statusView = findViewById(R.id.daw_status);
        shareView = findViewById(R.id.daw_share);
        retryView = findViewById(R.id.daw_status_retry);
        saveView = findViewById(R.id.daw_save_work);
        progressBar = findViewById(R.id.daw_progress);
        routeTabs[0] = findViewById(R.id.daw_route_long);
        routeTabs[1] = findViewById(R.id.daw_route_pages);
        routeTabs[2] = findViewById(R.id.daw_route_square);
        routeTabs[3] = findViewById(R.id.daw_route_print);
        // Icon shown on the empty pane.
        IconResolver.apply((ImageView) findViewById(R.id.daw_empty_icon), "tool_doc_download", null);
    }

    private void bindActions() {
        // Back, edit, adjust and the empty-state action all just close this screen.
        findViewById(R.id.daw_back).setOnClickListener(v -> finish());
        findViewById(R.id.daw_nav_edit).setOnClickListener(v -> finish());
        findViewById(R.id.daw_adjust).setOnClickListener(v -> finish());
        findViewById(R.id.daw_empty_action).setOnClickListener(v -> finish());
        bindRouteClick(0);
        bindRouteClick(1);
        bindRouteClick(2);
        bindRouteClick(3);
        // The error-pane retry reloads the preview; the status retry goes through onRetry, which
        // may rerun an export instead.
        findViewById(R.id.daw_error_retry).setOnClickListener(v -> loadPreview());
        retryView.setOnClickListener(v -> onRetry());
        shareView.setOnClickListener(v -> shareWork());
        saveView.setOnClickListener(v -> saveWork());
    }

    private void bindRouteClick(final int index) {
        // The index is captured per button so each tab exports its own route.
        routeTabs[index].setOnClickListener(v -> exportRoute(index));
    }

    private void readIntent() {
        Intent intent = getIntent();
        title = intent == null ? null : intent.getStringExtra(EXTRA_TITLE);
        String artworkHtml = intent == null ? null : intent.getStringExtra(EXTRA_ARTWORK_HTML);
        String pageUrl = intent == null ? null : intent.getStringExtra(EXTRA_URL);
        // The material id and scene are used only when neither inline HTML nor a URL was given.
        if (isBlank(artworkHtml) && isBlank(pageUrl)) {
            String materialId = intent == null ? null : intent.getStringExtra(EXTRA_MATERIAL_ID);
            String scene = intent == null ? null : intent.getStringExtra(EXTRA_SCENE);
            if (!isBlank(materialId) && !isBlank(scene)) {
                // For example, materialId " 42 ", scene "quiz" and style query "a=b" give base URL
                // + "api/ai/scene_html/42/quiz?a=b"; an empty query adds no "?".
                String query = DocStyle.fromPreferences(this).toQueryString();
                pageUrl = AiGateway.getBaseUrl() + "api/ai/scene_html/"
                        + materialId.trim() + "/" + scene.trim()
                        + (isBlank(query) ? "" : ("?" + query));
            }
        }
        // Inline HTML wins over a URL; if both are blank content stays null and onCreate shows the
        // empty pane.
        content = !isBlank(artworkHtml) ? artworkHtml.trim() : (!isBlank(pageUrl) ? pageUrl.trim() : null);
    }

    private void loadPreview() {
        if (isBlank(content)) {
            showPane(1);
            return;
        }
        // Flags are reset before each load so a retry after an error can reach the page pane
        // again.
        showPane(0);
        failed = false;
        loaded = false;
        WebSettings settings = webPreview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webPreview.setBackgroundColor(Color.WHITE);
        // A fresh client is set on every load, so callbacks from an earlier load are replaced.
        webPreview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page-finished callback can still fire after an error; this check keeps the
                // error pane visible.
                if (failed) {
                    return;
                }
                loaded = true;
                showPane(3);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors from sub-resources such as images or scripts are ignored; only main-frame
                // failures show the error pane.
                if (request != null && !request.isForMainFrame()) {
                    return;
                }
                showError(error == null ? "" : String.valueOf(error.getDescription()));
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request != null && !request.isForMainFrame()) {
                    return;
                }
                // HTTP failures show only the status code, e.g. "404", as the message.
                showError(response == null ? "" : String.valueOf(response.getStatusCode()));
            }
        });
        // Any value containing "://" is loaded as a URL; anything else is rendered as inline HTML
        // with no base URL.
        if (isUrl(content)) {
            webPreview.loadUrl(content);
        } else {
            webPreview.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
    }

    private void showError(String message) {
        // Clearing loaded makes a later status retry reload the preview rather than rerun an
        // export.
        failed = true;
        loaded = false;
        errorSub.setText(getString(R.string.daw_error_fmt,
                isBlank(message) ? getString(R.string.daw_error_unknown) : message));
        showPane(2);
    }

    /**
     * Panes: 0 loading, 1 empty, 2 error, 3 page; exactly one is shown.
     */
    private void showPane(int pane) {
        previewLoading.setVisibility(pane == 0 ? View.VISIBLE : View.GONE);
        previewEmpty.setVisibility(pane == 1 ? View.VISIBLE : View.GONE);
        previewError.setVisibility(pane == 2 ? View.VISIBLE : View.GONE);
        // The WebView is made INVISIBLE rather than GONE, so it keeps its layout size while
        // loading behind the other panes.
        webPreview.setVisibility(pane == 3 ? View.VISIBLE : View.INVISIBLE);
    }

    private void resetInfo() {
        dimView.setText(getString(R.string.daw_value_none));
        integrityView.setText(getString(R.string.daw_value_none));
        // Save stays disabled until showResult gets a result that has a file.
        saveView.setEnabled(false);
        saveView.setAlpha(0.4f);
    }

    private void highlightRoute(int index) {
        for (int i = 0; i < routeTabs.length; i++) {
            // Null entries are skipped, so a layout missing one tab does not break highlighting.
            if (routeTabs[i] == null) {
                continue;
            }
            boolean active = i == index;
            routeTabs[i].setBackgroundResource(active
                    ? R.drawable.bg_btn_brand_solid_v2
                    : R.drawable.bg_btn_shadow_ghost_sm_selector_v2);
            routeTabs[i].setTextColor(ContextCompat.getColor(this,
                    active ? R.color.color_bg : R.color.color_text_sub));
        }
    }

    private void setControlsEnabled(boolean enabled) {
        for (int i = 0; i < routeTabs.length; i++) {
            if (routeTabs[i] == null) {
                continue;
            }
            routeTabs[i].setEnabled(enabled);
            routeTabs[i].setAlpha(enabled ? 1f : 0.4f);
        }
    }

    /**
     * Hides share and retry and disables the route tabs until stopProgress runs.
     */
    private void startProgress() {
        working = true;
        startTime = System.currentTimeMillis();
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        shareView.setVisibility(View.GONE);
        retryView.setVisibility(View.GONE);
        setControlsEnabled(false);
        statusView.setText(getString(R.string.daw_working, 0));
        progressTicker = new Runnable() {
            @Override
            public void run() {
                if (!working) {
                    return;
                }
                long elapsed = System.currentTimeMillis() - startTime;
                // The percentage is elapsed time over six seconds, capped at 95 so the bar never
                // looks finished before the result arrives; e.g. 3000 ms gives 50, and 5700 ms or
                // more gives 95.
                int value = (int) Math.min(95L, elapsed * 100L / 6000L);
                progressBar.setProgress(value);
                statusView.setText(getString(R.string.daw_working, value));
                // Reschedules itself every 250 ms until stopProgress clears working and removes
                // the callback.
                handler.postDelayed(progressTicker, 250L);
            }
        };
        handler.postDelayed(progressTicker, 250L);
    }

    /**
     * Share and retry visibility are not restored here; showResult or showFailure set them
     * afterward.
     */
    private void stopProgress() {
        working = false;
        if (progressTicker != null) {
            handler.removeCallbacks(progressTicker);
            progressTicker = null;
        }
        progressBar.setVisibility(View.GONE);
        setControlsEnabled(true);
    }

    private void exportRoute(int route) {
        // Ignores taps while an export is pending; the tabs are also disabled then.
        if (working) {
            return;
        }
        if (isBlank(content)) {
            showPane(1);
            return;
        }
        // The chosen route is stored for onRetry and for the kind label in saveWork.
        routeIndex = route;
        highlightRoute(route);
        String safeTitle = isBlank(title) ? getString(R.string.daw_title) : title.trim();
        DocArtworkExport.ExportResult instant;
        DocArtworkExport.Callback callback = new DocArtworkExport.Callback() {
            @Override
            public void onDone(DocArtworkExport.ExportResult value) {
                showResult(value);
            }
        };
        // Route 0 and any unmatched index fall through to the long-image export.
        if (route == 1) {
            instant = DocArtworkExport.exportPagesUrl(this, content, safeTitle, 0, callback);
        } else if (route == 2) {
            instant = DocArtworkExport.exportSquareUrl(this, content, safeTitle, callback);
        } else if (route == 3) {
            instant = DocArtworkExport.printUrl(this, content, safeTitle, callback);
        } else {
            instant = DocArtworkExport.exportLongUrl(this, content, safeTitle, callback);
        }
        // A non-null return means the export finished synchronously, so no progress bar is
        // started; otherwise the callback delivers the result later.
        if (instant != null) {
            showResult(instant);
            return;
        }
        startProgress();
    }

    private void showResult(DocArtworkExport.ExportResult value) {
        // Progress is stopped on every path, including synchronous results where it never started.
        stopProgress();
        if (value == null) {
            showFailure(getString(R.string.daw_fail_unknown));
            return;
        }
        if (!value.success) {
            showFailure(value.message);
            return;
        }
        result = value;
        // The summary is preferred for the dimension line, with the message as fallback.
        dimView.setText(isBlank(value.summary) ? value.message : value.summary);
        if (value.filePath == null) {
            integrityView.setText(getString(R.string.daw_value_none));
        } else {
            // At least one page is shown, e.g. a pageCount of 0 is shown as 1; the same count
            // fills both format arguments.
            int pages = Math.max(1, value.pageCount);
            integrityView.setText(getString(R.string.daw_integrity_fmt, pages, pages));
        }
        statusView.setText(getString(R.string.daw_ok));
        // Share and save are available only when the export produced a file.
        shareView.setVisibility(value.filePath == null ? View.GONE : View.VISIBLE);
        retryView.setVisibility(View.GONE);
        saveView.setEnabled(value.filePath != null);
        saveView.setAlpha(value.filePath == null ? 0.4f : 1f);
        Toast.makeText(this, getString(R.string.daw_ok_toast_fmt, value.message,
                isBlank(value.summary) ? "" : value.summary), Toast.LENGTH_LONG).show();
    }

    private void showFailure(String message) {
        statusView.setText(getString(R.string.daw_fail_fmt,
                isBlank(message) ? getString(R.string.daw_error_unknown) : message));
        shareView.setVisibility(View.GONE);
        retryView.setVisibility(View.VISIBLE);
    }

    private void onRetry() {
        // If the preview never loaded, retry reloads it; otherwise it reruns the last chosen
        // route.
        retryView.setVisibility(View.GONE);
        if (!loaded) {
            loadPreview();
            return;
        }
        exportRoute(routeIndex);
    }

    private void shareWork() {
        if (result == null || result.filePath == null) {
            showToast(getString(R.string.daw_share_fail));
            return;
        }
        Bitmap bitmap = null;
        try {
            // The full-size decode may run out of memory or return null for a bad file; either way
            // a second try follows.
            bitmap = BitmapFactory.decodeFile(result.filePath);
        } catch (OutOfMemoryError e) {
            ErrorLogger.logIgnored(e);
        }
        if (bitmap == null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 halves width and height, using about a quarter of the memory.
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(result.filePath, options);
            } catch (Throwable t) {
                ErrorLogger.logIgnored(t);
            }
        }
        if (bitmap == null) {
            showToast(getString(R.string.daw_share_fail));
            return;
        }
        String shareTitle = isBlank(title) ? getString(R.string.daw_title) : title.trim();
        ShareCenter.shareImage(this, bitmap, shareTitle, "doc_artwork", "doc_artwork");
    }

    private void saveWork() {
        if (result == null || result.filePath == null) {
            showToast(getString(R.string.daw_save_none));
            return;
        }
        try {
            // The kind label follows the last tapped route: 1 pages, 2 square, 3 print, anything
            // else long.
            String kind = routeIndex == 3 ? "print" : routeIndex == 1 ? "pages" : routeIndex == 2 ? "square" : "long";
            String saveTitle = isBlank(title) ? getString(R.string.daw_title) : title.trim();
            // Any failure while saving is logged and reported with a toast rather than thrown.
            ArtRepository.saveArtwork(this, saveTitle, kind, result.filePath,
                    result.width, result.height, result.pageCount);
            showToast(getString(R.string.daw_saved));
        } catch (Throwable t) {
            ErrorLogger.logIgnored(t);
            showToast(getString(R.string.daw_save_fail));
        }
    }

    private void showPaperInfo() {
        try {
            // Shows the paper and density names from the saved document style; if reading it
            // fails, the placeholder value is shown instead.
            DocStyle style = DocStyle.fromPreferences(this);
            paperView.setText(getString(R.string.daw_paper_fmt,
                    DocStyle.PaperStyle.getPaperName(this, style.paper),
                    DocStyle.DensityStyle.getDensityName(this, style.density)));
        } catch (Throwable t) {
            ErrorLogger.logIgnored(t);
            paperView.setText(getString(R.string.daw_value_none));
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private boolean isUrl(String value) {
        // A value is treated as a URL if it contains "://" anywhere.
        return value.startsWith("http://") || value.startsWith("https://") || value.contains("://");
    }

    private boolean isBlank(String value) {
        // Whitespace-only strings count as blank, as does null.
        return value == null || value.trim().isEmpty();
    }
}
