package cn.pribetra.app.system.activity.perm;

import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ZzProbeTest {
    static void dump(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) { String t = ((TextView) v).getText().toString(); if (!t.isEmpty()) sb.append('[').append(t.replace('\n',' ')).append(']'); }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
    }
    @Test
    public void probe() throws Throwable {
        BackendServer s = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
        String[] names = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/tmp/build-member/probe.txt"))).trim().split(";");
        for (String spec : names) {
            String n = spec.split("\\|")[0];
            try {
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName("cn.pribetra.app.system.activity." + n);
                Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
                if (spec.contains("|")) for (String kv : spec.split("\\|")[1].split(",")) { String[] p = kv.split("="); if (p[1].matches("-?\\d+")) i.putExtra(p[0], Integer.parseInt(p[1])); else i.putExtra(p[0], p[1]); }
                Activity a = Robolectric.buildActivity(c, i).setup().get();
                for (int k = 0; k < 40; k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25); }
                StringBuilder sb = new StringBuilder();
                dump(a.getWindow().getDecorView(), sb);
                System.out.println("PROBE " + spec + " finishing=" + a.isFinishing() + " :: " + sb);
            } catch (Throwable t) {
                System.out.println("PROBE " + n + " CRASH " + t);
            }
        }
        s.stop();
    }
}
