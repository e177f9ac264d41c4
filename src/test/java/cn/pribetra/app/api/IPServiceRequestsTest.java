/*
 * Sends two IPService requests through ApiClients to the backend server and checks that each
 * answer carries code 0. The store is cleared on both sides of the test, so the requests go out
 * without a signed-in user.
 */
package cn.pribetra.app.api;

import static org.junit.Assert.assertEquals;

import network.ApiClients;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.pribetra.app.system.activity.min.MineTestSupport;
import server.BackendServer;

/** Requests of IPService that the wrong-reason dialog and the task center send, as Retrofit builds them. */
@RunWith(RobolectricTestRunner.class)
public class IPServiceRequestsTest {
    /**
     * Started before and stopped after each test, so each request has a server to answer it.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        // Cleared before the server starts, so no sign-in or token from an earlier test goes out
        // with the requests.
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void wrongReasonLexiconAndSignedOutFreeEntryAreSentAndAnswered() {
        // blockingFirst waits for the first answer on this thread, so the assertion sees the
        // decoded response.
        assertEquals(0, ApiClients.getIpService().queryWrongReasonLexicon().blockingFirst().getCode());
        // No one is signed in here, so this checks that the free-entry request is answered for a
        // signed-out user.
        assertEquals(0, ApiClients.getIpService().freeEntry("qb", "chapter", "7000").blockingFirst().getCode());
    }
}
