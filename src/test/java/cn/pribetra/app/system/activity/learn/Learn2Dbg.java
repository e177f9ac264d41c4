package cn.pribetra.app.system.activity.learn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class Learn2Dbg {
    static void dump(View v, String ind) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + t);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
    static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { EditText e = edit(((ViewGroup) v).getChildAt(i)); if (e != null) return e; }
        return null;
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        BackendServer server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyzeDocActivity.start(from);
        AnalyzeDocActivity a = Robolectric.buildActivity(AnalyzeDocActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        View root = a.getWindow().getDecorView();
        edit(root).setText("心肺复苏的按压频率是每分钟 100-120 次。");
        LearnTestSupport.find(root, a.getString(cn.pribetra.app.R.string.analyze_doc_go)).performClick();
        try { LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, a.getString(cn.pribetra.app.R.string.analyze_doc_failed)) != null); } catch (Throwable t) { System.out.println("TIMEOUT"); }
        System.out.println("FINISHING " + a.isFinishing());
        dump(root, "");
        server.stop();
    }
}
