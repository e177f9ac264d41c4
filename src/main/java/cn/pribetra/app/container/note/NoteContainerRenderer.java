package cn.pribetra.app.container.note;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

/**
 * 容器渲染入口：把主题 JSON 与内容 JSON 渲染为一张铺满宿主的笔迹画布。
 */
public final class NoteContainerRenderer {
    private NoteContainerRenderer() {
    }

    /** 以画布自选种子挂载，内容取自 theme 的 content 字段。 */
    public static NoteCanvasView attach(Context context, ViewGroup host, JSONObject theme) {
        // A seed of 0 leaves the canvas with its own seed.
        return attach(context, host, theme, 0L);
    }

    /** 以给定种子挂载，内容取自 theme 的 content 字段。 */
    public static NoteCanvasView attach(Context context, ViewGroup host, JSONObject theme, long seed) {
        return attach(context, host, theme, seed, null);
    }

    /**
     * 在宿主里挂载一张容器笔迹画布：解析主题 JSON 为风格、内容 JSON 为正文，
     * 绑定渲染层，覆盖铺满。
     *
     * @param context 上下文
     * @param host    挂载点（画布以 MATCH_PARENT 填满）
     * @param theme   主题 JSON（可空 → 默认风格）
     * @param seed    抖墨随机种子（0=画布自选）
     * @param fields  内容 JSON（可空 → 取 theme 的 content 字段；都没有 → 无正文）
     * @return 已挂载的画布；context/host 任一为 null 返回 null
     */
    public static NoteCanvasView attach(Context context, ViewGroup host, JSONObject theme,
            long seed, JSONObject fields) {
        if (context == null || host == null) {
            return null;
        }
        NoteCanvasView canvasView = new NoteCanvasView(context);
        canvasView.setStyle(NoteStyle.parse(theme));
        // A seed of 0 is never passed on, so the canvas keeps the seed it chose itself.
        if (seed != 0L) {
            canvasView.setSeed(seed);
        }
        JSONObject contentJson = fields;
        // An explicit fields object wins, even when the theme also carries content.
        if (fields == null && theme != null) {
            // 未给内容 JSON 时取 theme 内的 content
            contentJson = theme.optJSONObject("content");
        }
        if (contentJson != null) {
            // Binding sets the canvas seed again from the content, so the seed set above is
            // replaced whenever there is content.
            NoteContentBinder.bind(context, canvasView, NoteContentParser.parse(contentJson));
        }
        canvasView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        host.addView(canvasView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return canvasView;
    }
}
