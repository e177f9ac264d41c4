/*
 * Runs the paper-restore screen end to end against a locally started backend with the restore
 * capability switched on. A shared helper launches it the way a tools page does, passes the album
 * consent and picker, returns a small PNG written into the cache dir and confirms the crop. That
 * leaves the screen on the check page, where the two restore tests split on whether the server
 * answers. Each step that taps a view drains the main looper so posted work has run before the
 * asserts. tearDown removes the consent record and resets config so no state carries into the next
 * test.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import cn.pribetra.app.container.switches.AiSurface;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.dialog.PermissionConsentDialogs;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/**
 * Paper restore with its capability on: the start page shows the empty record and this month's quota; a photo from
 * the album goes through crop and check to the restore, which the stand-in's AI service refuses, and the failure
 * page says why and with which code.
 */
@RunWith(RobolectricTestRunner.class)
public class RestorePaperActivityTest {
    /**
     * Preference key for the album notice on this screen and request code. tearDown removes it, so
     * the next test starts without that record, as the helper expects when it presses the consent
     * dialog's positive button.
     */
    private static final String CONSENT = "privacy_consent_seen_" + PermissionConsentDialogs.PermissionKind.ALBUM.slot
            + "__" + RestorePaperActivity.class.getName() + "#" + RestorePaperActivity.REQ_PICK_IMAGE;
    private BackendServer server;

    @Before
    public void setUp() {
        // The server is started before the capability switch is set; tearDown undoes them in the
        // reverse order.
        server = LearnTestSupport.startServer();
        LearnTestSupport.enableAi(AiSurface.CAP_RESTORE_PAPER);
    }

    @After
    public void tearDown() {
        AppPreferences.getInstance().remove(CONSENT);
        LearnTestSupport.resetConfig();
        LearnTestSupport.stopServer(server);
    }

    /**
     * Clicks the view whose text matches exactly, then drains the main looper so anything the
     * click posted has run before the caller asserts.
     */
    private static void tap(View root, String text) {
        LearnTestSupport.findExact(root, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen from a tool page, picks a photo from the album and takes it through crop to the check page. */
    private static RestorePaperActivity photoReadyToRestore() throws Exception {
        Activity tools = Robolectric.buildActivity(Activity.class).setup().get();
        // launch is given the caller and a source tag. The started intent is read back from the
        // tools shadow rather than built here, so the test covers the extras launch puts in.
        RestorePaperActivity.launch(tools, "tools");
        RestorePaperActivity a = Robolectric.buildActivity(RestorePaperActivity.class,
                shadowOf(tools).getNextStartedActivity()).setup().get();
        View root = a.getWindow().getDecorView();
        assertEquals("试卷还原", a.titleView.getText().toString());
        assertNotNull(LearnTestSupport.find(root, "还没有还原记录"));
        // The start page must show the empty-record text and a quota of 10 for this month before
        // any photo is chosen.
        assertNotNull(LearnTestSupport.find(root, "本月剩余还原次数：10 次"));

        // Clears intents queued while the page was built, so the for-result intent read below is
        // the album picker.
        shadowOf(a).clearNextStartedActivities();
        tap(root, "从相册选择");
        tap(root, "浏览全部图片");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
        // A real 60x80 PNG is written so the screen decodes it as it would a picked photo.
        // Uri.fromFile gives a file URI the activity can open directly.
        File photo = new File(a.getCacheDir(), "paper.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is matched to the intent the activity started, so delivering RESULT_OK with
        // the photo moves the screen to the crop step.
        shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals("裁剪调整", a.titleView.getText().toString());
        tap(root, "确认");
        assertEquals("检测结果", a.titleView.getText().toString());
        return a;
    }

    /** The page under the light heading: the dark crop step's background must not stay behind it. */
    private static int pageBackground(RestorePaperActivity a) {
        // The cast expects the content frame's background to be a ColorDrawable; any other
        // drawable fails the test with a ClassCastException.
        return ((ColorDrawable) a.contentFrame.getBackground()).getColor();
    }

    /** The refusal is explained on a light page (the dark crop step's theme does not stay), and 重新拍摄 starts light. */
    @Test
    public void anAlbumPhotoGoesToTheRestoreAndTheRefusalIsExplained() throws Exception {
        RestorePaperActivity a = photoReadyToRestore();
        View root = a.getWindow().getDecorView();
        tap(root, "开始还原");
        // The title is polled rather than asserted at once because the failure page appears only
        // after the server replies.
        LearnTestSupport.waitUntil(() -> "还原失败".equals(a.titleView.getText().toString()));
        assertNotNull(LearnTestSupport.find(root, "失败原因：AI 服务在此环境不可用"));
        assertNotNull(LearnTestSupport.find(root, "错误码：E-1000"));
        assertNotNull(LearnTestSupport.find(root, "这次没能还原成功"));
        // Transparent here and again after 重新拍摄, together with the 0xFF222222 title text, shows no
        // page keeps the dark crop styling.
        assertEquals(Color.TRANSPARENT, pageBackground(a));
        tap(root, "重新拍摄");
        assertEquals("试卷还原", a.titleView.getText().toString());
        assertEquals(Color.TRANSPARENT, pageBackground(a));
        assertEquals(0xFF222222, a.titleView.getCurrentTextColor());
    }

    @Test
    public void aRestoreThatCannotReachTheServerShowsTheNetworkPage() throws Exception {
        RestorePaperActivity a = photoReadyToRestore();
        // Requests are refused only after the photo is ready, so the start page and quota still
        // loaded. Only the restore call fails, and it must land on the network page rather than
        // the refusal page.
        MineTestSupport.refuseRequests(server);
        tap(a.getWindow().getDecorView(), "开始还原");
        LearnTestSupport.waitUntil(() -> "网络异常".equals(a.titleView.getText().toString()));
    }

    /** The shooting guide's example pair names each card: 正确示例 and 错误示例. */
    @Test
    public void theShootingGuideLabelsItsExamples() {
        Activity tools = Robolectric.buildActivity(Activity.class).setup().get();
        RestorePaperActivity.launch(tools, "tools");
        RestorePaperActivity a = Robolectric.buildActivity(RestorePaperActivity.class,
                shadowOf(tools).getNextStartedActivity()).setup().get();
        View root = a.getWindow().getDecorView();
        View row = LearnTestSupport.find(root, "用 AI 生成同类练习卷");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping that row must first show the shooting guide, titled 拍摄指南.
        assertEquals("拍摄指南", a.titleView.getText().toString());
        assertNotNull(LearnTestSupport.find(root, "正确示例"));
        assertNotNull(LearnTestSupport.find(root, "错误示例"));
    }
}
