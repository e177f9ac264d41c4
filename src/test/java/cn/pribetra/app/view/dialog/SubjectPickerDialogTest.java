/*
 * Opens SubjectPickerDialog against a local BackendServer, waits for the server's subjects to
 * appear as rows, then taps down two levels and checks the picked item and that the dialog closed.
 * Row labels are read as the first child TextView of each row in ll_gate_subject_rows.
 */
package cn.pribetra.app.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.pribetra.app.R;
import cn.pribetra.app.container.gate.SubjectChoice;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SubjectPickerDialogTest {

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

    /** The row labels, top to bottom. */
    private static List<String> rows(SubjectPickerDialog d) {
        // Assumes every row is a ViewGroup whose first child is a TextView; any other shape throws
        // ClassCastException.
        ViewGroup host = d.findViewById(R.id.ll_gate_subject_rows);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < host.getChildCount(); i++) {
            out.add(((TextView) ((ViewGroup) host.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return out;
    }

    private static void clickRow(SubjectPickerDialog d, String label) {
        ViewGroup host = d.findViewById(R.id.ll_gate_subject_rows);
        // An unknown label gives indexOf -1, and getChildAt(-1) returns null, so performClick
        // throws NullPointerException rather than quietly doing nothing.
        host.getChildAt(rows(d).indexOf(label)).performClick();
    }

    @Test
    public void listsTheServersSubjectsAndHandsOnThePickedOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final SubjectChoice.Item[] picked = {null};
        SubjectPickerDialog dialog = new SubjectPickerDialog(activity).setOnPickedListener(item -> picked[0] = item);
        dialog.show();
        // Subjects load from the server asynchronously, so the test waits for at least one row
        // before reading them.
        MineTestSupport.waitUntil(() -> !rows(dialog).isEmpty());
        assertEquals("护理", rows(dialog).get(0));
        assertEquals("药学", rows(dialog).get(1));

        clickRow(dialog, "护理");
        // Tapping the first-level row leaves four rows in the list without closing the dialog or
        // picking anything.
        assertEquals(4, rows(dialog).size());
        clickRow(dialog, "护师");
        // Picking the second-level row passes its server id and name to the listener and closes
        // the dialog.
        assertEquals("12", picked[0].id);
        assertEquals("护师", picked[0].name);
        assertFalse(dialog.isShowing());
    }
}
