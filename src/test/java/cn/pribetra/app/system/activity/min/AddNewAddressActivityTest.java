/*
 * Signs in user "2" against a BackendServer started for each test and fills the address form
 * through fill, which types every field and presses save. With a valid phone the page must finish
 * and the address must be readable from the backend through ApiClients; with a short phone the
 * form must show the refusal toast, stay open and save nothing.
 */
package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.min.UserAddressBean;

import java.util.ArrayList;
import java.util.List;

import network.ApiClients;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** The address form saves a complete address for the user and refuses one without a valid phone. */
@RunWith(RobolectricTestRunner.class)
public class AddNewAddressActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("2");
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    private static AddNewAddressActivity fill(String phone) {
        AddNewAddressActivity activity = Robolectric.buildActivity(AddNewAddressActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ed_addressee)).setText("王明");
        ((EditText) activity.findViewById(R.id.ed_addressee_phone)).setText(phone);
        ((TextView) activity.findViewById(R.id.tv_area)).setText("上海市 徐汇区");
        ((EditText) activity.findViewById(R.id.ed_address_details)).setText("漕溪路 8 号");
        MineTestSupport.click(activity.findViewById(R.id.tv_address_save));
        return activity;
    }

    @Test
    public void savesTheAddressForTheUser() {
        AddNewAddressActivity activity = fill("13900000002");
        MineTestSupport.waitUntil(activity::isFinishing);
        // blockingFirst waits for the first reply, so the list is read from the server after the
        // save; it is copied into an ArrayList before use.
        List<UserAddressBean> saved = new ArrayList<>(ApiClients.getIpService().userAddressList("2").blockingFirst().getValue());
        // The per-test server holds exactly one address for user "2", the one just saved.
        assertEquals(1, saved.size());
        assertEquals("王明", saved.get(0).getConsignee());
        assertEquals("漕溪路 8 号", saved.get(0).getDetailAddress());
    }

    @Test
    public void refusesAnAddressWithoutAValidPhone() {
        // "12345" has 5 digits, not 11, so the toast is expected on the click itself and the
        // backend list for user "2" stays empty.
        AddNewAddressActivity activity = fill("12345");
        assertEquals("请填写正确的 11 位手机号", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(ApiClients.getIpService().userAddressList("2").blockingFirst().getValue().isEmpty());
    }
}
