package cn.pribetra.app.layer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.pribetra.app.container.GenericPageActivity;

/**
 * A layer page ("layer_page." + layer code): rendered by the generic page host from the page's
 * configuration; the start variants add what the page is opened for as extras.
 */
public class LayerPageActivity extends GenericPageActivity {

    public static final String KEY_PREFIX = "layer_page.";
    public static final String EXTRA_LAYER_PAGE_CODE = "layer_page_code";
    public static final String EXTRA_CONTENT_KIND = "layer_content_kind";
    public static final String EXTRA_COURSE_TYPE_ID = "layer_course_type_id";
    public static final String EXTRA_CATEGORY_ID = "layer_category_id";
    public static final String EXTRA_CHAPTER_ID = "layer_chapter_id";
    public static final String EXTRA_QUESTION_ID = "layer_question_id";
    public static final String EXTRA_SOURCE = "layer_source";
    public static final String EXTRA_TITLE = "layer_title";
    public static final String EXTRA_UNIT = "layer_unit";
    public static final String EXTRA_STYLE = "layer_style";
    public static final String EXTRA_FB_KEY = "layer_fb_key";
    public static final String EXTRA_FB_LABEL = "layer_fb_label";

    private static Intent intent(Context ctx, String key) {
        Intent i = new Intent(ctx, LayerPageActivity.class);
        String k = key.trim();
        i.putExtra(EXTRA_LAYER_PAGE_CODE, k);
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /** Pages opened with only the layer page code render that code. */
    @Override
    protected void initUiAndListener() {
        Intent i = getIntent();
        if (i != null && i.getStringExtra(EXTRA_PAGE_CODE) == null) {
            i.putExtra(EXTRA_PAGE_CODE, i.getStringExtra(EXTRA_LAYER_PAGE_CODE));
        }
        super.initUiAndListener();
    }

    /** Opened from the rhyme page (source "rhyme" or "rhyme_page"). */
    public boolean isRhymeLayer() {
        Intent i = getIntent();
        String source = i == null ? null : i.getStringExtra(EXTRA_SOURCE);
        return "rhyme".equals(source) || "rhyme_page".equals(source);
    }

    private static void put(Intent i, String name, String value) {
        if (value != null && !value.isEmpty()) i.putExtra(name, value);
    }

    private static boolean usable(Context ctx, String key) {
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

    public static void startWithTitle(Context ctx, String key, String courseTypeId, String chapterId) {
        if (!usable(ctx, key)) return;
        Intent i = intent(ctx, key);
        put(i, EXTRA_COURSE_TYPE_ID, courseTypeId);
        put(i, EXTRA_CHAPTER_ID, chapterId);
        ctx.startActivity(i);
    }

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
