/*
 * Opens MindMapActivity with an Intent carrying the mm extras, after clearing the store and
 * marking the user agreement accepted. The test reads back what the page loaded into its WebView
 * through Robolectric's record of the last loadDataWithBaseURL call. It walks the page from the
 * recite state to the glance state and then to the flowchart tab, checking the rendered HTML after
 * each step.
 */
package cn.pribetra.app.system.activity.rhyme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.UserAgreementManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mnemonic mind map, opened with the extras a rhyme-form row passes. */
@RunWith(RobolectricTestRunner.class)
public class MindMapActivityTest {

    @Before
    public void agreed() {
        MineTestSupport.clearStore();
        UserAgreementManager.setAgreed(true);
    }

    @After
    public void clearStore() {
        MineTestSupport.clearStore();
    }

    /**
     * Returns only the HTML from the last loadDataWithBaseURL call, so each check sees the latest
     * render and not an earlier one.
     */
    private static String shown(MindMapActivity page) {
        WebView web = page.findViewById(R.id.wb_mindmap);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void drawsTheOutlineAndHidesTheKeyWordsWhileReciting() {
        // The body is an outline: a # title, a ## branch and a - leaf; mmCloze names Mitral, the
        // word that recite state must hide.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), MindMapActivity.class)
                .putExtra("mmMode", "mindmap").putExtra("mmLock", true).putExtra("mmBare", true)
                .putExtra("mmTitle", "Heart").putExtra("mmBody", "# Heart\n## Valves\n- Mitral valve")
                .putExtra("mmCloze", "Mitral")
                .putExtra("mmStates", "[\"glance\",\"recite\"]").putExtra("mmState", "recite")
                .putExtra("mmLabels", "{\"glance\":\"Glance\",\"recite\":\"Recite\"}");
        MindMapActivity page = Robolectric.buildActivity(MindMapActivity.class, in).setup().get();

        // With mmLock and mmBare set, the source panel is gone and its editor disabled, so the
        // outline cannot be changed here.
        assertEquals(View.GONE, page.findViewById(R.id.panel_source).getVisibility());
        assertFalse(page.findViewById(R.id.et_source).isEnabled());
        String html = shown(page);
        assertTrue(html, html.contains("<b>Heart</b>") && html.contains("Valves"));
        // In recite state the cloze word becomes six underscores, so the leaf reads ______ valve
        // and Mitral appears nowhere in the page.
        assertTrue(html, html.contains("______ valve") && !html.contains("Mitral"));

        LinearLayout states = page.findViewById(R.id.ll_category);
        // State buttons carry the mmStates keys as tags; switching to glance renders again with
        // the word restored.
        states.findViewWithTag("glance").performClick();
        assertTrue(shown(page).contains("Mitral valve"));

        page.findViewById(R.id.tv_tab_flowchart).performClick();
        // The flowchart tab renders again, and its HTML contains the &darr; entity.
        assertTrue(shown(page).contains("&darr;"));
    }
}
