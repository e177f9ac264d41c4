/*
 * Each intent builds one page. The static start methods store a trimmed page key and only the
 * non-empty extras, and extra() reads them back, never as null. A page first tries one of four
 * chain renderers chosen by layer code and extras. Failing that, a layer with no configured page
 * may hand off to its route and close. Otherwise the generic host renders "layer." plus the code.
 * Host callbacks open deeper levels by starting this activity again with more extras, or start the
 * practice, detail, player or subject screens.
 */
package cn.pribetra.app.layer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.layer.LayerPageRegistry;
import app.layer.LayerRegistry;
import app.layer.PageLabel;
import cn.pribetra.app.R;
import cn.pribetra.app.container.AudioChainHost;
import cn.pribetra.app.container.AudioChainRenderer;
import cn.pribetra.app.container.GenericPageActivity;
import cn.pribetra.app.container.ContentListRenderer;
import cn.pribetra.app.container.KnowledgeChainRenderer;
import cn.pribetra.app.container.PageRenderParser;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.SceneTaxonomy;
import cn.pribetra.app.container.VideoChainHost;
import cn.pribetra.app.container.VideoChainSource;
import cn.pribetra.app.container.VideoChapterRenderer;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.learn.LearnVideoMany;
import cn.pribetra.app.entity.learn.VideoChapterBean;
import cn.pribetra.app.entity.learn.VideoChildBean;
import cn.pribetra.app.system.activity.learn.OfflineVideoPlayActivity;
import cn.pribetra.app.system.activity.learn.PointDetailsActivity;
import cn.pribetra.app.system.activity.learn.PracticeActivity;
import cn.pribetra.app.system.activity.login.ChooseSubjectActivity;
import cn.pribetra.app.uilts.AppPreferences;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

/**
 * A layer page ("layer_page." + layer code). The content chains are drawn by their renderers, with
 * this page as their host: knowledge (content.L4 / L5 / L6 opened for kind "knowledge"), the video
 * chapters (content.L5#video) and audio (content.L4#audio, content.L4#solve). Other layers, and the
 * video layers whose renderers are left out of the build, are rendered by the generic page host
 * from the page's configuration ("layer." + layer code). The start variants add what the page is opened for as extras.
 */
