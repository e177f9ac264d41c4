/*
 * Checks TaskGainDialog's two displays: a fresh reward shows amount, source and balance and opens
 * the wallet, while a claimed one hides the amount and balance and shows the idem line.
 */
package cn.pribetra.app.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.pribetra.app.R;

@RunWith(RobolectricTestRunner.class)
public class TaskGainDialogTest {

    /**
     * Reads a view's text; the view must be a TextView.
     */
    private static String text(TaskGainDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void showsRewardSourceAndBalanceThenOpensTheWallet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built with amount 20, source "每日签到" and balance 120, which the three format strings
        // below take as arguments.
        TaskGainDialog dialog = new TaskGainDialog(activity, 20, "每日签到", 120);
        final int[] wallet = {0};
        dialog.setWalletListener(() -> wallet[0]++);
        dialog.show();

        assertEquals(activity.getString(R.string.copy_perm930_gain_amount_fmt, 20), text(dialog, R.id.tv_gain_amount));
        assertEquals(activity.getString(R.string.copy_perm930_gain_source_fmt, "每日签到"), text(dialog, R.id.tv_gain_source));
        assertEquals(activity.getString(R.string.copy_perm930_gain_balance_fmt, 120), text(dialog, R.id.tv_gain_balance));
        // Without markClaimed the idem line stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_gain_idem).getVisibility());

        // The wallet tap calls the listener once and closes the dialog.
        dialog.findViewById(R.id.tv_gain_wallet).performClick();
        assertEquals(1, wallet[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anAlreadyClaimedRewardShowsTheIdemLineInsteadOfTheAmount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TaskGainDialog dialog = new TaskGainDialog(activity, 20, null, 0);
        // markClaimed is called before show, with a null source and a zero balance.
        dialog.markClaimed();
        dialog.show();

        assertEquals(View.GONE, dialog.findViewById(R.id.tv_gain_amount).getVisibility());
        // The idem line shows the no-balance wording, and both the amount and balance lines are
        // gone.
        assertEquals(activity.getString(R.string.copy_perm930_gain_idem_no_balance), text(dialog, R.id.tv_gain_idem));
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_gain_balance).getVisibility());
    }
}
