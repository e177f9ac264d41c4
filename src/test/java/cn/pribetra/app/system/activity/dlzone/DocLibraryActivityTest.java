package cn.pribetra.app.system.activity.dlzone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.view.download.dlzone.DlZoneDocs;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/**
 * The library counts this month's documents in "my downloads" and opens them; its document tab's fixed external
 * manifest address is routed to a local socket that closes at once, so the test never leaves the machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DocLibraryActivityTest {
    private BackendServer server;
    private ServerSocket sink;
    private ProxySelector saved;
    private final List<String> externalHosts = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws IOException {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        AppPreferences.getInstance().putString("user_id", "1");
        sink = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread closer = new Thread(() -> {
            while (!sink.isClosed()) {
                try (Socket s = sink.accept()) {
                    // closed unanswered
                } catch (IOException ignored) {
                    return;
                }
            }
        }, "doclib-sink");
        closer.setDaemon(true);
        closer.start();
        saved = ProxySelector.getDefault();
        final Proxy toSink = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), sink.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                if (host == null || "localhost".equals(host) || host.startsWith("127.")) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                externalHosts.add(host);
                return Collections.singletonList(toSink);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        ProxySelector.setDefault(saved);
        sink.close();
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void countsThisMonthsDownloadsAndOpensThem() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] result = new String[1];
        DlZoneDocs.startDownload(host, "1", "1001", "基础护理讲义", (ok, msg) -> result[0] = ok + ":" + msg);
        MineTestSupport.waitUntil(() -> result[0] != null);
        assertTrue(result[0], result[0].startsWith("true"));

        DocLibraryActivity.launch(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        DocLibraryActivity library = Robolectric.buildActivity(DocLibraryActivity.class, started).setup().get();
        assertEquals("下载额度 5 次/月 · 本月已用 1 次（剩 4 次）",
                ((TextView) library.findViewById(R.id.tv_doclib_quota)).getText().toString());

        // The document tab's fetch went to the local socket (as does every other outside address), and failed.
        TextView count = library.findViewById(R.id.tv_doclib_count);
        MineTestSupport.waitUntil(() -> count.getText().toString().startsWith("暂时连不上资料库"));
        assertTrue(externalHosts.toString(), externalHosts.contains("cdn.docs.example"));

        library.findViewById(R.id.tv_doclib_mydownload).performClick();
        assertEquals(DownloadZoneActivity.class.getName(),
                shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }
}
