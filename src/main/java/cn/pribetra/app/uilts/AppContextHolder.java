/*
 * Returns the application-level context of the running HjApplication, so callers never keep an
 * activity alive by holding its context.
 */
package cn.pribetra.app.uilts;

import android.content.Context;

/**
 * Hands out the application context.
 */
public final class AppContextHolder {

    private AppContextHolder() {
    }

    public static Context getAppContext() {
        return AppUtils.getApp().getApplicationContext();
    }
}
