/*
 * Calls ApiClients.getIpService() against a BackendServer started fresh for each test. SMS sign-in
 * must return user 1's profile, and a saved address must head that user's list. An empty code must
 * reach DataObserver.onNetError with a nonzero code and a message naming the verification code.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.min.UserAddressBean;
import cn.pribetra.app.entity.login.LoginBean;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** The app's own Retrofit client (ApiClients) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientsTest {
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

    @Test
    public void signInReadsAStoredUser() {
        // blockingFirst waits for the single response, so the assertions run once the call has
        // completed; 0 is the envelope's success code.
        Data<LoginBean> d = ApiClients.getIpService().userSmsLogin("13800000001", "1234").blockingFirst();
        assertEquals(0, d.getCode());
        assertEquals("1", d.getValue().getUserId());
        assertEquals("小护士", d.getValue().getNickname());
    }

    @Test
    public void savedAddressIsListedAfterwards() {
        Data saved = ApiClients.getIpService()
                .userModifyAddress("1", "人民路 8 号", "上海市", "王芳", "13800000002", null, "1").blockingFirst();
        assertEquals(0, saved.getCode());
        ArrayList<UserAddressBean> list = ApiClients.getIpService().userAddressList("1").blockingFirst().getValue();
        assertEquals("人民路 8 号", list.get(0).getDetailAddress());
        assertEquals("王芳", list.get(0).getConsignee());
        // The new address must be first yet not alone, so user 1's list holds at least one other
        // address.
        assertTrue(list.size() > 1);
    }

    @Test
    public void emptyCodeIsRefusedWithAMessage() {
        // Arrays let the anonymous observer hand out its results. The checks right after subscribe
        // assume delivery on the calling thread, since nothing waits.
        final int[] code = {0};
        final String[] msg = {null};
        ApiClients.getIpService().userSmsLogin("13800000001", "").subscribe(new DataObserver<LoginBean>() {
            @Override
            public void onSuccess(LoginBean value) {
                throw new AssertionError("signed in without a code");
            }

            @Override
            public void onNetError(int c, String m) {
                code[0] = c;
                msg[0] = m;
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
            }
        });
        assertNotEquals(0, code[0]);
        assertTrue(msg[0], msg[0].contains("验证码"));
    }
}
