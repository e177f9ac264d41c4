/*
 * Packs a title, URL and optional preview settings into the extras that the inherited rules web
 * page reads, then starts it. The two-argument form starts the page with no preview extras.
 */
package cn.pribetra.app.system.activity.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.pribetra.app.system.activity.login.UserRulesWebActivity;

/**
 * 通用网页页：与协议 / 规则网页同一页面（标题取 "share_title"，网页取 "share_url"），
 * 另可带四态预览的状态表（"states"）、状态文案（"state_labels"）与默认状态（"default_state"）。
 */
public class WebActivity extends UserRulesWebActivity {

    public static void start(Context ctx, String title, String url) {
        start(ctx, title, url, null, null, null);
    }

    public static void start(Context ctx, String title, String url, String statesJson,
                             String labelsJson, String defaultState) {
        // A null context, or a null or blank URL, launches nothing. Otherwise the URL is trimmed
        // and a null title becomes empty.
        if (ctx == null || url == null || url.trim().isEmpty()) return;
        Intent i = new Intent(ctx, WebActivity.class);
        i.putExtra("share_title", title == null ? "" : title);
        i.putExtra("share_url", url.trim());
        // Each optional extra is added only when given, so the page can tell an absent value from
        // an empty one.
        if (statesJson != null) i.putExtra("states", statesJson);
        if (labelsJson != null) i.putExtra("state_labels", labelsJson);
        if (defaultState != null) i.putExtra("default_state", defaultState);
        // Starting an activity from a non-activity context, such as a service or the application,
        // needs NEW_TASK, or startActivity throws.
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }
}
