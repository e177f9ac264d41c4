/*
 * Routes an incoming link, then closes at once without showing anything. onCreate reads the batch
 * from a rhyme link, chooses login, the recite page or the main screen, starts that screen and
 * finishes. buildDeepLink produces the links this activity reads, so the scheme, the host and the
 * batch parameter name must stay in step between the two.
 */
package cn.pribetra.app.system.activity.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.ContentAccessUtils;
import cn.pribetra.app.system.activity.rhyme.DoRhymeActivity;

/**
 * Opens the page that a link from outside the app points at (pribetra://rhyme?batch=...&from=...).
 * The QR code shown after a rhyme export carries such a link: it opens the recite page on that
 * batch for a signed-in user with full access; a signed-out user goes to login, and anyone else to the
 * main screen, whose rhyme list applies its purchase rule to the batch. Any other link opens the main screen.
 */
public class DeepLinkActivity extends Activity {
    public static final String SCHEME = "pribetra";
    public static final String HOST_RHYME = "rhyme";

    /**
     * The link to a rhyme batch; from names where the link was made, e.g. "koujue_export".
     */
    public static String buildDeepLink(String batch, String from) {
        return new Uri.Builder().scheme(SCHEME).authority(HOST_RHYME)
                .appendQueryParameter("batch", batch)
                .appendQueryParameter("from", from)
                .build().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        // Only the host decides whether the batch is read; any other link leaves batch null and
        // ends at MainActivity.
        String batch = data != null && HOST_RHYME.equals(data.getHost()) ? data.getQueryParameter("batch") : null;
        Intent intent;
        String uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        // The sign-in check comes first, so hasFullAccess is only consulted for signed-in users; a
        // missing user_id falls back to empty and counts as signed out.
        if (batch != null && !batch.trim().isEmpty() && (uid == null || uid.isEmpty())) {
            intent = new Intent(this, LoginActivity.class);
        } else if (batch != null && !batch.trim().isEmpty() && ContentAccessUtils.hasFullAccess(this)) {
            intent = new Intent(this, DoRhymeActivity.class);
            intent.putExtra("batchName", batch);
            intent.putExtra("batchIndex", 0);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        // finish keeps this routing screen out of the back stack, so Back from the opened page
        // does not return here.
        finish();
    }
}
