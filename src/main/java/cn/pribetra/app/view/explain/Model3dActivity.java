/*
 * Hosts a WebView 3D page loaded from app assets and feeds it data. The scene id from the intent
 * picks either a fixed asset page or a library scene. A library scene's JSON, lesson JSON and
 * catalog are read from a files-dir cache, then refreshed by background HTTP threads that hand
 * results back through runOnUiThread. Injection waits on pageReady, which onPageFinished sets and
 * onPageStarted clears, so data that arrives early is held in fields and pushed once the page is
 * ready. The page calls back through a prompt-based bridge that toggles UI, saves screenshots,
 * records and uploads audio, and appends stats lines.
 */
package cn.pribetra.app.view.explain;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.theme.ThemeColors;
import cn.pribetra.app.uilts.PermissionPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Model3dActivity extends BaseActivity {

    // 场景页所需的课件与图集根地址参数
    private static final String baseQuery =
            "lessonbase=" + Uri.encode("https://cdn.app.example/app/3d/lessons/")
            + "&atlasbase=" + Uri.encode("https://assets.app.example/app/3d/_atlas/");
    /**
     * Kept so onDestroy can unregister the listener; the anonymous listener holds a reference to
     * this activity.
     */
    private RenderConfigProvider.OnConfigChanged configListener;

    @BindView(R.id.tv_model_3d_title)
    TextView tvTitle;
    @BindView(R.id.wb_model_3d)
    WebView webview;
    @BindView(R.id.btn_model_3d_back)
    TextView btnBack;
    @BindView(R.id.lay_back_pill)
    LinearLayout layBackPill;
    @BindView(R.id.lay_kcard)
    LinearLayout layKcard;
    @BindView(R.id.tv_kcard_title)
    TextView tvCardTitle;
    @BindView(R.id.tv_kcard_desc)
    TextView tvCardDesc;
    @BindView(R.id.tv_kcard_sample)
    TextView tvChip;
    @BindView(R.id.tv_kcard_sample_sub)
    TextView tvChipSub;
    @BindView(R.id.lay_loading)
    LinearLayout layLoading;
    @BindView(R.id.lay_retry)
    LinearLayout layRetry;
    @BindView(R.id.btn_retry)
    TextView btnRetry;
    @BindView(R.id.btn_retry_back)
    TextView btnRetryBack;

    /** 远端课件 JSON，页面就绪后注入 3D 页 */
    private String lessonJson;

    /** 品牌色注入脚本；两种颜色都没有时返回空串 */
    private String buildBrandScript() {
        // Either token may be null; a missing one becomes JS null through toJsColor, so the page
        // always receives both keys.
        String brand = ThemeColors.tokenHex("brand");
        String deep = ThemeColors.tokenHex("brand_deep");
        if (brand == null && deep == null) return "";
        // The window.__setBrand guard stops the script from throwing when the page has not defined
        // that function.
        return "window.__setBrand && window.__setBrand({brand:"
                + toJsColor(brand) + ",deep:" + toJsColor(deep) + "});";
    }

    /** 仅接受 #RRGGBB，输出带引号的字符串；否则输出 null */
    private String toJsColor(String hex) {
        // Example: "#1A2B3C" becomes the quoted literal, while "#FFF", "1A2B3C" or an eight-digit
        // value becomes null, so only six hex digits reach the script.
        if (hex != null && hex.matches("^#[0-9a-fA-F]{6}$")) return "\"" + hex + "\"";
        return "null";
    }

    /** 在截图底部绘制水印条：品牌色竖条、标题与水印文字；失败时保留原图 */
    private void drawWatermark(Bitmap b) {
        // Any drawing failure is swallowed, leaving the screenshot unmarked instead of failing the
        // whole save.
        try {
            Canvas c = new Canvas(b);
            // All sizes are dp multiplied by density; at density 3 the band is 174 px tall and
            // sits flush with the bitmap's bottom edge.
            float d = getResources().getDisplayMetrics().density;
            int band = Math.round(58 * d);              // 底部水印带高
            int top = b.getHeight() - band;
            // Alpha F2 makes the band nearly opaque white, so the text stays readable over the
            // scene.
            Paint bg = new Paint(); bg.setColor(0xF2FFFFFF);
            c.drawRect(0, top, b.getWidth(), b.getHeight(), bg);
            Paint bar = new Paint(); bar.setColor(getResources().getColor(R.color.color_brand));
            // A bar 3 dp wide, from x=14 to 17 dp, spanning 12 to 46 dp below the band top.
            c.drawRect(Math.round(14 * d), top + Math.round(12 * d), Math.round(17 * d), top + Math.round(46 * d), bar);
            String title = tvCardTitle == null ? "" : String.valueOf(tvCardTitle.getText());
            // Used when the card title view is missing or holds empty text.
            if (title.length() == 0) title = "3D 考点";
            Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG); pt.setColor(getResources().getColor(R.color.color_text_main));
            pt.setTextSize(15 * d); pt.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            // drawText places text by its baseline: the title at 27 dp and the watermark line at
            // 45 dp below the band top.
            c.drawText(title, 26 * d, top + 27 * d, pt);
            Paint ps = new Paint(Paint.ANTI_ALIAS_FLAG); ps.setColor(getResources().getColor(R.color.color_text_sub));
            ps.setTextSize(11 * d);
            c.drawText(getString(R.string.m3d_watermark), 26 * d, top + 45 * d, ps);
        } catch (Throwable ignored) {}
    }

    /** 考点清单：先用本地 _index.json 缓存，再后台联网，有变化则覆盖缓存并刷新页面 */
    private String catalogJson;
    /**
     * Set before any work starts, so repeated loadSceneAsync calls (for example from the loadScene
     * bridge command) start at most one catalog request per activity instance.
     */
    private boolean catalogRequested;

    private void loadCatalog() {
        if (catalogRequested) return;
        catalogRequested = true;
        // The cached catalog is usable at once: the catalog bridge command returns it, and
        // onPageFinished pushes it into the scene page.
        String cache = readFileText(new File(getScenesDir(), "_index.json"));
        if (cache != null) catalogJson = cache;
        final String cached = cache;
        new Thread(new Runnable() { @Override public void run() {
            final String json = httpGet(getCdnBase() + "index.json");
            // A failed fetch or an unchanged body means the cached copy is current, so nothing is
            // rewritten or re-sent.
            if (json == null || json.equals(cached)) return;
            catalogJson = json;
            writeFileText(new File(getScenesDir(), "_index.json"), json);
            // Pushes into the page that is already showing; WebView calls have to run on the UI
            // thread. If the page finishes later, onPageFinished sends catalogJson itself.
            runOnUiThread(new Runnable() { @Override public void run() {
                if (webview == null) return;
                // Reparsing and reserializing through org.json means only well-formed JSON is
                // spliced into the script; anything else is dropped with a warning.
                String lit = toJsonLiteral(json);
                if (lit != null) webview.evaluateJavascript(
                        "window.SceneAPI && window.SceneAPI.catalog(" + lit + ")", null);
                else android.util.Log.w("Model3dLesson", "远端考点清单不是合法 JSON，已丢弃（防注入）");
            }});
        }}).start();
    }

    /** 取远端课件：优先本地缓存 + 后台联网更新(命中覆盖) */
    private void loadLesson(final String scene) {
        // The cache file is named after the remote file, <scene>.lesson.json, inside the scenes
        // dir; its text lands in lessonJson, which injectLesson consumes.
        final File cacheFile = new File(getScenesDir(), scene + ".lesson.json");
        String cached = readFileText(cacheFile);
        // Length over 2 rejects trivial bodies such as "{}"; the cached copy serves offline until
        // a network result replaces it.
        if (cached != null && cached.length() > 2) lessonJson = cached; // 兜底，联网命中会覆盖
        // The .mine.json fetch runs in parallel. Its cache only fills an empty slot, but its
        // network result overwrites lessonJson just as the lesson fetch does.
        loadMineFile(scene, ".mine.json", "mine");
        new Thread(new Runnable() { @Override public void run() {
            final String json = httpGet(getCdnBase() + scene + ".lesson.json");
            // Rejects failed fetches and any body not starting with "{", so only objects replace
            // the cache.
            if (json == null || json.length() < 3 || !json.startsWith("{")) return;
            if (!json.equals(cached)) {
                writeFileText(cacheFile, json);        // 更新缓存
                android.util.Log.d("Model3dLesson", "远端课件已缓存：" + scene);
            }
            // Set and injected on the UI thread; if the page is not ready yet, injectLesson
            // returns early and onPageFinished injects later.
            runOnUiThread(new Runnable() { @Override public void run() {
                lessonJson = json;
                injectLesson();
            }});
        }}).start();
    }

    /** 取某后缀课件：缓存兜底 + 联网命中覆盖写回（逻辑同 .lesson.json，仅后缀不同） */
    private void loadMineFile(final String scene, final String suffix, final String kind) {
        final File f = new File(getScenesDir(), scene + suffix);
        String cached = readFileText(f);
        // Unlike the lesson cache, this one only fills an empty slot, so a cached lesson found
        // first is kept.
        if (cached != null && cached.length() > 2 && lessonJson == null) lessonJson = cached; // 仅正课没来时才兜底
        new Thread(new Runnable() { @Override public void run() {
            final String json = httpGet(getCdnBase() + scene + suffix);
            if (json == null || json.length() < 3 || !json.startsWith("{")) return;
            // The cache is rewritten only when the body differs, but the fetched result is
            // injected either way.
            if (!json.equals(cached)) { writeFileText(f, json); android.util.Log.d("Model3dLesson", "远端课件已缓存：" + scene + suffix); }
            runOnUiThread(new Runnable() { @Override public void run() { lessonJson = json; injectLesson(); } });
        }}).start();
    }

    /** 页面就绪且课件已拿到时注入页面，注入后清空 */
    private boolean pageReady;
    /**
     * Called both when lesson data arrives and from onPageFinished. pageReady is true only between
     * onPageFinished and the next onPageStarted, so whichever of the two happens second performs
     * the injection.
     */
    private void injectLesson() {
        // Bodies under 3 characters are ignored, matching the length checks used by the fetchers.
        if (lessonJson == null || lessonJson.length() < 3 || !pageReady || webview == null) return;
        String lit = toJsonLiteral(lessonJson);
        if (lit != null) {
            webview.evaluateJavascript("window.SceneAPI && window.SceneAPI.lessonJSON(" + lit + ")", null);
            android.util.Log.d("Model3dLesson", "已注入远端课件（" + lessonJson.length() + " 字节）");
        } else android.util.Log.w("Model3dLesson", "远端课件不是合法 JSON，已丢弃（防注入）");
        // Cleared even when parsing failed, so the same text is not tried again on the next page
        // finish.
        lessonJson = null;
    }

    /** 把品牌色注入页面 */
    private void injectBrand(WebView view) {
        // Runs on every page finish and on every render config change, so a changed brand colour
        // reaches a page that is already loaded.
        String js = buildBrandScript();
        android.util.Log.i("Model3dLesson", "brandInject=" + js);
        // An empty script means neither brand token exists, and nothing is evaluated.
        if (TextUtils.isEmpty(js)) return;
        view.evaluateJavascript(js, null);
    }

    /** 先校验为合法 JSON 再拼进 JS，防注入；非法返回 null */
    private String toJsonLiteral(String raw) {
        try {
            // A leading "[" selects JSONArray, anything else JSONObject, and the reserialized text
            // replaces the raw input. Example: " {\"a\":1} " yields {"a":1}, while "abc" throws
            // and yields null. A null input also ends in the catch and returns null.
            String t = raw.trim();
            return t.startsWith("[") ? new org.json.JSONArray(t).toString()
                                     : new org.json.JSONObject(t).toString();
        }
        catch (Throwable e) { return null; }
    }

    /** 页面加载完后要渲染的场景 JSON；null 时页面按 scene 参数自行加载 */
    private String sceneJson;

    /** 联网取场景 JSON（失败或不是 JSON 对象时返回 null） */
    final String fetchSceneJson(String scene) {
        // Blocking network call; SceneFetchTask runs it off the UI thread. A body that does not
        // start with "{" counts as a failure.
        String json = httpGet(getCdnBase() + scene + ".json");
        return (json != null && json.startsWith("{")) ? json : null;
    }

    /** 带课件面板的3D页 + 就绪后注入课件 */
    final void loadScene(final String scene, final String step, final String sceneJson) {
        // Stored for onPageFinished, which renders it through SceneAPI.render and then clears it.
        this.sceneJson = sceneJson;
        String url;
        // Dropping the previous scene's pending lesson first means only this scene's cache can
        // fill the slot before its fetches return.
        lessonJson = null;
        loadLesson(scene);
        if (sceneJson != null) {
            // With JSON already in hand, only the encoded lesson and atlas roots go into the
            // fragment. Uri.encode escapes their slashes and colons, so the fragment still splits
            // cleanly on & and =.
            url = "file:///android_asset/3d/scene3d.html#" + baseQuery;
            webview.loadUrl(url);
        } else {
            StringBuilder sb = new StringBuilder("file:///android_asset/3d/").append("scene3d").append(".html#scene=").append(scene);
            // step is appended unencoded after an &, so the caller supplies it already in fragment
            // form.
            if (!TextUtils.isEmpty(step)) sb.append('&').append(step);
            sb.append('&').append(baseQuery);
            // Example: scene "abc" with step "s=2" gives scene3d.html#scene=abc&s=2& followed by
            // the lesson and atlas root pairs.
            webview.loadUrl(sb.toString());
        }
    }

    /**
     * Only non-empty fields are applied, so the page can change the title without blanking the
     * card. Malformed JSON fails at parsing and leaves every view unchanged.
     */
    private void applyMetaJson(String json) {
        if (TextUtils.isEmpty(json)) return;
        try {
            org.json.JSONObject m = new org.json.JSONObject(json);
            String title = m.optString("title", ""), chip = m.optString("chip", "");
            String sub = m.optString("sub", ""), desc = m.optString("desc", "");
            if (!TextUtils.isEmpty(title)) { tvTitle.setText(title); tvCardTitle.setText(title); }
            if (!TextUtils.isEmpty(chip)) tvChip.setText(chip);
            if (!TextUtils.isEmpty(sub)) tvChipSub.setText(sub);
            if (!TextUtils.isEmpty(desc)) tvCardDesc.setText(desc);
        } catch (Throwable ignored) {}
    }

    @Override
    public String getActivityTitle() {
        // Reads the view, so the title reflects any meta update from the page; empty before the
        // view is bound.
        return tvTitle == null ? "" : tvTitle.getText().toString();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_model_3d;
    }

    @Override
    protected void initUiAndListener() {
        Intent bundle = getIntent();
        String scene = bundle == null ? null : bundle.getStringExtra("scene");
        // With no scene extra, the heart_mechanism asset page is used.
        if (TextUtils.isEmpty(scene)) scene = "heart_mechanism";
        if (scene.startsWith("route:")) {              // route:关键词 → 按路由表选场景
            // Example: "route:xyz" strips the 6-character prefix and resolves "xyz" to a "lib:"
            // scene, mol_menthol or heart_mechanism.
            String rid = scene.substring(6);
            scene = Model3dActivity.resolveRouteScene(this, rid);
            android.util.Log.d("Model3dRoute", rid + " → " + scene);
        }
        // resolveRouteScene never returns an upload: value, so this branch only sees a raw intent
        // extra. The upload makes blocking PUT requests, so it runs on a worker thread, and the
        // toast appends the recording id to the result text.
        if (scene.startsWith("upload:")) {            // upload:录制id → 后台上传并提示结果，页面显示默认场景
            final String recId = scene.substring(7);
            final Model3dActivity act = Model3dActivity.this;
            // The page shows the default scene while the upload runs.
            scene = "heart_mechanism";
            new Thread(new Runnable() { @Override public void run() {
                final boolean ok = hasUploadedRecording(recId);
                runOnUiThread(new Runnable() { @Override public void run() {
                    android.widget.Toast.makeText(act, (ok ? getString(R.string.m3d_upload_ok) : getString(R.string.m3d_upload_fail)) + recId, android.widget.Toast.LENGTH_LONG).show();
                }});
            }}).start();
        }
        // Three copy sets exist: lib: scenes, the molecule scene, and everything else. Each intent
        // extra read below overrides its default string when non-empty.
        boolean isMol = "mol_menthol".equals(scene);                           // 分子场景文案
        boolean useSmall = scene.startsWith("lib:");                           // 考点库场景文案
        int titleRes = useSmall ? R.string.copy_3d_title_lib : (isMol ? R.string.copy_3d_title_mol : R.string.copy_3d_title);
        int chipRes = useSmall ? R.string.copy_lib_sample : (isMol ? R.string.copy_mol_sample : R.string.copy_3d_sample);
        int chipSubRes = useSmall ? R.string.copy_lib_sample_sub : (isMol ? R.string.copy_mol_sample_sub : R.string.copy_3d_sample_sub);
        int cardTitleRes = useSmall ? R.string.copy_lib_card_title : (isMol ? R.string.copy_mol_card_title : R.string.copy_3d_sample_title);
        int descRes = useSmall ? R.string.copy_lib_desc : (isMol ? R.string.copy_mol_desc : R.string.copy_3d_desc);
        tvTitle.setText(extraOrDefault(bundle, "title", titleRes));
        tvChip.setText(extraOrDefault(bundle, "chip", chipRes));
        tvChipSub.setText(extraOrDefault(bundle, "chip_sub", chipSubRes));
        tvCardTitle.setText(extraOrDefault(bundle, "card_title", cardTitleRes));
        tvCardDesc.setText(extraOrDefault(bundle, "card_desc", descRes));
        btnBack.setOnClickListener(this::onCloseClick);
        btnRetry.setOnClickListener(this::onRetryClick);
        btnRetryBack.setOnClickListener(this::onRetryBackClick);

        // JavaScript and DOM storage are needed by the scene pages. File access lets asset pages
        // loaded from file URLs read other local files, and media without a user gesture lets the
        // page start playback itself.
        WebSettings set = webview.getSettings();
        set.setJavaScriptEnabled(true);
        set.setDomStorageEnabled(true);
        set.setAllowFileAccess(true);
        set.setAllowContentAccess(true);
        try { set.setAllowFileAccessFromFileURLs(true); } catch (Throwable ignored) {}
        set.setMediaPlaybackRequiresUserGesture(false);
        try { getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } catch (Throwable ignored) {}
        // 状态栏/导航栏用 3D 页底色，并取消浅色状态栏样式
        try {
            int bg = getResources().getColor(R.color.c3d_bg);
            getWindow().setStatusBarColor(bg); getWindow().setNavigationBarColor(bg);
            android.view.View dv = getWindow().getDecorView();
            // Clearing the light-status-bar flag stops icons being drawn in the style meant for
            // light backgrounds.
            dv.setSystemUiVisibility(dv.getSystemUiVisibility() & ~android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } catch (Throwable ignored) {}

        WebChromeClient wcc = new WebChromeClient() {
            // JS桥：prompt("yhzj3d:命令:参数") → App处理后同步返回字符串
            @Override public boolean onJsPrompt(WebView v, String url, String message, String defaultValue, JsPromptResult result) {
                // recPublish uploads over the network, so it runs on a worker thread and the
                // prompt result is confirmed later on the UI thread. The page's synchronous prompt
                // call stays pending until then.
                if (message != null && message.startsWith("yhzj3d:recPublish:")) {   // 上传走子线程，完成后再返回
                    // substring(7) strips the 7-character bridge prefix, leaving "recPublish:<id>"
                    // for handleBridgeCommand to split.
                    final String cmd = message.substring(7);
                    final JsPromptResult res = result;
                    new Thread(new Runnable() { @Override public void run() {
                        final String out = handleBridgeCommand(cmd);
                        runOnUiThread(new Runnable() { @Override public void run() { res.confirm(out); }});
                    }}).start();
                    return true;
                }
                if (message != null && message.startsWith("yhzj3d:")) {
                    // Other commands run on the UI thread and answer at once; returning true
                    // suppresses WebView's own prompt dialog.
                    result.confirm(handleBridgeCommand(message.substring(7)));
                    return true;
                }
                // Prompts without the bridge prefix keep the default behaviour.
                return super.onJsPrompt(v, url, message, defaultValue, result);
            }
            // 只授予音频采集权限，没有则拒绝
            @Override public void onPermissionRequest(final PermissionRequest req) {
                try {
                    runOnUiThread(new Runnable() { @Override public void run() {
                        List<String> grant = new ArrayList<String>();
                        // Only RESOURCE_AUDIO_CAPTURE is granted; other resources requested
                        // alongside it are dropped, and a request with no audio resource is
                        // denied.
                        for (String r : req.getResources())
                            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) grant.add(r);
                        if (grant.isEmpty()) req.deny();
                        else req.grant(grant.toArray(new String[0]));
                    }});
                } catch (Throwable e) {}
            }
        };

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                layLoading.setVisibility(View.GONE);
                // 标记页面运行在 App 内
                view.evaluateJavascript("window.__YHZJ_HOST=1;", null);
                // Must come before injectLesson, whose guard checks this flag.
                pageReady = true;
                injectBrand(view);        // 品牌色
                injectLesson();           // 远端课件
                // 有待渲染的场景 JSON 时直接交给页面渲染
                if (sceneJson != null && url != null && url.contains("scene3d")) {
                    String lit = toJsonLiteral(sceneJson);
                    if (lit != null) view.evaluateJavascript("window.SceneAPI && window.SceneAPI.render(" + lit + ")", null);
                    else android.util.Log.w("Model3dLesson", "远端场景不是合法 JSON，已丢弃（防注入）");
                    sceneJson = null;
                }
                // 考点清单同理
                if (catalogJson != null && catalogJson.length() > 2 && url != null && url.contains("scene3d")) {
                    String lit = toJsonLiteral(catalogJson);
                    if (lit != null) view.evaluateJavascript("window.SceneAPI && window.SceneAPI.catalog(" + lit + ")", null);
                    else android.util.Log.w("Model3dLesson", "远端考点清单不是合法 JSON，已丢弃（防注入）");
                }
            }
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Cleared on every navigation, including reload, so injection waits for the new
                // document.
                pageReady = false;        // 等 onPageFinished 再注课件/品牌
                layLoading.setVisibility(View.VISIBLE);
                layRetry.setVisibility(View.GONE);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Swaps the loading panel for the retry panel; retryLoad then reloads the same
                // URL.
                layLoading.setVisibility(View.GONE);
                layRetry.setVisibility(View.VISIBLE);
            }
        });
        webview.setWebChromeClient(wcc);
        // 配置变化时重新注入品牌色
        RenderConfigProvider.addConfigListener(configListener = new RenderConfigProvider.OnConfigChanged() {
            @Override public void onConfigChanged() {
                if (pageReady && webview != null) injectBrand(webview);
            }
        });

        String step = bundle == null ? null : bundle.getStringExtra("step");
        // The lib: prefix is 4 characters, so "lib:abc" loads library scene "abc" through
        // scene3d.html. Any other id loads <scene>.html directly, with step as its whole fragment.
        if (useSmall)  loadSceneAsync(scene.substring(4), step);  // 考点库场景
        else {
            StringBuilder sb = new StringBuilder("file:///android_asset/3d/").append(scene).append(".html");
            if (!TextUtils.isEmpty(step)) sb.append('#').append(step);
            webview.loadUrl(sb.toString());
         }
    }

    @Override protected void net() {}

    /** 考点库场景：有缓存先渲染，同时加载考点清单，并后台联网更新 */
    private void loadSceneAsync(final String fileId, final String step) {
        // With a cache, the page renders immediately and SceneFetchTask reloads only if the remote
        // copy differs. Without one, nothing loads until the fetch succeeds or fails.
        final String cached = readCachedScene(fileId);
        if (cached != null) loadScene(fileId, step, cached);   // 离线兜底
        loadCatalog();
        // The cached text is passed along so the task can compare it with the fetched body.
        new Thread(new SceneFetchTask(this, fileId, cached, step)).start();
    }

    private String extraOrDefault(Intent bundle, String key, int defRes) {
        String v = bundle == null ? null : bundle.getStringExtra(key);
        // Empty extras count as absent, so the resource default is used.
        return TextUtils.isEmpty(v) ? getString(defRes) : v;
    }

    private void onCloseClick(View view) { finish(); }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 9001 is the request code that recPerm passes; the outcome reaches the page as
        // window.__YHZJ_REC_PERM set to "1" or "0".
        if (requestCode == 9001 && webview != null) {
            boolean ok = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            webview.evaluateJavascript("window.__YHZJ_REC_PERM='" + (ok ? "1" : "0") + "';", null);
        }
    }

    @Override
    protected void onDestroy() {
        RenderConfigProvider.OnConfigChanged l = configListener;
        if (l != null) { RenderConfigProvider.removeConfigListener(l); configListener = null; }
        super.onDestroy();
    }

    private void onRetryClick(View view) { retryLoad(); }

    private void retryLoad() {
        layRetry.setVisibility(View.GONE);
        layLoading.setVisibility(View.VISIBLE);
        // reload repeats the current URL including its fragment; for a JSON-rendered scene,
        // sceneJson has already been cleared by then.
        webview.reload();
    }

    private void onRetryBackClick(View view) { finish(); }

    /**
     * The scene values handled in initUiAndListener are a plain asset scene name, "lib:<id>",
     * "route:<text>" or "upload:<recording id>".
     */
    public static void launch(Context activity, String sceneName) {
        Intent intent = new Intent(activity, Model3dActivity.class);
        intent.putExtra("scene", sceneName);
        activity.startActivity(intent);
    }

    /** 换场景：用新 intent 重建页面 */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before recreate, so the rebuilt activity reads the new scene extra
        // from getIntent.
        setIntent(intent);
        recreate();
    }

    /** JS 桥：“命令:参数” → App 处理后返回字符串；未知命令返回空串 */
    private String handleBridgeCommand(String m) {
        // Splits at the first colon only, so arguments may contain colons: "meta:{\"a\":1}" gives
        // cmd meta with the JSON as its argument. With no colon, the argument is empty.
        int sep = m.indexOf(':');
        String cmd = sep < 0 ? m : m.substring(0, sep);
        String a = sep < 0 ? "" : m.substring(sep + 1);
        android.util.Log.d("Model3dBridge", cmd + "(" + a + ")");
        // Any argument other than "1" shows both views again.
        if ("immersive".equals(cmd)) {     // 沉浸模式：隐藏返回按钮与考点卡
            boolean on = "1".equals(a);
            if (layBackPill != null) layBackPill.setVisibility(on ? View.GONE : View.VISIBLE);
            if (layKcard != null) layKcard.setVisibility(on ? View.GONE : View.VISIBLE);
            return "1";
        }
        if ("card".equals(cmd)) {          // "0" 隐藏考点卡，其余显示
            boolean hide = "0".equals(a);
            if (layKcard != null) layKcard.setVisibility(hide ? View.GONE : View.VISIBLE);
            return "1";
        }
        if ("rotate".equals(cmd)) {        // "land" 横屏，其余竖屏
            try { setRequestedOrientation("land".equals(a) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
            catch (Throwable ignored) {}
            return "1";
        }
        if ("loadScene".equals(cmd)) {     // 切换到考点库里的另一个场景
            // Goes through loadSceneAsync like a library intent; loadCatalog still runs at most
            // once per activity instance.
            if (TextUtils.isEmpty(a)) return "";
            if (layLoading != null) layLoading.setVisibility(View.VISIBLE);
            loadSceneAsync(a, null);
            return "1";
        }
        if ("catalog".equals(cmd)) {       // 返回已有的考点清单
            // Returns the cached or latest fetched catalog text as is, or an empty string before
            // any is known.
            return catalogJson != null ? catalogJson : "";
        }
        if ("share".equals(cmd)) {   // 截图加水印存入相册
            boolean ok = false;
            try {
                // Dimensions are clamped to at least 1, because createBitmap rejects zero sizes,
                // for example before the view is laid out.
                final android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
                        Math.max(1, webview.getWidth()), Math.max(1, webview.getHeight()),
                        android.graphics.Bitmap.Config.ARGB_8888);
                // The WebView's current content is drawn first, then the watermark band over its
                // bottom edge.
                webview.draw(new Canvas(bmp));
                drawWatermark(bmp);
                // Locale.US keeps the timestamp digits ASCII regardless of device locale.
                String name = "app3d_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(new java.util.Date()) + ".png";
                java.io.OutputStream out;
                // From Android Q the image goes through MediaStore into a Pictures subfolder;
                // older systems write that public directory directly.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    android.content.ContentValues cv = new android.content.ContentValues();
                    cv.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, name);
                    cv.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
                    cv.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH,
                            android.os.Environment.DIRECTORY_PICTURES + "/示例应用");
                    android.net.Uri uri = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                    if (uri == null) throw new IllegalStateException("相册不可写");
                    out = getContentResolver().openOutputStream(uri);
                } else {                    // 旧系统直接写公共图片目录
                    java.io.File dir = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "示例应用");
                    if (!dir.exists()) dir.mkdirs();
                    out = new java.io.FileOutputStream(new java.io.File(dir, name));
                }
                if (out == null) throw new IllegalStateException("输出流为空");
                // PNG is lossless, so the quality value of 100 has no effect.
                bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                bmp.recycle();
                ok = true;
                android.widget.Toast.makeText(this, getString(R.string.m3d_saved_to_album) + name, android.widget.Toast.LENGTH_SHORT).show();
            } catch (Throwable t) {
                android.widget.Toast.makeText(this, getString(R.string.m3d_save_fail) + (t.getMessage() == null ? getString(R.string.m3d_unknown_reason) : t.getMessage()), android.widget.Toast.LENGTH_SHORT).show();
            }
            // The toast has already reported the outcome; the page only gets "1" or "".
            return ok ? "1" : "";
        }
        if ("meta".equals(cmd)) {          // 更新标题与考点卡文案
            applyMetaJson(a);
            return "1";
        }
     if ("recPerm".equals(cmd)) {
            // After "0", the page learns the answer from window.__YHZJ_REC_PERM, set in
            // onRequestPermissionsResult.
            if (!PermissionPicker.hasDeclaredPermission(Model3dActivity.this, android.Manifest.permission.RECORD_AUDIO)) return "";
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return "1";
            PermissionPicker.requestMicPermission(Model3dActivity.this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 9001);
            return "0";             // "1"=已授 ""=不支持 "0"=已发起申请
        }
        if ("recStart".equals(cmd)) {
            // recChunk appends, so a new recording must start from an empty temp file; old
            // recordings are pruned at the same time.
            try { recordingTempFile().delete(); trimRecordings(); } catch (Throwable ignored) {}
            return "1";
        }
        if ("recChunk".equals(cmd)) {
            try {
                // Each chunk arrives base64 encoded and is appended in call order, so the page
                // sends chunks in sequence and finishes with recSave.
                byte[] d = Base64.decode(a, Base64.DEFAULT);
                java.io.FileOutputStream fos = new java.io.FileOutputStream(recordingTempFile(), true);
                fos.write(d); fos.close();
                return "1";
            } catch (Throwable t) { return ""; }
        }
        if ("recSave".equals(cmd)) {
            try {
                // The argument is the metadata JSON, and a missing id gets a time-based one. The
                // temp file is renamed to lessons/<id>.webm, media.url is pointed at that local
                // path, and the metadata goes to lessons/<id>.json.
                org.json.JSONObject meta = new org.json.JSONObject(a);
                String id = meta.optString("id", "rec_" + System.currentTimeMillis());
                java.io.File dir = new java.io.File(getFilesDir(), "lessons");
                if (!dir.exists()) dir.mkdirs();
                java.io.File rec = new java.io.File(dir, id + ".webm");
                if (recordingTempFile().exists()) recordingTempFile().renameTo(rec);
                org.json.JSONObject media = meta.optJSONObject("media");
                if (media != null) media.put("url", rec.getAbsolutePath());
                meta.put("media", media);
                writeFileText(new java.io.File(dir, id + ".json"), meta.toString());
                android.util.Log.d("Model3dLesson", "录制已保存：" + id + " → " + rec.getAbsolutePath());
                return "1";
            } catch (Throwable t) { android.util.Log.d("Model3dLesson", "录制保存失败：" + t); return ""; }
        }
        if ("recPublish".equals(cmd)) {   // 上传指定录制，返回媒体地址
            // Reached from onJsPrompt's worker thread, so the blocking PUTs inside do not stall
            // the UI thread.
            String url = uploadRecording(a);
            return url != null ? url : "";
        }
        if ("stats".equals(cmd)) {           // 本地埋点：追加一行，超 256KB 先滚动
            try {
                java.io.File f = new java.io.File(getFilesDir(), "lesson_stats.jsonl");
                // Example: once the file exceeds 262144 bytes, trimStatsLog keeps roughly its
                // second half, and then the new line is appended.
                if (f.exists() && f.length() > 256 * 1024) trimStatsLog(f);
                java.io.FileOutputStream fos = new java.io.FileOutputStream(f, true);
                fos.write((a + "\n").getBytes("UTF-8")); fos.close();
                return "1";
            } catch (Throwable t) { return ""; }
        }
        return "";                       // 未知命令→空
    }

    /**
     * Single shared temp path: recStart clears it, recChunk appends to it, recSave moves it.
     */
    private java.io.File recordingTempFile() { return new java.io.File(getFilesDir(), "_rec_tmp.webm"); }

    private void trimStatsLog(java.io.File f) {
        try {            // 从中间往后的第一个换行处裁掉前一半
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(f));
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
            br.close();
            // Lines are rejoined with '\n', so the cut lands on a line boundary and only whole
            // lines are kept. If no newline falls after the midpoint, the text is written back
            // unchanged.
            String all = sb.toString(); int cut = all.indexOf('\n', all.length() / 2);
            writeFileText(f, cut < 0 ? all : all.substring(cut + 1));
            android.util.Log.d("Model3dLesson", "埋点文件已滚动");
        } catch (Throwable ignored) {}
    }

    /**
     * Only names containing ".rec." count. They are sorted oldest first by modification time, and
     * the surplus is deleted with its same-named .json; with 7 such files, the 2 oldest go.
     */
    private void trimRecordings() {        // 只保留最近5份录制
        try {
            java.io.File dir = new java.io.File(getFilesDir(), "lessons");
            java.io.File[] files = dir.listFiles();
            if (files == null) return;
            java.util.List<java.io.File> webms = new java.util.ArrayList<java.io.File>();
            for (java.io.File f : files) if (f.getName().endsWith(".webm") && f.getName().contains(".rec.")) webms.add(f);
            if (webms.size() <= 5) return;
            java.util.Collections.sort(webms, new java.util.Comparator<java.io.File>() {
                public int compare(java.io.File a, java.io.File b) { return Long.compare(a.lastModified(), b.lastModified()); }
            });
            for (int i = 0; i < webms.size() - 5; i++) {
                String base = webms.get(i).getName().replace(".webm", "");
                webms.get(i).delete();
                new java.io.File(dir, base + ".json").delete();
            }
            android.util.Log.d("Model3dLesson", "已清理旧录制 " + (webms.size() - 5) + " 份");
        } catch (Throwable ignored) {}
    }

    /**
     * Performs the full upload; true only when uploadRecording returned a URL.
     */
    private boolean hasUploadedRecording(String id) {
        return uploadRecording(id) != null;
    }

    /** 上传本机一份录制（.webm + .lesson.json），成功返回媒体地址，失败返回 null */
    private String uploadRecording(String id) {
        if (TextUtils.isEmpty(id)) return null;
        try {
            java.io.File dir = new java.io.File(getFilesDir(), "lessons");
            java.io.File rec = new java.io.File(dir, id + ".webm");
            java.io.File meta = new java.io.File(dir, id + ".json");
            if (!rec.exists() || !meta.exists()) {
                android.util.Log.d("Model3dLesson", "上传失败：本机没有这份录制 " + id);
                return null;
            }
            // media.url is set to the remote address before either PUT's outcome matters. The
            // local metadata file is rewritten with that address only when both the audio and
            // lesson PUTs succeed.
            String base = getLessonUploadBase();
            String mediaUrl = base + id + ".webm";
            boolean mediaOk = putAudioFile(base + id + ".webm", rec);
            String metaStr = readFileText(meta);
            org.json.JSONObject metaObj = new org.json.JSONObject(metaStr);
            org.json.JSONObject media = metaObj.optJSONObject("media");
            if (media == null) media = new org.json.JSONObject();
            media.put("url", mediaUrl);
            metaObj.put("media", media);
            boolean metaOk = putJsonText(base + id + ".lesson.json", metaObj.toString());
            String scene = metaObj.optString("scene", "");
            // A copy is also written under the scene's .mine.json name; its result does not affect
            // the return value.
            if (!TextUtils.isEmpty(scene)) putJsonText(base + scene + ".mine.json", metaObj.toString());
            if (mediaOk && metaOk) {                 // 本机元数据也改用上传后的地址
                writeFileText(meta, metaObj.toString());
                android.util.Log.d("Model3dLesson", "录制已上传：" + base + id + "(.webm/.lesson.json)");
                return mediaUrl;
            } else {
                android.util.Log.d("Model3dLesson", "上传失败：audio=" + mediaOk + " meta=" + metaOk);
                return null;
            }
        } catch (Throwable t) { android.util.Log.d("Model3dLesson", "上传异常：" + t); return null; }
    }

    private boolean putAudioFile(String urlStr, java.io.File file) {
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection) new java.net.URL(urlStr).openConnection();
            // Streams the file in 8 KB blocks. Any 2xx status counts as success; any other status
            // or an exception returns false.
            conn.setConnectTimeout(5000); conn.setReadTimeout(15000);
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            java.io.OutputStream os = conn.getOutputStream();
            java.io.InputStream is = new java.io.FileInputStream(file);
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            is.close(); os.flush(); os.close();
            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) { return false; }
        finally { if (conn != null) conn.disconnect(); }
    }

    private boolean putJsonText(String urlStr, String body) {
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection) new java.net.URL(urlStr).openConnection();
            conn.setConnectTimeout(5000); conn.setReadTimeout(10000);
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            java.io.OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("UTF-8")); os.flush(); os.close();
            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) { return false; }
        finally { if (conn != null) conn.disconnect(); }
    }


    // ═══════════════════════════════════════════════════════════
    // 远端地址与场景本地缓存
    // ═══════════════════════════════════════════════════════════
    /** 远端根地址（含尾斜杠）：优先读 3d_scene_url.txt，否则用默认地址 */
    private String getCdnBase() {
        // Only the first line is read, and it must start with "http" after trimming or the default
        // root is used. Callers append file names directly, so the value is expected to end with a
        // slash.
        try {
            java.io.File f = new java.io.File(getFilesDir(), "3d_scene_url.txt");
            if (f.exists()) {
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(f));
                String line = br.readLine(); br.close();
                if (line != null && line.trim().startsWith("http")) return line.trim();
            }
        } catch (Exception ignored) {}
        return "https://cdn.app.example/app/3d/";
    }

    /** 录制上传地址：优先读 lesson_upload_url.txt，否则用远端根地址下的 lessons/ */
    private String getLessonUploadBase() {
        try {
            java.io.File f = new java.io.File(getFilesDir(), "lesson_upload_url.txt");
            if (f.exists()) {
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(f));
                String line = br.readLine(); br.close();
                if (line != null && line.trim().startsWith("http")) return line.trim();
            }
        } catch (Exception ignored) {}
        // The default upload root lives under getCdnBase, so overriding 3d_scene_url.txt moves it
        // as well.
        return getCdnBase() + "lessons/";
    }

    /** 场景JSON本地缓存目录 */
    private java.io.File getScenesDir() {
        // Created on demand, so callers can read or write inside it without checking first.
        java.io.File d = new java.io.File(getFilesDir(), "3d_scenes");
        if (!d.exists()) d.mkdirs();
        return d;
    }
    private java.io.File getSceneCacheFile(String file) {
        return new java.io.File(getScenesDir(), file + ".json");
    }

    /** 本地有这场景的缓存JSON（离线兜底）→无返null */
    private String readCachedScene(String file) {
        String s = readFileText(getSceneCacheFile(file));
        // Only object JSON counts as a cache hit; a missing or empty file reads as a miss.
        return (s != null && s.startsWith("{")) ? s : null;
    }
    /** 缓存覆盖写（文本，UTF-8） */
    final void cacheScene(String file, String json) {
        // Called from SceneFetchTask's worker thread.
        writeFileText(getSceneCacheFile(file), json);
    }
    private String readFileText(java.io.File f) {
        try {
            if (!f.exists()) return null;
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(f));
            StringBuilder sb = new StringBuilder(); String l;
            while ((l = br.readLine()) != null) sb.append(l);
            br.close();
            return sb.toString().trim();
        } catch (Exception e) { return null; }
    }

    private void writeFileText(java.io.File f, String text) {
        try {
            // Overwrites the whole file; failures are swallowed, so callers get no signal.
            java.io.FileOutputStream out = new java.io.FileOutputStream(f);
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (Exception ignored) {}
    }

    // 同步 HTTP GET（需在子线程调用）
    private String httpGet(String urlStr) {
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection) new java.net.URL(urlStr).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(4000);
            conn.setRequestMethod("GET");
            // Only status 200 is accepted; other 2xx codes such as 204 also return null.
            if (conn.getResponseCode() != 200) return null;
            java.io.InputStream in = conn.getInputStream();
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            // Decoded as UTF-8 and trimmed, which the callers' startsWith("{") checks rely on.
            return bos.toString("UTF-8").trim();
        } catch (Exception e) { return null; }
        finally { if (conn != null) conn.disconnect(); }
    }


    /** 按路由表（关键词,关键词=文件名）选考点库场景；未命中时按分子关键词选默认场景 */
    public static String resolveRouteScene(Context ctx, String id) {
        // Rows look like "kw1,kw2=file" and are split at the last '='; rows missing keywords or a
        // file are skipped. The first keyword found inside id wins. Example: row "alpha,beta=s1"
        // with id "xbetay" gives "lib:s1".
        if (!TextUtils.isEmpty(id)) {
            for (String row : ctx.getResources().getStringArray(R.array.scene_route)) {
                if (TextUtils.isEmpty(row)) continue;
                int eq = row.lastIndexOf('=');
                if (eq <= 0) continue;
                String file = row.substring(eq + 1).trim();
                if (TextUtils.isEmpty(file)) continue;
                for (String kw : row.substring(0, eq).split(","))
                    if (!TextUtils.isEmpty(kw = kw.trim()) && id.contains(kw)) return "lib:" + file;
            }
        }
        // A null or empty id skips the table and, failing the molecule check, yields
        // heart_mechanism.
        return isMoleculeScene(ctx, id) ? "mol_menthol" : "heart_mechanism";
    }

    /** 文本含分子场景关键词之一 */
    public static boolean isMoleculeScene(Context ctx, String scene) {
        // Substring match against the scene_keywords_mol array; empty entries are skipped because
        // "" would match every text.
        if (TextUtils.isEmpty(scene)) return false;
        for (String kw : ctx.getResources().getStringArray(R.array.scene_keywords_mol))
            if (!TextUtils.isEmpty(kw) && scene.contains(kw)) return true;
        return false;
    }
}
