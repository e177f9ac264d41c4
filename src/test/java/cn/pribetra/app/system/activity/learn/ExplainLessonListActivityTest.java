/*
 * Checks the explain lesson list in its two entry modes under Robolectric. The first test writes a
 * render config file with the AI switches and a whiteboard list. It opens the list through the
 * task center's first_listen target for a signed-in user, then follows a tapped lesson and the
 * download key. The second test opens the list by page key while signed out, checks the built-in
 * lessons, and checks that a pack fetched ahead plays. writeConfig, layout and row are shared
 * helpers, and tearDown undoes the server, store, sign-in and config so each test starts bare.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.route.PageRouteDispatch;
import cn.pribetra.app.container.switches.AiSurface;
import cn.pribetra.app.entity.perm.TaskCenterItemBean;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.system.activity.perm.TaskCenterActivity;
import cn.pribetra.app.view.explain.AiExplainCache;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/**
 * The explain lesson list. Opened from the "first listen" task it is in listen mode: the lessons come from the
 * configured whiteboard list (comments and blank lines skipped, an id alone is its own title), the signed-in user's
 * daily listening card shows the first-time reward, a tapped lesson opens the explain player on it, and the download
 * key starts the chapter. Opened by its page key
 * for a signed-out user it falls back to the built-in lessons in watch mode, without the card, and a tapped lesson
 * plays the pack fetched ahead from the lesson host (ApiConfig.lessonHostWithSlash, pointed at the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class ExplainLessonListActivityTest {

    /**
     * Set only by the tests that start a backend, hence the null check in tearDown.
     */
    private BackendServer server;

    @After
    public void tearDown() {
        if (server != null) MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
        LearnTestSupport.signOut();
        LearnTestSupport.resetConfig();
    }

    @Test
    public void theListenTaskListsTheConfiguredLessonsAndStartsTheChapterDownload() throws Exception {
        MineTestSupport.clearStore();
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
        // The \\n in the source reaches the JSON as an escape that reads as a line break. That
        // gives four lines: an id with a title, a comment, a blank line and an id alone. Only two
        // rows result, and the second is titled h102.
        writeConfig("h101 | 心肺复苏\\n# 备注\\n\\nh102");
        Activity tasks = Robolectric.buildActivity(Activity.class).setup().get();
        TaskCenterItemBean task = new TaskCenterItemBean();
        task.setTaskCode("first_listen");
        TaskCenterActivity.openTaskTarget(tasks, task);
        Intent open = shadowOf(tasks).getNextStartedActivity();
        ExplainLessonListActivity a = Robolectric.buildActivity(ExplainLessonListActivity.class, open).setup().get();
        assertFalse(a.isFinishing());
        // The title is looked for in the bar that holds the back button.
        assertTrue(MineTestSupport.shows((View) a.findViewById(R.id.img_back).getParent(), "讲解课程"));

        // Rows exist only after layout, and row() reads them by position.
        RecyclerView list = layout(a);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("心肺复苏", row(list, 0, R.id.tv_lesson_title));
        assertEquals("听 ›", row(list, 0, R.id.copy_explain_list_enter));
        assertEquals("h102", row(list, 1, R.id.tv_lesson_title));
        // Signed in and in listen mode, the daily listening card shows, with the reward in its own
        // view.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_explain_taskcard).getVisibility());
        assertEquals("首次用「听」学 3 分钟，得 20 学币 · 每日听 10 分钟 · 已听 0/10 分钟",
                ((TextView) a.findViewById(R.id.tv_explain_taskcard_sub)).getText().toString());
        assertEquals("+20", ((TextView) a.findViewById(R.id.tv_explain_taskcard_reward)).getText().toString());

        list.getLayoutManager().findViewByPosition(0).performClick();
        Dialog explain = ShadowDialog.getLatestDialog();
        assertTrue(explain.isShowing());
        assertNotNull(LearnTestSupport.find(explain.getWindow().getDecorView(), "心肺复苏"));
        // The voice explain scene's stored daily quota, one use taken by this play.
        TextView quota = explain.findViewById(R.id.tv_explain_quota);
        // The quota arrives after the dialog opens, so the test waits for it.
        LearnTestSupport.waitUntil(() -> "今日剩余 2 次（已用 1/3）".equals(quota.getText().toString()));
        explain.dismiss();

        TextView download = a.findViewById(R.id.tv_explain_download);
        assertEquals("下载", download.getText().toString());
        download.performClick();
        // The chapter is the two configured lessons, so both the toast and the button count 2.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("开始下载这一章（共 2 集"));
        assertTrue(download.getText().toString().startsWith("下载中 0/2"));
    }

    @Test
    public void openedByItsPageKeySignedOutItShowsTheBuiltInLessonsToWatchAndPlaysTheirPacks() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.enableAi(AiSurface.CAP_EXPLAIN);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Here the page key is the activity's class name.
        assertTrue(PageRouteDispatch.openKey(from, "ExplainLessonListActivity"));
        ExplainLessonListActivity a = Robolectric.buildActivity(ExplainLessonListActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();

        RecyclerView list = layout(a);
        String[] builtIn = a.getResources().getStringArray(R.array.explain_lessons);
        assertEquals(builtIn.length, list.getAdapter().getItemCount());
        // A built-in entry's title is the text after its first '|', trimmed: "h101 | 心肺复苏" would
        // give 心肺复苏.
        assertEquals(builtIn[0].substring(builtIn[0].indexOf('|') + 1).trim(), row(list, 0, R.id.tv_lesson_title));
        assertEquals("观看 ›", row(list, 0, R.id.copy_explain_list_enter));
        assertEquals(View.GONE, a.findViewById(R.id.ll_explain_taskcard).getVisibility());

        // The first lessons' packs come ahead from the lesson host (the stand-in); a tapped lesson plays its pack.
        LearnTestSupport.waitUntil(() -> AiExplainCache.findPack(a, "lesson_1") != null);
        list.getLayoutManager().findViewByPosition(0).performClick();
        Dialog explain = ShadowDialog.getLatestDialog();
        TextView time = explain.findViewById(R.id.tv_explain_time);
        LearnTestSupport.waitUntil(() -> time.getText().toString().endsWith(" / 0:13"));
        explain.dismiss();
    }

    /** A downloaded render config with the AI explain pages on and the given whiteboard list. */
    private static void writeConfig(String whiteboardList) throws Exception {
        // One rule per switch, enabled globally at a gray ratio of 100 with effect on.
        String rule = "{\"switch_key\":\"%s\",\"scope\":\"global\",\"enabled\":1,\"gray_ratio\":100,\"effect\":\"on\"}";
        // The whiteboard list is pasted into the JSON unescaped, so callers must pass it already
        // JSON-escaped.
        String config = "{\"version\":1,\"switches\":[" + String.format(rule, "ai.surface") + ","
                + String.format(rule, AiSurface.CAP_EXPLAIN) + "],\"packaging\":{\"copy\":{\"ai_generated_tag\":\"AI 生成\","
                + "\"whiteboard_list\":\"" + whiteboardList + "\"}}}";
        // The provider reads its downloaded config from this file. resetCache below drops what it
        // read before, so the next read takes this file.
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "render_config_cache.json");
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write(config.getBytes(StandardCharsets.UTF_8));
        }
        RenderConfigProvider.resetCache();
    }

    private static RecyclerView layout(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycler_explain_lesson);
        // Measuring, then laying out at 1080 by 2000, makes the RecyclerView bind rows, so
        // findViewByPosition finds the first ones.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        return list;
    }

    private static String row(RecyclerView list, int position, int id) {
        // The position must be a laid-out row; otherwise findViewByPosition yields null and this
        // line throws.
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }
}
