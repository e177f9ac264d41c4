/*
 * Opens this app's listing in an app store. It tries a market: link first, then falls back to a
 * web page opened by whatever app handles https links.
 */
package cn.pribetra.app.uilts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class MarketUtils {

    public static void openAppStore(Context context) {
        if (context == null) {
            return;
        }

        if (openUrl(context, "market://details?id=cn.pribetra.app")) {
            return;
        }

        openUrl(context, "https://sj.qq.com/myapp/detail.htm?apkName=cn.pribetra.app");
    }

    private static boolean openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the start succeed from a non-Activity context such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable throwable) {
            ErrorLogger.logIgnored(throwable);
            // Returning false is what makes openAppStore try the next link.
            return false;
        }
    }
}
