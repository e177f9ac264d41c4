package cn.pribetra.app.api;

import static org.junit.Assert.assertEquals;

import network.ApiClients;
import network.ApiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** Requests of IPService that the wrong-reason dialog and the task center send, as Retrofit builds them. */
@RunWith(RobolectricTestRunner.class)
public class IPServiceRequestsTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = BackendServer.start(0);
        ApiConfig.baseUrlWithSlash = server.baseUrl();
        ApiConfig.baseUrl = server.baseUrl().substring(0, server.baseUrl().length() - 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void wrongReasonLexiconAndSignedOutFreeEntryAreSentAndAnswered() {
        assertEquals(0, ApiClients.getIpService().queryWrongReasonLexicon().blockingFirst().getCode());
        assertEquals(0, ApiClients.getIpService().freeEntry("qb", "chapter", "7000").blockingFirst().getCode());
    }
}
