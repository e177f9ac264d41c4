/*
 * Opens an activity-center screen whose body is a list rendered from the activity_page scene
 * configuration. start builds the launch intent, onCreate sets the title bar and renders the page,
 * and each card click shows that card's config title in a toast. If loading yields no configs, or
 * anything throws, the placeholder layout stays as it is and its empty-state view remains visible.
 */
package cn.pribetra.app.system.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.GenericListRenderer;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.SceneConfig;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.CommonTitleBar;

import java.util.List;

/**
 * 活动中心：按 activity_page 配置渲染；点击卡片当前仅 Toast 提示。
 */
public class ActivityCenterActivity extends ThemedAppCompatActivity {

    public static void start(Context context, String activityId, String activityTitle) {
        Intent intent = new Intent(context, ActivityCenterActivity.class);
        // Null arguments are not put at all, so a missing title reads back as null and onCreate
        // falls back to the default title.
        if (activityId != null) {
            intent.putExtra("activity_id", activityId);
        }
        if (activityTitle != null) {
            intent.putExtra("activity_title", activityTitle);
        }
        // Starting from a non-Activity context, such as an application context, requires
        // FLAG_ACTIVITY_NEW_TASK; without it the framework throws on startActivity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_placeholder);

        CommonTitleBar titleBar = findViewById(R.id.common_title);
        String title = getIntent().getStringExtra("activity_title");
        if (titleBar != null) {
            titleBar.setmTitle(title == null ? "活动中心" : title);
        }
        renderPage("activity_page");
    }

    private void renderPage(String pageName) {
        try {
            List<SceneConfig> configs = RenderConfigProvider.load(this, pageName);
            // Returning before empty_state is hidden keeps the placeholder's empty view on screen
            // when there is nothing to render.
            if (configs == null || configs.isEmpty()) {
                return;
            }
            View emptyState = findViewById(R.id.empty_state);
            if (emptyState != null) {
                emptyState.setVisibility(View.GONE);
            }
            ViewGroup container = findViewById(R.id.container_body);
            // Each card's click is routed to showToast with that card's own config.
            GenericListRenderer.render(this, container, configs,
                    config -> showToast(config));
        } catch (Exception ignored) {
            // Any failure while loading or rendering is logged and swallowed, so the screen stays
            // open with whatever was already shown.
            LogUtils.logIgnored(ignored);
        }
    }

    private void showToast(SceneConfig config) {
        String message = config.title(this);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
