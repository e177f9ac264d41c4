/*
 * Exercises LicenseStore's static calls on the Robolectric application context. Zero days or a
 * null user must leave the device unlicensed with 0 remaining days. Seven days for user "42" must
 * license it until deleteLicense is called.
 */
package cn.pribetra.app.view.download.dlzone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The offline licence: only a signed-in user with days from the server gets one; nothing else grants it. */
@RunWith(RobolectricTestRunner.class)
public class LicenseStoreTest {

    @Test
    public void noDaysOrNoUserGrantsNothing() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(0L, LicenseStore.ensureExpireAt(ctx, null));
        LicenseStore.renewLicense(ctx, "42", 0);
        LicenseStore.renewLicense(ctx, null, 30);
        assertFalse(LicenseStore.isLicensed(ctx));
        assertEquals(0, LicenseStore.remainingDays(ctx));
    }

    @Test
    public void serverDaysRenewUntilDeleted() {
        Context ctx = RuntimeEnvironment.getApplication();
        // renewLicense returns the expiry it stored; the later calls are compared with this value.
        long until = LicenseStore.renewLicense(ctx, "42", 7);
        assertTrue(LicenseStore.isLicensed(ctx));
        assertEquals(7, LicenseStore.remainingDays(ctx));
        // A later answer without days keeps the stored expiry.
        assertEquals(until, LicenseStore.renewLicense(ctx, "42", 0));
        // With a null user, ensureExpireAt returns the expiry already stored rather than granting
        // one. That is why it gave 0 in the first test, where nothing was stored.
        assertEquals(until, LicenseStore.ensureExpireAt(ctx, null));
        LicenseStore.deleteLicense(ctx);
        assertFalse(LicenseStore.isLicensed(ctx));
    }
}
