/*
 * Both launch methods ignore their order data and open PayFailActivity, the unpaid result page,
 * from the given context.
 */
package cn.pribetra.app.uilts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.pribetra.app.system.activity.home.PayFailActivity;

/**
 * Hands an order the server has priced to the payment app (WeChat Pay or Alipay). Billing
 * stand-in: no payment service is reachable from this build, so a payment never completes and
 * the unpaid result page opens.
 */
public final class PaymentLauncher {
    private PaymentLauncher() {
    }

    public static void launchWeChat(Context context, Object payData) {
        openUnpaid(context);
    }

    public static void launchAlipay(Context context, String orderInfo) {
        openUnpaid(context);
    }

    private static void openUnpaid(Context context) {
        Intent intent = new Intent(context, PayFailActivity.class);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK
            // throws, so the flag is added only in that case.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
