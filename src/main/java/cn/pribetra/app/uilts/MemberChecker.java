/*
 * Exposes CoinManager under another name, adding saveBalance as an alias for the inherited
 * setBalance.
 */
package cn.pribetra.app.uilts;

import android.content.Context;

/**
 * Membership and coin balance, as kept by {@link CoinManager}, under the name part of the code uses.
 */
public class MemberChecker extends CoinManager {

    public static void saveBalance(Context context, int amount) {
        setBalance(context, amount);
    }
}
