/*
 * A Robolectric test of the address list for signed-in user "1". It waits for the server's seeded
 * address to appear, then checks that the add button starts the address form in its add mode.
 */
package cn.pribetra.app.system.activity.min;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import cn.pribetra.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** My addresses lists the signed-in user's addresses; "add" opens the empty address form. */
@RunWith(RobolectricTestRunner.class)
public class UserAddressActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        MineTestSupport.clearStore();
        server = MineTestSupport.startServer();
        MineTestSupport.signIn("1");
    }

    @After
    public void tearDown() {
        MineTestSupport.stopServer(server);
        MineTestSupport.clearStore();
    }

    @Test
    public void listsTheUsersAddressesAndOpensTheFormToAddOne() {
        UserAddressActivity activity = Robolectric.buildActivity(UserAddressActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The name is waited for because the list loads from the server; the address line is then
        // asserted at once, so it must arrive in the same load.
        MineTestSupport.waitUntil(() -> MineTestSupport.shows(root, "李华"));
        assertTrue(MineTestSupport.shows(root, "北京市 海淀区学院路 1 号"));

        MineTestSupport.click(activity.findViewById(R.id.tv_add_address));
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddNewAddressActivity.class.getName(), form.getComponent().getClassName());
        // The default 0 passed to getIntExtra means a missing "operate_address" extra fails; the
        // add button must send 1.
        assertEquals(1, form.getIntExtra("operate_address", 0));
    }
}
