/*
 * Opens each server-backed study screen through its own start method from one plain host activity,
 * then builds it from the intent that host recorded. Every test signs in user 1 against a fresh
 * local backend, and tearDown signs out, resets capability config and stops the server. Most
 * checks poll the decor view for text, since content arrives after network replies. The streak
 * test seeds the server's store by reflection to create a past sign-in, and the bedtime test steps
 * through questions by reaching into the layout tree.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.document.DocItem;

import cn.pribetra.app.R;
import cn.pribetra.app.container.switches.AiSurface;
import cn.pribetra.app.uilts.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

import server.BackendServer;

/** The study screens that load from or send to the backend stand-in, each opened as its callers open it. */
@RunWith(RobolectricTestRunner.class)
public class StudyServerScreensTest {
    private BackendServer server;
    private Activity from;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        LearnTestSupport.signOut();
        LearnTestSupport.resetConfig();
        LearnTestSupport.stopServer(server);
    }

    /**
     * Consumes the latest intent recorded on from, so each call must follow its own start call.
     */
    private <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    @Test
    public void signInAddsTodaysCoins() {
        StreakSigninActivity.start(from);
        StreakSigninActivity a = open(StreakSigninActivity.class);
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root(a), "已连续签到") != null);
        // The sign button is found by its string resource text. The page must then show both the
        // success text and a plus sign for the coins added.
        LearnTestSupport.find(root(a), a.getString(R.string.streak_sign)).performClick();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root(a), "签到成功") != null
                && LearnTestSupport.find(root(a), "+") != null);
    }

    /** A streak signed up to yesterday still stands: the page names its days and the stored rule's reward for the next day. */
    @Test
    public void aStreakSignedUpToYesterdayNamesTheNextDaysReward() throws ReflectiveOperationException {
        com.google.gson.JsonObject sign = new com.google.gson.JsonObject();
        sign.addProperty("userId", "1");
        sign.addProperty("type", "sign");
        sign.addProperty("amount", 5);
        // A sign entry dated yesterday at 08:00, in the createTime text form, makes a one-day
        // streak that is still unbroken today.
        sign.addProperty("createTime", java.time.LocalDate.now().minusDays(1) + " 08:00:00");
        // The store field and its add method are private, so reflection reaches them. The name
        // strings must track BackendServer, or this throws ReflectiveOperationException.
        java.lang.reflect.Field field = BackendServer.class.getDeclaredField("store");
        field.setAccessible(true);
        Object store = field.get(server);
        java.lang.reflect.Method add = store.getClass().getDeclaredMethod("add", String.class, com.google.gson.JsonObject.class);
        add.setAccessible(true);
        // Locks the store object around the write, so it cannot interleave with other code
        // synchronized on that object.
        synchronized (store) {
            add.invoke(store, "coin", sign);
        }
        StreakSigninActivity.start(from);
        StreakSigninActivity a = open(StreakSigninActivity.class);
        // streak_days is formatted with 1 and 8: one day signed so far, and 8 as the next day's
        // reward from the stored rule.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root(a), a.getString(R.string.streak_days, 1, 8)) != null);
    }

    @Test
    public void levelMapListsTheLevels() {
        LevelMapActivity.start(from);
        LevelMapActivity a = open(LevelMapActivity.class);
        // 普通 showing marks the levels as loaded; the growth value of 20 is then expected for this
        // user.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root(a), "普通") != null);
        assertNotNull(LearnTestSupport.find(root(a), "成长值：20"));
    }

    @Test
    public void pkJoinWithAnUnknownCodeSaysWhy() {
        PkActivity.start(from);
        PkActivity a = open(PkActivity.class);
        // A count of zero past PKs marks the page as loaded before join is pressed.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root(a), "参加过的 PK：0 场") != null);
        LearnTestSupport.find(root(a), a.getString(R.string.pk_join)).performClick();
        // After join is pressed with no code, the code hint text must be on screen.
        assertNotNull(LearnTestSupport.find(root(a), a.getString(R.string.pk_code_hint)));
    }

    @Test
    public void teamPageAsksForANameOrCode() {
        TeamActivity.start(from);
        TeamActivity a = open(TeamActivity.class);
        // Either membership state is accepted because the test does not set one; the create option
        // must show either way.
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root(a), a.getString(R.string.team_in)) != null
                || LearnTestSupport.find(root(a), a.getString(R.string.team_none)) != null);
        assertNotNull(LearnTestSupport.find(root(a), a.getString(R.string.team_create)));
    }

    @Test
    public void achievementWallLoads() {
        AchievementWallActivity.start(from);
        AchievementWallActivity a = open(AchievementWallActivity.class);
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root(a), a.getString(R.string.achievement_loaded)) != null);
    }

    @Test
    public void uploadShowsWhyNoPaperWasMade() throws Exception {
        // The doc2exam capability must be on before the screen starts.
        LearnTestSupport.enableAi(AiSurface.CAP_DOC2EXAM);
        from.startActivity(new Intent(from, UploadDocActivity.class));
        UploadDocActivity a = open(UploadDocActivity.class);
        File doc = new File(a.getCacheDir(), "notes.txt");
        try (FileWriter w = new FileWriter(doc)) {
            w.write("成人心肺复苏时，胸外按压的频率为每分钟 100-120 次。");
        }
        // upload is called directly with a file URI, skipping the picker. The page must then show
        // text containing 不可用 as the reason no paper was made.
        a.upload(Uri.fromFile(doc));
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root(a), "不可用") != null);
    }

    @Test
    public void confirmSavesThePaperForTheAssetsPage() {
        // Two questions, the second with an empty answer, so the missing-answer filter should keep
        // only that one.
        String json = "[{\"id\":\"1\",\"content\":\"胸外按压的频率？\",\"answer\":\"B\",\"analysis\":\"指南\"},"
                + "{\"id\":\"2\",\"content\":\"口温测量几分钟？\",\"answer\":\"\"}]";
        LearnTestSupport.enableAi(AiSurface.CAP_DOC2EXAM);
        DocConfirmActivity.start(from, "护理讲义", json, "notes.txt");
        DocConfirmActivity a = open(DocConfirmActivity.class);
        assertEquals(2, a.llQuestions.getChildCount());
        // Filtering to missing answers leaves 1 row of the 2.
        a.btnFilterMissing.performClick();
        assertEquals(1, a.llQuestions.getChildCount());
        a.btnSave.performClick();
        assertEquals(View.VISIBLE, a.llSuccess.getVisibility());
        DocItem item = new DocItem();
        item.title = "护理讲义";
        // The saved record is looked up by title alone through a DocItem. Its questionsJson must
        // equal the input string unchanged.
        assertEquals(json, DocConfirmActivity.HistoryStore.findMatchingRecord(a, item).questionsJson);
    }

    @Test
    public void bedtimeReviewSavesTonightsCounts() {
        BedtimeActivity.start(from);
        BedtimeActivity a = open(BedtimeActivity.class);
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root(a), "第 1 题，共") != null);
        // Answers each question with the first choice until the completion text shows; the number
        // of questions is not fixed here.
        while (LearnTestSupport.find(root(a), "今晚复习完成") == null) {
            clickFirstOption(a);
        }
        // A positive stored total shows the finished round was saved.
        assertTrue(AppPreferences.getInstance().getIntOrDefault("bedtime_last_total", 0) > 0);
    }

    private static void clickFirstOption(BedtimeActivity a) {
        // Reaches the options by position. The content root's first child is a ScrollView holding
        // a vertical column, the column's third child is the option box, and the box's second
        // child is clicked. Reordering that layout breaks these casts and indexes.
        android.widget.LinearLayout column = (android.widget.LinearLayout) ((android.widget.ScrollView)
                ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        android.widget.LinearLayout box = (android.widget.LinearLayout) column.getChildAt(2);
        box.getChildAt(1).performClick();
    }
}
