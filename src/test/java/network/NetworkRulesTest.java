/*
 * Runs the app's network classes against a JDK HttpServer on a loopback port. The server records
 * each request's method, URI and its source, tag and sign headers, and answers every request with
 * the JSON held in answer. ApiConfig's base URLs point at the server during each test. The tests
 * cover lenient number parsing, signed query parameters, code 40009 clearing the stored user,
 * RetryInterceptor's choice of what to retry, and the threads used by RxSchedulers.ioToMain.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import cn.pribetra.app.entity.base.EveryOpenBean;
import cn.pribetra.app.entity.learn.LearnExamSpeed;
import cn.pribetra.app.system.activity.min.MineTestSupport;
import cn.pribetra.app.uilts.AppPreferences;

import com.sun.net.httpserver.HttpServer;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network layer's rules: the envelope through ApiClients and DataObserver, headers, retry, schedulers. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
    private HttpServer server;
    /**
     * volatile because the server's handler thread reads what the test thread sets.
     */
    private volatile String answer;
    /**
     * Appended on the server thread under its own lock; tests read it after the call has returned.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        MineTestSupport.clearStore();
        // Port 0 lets the OS pick a free port; the chosen one is read back through getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            synchronized (seen) {
                seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " source=" + ex.getRequestHeaders().getFirst("source")
                        + " tag=" + ex.getRequestHeaders().getFirst("tag") + " sign=" + ex.getRequestHeaders().getFirst("sign"));
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ApiConfig.baseUrl = base;
        ApiConfig.baseUrlWithSlash = base + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
        MineTestSupport.restoreBaseUrl();
        MineTestSupport.clearStore();
    }

    private abstract static class Recorder<T> extends DataObserver<T> {
        /**
         * Starts at -1 so a test can tell that no error was reported.
         */
        int netErrorCode = -1;
        @Override public void onSubscribe(Disposable d) { }
        @Override public void onNetError(int code, String msg) { netErrorCode = code; }
    }

    @Test
    public void aStudyCallReachesOnSuccessWithLenientIntsAndSignedHeaders() {
        // The code and doneQuestCount are strings padded with spaces, and questCount is a boolean.
        // The assertions expect 12 and 1, so the parser trims the strings and turns true into 1.
        answer = "{\"code\":\" 0 \",\"msg\":\"ok\",\"data\":{\"doneQuestCount\":\" 12 \",\"questCount\":true,\"rankRate\":0.5}}";
        final LearnExamSpeed[] got = {null};
        ApiClients.getIpService().queryLearnSpeed("7", "c1").subscribe(new Recorder<LearnExamSpeed>() {
            @Override public void onSuccess(LearnExamSpeed value) { got[0] = value; }
        });
        assertEquals(12, got[0].getDoneQuestCount());
        assertEquals(1, got[0].getQuestCount());
        assertEquals(0.5, got[0].getRankRate(), 0);
        String request = seen.get(0);
        // The expected request is a POST to the exam-progress path with nonce and time query
        // parameters, carrying source=4, tag=0 and a non-null sign header.
        assertTrue(request, request.startsWith("POST /study/useExam/getExamProgress?nonce="));
        assertTrue(request, request.contains("&time=") && request.contains("source=4 tag=0 sign="));
        assertFalse(request, request.endsWith("sign=null"));
    }

    @Test
    public void code40009ClearsTheSignedInUserAndReachesOnNetError() {
        AppPreferences.getInstance().putString("user_id", "7");
        answer = "{\"code\":40009,\"msg\":\"signed in elsewhere\",\"data\":null}";
        Recorder<EveryOpenBean> observer = new Recorder<EveryOpenBean>() {
            @Override public void onSuccess(EveryOpenBean value) { fail("code 40009 is no success"); }
        };
        ApiClients.getIpService().userEveryOpen("7").subscribe(observer);
        assertEquals(40009, observer.netErrorCode);
        // The stored user_id now reads as an empty string rather than the default "x", so the key
        // is blanked rather than removed.
        assertEquals("", AppPreferences.getInstance().getStringOrDefault("user_id", "x"));
        // This call carries no nonce, so not every request is signed with query parameters.
        assertFalse(seen.get(0), seen.get(0).contains("nonce="));
    }

    @Test
    public void readsAreRetriedAfterAConnectFailureButWritesAreNot() throws IOException {
        answer = "{}";
        final AtomicInteger attempts = new AtomicInteger();
        // RetryInterceptor is added first, so it sees the ConnectException thrown by the next
        // interceptor, which refuses only the first attempt.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new RetryInterceptor())
                .addInterceptor(chain -> {
                    if (attempts.incrementAndGet() == 1) throw new ConnectException("refused");
                    return chain.proceed(chain.request());
                })
                .build();
        String base = ApiConfig.baseUrlWithSlash;
        assertEquals(200, client.newCall(new Request.Builder().url(base + "study/list").build()).execute().code());
        // A GET, the builder's default, is retried after one refused connection: two attempts, and
        // the second returns 200.
        assertEquals(2, attempts.get());

        attempts.set(0);
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), "x");
        try {
            client.newCall(new Request.Builder().url(base + "order/submit").post(body).build()).execute();
            fail("a write is not retried");
        } catch (ConnectException expected) {
            // The POST stops after its single attempt, and the ConnectException reaches the
            // caller.
            assertEquals(1, attempts.get());
        }
    }

    @Test
    public void ioToMainWorksOffTheMainThreadAndDeliversOnIt() {
        final Thread[] threads = new Thread[2];
        // The callable records the thread that produced the value, and the subscriber records the
        // thread that received it.
        Observable.fromCallable(() -> threads[0] = Thread.currentThread())
                .compose(RxSchedulers.ioToMain())
                .subscribe(t -> threads[1] = Thread.currentThread());
        MineTestSupport.waitUntil(() -> threads[1] != null);
        assertNotEquals(Looper.getMainLooper().getThread(), threads[0]);
        assertEquals(Looper.getMainLooper().getThread(), threads[1]);
    }
}
