package cn.pribetra.app.system.activity.learn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class Learn2Dbg {
    static void dump(View v, String ind) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + t);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        BackendServer server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
        Activity bank = Robolectric.buildActivity(Activity.class).setup().get();
        SelmeTroActivity.startExam(bank, 0, "401");
        Intent open = shadowOf(bank).getNextStartedActivity();
        SelmeTroActivity exam = Robolectric.buildActivity(SelmeTroActivity.class, open).setup().get();
        View root = exam.getWindow().getDecorView();
        try { LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, "胸外按压的频率") != null); } catch (Throwable t) { System.out.println("TIMEOUT"); }
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " finishing=" + exam.isFinishing());
        dump(root, "");
        server.stop();
    }
}
