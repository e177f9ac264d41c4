/*
 * Opens the rhyme study screens against a local BackendServer, with user 1 and course 11 written
 * into AppPreferences before each test and the store cleared on both sides. The open helper builds
 * a screen and polls with waitUntil until a caller-given predicate finds the server's answer on
 * screen, so each check runs after that screen's load. A second test routes each module key
 * through RhymeModuleRouter and builds whatever activity the returned Intent names.
 */
package cn.pribetra.app.system.activity.rhyme;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.CommonTitleBar;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import java.util.function.Predicate;

import server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rhyme study screens load the signed-in user's rhyme batches and learning log from the server (it has none for this user). */
@RunWith(RobolectricTestRunner.class)
public class RhymeStudyScreensTest {
    private BackendServer server;

    @Before
    public void startBackend() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        // User and course are set as plain preferences, without signing in.
        AppPreferences.getInstance().putString("user_id", "1");
        AppPreferences.getInstance().putString("user_choose_course", "11");
    }

    @After
    public void stopBackend() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    /** Opens the screen and runs the main looper until it shows the server's answer. */
    private static <T extends Activity> T open(Class<T> screen, Predicate<T> answered) {
        T a = Robolectric.buildActivity(screen).setup().get();
        MineTestSupport.waitUntil(() -> answered.test(a));
        return a;
    }

    @Test
    public void reciteListsTheServersBatchesAndTheOtherScreensShowTheirEmptyStates() {
        // The seeded batch has no template pictures, so the template list stays empty.
        TemplateImageListActivity templates = open(TemplateImageListActivity.class,
                a -> a.findViewById(R.id.recycler_templates).getVisibility() == View.GONE);
        RecyclerView tl = templates.findViewById(R.id.recycler_templates);
        assertEquals(0, tl.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, templates.findViewById(R.id.tv_empty).getVisibility());

        // The seeded batch of two rhymes, none mastered yet.
        KoujueReciteActivity recite = open(KoujueReciteActivity.class,
                a -> {
                    // The adapter may be null or empty before the batches arrive, so both are
                    // checked.
                    RecyclerView.Adapter<?> listed = ((RecyclerView) a.findViewById(R.id.recycler_batches)).getAdapter();
                    return listed != null && listed.getItemCount() > 0;
                });
        RecyclerView batches = recite.findViewById(R.id.recycler_batches);
        assertEquals(1, batches.getAdapter().getItemCount());
        // Both counts read 2: the seeded batch's two rhymes, none mastered, so all of them still
        // count for review.
        assertEquals("2", ((TextView) recite.findViewById(R.id.tv_total)).getText().toString());
        assertEquals("2", ((TextView) recite.findViewById(R.id.tv_review)).getText().toString());

        KoujueRecordActivity record = open(KoujueRecordActivity.class,
                a -> a.findViewById(R.id.ll_kj_record_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, record.findViewById(R.id.ll_kj_record_empty).getVisibility());
    }

    @Test
    public void rhymeModulePagesShowTheirTitlesInTheirBars() throws Exception {
        // Each pair is a router key and the title its page's CommonTitleBar must show.
        String[][] pages = {{"mnemo", "口诀背诵"}, {"template", "答题模板"}, {"notes", "学霸笔记"}};
        for (String[] page : pages) {
            Intent in = RhymeModuleRouter.createIntent(RuntimeEnvironment.getApplication(), page[0]);
            // The activity class comes from the Intent's component, so the test follows the
            // router's choice; asSubclass throws at once if that class is not an Activity.
            Activity a = Robolectric.buildActivity(
                    Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class), in).setup().get();
            assertEquals(page[1], ((CommonTitleBar) a.findViewById(R.id.common_title)).getTitle());
        }
    }
}
