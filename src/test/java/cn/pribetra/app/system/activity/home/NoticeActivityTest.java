/*
 * Stores the chosen course code, builds NoticeActivity against a local BackendServer, and waits
 * for the countdown text to match a day count computed in the test. The expected count is the
 * whole days from today to a fixed exam date for each code, floored at zero. The first test also
 * checks the surrounding words and the back button; the second checks another code's date.
 */
package cn.pribetra.app.system.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import android.os.Looper;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.system.activity.min.MineTestSupport;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** The exam notice shows the days left to the chosen course's exam. */
@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void showsTheDaysLeftForTheChosenCourse() throws InterruptedException {
        // Stored before setup, since the page reads the code when it loads.
        AppPreferences.getInstance().putString("user_choose_course_code", "11");
        NoticeActivity activity = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        TextView days = activity.findViewById(R.id.tv_notice_countdown);
        // The stand-in counts the days to the subject's stored exam date.
        String left = String.valueOf(Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse("2027-04-17"))));
        // A twenty-second deadline for the backend answer.
        long end = System.currentTimeMillis() + 20_000;
        while (!left.contentEquals(days.getText()) && System.currentTimeMillis() < end) {
            // idleFor advances the main looper's clock so posted UI work runs, and the sleep gives
            // the background request thread time between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Asserted after the loop, so a timeout fails showing the expected and actual text.
        assertEquals(left, days.getText().toString());
        // The number stands between its words.
        android.view.View line = (android.view.View) days.getParent();
        assertTrue(MineTestSupport.shows(line, "距离考试还有") && MineTestSupport.shows(line, "天"));
        activity.findViewById(R.id.iv_notice_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /** 护师 (12), which the subject picker offers, counts the days to its own stored exam date. */
    @Test
    public void subject12CountsTheDaysToItsExamDate() {
        AppPreferences.getInstance().putString("user_choose_course_code", "12");
        NoticeActivity activity = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        TextView days = activity.findViewById(R.id.tv_notice_countdown);
        String left = String.valueOf(Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse("2027-04-10"))));
        // The same calculation with this code's date; waitUntil fails the test if the text never
        // matches.
        MineTestSupport.waitUntil(() -> left.contentEquals(days.getText()));
    }
}
