package cn.pribetra.app.system.activity.learn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import cn.pribetra.app.R;
import cn.pribetra.app.share.ShareCenter;
import cn.pribetra.app.uilts.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 文档成品导出引擎：把一份 HTML 文档（远端 URL 或内联 HTML 文本）渲染成成品图，或交给系统打印。
 *
 * <p>管线：</p>
 * <pre>
 *   [WebView 渲染 HTML] → [测高定容] → [截图 Bitmap] → 后处理（缩放 / 分页 / 方图裁剪） → [PNG]
 * </pre>
 *
 * <p>四种导出种类（{@link ExportKind}），差别只在"渲染后怎么处理"：</p>
 * <ul>
 *   <li>{@link ExportKind#LONG} —— 长图：整页缩放到排版宽后截一张 PNG。</li>
 *   <li>{@link ExportKind#PAGES} —— 分页长图：按配置页高切片，每页独立 PNG。</li>
 *   <li>{@link ExportKind#SQUARE} —— 方图：整页中心裁成可配边长的正方形 PNG。</li>
 *   <li>{@link ExportKind#PRINT} —— 打印版：走 PrintManager → PrintDocumentAdapter 打开系统打印面板。</li>
 * </ul>
 *
 * <p>两类输入：</p>
 * <ul>
 *   <li>{@link #exportLongUrl} / {@link #exportPagesUrl} / {@link #exportPagesUrlSilent} /
 *       {@link #exportSquareUrl} / {@link #printUrl}：传入 {@code source}；以 {@code http://}、
 *       {@code https://} 或其他 {@code scheme://} 开头的当 URL（{@link WebView#loadUrl}），其余当内联 HTML
 *       （{@link WebView#loadDataWithBaseURL}）。</li>
 *   <li>{@link #exportLongShot} / {@link #exportPagesShot} / {@link #exportSquareShot}：
 *       调用方已有渲染好的 {@link Bitmap}，跳过 WebView 直接后处理。PRINT 没有 bitmap 版。</li>
 * </ul>
 *
 * <p>WebView 挂到 activity 的 {@code android.R.id.content} 上渲染，结束后剥离并 destroy。
 * 截图做空白检测：抽样像素算墨色占比，{@code ratio < 0.005} 视为渲染未完成，900ms 后重试，
 * 最多重试 2 次，仍为空白则报错。</p>
 */
public final class DocArtworkExport {

  private static final String TAG = "DocArtworkExport";

  /**
   * 导出结果回调。
   *
   * <p>异步结果统一 post 到主线程回调；入口的同步失败直接作为返回值给出，不走回调。</p>
   */
  public interface Callback {
    /**
     * 一次导出的最终结果（成功或具名失败）。
     *
     * @param result 导出结果,{@link ExportResult#success} 区分成败
     */
    void onDone(ExportResult result);
  }

  /**
   * 导出种类。
   *
   * <ul>
   *   <li>{@link #LONG} —— 长图，整页截一张 PNG。</li>
   *   <li>{@link #PAGES} —— 分页长图，按页高切片，每页独立 PNG。</li>
   *   <li>{@link #SQUARE} —— 方图，整页中心裁正方形 PNG。</li>
   *   <li>{@link #PRINT} —— 打印版，走 PrintManager → PrintDocumentAdapter 进系统打印面板。</li>
   * </ul>
   */
  public enum ExportKind {
    LONG,
    PAGES,
    SQUARE,
    PRINT
  }

  /**
   * 导出结果（不可变值对象）。
   *
   * <p>成功态才真正写了文件（{@link #filePath}），PRINT 成功态是打开了系统打印面板（{@link #filePath}
   * 为 null，{@link #pageCount} 为 1）。失败态除 {@link #message} 外，路径与摘要为 null，数值为 0。</p>
   */
  @SuppressWarnings("unused")
  public static final class ExportResult {

    /** 是否成功（true 则文件已落盘 / 系统打印面板已打开）。 */
    public final boolean success;
    /** 面向用户的结果文案。 */
    public final String message;
    /**
     * 成片的绝对路径；PRINT 或失败时为 null。
     *
     * <p>PAGES 时是第一页路径;全部页文件用 {@link #listPageFiles(ExportResult)} 取。</p>
     */
    public final String filePath;
    /** 尺寸摘要文案；失败时为 null。 */
    public final String summary;
    /** 成片像素宽；PRINT 或失败时为 0。 */
    public final int width;
    /** 成片像素高；PRINT 或失败时为 0。 */
    public final int height;
    /**
     * 成片页数；长图 / 方图 = 1，PAGES = 实际切片页数，PRINT = 1，失败 = 0。
     *
     * <p>PAGES 的成片文件名以 {@code _p1.png} … {@code _pN.png} 连号结尾。</p>
     */
    public final int pageCount;

    private ExportResult(boolean success, String message, String filePath, String summary,
        int width, int height, int pageCount) {
      this.success = success;
      this.message = message;
      this.filePath = filePath;
      this.summary = summary;
      this.width = width;
      this.height = height;
      this.pageCount = pageCount;
    }

    /**
     * 失败结果。
     *
     * @param message 面向用户的失败文案
     * @return 失败态 ExportResult
     */
    static ExportResult failure(String message) {
      return new ExportResult(false, message, null, null, 0, 0, 0);
    }

    /**
     * 成功结果。
     *
     * @param message  面向用户的成功文案
     * @param summary  尺寸摘要文案
     * @param path     成片第一页绝对路径
     * @param w        成片像素宽
     * @param h        成片像素高
     * @param pages    成片总页数
     * @return 成功态 ExportResult
     */
    static ExportResult success(String message, String summary, String path, int w, int h,
        int pages) {
      return new ExportResult(true, message, path, summary, w, h, pages);
    }
  }

  /**
   * 后处理产物：结果 + 成品位图（SQUARE 为裁出的方图，PAGES 为第一页，LONG 为缩放后的整图）。
   */
  private static final class RenderOutput {
    final ExportResult result;
    final Bitmap bitmap;

    RenderOutput(ExportResult result, Bitmap bitmap) {
      this.result = result;
      this.bitmap = bitmap;
    }
  }

  //  —— 主/后台线程分工 ——
  //
  //  WebView 的创建、加载、测高、截图与打印都在主线程；缩放、切片与 PNG 落盘在具名线程
  //  doc-artwork-export 上做，做完 post 回主线程收尾并回调。

  /** 主线程 Handler——WebView 生命周期、延时任务、结果收尾回调都在这条线程跑。 */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * 读排版宽度配置。
   *
   * @param context 调用方上下文
   * @return 排版宽度（px），缺省 1080
   */
  private static int readMaxWidth(Context context) {
    return Math.max(readConfigInt(context, "doc_export_long_w", 1080), 1);
  }

  /**
   * 注入脚本取页面高度，结果交 {@link #onMeasured} 定容。
   *
   * <p>取 body 与 documentElement 的 scrollHeight 较大值，以字符串返回。</p>
   *
   * @param task 本轮导出会话
   */
  private static void measureContentHeight(final ExportTask task) {
    final WebView view = task.webView;
    if (view == null || task.finished) {
      return;
    }
    // The body can still be null early in parsing, and any script error returns '0'. onMeasured
    // treats 0 as unknown height and falls back to the screen height.
    final String js = "(function(){try{var b=document.body,d=document.documentElement;"
        + "return String(Math.max(b?b.scrollHeight:0,d?d.scrollHeight:0));}catch(e){return '0';}})()";
    // evaluateJavascript delivers the result JSON-encoded, so the number arrives wrapped in
    // quotes; onMeasured strips them before parsing.
    view.evaluateJavascript(js, value -> {
      // 值回调在主线程。
      onMeasured(task, view, value);
    });
  }

  /**
   * 一次导出的会话对象。
   *
   * <ul>
   *   <li>{@link #activity} —— 入口传入的 Activity。</li>
   *   <li>{@link #kind} / {@link #source} / {@link #title} / {@link #pages} —— 入口参数。</li>
   *   <li>{@link #webView} / {@link #container} / {@link #bitmap} —— 渲染过程中的视图与截图。</li>
   *   <li>{@link #callback} / {@link #finished} —— 回调与是否已收口（只收口一次）。</li>
   *   <li>{@link #retryCount} —— 截图重试次数。</li>
   *   <li>{@link #timeoutTask} —— 20 秒硬超时任务，收口时移除。</li>
   * </ul>
   */
  static final class ExportTask {

    final Activity activity;
    final String source;
    final String title;
    final ExportKind kind;
    final int pages;
    final Callback callback;

    /** 为 true 时成品位图在回调前交给 {@link ShareCenter}，否则直接回收。 */
    final boolean share;

    WebView webView;
    ViewGroup container;
    Bitmap bitmap;
    int retryCount;
    Runnable timeoutTask;
    /**
     * volatile because finishExport can set this from the doc-artwork-export thread while the
     * main-thread steps read it to bail out.
     */
    volatile boolean finished;

    ExportTask(Activity activity, String source, String title, ExportKind kind, int pages,
        Callback callback) {
      this(activity, source, title, kind, pages, callback, true);
    }

    ExportTask(Activity activity, String source, String title, ExportKind kind, int pages,
        Callback callback, boolean share) {
      this.activity = activity;
      this.source = source;
      this.title = title;
      this.kind = kind;
      this.pages = pages;
      this.callback = callback;
      this.share = share;
    }
  }

  //  ————————— 对外入口：URL / 内联 HTML —————————

  /**
   * 导出长图。
   *
   * @param activity 当前 Activity
   * @param source   渲染输入：URL 或内联 HTML
   * @param title    文件名前缀（过滤非法字符，≤20）
   * @param callback 导出结果回调，不可为 null
   * @return 同步失败结果；已开始异步导出或入参为 null 时返回 null
   */
  public static ExportResult exportLongUrl(Activity activity, String source, String title,
      Callback callback) {
    return startExport(activity, source, title, ExportKind.LONG, 0, callback);
  }

  /**
   * 导出分页长图。
   *
   * @param activity 当前 Activity
   * @param source   渲染输入：URL 或内联 HTML
   * @param title    文件名前缀（过滤非法字符，≤20）
   * @param pages    期望页数；&gt;0 时每页高度至少能让内容在这些页内切完
   * @param callback 导出结果回调，不可为 null
   * @return 同步失败结果；已开始异步导出或入参为 null 时返回 null
   */
  public static ExportResult exportPagesUrl(Activity activity, String source, String title,
      int pages, Callback callback) {
    return startExport(activity, source, title, ExportKind.PAGES, pages, callback);
  }

  /**
   * 导出分页长图，成品位图不交给 {@link ShareCenter}（share=false）。
   *
   * @param activity 当前 Activity
   * @param source   渲染输入：URL 或内联 HTML
   * @param title    文件名前缀（过滤非法字符，≤20）
   * @param pages    期望页数
   * @param callback 导出结果回调，不可为 null
   * @return 同步失败结果；已开始异步导出或入参为 null 时返回 null
   */
  public static ExportResult exportPagesUrlSilent(Activity activity, String source, String title,
      int pages, Callback callback) {
    return startExportChecked(activity, source, title, ExportKind.PAGES, pages, callback, false);
  }

  /**
   * 导出方形图。
   *
   * @param activity 当前 Activity
   * @param source   渲染输入：URL 或内联 HTML
   * @param title    文件名前缀（过滤非法字符，≤20）
   * @param callback 导出结果回调，不可为 null
   * @return 同步失败结果；已开始异步导出或入参为 null 时返回 null
   */
  public static ExportResult exportSquareUrl(Activity activity, String source, String title,
      Callback callback) {
    return startExport(activity, source, title, ExportKind.SQUARE, 0, callback);
  }

  /**
   * 调起打印版：WebView 渲染 → createPrintDocumentAdapter → PrintManager.print → 系统面板。
   *
   * @param activity 当前 Activity
   * @param source   渲染输入：URL 或内联 HTML
   * @param title    打印 job 名；为空时用默认词条
   * @param callback 导出结果回调，不可为 null
   * @return 同步失败结果；已开始异步导出或入参为 null 时返回 null
   */
  public static ExportResult printUrl(Activity activity, String source, String title,
      Callback callback) {
    return startExport(activity, source, title, ExportKind.PRINT, 0, callback);
  }

  //  ————————— 对外入口：已渲染好的 Bitmap —————————

  /**
   * 由位图导出长图。
   *
   * @param activity 当前 Activity
   * @param bitmap   渲染好的 Bitmap
   * @param title    文件名前缀（过滤非法字符，≤20）
   * @param callback 导出结果回调，不可为 null
   * @return 同步失败结果；已开始异步导出或入参为 null 时返回 null
   */
  public static ExportResult exportLongShot(Activity activity, Bitmap bitmap, String title,
      Callback callback) {
    return exportFromShot(activity, bitmap, title, ExportKind.LONG, 0, callback);
  }

  /**
   * 由位图导出分页长图。
   *
   * @param activity 当前 Activity
   * @param bitmap   渲染好的 Bitmap
   * @param title    文件名前缀
   * @param pages    期望页数
   * @param callback 导出结果回调
   * @return 同步失败结果；已开始异步导出或入参为 null 时返回 null
   */
  public static ExportResult exportPagesShot(Activity activity, Bitmap bitmap, String title,
      int pages, Callback callback) {
    return exportFromShot(activity, bitmap, title, ExportKind.PAGES, pages, callback);
  }

  /**
   * 由位图导出方形图（中心裁剪）。
   *
   * @param activity 当前 Activity
   * @param bitmap   渲染好的 Bitmap
   * @param title    文件名前缀
   * @param callback 导出结果回调
   * @return 同步失败结果；已开始异步导出或入参为 null 时返回 null
   */
  public static ExportResult exportSquareShot(Activity activity, Bitmap bitmap, String title,
      Callback callback) {
    return exportFromShot(activity, bitmap, title, ExportKind.SQUARE, 0, callback);
  }

  //  ————————— 入口分发 —————————

  /**
   * URL 路径公共入口，share 默认 true。
   */
  private static ExportResult startExport(Activity activity, String source, String title,
      ExportKind kind, int pages, Callback callback) {
    return startExportChecked(activity, source, title, kind, pages, callback, true);
  }

  /**
   * URL 路径：校验入参，构建 ExportTask 并开始加载。
   *
   * @param activity 当前 Activity
   * @param source   渲染输入：URL 或内联 HTML
   * @param title    文件名前缀 / 打印 job 名
   * @param kind     导出种类
   * @param pages    期望页数（仅 PAGES 使用）
   * @param callback 导出结果回调
   * @param share    成品位图是否交给 {@link ShareCenter}
   * @return 同步失败结果；已开始异步导出或 activity/callback 为 null 时返回 null
   */
  private static ExportResult startExportChecked(Activity activity, String source, String title,
      ExportKind kind, int pages, Callback callback, boolean share) {
    // This returns null, the same value as a started export, and no callback will ever fire; only
    // the log tells the cases apart.
    if (activity == null || callback == null) {
      Log.e(TAG, "start: activity/callback 为空，无法导出（调用方必须给非空）");
      return null;
    }
    // Synchronous failures are returned here and never also delivered through the callback.
    if (source == null || source.trim().isEmpty()) {
      return ExportResult.failure(activity.getString(R.string.doc_export_err_no_url));
    }
    if (kind == ExportKind.PRINT && activity.getSystemService(android.content.Context.PRINT_SERVICE) == null) {
      return ExportResult.failure(activity.getString(R.string.doc_export_err_print_unavailable));
    }
    // Trimmed once here, so URL detection in loadPage sees no leading whitespace.
    ExportTask task = new ExportTask(activity, source.trim(), title, kind, pages, callback, share);
    // 构建 WebView → 页面加载完成 → 测内容高度 → 定容 → 截图 / 打印。
    buildAndLoad(task);
    return null;
  }

  /**
   * Bitmap 路径：校验入参后在后台线程后处理并落盘，结果经 {@link #finishExport} 回调。
   *
   * @param activity 当前 Activity
   * @param shot     渲染好的 Bitmap
   * @param title    文件名前缀
   * @param kind     导出种类（不支持 PRINT）
   * @param pages    期望页数（仅 PAGES 使用）
   * @param callback 导出结果回调
   * @return 同步失败结果；已开始异步导出或 activity/callback 为 null 时返回 null
   */
  private static ExportResult exportFromShot(Activity activity, Bitmap shot, String title,
      ExportKind kind, int pages, Callback callback) {
    if (activity == null || callback == null) {
      Log.e(TAG, "fromShot: activity/callback 为空，无法导出（调用方必须给非空）");
      return null;
    }
    if (kind == ExportKind.PRINT) {
      return ExportResult.failure(activity.getString(R.string.doc_export_err_print_needs_web));
    }
    if (shot == null || shot.isRecycled()) {
      return ExportResult.failure(activity.getString(R.string.doc_export_err_blank));
    }
    // This task has no source, WebView, container or timeout; finishExport copes with those being
    // null. The caller's bitmap is not recycled on this path.
    final ExportTask task = new ExportTask(activity, null, title, kind, pages, callback);
    new Thread(new Runnable() {
      @Override
      public void run() {
        Bitmap outBitmap = null;
        ExportResult result;
        try {
          RenderOutput output = buildOutput(task.activity, shot, kind, task.title, pages);
          result = output.result;
          outBitmap = output.bitmap;
        } catch (OutOfMemoryError oom) {
          Log.e(TAG, "fromShot OOM", oom);
          result = ExportResult.failure(task.activity.getString(R.string.doc_export_err_oom));
        } catch (Throwable t) {
          Log.e(TAG, "fromShot process fail", t);
          result = ExportResult.failure(
              task.activity.getString(R.string.doc_export_err_io, String.valueOf(t.getMessage())));
        }
        finishExport(task, result, outBitmap);
      }
    }, "doc-artwork-export").start();
    return null;
  }

  private static void buildAndLoad(final ExportTask task) {
    try {
      final WebView webView = new WebView(task.activity);
      // 软件层绘制，便于把内容画到 Bitmap 上。
      webView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
      WebSettings settings = webView.getSettings();
      settings.setJavaScriptEnabled(true);
      // 自适应视口。
      settings.setLoadWithOverviewMode(true);
      settings.setUseWideViewPort(true);
      // 白底。
      webView.setBackgroundColor(Color.WHITE);

      webView.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          // 延迟 400ms 再测高，等页面内容稳定。
          mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              measureContentHeight(task);
            }
          }, 400);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
          // 仅主框架错误算失败；子资源错误不影响导出。
          if (request == null || !request.isForMainFrame()) {
            return;
          }
          String desc = error == null ? "" : String.valueOf(error.getDescription());
          failWith(task, ExportResult.failure(
              task.activity.getString(R.string.doc_export_err_web, desc)));
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
          if (request == null || !request.isForMainFrame()) {
            return;
          }
          String status = errorResponse == null ? "" : String.valueOf(errorResponse.getStatusCode());
          failWith(task, ExportResult.failure(
              task.activity.getString(R.string.doc_export_err_http, status)));
        }
      });

      // 挂到 content view 上，WebView 才能正常布局与绘制。
      ViewGroup content = task.activity.findViewById(android.R.id.content);
      if (content == null) {
        failWith(task, ExportResult.failure(
            task.activity.getString(R.string.doc_export_err_engine, "content view 为空")));
        return;
      }
      ViewGroup holder = new FrameLayout(task.activity);
      // 宽固定为排版宽、高先给 1px；测到真实高度后由 onMeasured 再设定。
      ViewGroup.LayoutParams wrapParams = new FrameLayout.LayoutParams(readMaxWidth(task.activity), 1);
      holder.addView(webView, wrapParams);
      // The holder is 1px tall inside the activity content. It is attached only so the WebView
      // gets real layout and drawing passes.
      content.addView(holder, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, 1));

      // These are set before the timeout and the load, so every later failure path can detach and
      // destroy them.
      task.webView = webView;
      task.container = holder;

      // 20 秒硬超时。
      task.timeoutTask = new Runnable() {
        @Override
        public void run() {
          failWith(task, ExportResult.failure(
              task.activity.getString(R.string.doc_export_err_timeout)));
        }
      };
      // The single 20s budget covers load, the 400ms and 500ms settle delays, and up to two 900ms
      // capture retries.
      mainHandler.postDelayed(task.timeoutTask, 20000L);

      loadPage(task, webView);
    } catch (Throwable t) {
      Log.e(TAG, "buildAndLoad fail", t);
      failWith(task, ExportResult.failure(
          task.activity.getString(R.string.doc_export_err_engine, String.valueOf(t.getMessage()))));
    }
  }

  /**
   * 取到页面 CSS 高度后定容：换算成像素，超过配置上限则失败，否则把 WebView 高度设为内容高
   * （至少 320px），500ms 后截图或打印。
   *
   * @param task  本轮导出会话
   * @param view  渲染用的 WebView
   * @param value 脚本返回值（带引号的数字字符串）
   */
  private static void onMeasured(ExportTask task, WebView view, String value) {
    float cssHeight = 0.0F;
    try {
      // Example: the value "\"2400\"" becomes 2400.0. Unparsable text leaves 0, which triggers the
      // screen-height fallback.
      cssHeight = Float.parseFloat(value == null ? "0" : value.replace("\"", "").trim());
    } catch (Throwable ignore) {
    }
    float density = task.activity.getResources().getDisplayMetrics().density;
    int px;
    if (cssHeight > 0.0F) {
      // Example: css 2400 at density 3 gives 7200px, which is under the 16000 default. css 6000
      // gives 18000px and fails as too long.
      px = Math.round(density * cssHeight);
    } else {
      px = task.activity.getResources().getDisplayMetrics().heightPixels;
    }
    int maxH = readConfigInt(task.activity, "doc_export_max_h", 16000);
    if (px > maxH) {
      failWith(task, ExportResult.failure(
          task.activity.getString(R.string.doc_export_err_too_long, String.valueOf(maxH))));
      return;
    }
    // Very short pages are still rendered at least 320px tall.
    int height = Math.max(px, 320);
    ViewGroup.LayoutParams params = view.getLayoutParams();
    params.height = height;
    view.setLayoutParams(params);
    view.requestLayout();
    Log.i(TAG, "measure css=" + cssHeight + " px=" + height + " kind=" + task.kind);
    Runnable next;
    if (task.kind == ExportKind.PRINT) {
      next = new PrintTask(task);
    } else {
      next = new CaptureTask(task);
    }
    // The delay gives the relayout at the new height time to happen, so capture reads the final
    // getWidth/getHeight.
    mainHandler.postDelayed(next, 500L);
  }

  //  ————————— 长图 / 分页长图 / 方图：在定容后的 WebView 上截图 —————————

  static void capture(final ExportTask task) {
    if (task.finished) {
      return;
    }
    final WebView view = task.webView;
    if (view == null) {
      return;
    }
    try {
      // These fallbacks apply only if the view has not been laid out; createBitmap needs both
      // sides above 0.
      int w = view.getWidth() > 0 ? view.getWidth() : readMaxWidth(task.activity);
      int h = view.getHeight() > 0 ? view.getHeight() : 320;
      Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
      // Without this fill, transparent pixels read as RGB 0 and inkRatio would count them as ink.
      canvas.drawColor(Color.WHITE); // 先铺白底，防透明区域。
      view.draw(canvas);

      double ink = inkRatio(bmp);
      Log.i(TAG, String.format("ink=%.4f size=%dx%d try=%d kind=%s",
          ink, w, h, task.retryCount, task.kind));
      // 墨色占比 < 0.5% 视为近乎全白（渲染未完成），900ms 后重试，最多 2 次。
      if (ink < 0.005) {
        if (task.retryCount < 2) {
          task.retryCount++;
          bmp.recycle();
          mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              capture(task);
            }
          }, 900);
          return;
        }
        bmp.recycle();
        failWith(task, ExportResult.failure(
            task.activity.getString(R.string.doc_export_err_blank)));
        return;
      }
      // 后处理与落盘交给后台线程。
      task.bitmap = bmp;
      processAsync(task);
    } catch (OutOfMemoryError oom) {
      Log.e(TAG, "capture OOM", oom);
      failWith(task, ExportResult.failure(task.activity.getString(R.string.doc_export_err_oom)));
    } catch (Throwable t) {
      Log.e(TAG, "capture fail", t);
      // bmp is not recycled here because the failure may have happened before or during its
      // creation.
      if (task.retryCount < 2) {
        task.retryCount++;
        mainHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            capture(task);
          }
        }, 900);
        return;
      }
      failWith(task, ExportResult.failure(
          task.activity.getString(R.string.doc_export_err_capture, String.valueOf(t.getMessage()))));
    }
  }

  //  ————————— 配置读取 —————————

  /**
   * 读整型配置。
   *
   * @param context    上下文
   * @param key        配置键
   * @param fallback   未配置、非正或读取失败时用的值
   * @return 配置值（&gt;0），否则兜底值
   */
  private static int readConfigInt(Context context, String key, int fallback) {
    try {
      // Zero or negative stored values also fall back, so a config can never set 0.
      int value = AppPreferences.getInstance().getIntOrDefault(key, fallback);
      return value > 0 ? value : fallback;
    } catch (Throwable t) {
      Log.w(TAG, "读配置 " + key + " 失败，用兜底 " + fallback + "：" + t);
      return fallback;
    }
  }

  //  ————————— 后台线程：后处理与落盘 —————————

  /**
   * URL 路径截图后的后台处理：生成成品、回收截图原图、回主线程收口。
   *
   * @param task 本轮导出会话（{@link ExportTask#bitmap} 为截图）
   */
  private static void processAsync(final ExportTask task) {
    // Copied into finals because the worker thread reads them after this method returns.
    final Bitmap shot = task.bitmap;
    final ExportKind kind = task.kind;
    final String title = task.title;
    final int pages = task.pages;
    new Thread(new Runnable() {
      @Override
      public void run() {
        Bitmap outBitmap = null;
        ExportResult result;
        try {
          RenderOutput output = buildOutput(task.activity, shot, kind, title, pages);
          result = output.result;
          outBitmap = output.bitmap;
        } catch (OutOfMemoryError oom) {
          Log.e(TAG, "process OOM", oom);
          result = ExportResult.failure(task.activity.getString(R.string.doc_export_err_oom));
        } catch (Throwable t) {
          Log.e(TAG, "process fail", t);
          result = ExportResult.failure(
              task.activity.getString(R.string.doc_export_err_io, String.valueOf(t.getMessage())));
        }
        // 截图原图不是成品位图本身时，落盘后即可回收。
        if (shot != null && !shot.isRecycled() && shot != outBitmap) {
          shot.recycle();
        }
        finishExport(task, result, outBitmap);
      }
    }, "doc-artwork-export").start();
  }

  /**
   * 把整页 Bitmap 缩放到排版宽后按种类处理并落盘到导出目录。
   *
   * <ul>
   *   <li><b>SQUARE</b>：中心裁成正方形，边长 = {@code doc_export_square} 配置（缺省 1080）。</li>
   *   <li><b>PAGES</b>：按 {@code doc_export_a4_h} 配置页高（缺省 1528）切片，末页补白到同高。</li>
   *   <li>其余（LONG）：整张落盘。</li>
   * </ul>
   *
   * @param activity 取导出目录与文案用
   * @param src      整页 Bitmap
   * @param kind     处理种类
   * @param title    文件名前缀
   * @param pages    期望页数（仅 PAGES 使用）
   * @return 成功结果与成品位图
   */
  private static RenderOutput buildOutput(Activity activity, Bitmap src, ExportKind kind,
      String title, int pages) throws Throwable {
    int maxW = readMaxWidth(activity);
    // base may be src itself when the width already matches. Every branch below must check this
    // before recycling.
    Bitmap base = scaleToWidth(src, maxW);
    int w = base.getWidth();
    int h = base.getHeight();

    // One timestamp for the whole export, so all pages share a `<safe>_<stamp>_p` prefix that
    // listPageFiles relies on.
    long stamp = System.currentTimeMillis();
    String safeTitle = sanitizeName(title);
    File dir = exportDir(activity);

    if (kind == ExportKind.SQUARE) {
      int side = readConfigInt(activity, "doc_export_square", 1080);
      side = Math.max(side, 1);
      Bitmap square = cropSquare(base, side);
      File out = new File(dir, safeTitle + "_square_" + stamp + ".png");
      writePng(square, out);
      String summary = activity.getString(R.string.doc_export_reading, square.getWidth(), square.getHeight(),
              1);
      if (base != src) {
        base.recycle();
      }
      return new RenderOutput(ExportResult.success(activity.getString(R.string.doc_export_ok_square),
          summary, out.getAbsolutePath(), square.getWidth(), square.getHeight(), 1), square);
    }

    if (kind == ExportKind.PAGES) {
      // 每页高度取配置页高。
      int pageH = Math.max(readConfigInt(activity, "doc_export_a4_h", 1528), 1);
      // 指定了页数时，页高至少要让内容在这些页内切完。
      if (pages > 0) {
        // Example: h=5000 and pages=2 give ceil(2500), so pageH=2500 and there are 2 pages. With
        // pages=5, ceil(1000) is below 1528, so pageH stays 1528 and only 4 pages come out.
        pageH = Math.max(pageH, (int) Math.ceil((double) h / pages));
      }
      // pageH is at least ceil(h/pages), so pageCount can only equal or fall short of the
      // requested count, never exceed it.
      int pageCount = Math.max(1, (int) Math.ceil((double) h / pageH));
      String first = dir.getAbsolutePath();
      Bitmap firstBmp = null;
      for (int i = 0; i < pageCount; i++) {
        int y = i * pageH;
        // Example: h=5000 and pageH=1528 give y = 0, 1528, 3056, 4584. The last slice is 416px and
        // is padded to 1528.
        int ch = Math.min(pageH, h - y);
        Bitmap piece = Bitmap.createBitmap(base, 0, y, w, ch);
        // 末页高度不足 pageH 时补白到 pageH，保证每页尺寸一致。
        Bitmap normalized = (ch == pageH) ? piece : padToHeight(piece, w, pageH);
        if (normalized != piece) {
          piece.recycle();
        }
        File out = new File(dir, safeTitle + "_" + stamp + "_p" + (i + 1) + ".png");
        writePng(normalized, out);
        // Only page 1 stays alive as the output bitmap; later pages are recycled right after
        // writing.
        if (i == 0) {
          first = out.getAbsolutePath();
          firstBmp = normalized;
        } else {
          normalized.recycle();
        }
      }
      // pageH is reported as the height because every page, including the padded last one, has
      // that size.
      String summary = activity.getString(R.string.doc_export_reading, w, pageH, pageCount);
      String okMsg = (pages > 0 && pageCount != pages)
          ? activity.getString(R.string.doc_export_ok_pages_less, pages, pageCount)
          : activity.getString(R.string.doc_export_ok_pages, pageCount);
      return new RenderOutput(ExportResult.success(okMsg, summary, first, w, pageH, pageCount),
          firstBmp);
    }

    // LONG：整张落盘。
    File out = new File(dir, safeTitle + "_long_" + stamp + ".png");
    writePng(base, out);
    String summary = activity.getString(R.string.doc_export_reading, w, h, 1);
    return new RenderOutput(ExportResult.success(activity.getString(R.string.doc_export_ok_long), summary,
        out.getAbsolutePath(), w, h, 1), base);
  }

  //  ————————— PRINT 路径：定容完成后调打印 —————————

  /**
   * 把定容后的 WebView 交给系统打印（A4、单色、无边距）。
   *
   * <p>打印面板打开即回调成功；WebView 视图在 adapter 的 onFinish 或 10 分钟兜底时清理，
   * 只清理一次。</p>
   */
  static void print(final ExportTask task) {
    if (task.finished) {
      return;
    }
    final WebView webView = task.webView;
    final ViewGroup container = task.container;
    if (webView == null) {
      return;
    }
    try {
      PrintManager pm = (PrintManager) task.activity.getSystemService(android.content.Context.PRINT_SERVICE);
      if (pm == null) {
        failWith(task, ExportResult.failure(
            task.activity.getString(R.string.doc_export_err_print_unavailable)));
        return;
      }
      // A blank or whitespace-only title falls back to the default job name string.
      final String jobName = task.title != null && !task.title.trim().isEmpty()
          ? task.title.trim() : task.activity.getString(R.string.doc_export_print_job);
      final PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);

      // 剥视图 + destroy 只做一次：onFinish 与兜底定时任务谁先到谁做。
      final boolean[] cleaned = new boolean[] { false };
      final Runnable cleanup = new Runnable() {
        @Override
        public void run() {
          if (cleaned[0]) {
            return;
          }
          cleaned[0] = true;
          releaseViews(container, webView);
        }
      };

      // 包一层 adapter，在 onFinish 时清理视图，其余回调原样转发。
      PrintDocumentAdapter wrapper = new PrintDocumentAdapter() {
        @Override
        public void onFinish() {
          try {
            adapter.onFinish();
          } catch (Throwable ignore) {
          }
          cleanup.run();
        }

        @Override
        public void onLayout(android.print.PrintAttributes oldAttr,
            android.print.PrintAttributes newAttr,
            android.os.CancellationSignal cancel,
            LayoutResultCallback cb, android.os.Bundle meta) {
          adapter.onLayout(oldAttr, newAttr, cancel, cb, meta);
        }

        @Override
        public void onStart() {
          try {
            adapter.onStart();
          } catch (Throwable ignore) {
          }
        }

        @Override
        public void onWrite(android.print.PageRange[] pages,
            android.os.ParcelFileDescriptor dest,
            android.os.CancellationSignal cancel,
            WriteResultCallback cb) {
          adapter.onWrite(pages, dest, cancel, cb);
        }
      };
      PrintAttributes attrs = new PrintAttributes.Builder()
          .setMediaSize(android.print.PrintAttributes.MediaSize.ISO_A4)
          .setColorMode(android.print.PrintAttributes.COLOR_MODE_MONOCHROME)
          .setMinMargins(android.print.PrintAttributes.Margins.NO_MARGINS)
          .build();
      pm.print(jobName, wrapper, attrs);
      // 兜底：onFinish 未回调时，10 分钟后强制清理视图。
      mainHandler.postDelayed(cleanup, 600_000L);
      Log.i(TAG, "print opened job=" + jobName + " A4 mono");
      // 面板已打开即算成功；视图由上面的 cleanup 清理。
      ExportResult okResult = ExportResult.success(task.activity.getString(R.string.doc_export_print_opened),
          task.activity.getString(R.string.doc_export_reading_a4), null, 0, 0, 1);
      // finish rather than finishExport, because the adapter still needs the attached WebView
      // after the panel opens.
      finish(task, okResult);
    } catch (Throwable t) {
      Log.e(TAG, "print fail", t);
      failWith(task, ExportResult.failure(
          task.activity.getString(R.string.doc_export_err_print, String.valueOf(t.getMessage()))));
    }
  }

  //  ————————— 辅助方法 —————————

  /**
   * 以 {@code http://}、{@code https://} 或其他 {@code scheme://} 开头的当 URL 走 {@link WebView#loadUrl}；
   * 其余当内联 HTML 走 {@link WebView#loadDataWithBaseURL}。
   *
   * @param task    本轮导出会话（带 source）
   * @param webView 目标 WebView
   */
  private static void loadPage(ExportTask task, WebView webView) {
    String source = task.source;
    // The leading "scheme://" test already covers both prefixes, so any scheme goes to loadUrl.
    // Inline HTML that contains "://" only later, such as in a link, is loaded as HTML.
    boolean isUrl = source.startsWith("http://") || source.startsWith("https://")
        || java.util.regex.Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*://").matcher(source).find();
    if (isUrl) {
      webView.loadUrl(source);
    } else {
      // A null base URL gives the inline HTML no origin to resolve relative paths against.
      webView.loadDataWithBaseURL(null, source, "text/html", "UTF-8", null);
    }
  }

  /**
   * 墨色占比：步进 6 抽样像素，统计亮度 &lt; 245 的比例。
   *
   * @param bmp 截图
   * @return 占比 ∈ [0,1]；无像素时为 0
   */
  private static double inkRatio(Bitmap bmp) {
    int total = 0;
    int ink = 0;
    int w = bmp.getWidth();
    int h = bmp.getHeight();
    // Example: a 1080×320 shot samples 180×54 = 9720 pixels.
    for (int y = 0; y < h; y += 6) {
      for (int x = 0; x < w; x += 6) {
        int c = bmp.getPixel(x, y);
        // These are integer Rec.601 luma weights; pure white gives 255, and anything under 245
        // counts as ink.
        int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
        if (lum < 245) {
          ink++;
        }
        total++;
      }
    }
    return total == 0 ? 0.0 : (double) ink / total;
  }

  /**
   * 文件名前缀：去首尾空白，只保留字母、数字、{@code _}、{@code -}，最多 20 个字符；为空时用 "doc"。
   *
   * @param name 原始名称
   * @return 安全文件名前缀
   */
  private static String sanitizeName(String name) {
    String base = name == null ? "" : name.trim();
    StringBuilder sb = new StringBuilder();
    // The 20-character limit counts kept characters. Characters other than letters, digits, '_'
    // and '-' are dropped rather than replaced; CJK letters count as letters.
    for (int i = 0; i < base.length() && sb.length() < 20; i++) {
      char ch = base.charAt(i);
      if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-') {
        sb.append(ch);
      }
    }
    return sb.length() == 0 ? "doc" : sb.toString();
  }

  /**
   * 从 {@code src} 中心取一块（宽高各不超过 {@code side}），原大画到 {@code side×side} 白底位图的中央。
   *
   * @param src  整页 Bitmap
   * @param side 目标边长（px）
   * @return 边长 side 的 ARGB_8888 位图
   */
  private static Bitmap cropSquare(Bitmap src, int side) {
    int w = src.getWidth();
    int h = src.getHeight();
    Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
    android.graphics.Canvas canvas = new android.graphics.Canvas(out);
    canvas.drawColor(Color.WHITE); // 先铺白底。
    int srcW = Math.min(w, side);
    int srcH = Math.min(h, side);
    // Example: base 1080×4000 with side 1080 takes rows 1460–2540 with no border. A base of
    // 800×600 is kept whole and drawn at (140,240) with a white margin.
    int srcX = (w - srcW) / 2;
    int srcY = (h - srcH) / 2;
    Rect srcRect = new Rect(Math.max(0, srcX), Math.max(0, srcY),
        Math.max(0, srcX) + srcW, Math.max(0, srcY) + srcH);
    int dstX = (side - srcW) / 2;
    int dstY = (side - srcH) / 2;
    Rect dstRect = new Rect(dstX, dstY, dstX + srcW, dstY + srcH);
    canvas.drawBitmap(src, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
    return out;
  }

  /**
   * 把末页画到 {@code w×targetH} 的白底位图顶部，保证每页尺寸一致。
   *
   * @param page    末页切片
   * @param w       目标宽
   * @param targetH 目标高
   */
  private static Bitmap padToHeight(Bitmap page, int w, int targetH) {
    Bitmap out = Bitmap.createBitmap(w, targetH, Bitmap.Config.ARGB_8888);
    android.graphics.Canvas canvas = new android.graphics.Canvas(out);
    canvas.drawColor(Color.WHITE); // 补白部分为白底。
    // The slice is drawn at the top, so the padding is white space below the content.
    canvas.drawBitmap(page, 0f, 0f, null);
    return out;
  }

  /**
   * 列出一次分页导出的全部页文件（p1…pN，按编号升序）。
   *
   * <p>文件名不带页号时只返回该文件本身。</p>
   *
   * @param result 导出结果（路径 + 总页数）
   * @return 页文件列表；结果为 null / 失败 / 无路径 / 文件缺失或为空时返回空表
   */
  public static java.util.List<File> listPageFiles(ExportResult result) {
    java.util.List<File> out = new java.util.ArrayList<>();
    if (result == null || !result.success || result.filePath == null || result.filePath.isEmpty()) {
      return out;
    }
    File first = new File(result.filePath);
    if (!first.isFile() || first.length() <= 0) {
      return out;
    }
    // 文件名形如 `<safe>_<stamp>_p1.png`，取前缀 `<safe>_<stamp>_p` 后接页号。
    java.util.regex.Matcher m = java.util.regex.Pattern
        .compile("^(.*_p)(\\d+)(\\.png)$").matcher(first.getName());
    if (!m.matches()) {
      out.add(first);
      return out;
    }
    String prefix = m.group(1);
    String suffix = m.group(3);
    File parent = first.getParentFile();
    int total = Math.max(1, result.pageCount);
    for (int i = 1; i <= total; i++) {
      // Any missing or empty page yields an empty list rather than a partial one, so callers see
      // either all N pages or none.
      File f = new File(parent, prefix + i + suffix);
      if (!f.isFile() || f.length() <= 0) {
        return new java.util.ArrayList<>();
      }
      out.add(f);
    }
    return out;
  }

  /** 以 PNG 写入指定文件；编码失败时抛 IllegalStateException。 */
  private static void writePng(Bitmap bmp, File out) throws Exception {
    FileOutputStream fos = new FileOutputStream(out);
    try {
      // PNG is lossless, so the quality argument has no effect.
      boolean ok = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
      if (!ok) {
        throw new IllegalStateException("PNG 编码失败");
      }
      fos.flush();
    } finally {
      try {
        fos.close();
      } catch (Throwable ignore) {
      }
    }
  }

  /**
   * 等比缩放到指定宽度。
   *
   * @param src      原图
   * @param targetW  目标宽
   * @return 宽度已等于 targetW 时返回原图，否则返回新的缩放位图
   */
  private static Bitmap scaleToWidth(Bitmap src, int targetW) {
    if (src.getWidth() == targetW) {
      return src;
    }
    // Example: 1440×4000 scaled to width 1080 gives height round(3000.0) = 3000. The height never
    // drops below 1.
    int outH = Math.max(1, Math.round((float) src.getHeight() * targetW / src.getWidth()));
    return Bitmap.createScaledBitmap(src, targetW, outH, true);
  }

  private static File exportDir(Activity activity) {
    // 优先应用专属外部图片目录，不可用时退到内部 files 目录。
    File base = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    if (base == null) {
      base = activity.getFilesDir();
    }
    File dir = new File(base, "doc_export");
    // A failed mkdirs is only logged; the following writePng then throws and is reported as an IO
    // failure.
    if (!dir.exists() && !dir.mkdirs()) {
      Log.w(TAG, "成品目录建不出来: " + dir);
    }
    return dir;
  }

  //  ————————— 视图清理与收口 —————————

  private static void releaseViews(ViewGroup container, WebView webView) {
    try {
      if (container != null && container.getParent() instanceof ViewGroup) {
        ((ViewGroup) container.getParent()).removeView(container);
      }
    } catch (Throwable ignore) {
    }
    try {
      if (webView != null) {
        webView.destroy();
      }
    } catch (Throwable ignore) {
    }
  }

  /** 以失败结果收口（无成品位图）。 */
  private static void failWith(ExportTask task, ExportResult r) {
    finishExport(task, r, null);
  }

  /** 只回调结果、不清理视图的收口（PRINT 成功时视图由打印清理任务负责）。 */
  private static void finish(final ExportTask task, final ExportResult r) {
    if (task.finished) {
      return;
    }
    task.finished = true;
    if (task.timeoutTask != null) {
      mainHandler.removeCallbacks(task.timeoutTask);
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        task.callback.onDone(r);
      }
    });
  }

  /** 通用收口：取消超时、清理视图、处理成品位图，然后在主线程回调。只执行一次。 */
  private static void finishExport(final ExportTask task, final ExportResult r,
      final Bitmap outShot) {
    if (task.finished) {
      return;
    }
    task.finished = true;
    if (task.timeoutTask != null) {
      mainHandler.removeCallbacks(task.timeoutTask);
    }
    final ViewGroup c = task.container;
    final WebView w = task.webView;
    // Nulling these makes any pending measure, capture or print step return early.
    task.container = null;
    task.webView = null;
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        releaseViews(c, w);
        // 成品位图：share 时交给 ShareCenter，否则回收。
        if (outShot != null && !outShot.isRecycled()) {
          if (task.share) {
            // A shared bitmap is handed over and not recycled here.
            ShareCenter.exportImage(task.activity, outShot, "scene_web_export", "scene_web_export");
          } else {
            outShot.recycle();
          }
        }
        task.callback.onDone(r);
      }
    });
  }
}