public class LayerPageActivity extends GenericPageActivity
        implements KnowledgeChainRenderer.Host, VideoChainHost, AudioChainHost, ContentListRenderer.Host {

    /**
     * For example "layer_page.content.L5#video"; layerCode strips the prefix, and a key given
     * without it is used as the code unchanged.
     */
    public static final String KEY_PREFIX = "layer_page.";
    public static final String EXTRA_LAYER_PAGE_CODE = "layer_page_code";
    /**
     * Only the value "knowledge" is checked, and only for layers KnowledgeChainRenderer handles.
     */
    public static final String EXTRA_CONTENT_KIND = "layer_content_kind";
    public static final String EXTRA_COURSE_TYPE_ID = "layer_course_type_id";
    public static final String EXTRA_CATEGORY_ID = "layer_category_id";
    /**
     * With the knowledge kind this selects the deepest load, the chapter's list; without it, on
     * content.L6, it selects that chapter's papers.
     */
    public static final String EXTRA_CHAPTER_ID = "layer_chapter_id";
    public static final String EXTRA_QUESTION_ID = "layer_question_id";
    public static final String EXTRA_SOURCE = "layer_source";
    public static final String EXTRA_TITLE = "layer_title";
    /**
     * Unit, style and FB key are alternative sources of the knowledge preset; startChain takes the
     * first non-empty of FB key, unit and style.
     */
    public static final String EXTRA_UNIT = "layer_unit";
    public static final String EXTRA_STYLE = "layer_style";
    public static final String EXTRA_FB_KEY = "layer_fb_key";
    public static final String EXTRA_FB_LABEL = "layer_fb_label";
    /** The class of the screen the page was opened from. */
    public static final String EXTRA_OPENER = "layer_opener";

    /**
     * Trims the key, so a null key would throw; callers check it with usable first. An Activity
     * caller records its class name as EXTRA_OPENER for routesToOpener. Any other context gets
     * FLAG_ACTIVITY_NEW_TASK, which Android requires there, and no opener.
     */
    private static Intent intent(Context ctx, String key) {
        Intent i = new Intent(ctx, LayerPageActivity.class);
        String k = key.trim();
        i.putExtra(EXTRA_LAYER_PAGE_CODE, k);
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        else i.putExtra(EXTRA_OPENER, ctx.getClass().getName());
        return i;
    }

    private static final String KIND_KNOWLEDGE = "knowledge";
    private static final String CODE_VIDEO_CHAPTERS = "content.L5#video";

    /**
     * startChain creates at most one of these four, depending on code and extras; the rest stay
     * null.
     */
    private KnowledgeChainRenderer knowledge;
    private VideoChapterRenderer videoChapters;
    private AudioChainRenderer audio;
    private ContentListRenderer chapterPapers;

    /** The configuration's page for a layer: "layer." + layer code, as the first commit names it. */
    public static final String CONFIG_PAGE_PREFIX = "layer.";

    /**
     * Pages opened with only the layer page code render that layer's configured page. A layer this
     * page can't render whose route is an activity (task.T3, task.T6) opens that activity instead,
     * unless that activity is the screen the page was opened from (content.L5 from
     * QuestionBankDetailActivity's subtitle): it would open again without the course it shows, so
     * the page closes back to it.
     */
    @Override
    protected void initUiAndListener() {
        // Set first so that the generic host, if reached, renders the configured page; a page code
        // the caller set is kept. Example: key "layer_page.task.T3" gives page code
        // "layer.task.T3".
        Intent i = getIntent();
        if (i != null && i.getStringExtra(EXTRA_PAGE_CODE) == null) {
            i.putExtra(EXTRA_PAGE_CODE, CONFIG_PAGE_PREFIX + layerCode());
        }
        if (startChain()) return;
        // Chains and configured pages are already ruled out, so rendersAlone is false for this
        // route's own key and navigate cannot reopen this page for it. It can only start an
        // activity route or a redirect's page. When it does, this page has nothing to show and
        // closes.
        if (!hasConfigPage(this, layerCode()) && !routesToOpener() && LayerNavigator.navigate(this, layerCode())) {
            finish();
            return;
        }
        super.initUiAndListener();
    }

    private boolean routesToOpener() {
        // Uses findRoute on the code alone, without redirects or LayerNavigator's row screens. The
        // opener is "" when a non-Activity context started the page, so a route with a non-empty
        // target never matches then.
        RouteRegistry.RouteInfo route = RouteRegistry.findRoute(layerCode());
        return route != null && route.target != null && route.target.equals(extra(EXTRA_OPENER));
    }

    private static boolean hasConfigPage(Context ctx, String code) {
        List<PageRenderParser.Block> blocks = RenderConfigProvider.pageBlocks(ctx, CONFIG_PAGE_PREFIX + code);
        return blocks != null && !blocks.isEmpty();
    }

    /**
     * Whether the page of this layer, opened with its code alone, shows something: a chain this page
     * draws without further extras, or the layer's configured page.
     */
    static boolean rendersAlone(Context ctx, String code) {
        // Called by LayerNavigator before it opens a container. The knowledge chain and the
        // chapter papers are left out because they need the kind or chapter extras, which a page
        // opened by code alone lacks.
        return CODE_VIDEO_CHAPTERS.equals(code) || isAudioChain(code) || hasConfigPage(ctx, code);
    }

    private static boolean isAudioChain(String code) {
        return "content.L4#audio".equals(code) || "content.L4#solve".equals(code);
    }

    private String extra(String name) {
        // Missing extras read as "" and values are trimmed, so the checks here can call isEmpty
        // directly.
        String v = getIntent() == null ? null : getIntent().getStringExtra(name);
        return v == null ? "" : v.trim();
    }

    private static String firstOf(String... values) {
        // Arguments must be non-null, which extra() ensures. Example: FB key "", unit "u1" and
        // style "s2" give "u1"; all empty gives "".
        for (String v : values) if (!v.isEmpty()) return v;
        return "";
    }

    /** The layer code of this page: the page key without "layer_page.". */
    private String layerCode() {
        String key = extra(EXTRA_LAYER_PAGE_CODE);
        // Example: "layer_page.content.L6" gives "content.L6", and "content.L6" is returned as it
        // is.
        return key.startsWith(KEY_PREFIX) ? key.substring(KEY_PREFIX.length()) : key;
    }

    /** Starts the renderer of a content chain this page's code and kind name; false for other pages. */
    private boolean startChain() {
        String code = layerCode();
        String courseTypeId = extra(EXTRA_COURSE_TYPE_ID);
        String categoryId = extra(EXTRA_CATEGORY_ID);
        String chapterId = extra(EXTRA_CHAPTER_ID);
        LinearLayout body = findViewById(R.id.generic_body);
        // Branch order matters: content.L6 with the knowledge kind takes this branch even with a
        // chapter id, and only without the kind does it reach the chapter papers below.
        if (KnowledgeChainRenderer.handles(code) && KIND_KNOWLEDGE.equals(extra(EXTRA_CONTENT_KIND))) {
            knowledge = new KnowledgeChainRenderer(this, body);
            // The rhyme module the page is opened for: its key and name.
            String preset = firstOf(extra(EXTRA_FB_KEY), extra(EXTRA_UNIT), extra(EXTRA_STYLE));
            knowledge.setPreset(preset, extra(EXTRA_FB_LABEL));
            // Loads the deepest level whose id is present: a chapter's list, else a category's
            // chapters, else the course type's categories. Categories are narrowed by
            // SceneTaxonomy's "rhyme_page" tokens for the preset only when a preset is set.
            if (!chapterId.isEmpty()) knowledge.loadList(courseTypeId, categoryId, chapterId);
            else if (!categoryId.isEmpty()) knowledge.loadChapters(courseTypeId, categoryId);
            else knowledge.loadCategories(courseTypeId,
                    preset.isEmpty() ? null : SceneTaxonomy.tokensOf(this, "rhyme_page", preset));
        } else if ("content.L6".equals(code) && !chapterId.isEmpty()) {
            // A question-bank chapter (no knowledge kind): its papers.
            chapterPapers = new ContentListRenderer(this, body);
            chapterPapers.load(chapterId);
        } else if (CODE_VIDEO_CHAPTERS.equals(code)) {
            videoChapters = new VideoChapterRenderer(this, body);
            videoChapters.load(null, categoryId);
        } else if (isAudioChain(code)) {
            audio = new AudioChainRenderer(this, body);
            // A code ending in "#solve" loads the solve kind; "content.L4#audio" loads the listen
            // kind.
            audio.load(courseTypeId, code.endsWith("#solve") ? AudioChainRenderer.KIND_SOLVE : AudioChainRenderer.KIND_LISTEN);
        } else {
            return false;
        }
        // Back only closes this page; each deeper level is a separate instance of this activity.
        findViewById(R.id.generic_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        // Title precedence: the FB label, then the title extra, then the layer's name from
        // LayerRegistry. All three are evaluated before the choice is made.
        setPageTitle(firstOf(extra(EXTRA_FB_LABEL), extra(EXTRA_TITLE), LayerRegistry.findLayer(code).getName()));
        return true;
    }

    private void setPageTitle(String title) {
        // A null or empty title leaves the current one unchanged, for example when onModuleChanged
        // passes an empty name.
        if (title != null && !title.isEmpty()) ((TextView) findViewById(R.id.generic_title)).setText(title);
    }

    @Override
    protected void onDestroy() {
        if (knowledge != null) knowledge.dispose();
        if (videoChapters != null) videoChapters.dispose();
        if (audio != null) audio.dispose();
        if (chapterPapers != null) chapterPapers.dispose();
        super.onDestroy();
    }

    // —— renderer host ——

    @Override
    public Activity activity() {
        // The video callback below checks this before touching the page; null once the page is
        // finishing or destroyed means skip the work.
        return isFinishing() || isDestroyed() ? null : this;
    }

    /** Loading, empty and error states replace the body with their text; content is drawn by the renderer. */
    @Override
    public void onState(int state, String message) {
        // Content is drawn by the renderer, so nothing happens here for it. Any other state clears
        // the body and shows one centred line: the message if given, else the loading or error
        // text, or the empty-category text for every remaining state. The padding is in pixels.
        if (state == KnowledgeChainRenderer.STATE_CONTENT) return;
        String text = message;
        if (text == null || text.isEmpty()) {
            text = getString(state == KnowledgeChainRenderer.STATE_LOADING ? R.string.copy_layer_loading
                    : state == KnowledgeChainRenderer.STATE_ERROR ? R.string.copy_plan_error
                    : R.string.copy_knowledge_empty_category);
        }
        LinearLayout body = findViewById(R.id.generic_body);
        body.removeAllViews();
        TextView note = new TextView(this);
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, 48, 0, 48);
        note.setText(text);
        body.addView(note);
    }

    @Override
    public void onOpenExam(String examId, String title) {
        PracticeActivity.startWithGate(this, examId, title, "chapter", 1);
    }

    @Override
    public void onOpenKnowledge(String knowledgeId, String knowledgeTitle) {
        // The first and last arguments are passed empty; only the knowledge id and title are
        // supplied.
        PointDetailsActivity.start(this, "", knowledgeId, knowledgeTitle, "");
    }

    @Override
    public void onOpenChapter(String categoryId, String chapterId, String chapterTitle) {
        // Opens the content.L6 page with the knowledge kind and this chapter, so its startChain
        // loads the chapter's list. The FB key, or else the unit, travels as the unit and keeps
        // the preset. The FB label is not carried, so chapterTitle becomes the title. Without a
        // content.L6 page the tap does nothing.
        PageLabel l6 = LayerPageRegistry.findByCode("content.L6");
        if (l6 == null) return;
        startForCategory(this, l6.getKey(), extra(EXTRA_COURSE_TYPE_ID), chapterId,
                firstOf(extra(EXTRA_FB_KEY), extra(EXTRA_UNIT)), KIND_KNOWLEDGE, categoryId,
                extra(EXTRA_SOURCE), extra(EXTRA_STYLE), chapterTitle);
    }

    @Override
    public void onOpenCategory(String categoryId, String categoryName) {
        // The content.L5 page gets the category but no chapter, since empty values are not put, so
        // it loads that category's chapters, titled with categoryName.
        PageLabel l5 = LayerPageRegistry.findByCode("content.L5");
        if (l5 == null) return;
        startForCategory(this, l5.getKey(), extra(EXTRA_COURSE_TYPE_ID), "",
                firstOf(extra(EXTRA_FB_KEY), extra(EXTRA_UNIT)), KIND_KNOWLEDGE, categoryId,
                extra(EXTRA_SOURCE), extra(EXTRA_STYLE), categoryName);
    }

    @Override
    public void onModuleChanged(String presetKey, String presetName) {
        setPageTitle(presetName);
    }

    @Override
    public void onPlayVideo(String url, String title, String contentId) {
        if (url == null || url.isEmpty()) return;
        OfflineVideoPlayActivity.start(this, url, title, contentId);
    }

    /**
     * The chapter's own video list (VideoListRenderer) is left out of the build, so a chapter plays
     * its first lesson, from the same answer the chapter list came from.
     */
    @Override
    public void onOpenVideoChapter(String categoryId, final String chapterId, String chapterName) {
        // An empty resolved course type selects the per-user query, with the user id from
        // preferences ("" when absent). Otherwise the course-type query runs. Either way the whole
        // chapter list comes back and is searched here.
        String subject = VideoChainSource.resolveCourseTypeId(extra(EXTRA_COURSE_TYPE_ID));
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        Observable<Data<LearnVideoMany>> obs = subject.isEmpty()
                ? ApiClients.getIpService().queryVideoMany(userId, categoryId, VideoChainSource.resolveCourseId(""))
                : ApiClients.getIpService().queryVideoManyByCourseType(subject, categoryId);
        obs.compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<LearnVideoMany>() {
                    @Override public void onSubscribe(Disposable d) { addDisposables(d); }
                    @Override public void onSuccess(LearnVideoMany bean) {
                        if (activity() == null) return;
                        if (bean != null && bean.getLstVideoChapter() != null) {
                            for (VideoChapterBean ch : bean.getLstVideoChapter()) {
                                // Plays the first child with a URL in a chapter with this id, then
                                // returns. Example: a matching chapter whose first child lacks a
                                // URL plays its second. With no match or no playable child, the
                                // toast below shows.
                                if (ch == null || !chapterId.equals(ch.getId()) || ch.getUserVideos() == null) continue;
                                for (VideoChildBean v : ch.getUserVideos()) {
                                    if (v == null || v.getVideoUrl() == null || v.getVideoUrl().isEmpty()) continue;
                                    onPlayVideo(v.getVideoUrl(), v.getTitle(), v.getId());
                                    return;
                                }
                            }
                        }
                        Toast.makeText(LayerPageActivity.this, R.string.copy_video_chain_no_video, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onVideoCategorySelected(String categoryId, String categoryName) {
        // Both video-category callbacks open the video-chapters page with the current course type
        // and the chosen category; the other arguments are not passed on.
        start(this, KEY_PREFIX + CODE_VIDEO_CHAPTERS, extra(EXTRA_COURSE_TYPE_ID), categoryId, null);
    }

    @Override
    public void onOpenVideoCategory(String categoryId, String categoryName, String type, String owner) {
        start(this, KEY_PREFIX + CODE_VIDEO_CHAPTERS, extra(EXTRA_COURSE_TYPE_ID), categoryId, null);
    }

    @Override
    public void onGoVideoChain() {
        // The navigation result is ignored, so when no route opens, nothing happens.
        LayerNavigator.navigate(this, "content.L3#video");
    }

    @Override
    public void onOpenAudioCategory(String courseTypeId, String categoryTypeId) {
        // The category type travels as the category extra, while the audio branch of startChain
        // passes only the course type to its renderer.
        start(this, KEY_PREFIX + "content.L4#audio", courseTypeId, categoryTypeId, null);
    }

    @Override
    public void onGoChooseSubject() {
        startActivity(new Intent(this, ChooseSubjectActivity.class));
    }

    /** Opened from the rhyme page (source "rhyme" or "rhyme_page"). */
    public boolean isRhymeLayer() {
        // Reads the raw extra without the trimming extra() applies, so " rhyme" with a leading
        // space does not count.
        Intent i = getIntent();
        String source = i == null ? null : i.getStringExtra(EXTRA_SOURCE);
        return "rhyme".equals(source) || "rhyme_page".equals(source);
    }

    private static void put(Intent i, String name, String value) {
        // Null and empty values are skipped and read back as "" through extra(). Whitespace-only
        // values are stored, but become "" when read trimmed.
        if (value != null && !value.isEmpty()) i.putExtra(name, value);
    }

    private static boolean usable(Context ctx, String key) {
        // Guards every start method: with no context or a blank key, nothing starts.
        return ctx != null && key != null && !key.trim().isEmpty();
    }

    public static void start(Context ctx, String key) {
        start(ctx, key, null, null, null);
    }

    public static void start(Context ctx, String key, String courseTypeId, String categoryId, String questionId) {
        if (!usable(ctx, key)) return;
        Intent i = intent(ctx, key);
        put(i, EXTRA_COURSE_TYPE_ID, courseTypeId);
        put(i, EXTRA_CATEGORY_ID, categoryId);
        put(i, EXTRA_QUESTION_ID, questionId);
        ctx.startActivity(i);
    }

    public static void start(Context ctx, String key, String courseTypeId, String kind, String categoryId,
                             String source, String unit, String title, String questionId) {
        if (!usable(ctx, key)) return;
        Intent i = intent(ctx, key);
        put(i, EXTRA_COURSE_TYPE_ID, courseTypeId);
        put(i, EXTRA_CONTENT_KIND, kind);
        put(i, EXTRA_CATEGORY_ID, categoryId);
        put(i, EXTRA_SOURCE, source);
        put(i, EXTRA_UNIT, unit);
        put(i, EXTRA_TITLE, title);
        put(i, EXTRA_QUESTION_ID, questionId);
        ctx.startActivity(i);
    }

    /**
     * Puts no kind, so a content.L6 key with a chapter renders that chapter's papers rather than
     * the knowledge list.
     */
    public static void startWithTitle(Context ctx, String key, String courseTypeId, String chapterId) {
        if (!usable(ctx, key)) return;
        Intent i = intent(ctx, key);
        put(i, EXTRA_COURSE_TYPE_ID, courseTypeId);
        put(i, EXTRA_CHAPTER_ID, chapterId);
        ctx.startActivity(i);
    }

    /**
     * Kind "knowledge" on a KnowledgeChainRenderer code selects the knowledge chain; the deepest
     * non-empty id decides the level loaded.
     */
    public static void startKnowledge(Context ctx, String key, String courseTypeId, String categoryId,
                                      String chapterId, String kind, String source) {
        if (!usable(ctx, key)) return;
        Intent i = intent(ctx, key);
        put(i, EXTRA_COURSE_TYPE_ID, courseTypeId);
        put(i, EXTRA_CATEGORY_ID, categoryId);
        put(i, EXTRA_CHAPTER_ID, chapterId);
        put(i, EXTRA_CONTENT_KIND, kind);
        put(i, EXTRA_SOURCE, source);
        ctx.startActivity(i);
    }

    public static void startForCategory(Context ctx, String key, String courseTypeId, String chapterId,
                                        String unit, String kind, String categoryId, String source,
                                        String style, String title) {
        if (!usable(ctx, key)) return;
        Intent i = intent(ctx, key);
        put(i, EXTRA_COURSE_TYPE_ID, courseTypeId);
        put(i, EXTRA_CHAPTER_ID, chapterId);
        put(i, EXTRA_UNIT, unit);
        put(i, EXTRA_CONTENT_KIND, kind);
        put(i, EXTRA_CATEGORY_ID, categoryId);
        put(i, EXTRA_SOURCE, source);
        put(i, EXTRA_STYLE, style);
        put(i, EXTRA_TITLE, title);
        ctx.startActivity(i);
    }

    /**
     * fbKey sets the knowledge preset ahead of unit and style, and fbLabel the title. from is
     * stored as EXTRA_TITLE and titles the page only when fbLabel is empty.
     */
    public static void startWithFbExtras(Context ctx, String key, String courseTypeId, String kind,
                                         String categoryId, String source, String fbKey, String fbLabel,
                                         String from) {
        if (!usable(ctx, key)) return;
        Intent i = intent(ctx, key);
        put(i, EXTRA_COURSE_TYPE_ID, courseTypeId);
        put(i, EXTRA_CONTENT_KIND, kind);
        put(i, EXTRA_CATEGORY_ID, categoryId);
        put(i, EXTRA_SOURCE, source);
        put(i, EXTRA_FB_KEY, fbKey);
        put(i, EXTRA_FB_LABEL, fbLabel);
        put(i, EXTRA_TITLE, from);
        ctx.startActivity(i);
    }
}
