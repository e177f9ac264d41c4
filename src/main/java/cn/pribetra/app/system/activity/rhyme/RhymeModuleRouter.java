/*
 * Maps a rhyme feature id to the page that serves it and launches that page. start builds its
 * Intent through createIntent, so both methods share one id table and treat an unknown id the same
 * way.
 */
package cn.pribetra.app.system.activity.rhyme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 口诀模块各功能页面的路由。
 */
public final class RhymeModuleRouter {

    /**
     * 按功能 id 构造对应页面的 Intent；上下文或 id 为空、id 未知时返回 null。
     */
    public static Intent createIntent(Context context, String rhymeFeatureId) {
        if (context == null || rhymeFeatureId == null) {
            return null;
        }

        // Ids must match exactly, so a differently cased id such as "Notes" falls to default and
        // yields null.
        switch (rhymeFeatureId) {
            case "mnemo":
                return new Intent(context, KoujueReciteActivity.class);
            case "template":
                return new Intent(context, TemplateImageListActivity.class);
            case "notes":
                return new Intent(context, XuebaNoteListActivity.class)
                        .putExtra("scope", "subject");
            case "mindmap":
                return new Intent(context, MindMapActivity.class);
            default:
                return null;
        }
    }

    /**
     * 启动功能页面，成功启动返回 true。
     */
    public static boolean start(Context context, String rhymeFeatureId) {
        Intent intent = createIntent(context, rhymeFeatureId);
        if (intent == null) {
            return false;
        }
        // 非 Activity 上下文启动需要新任务标志。
        if (!(context instanceof Activity)) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // Any launch failure, including an activity that cannot be resolved, comes back as
            // false instead of being thrown to the caller.
            context.startActivity(intent);
            return true;
        } catch (Throwable ignored) /* 启动失败返回 false */ {
            return false;
        }
    }
}
