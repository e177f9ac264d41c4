/*
 * Shows a long toast with the export failure message, run from the button's message queue.
 */
package cn.pribetra.app.view.dialog;

import android.app.Activity;
import android.widget.Toast;

import cn.pribetra.app.R;

class FailToastRunnable implements Runnable {
    final ExportCallback callback;
    final String message;

    FailToastRunnable(ExportCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        String msg;
        Activity activity = callback.clickListener.activity;
        // A null or empty message falls back to the no-quota text, so a failure without detail
        // reads as quota used up.
        if(message == null || message.isEmpty()) {
            msg = callback.clickListener.activity.getString(R.string.bline_export_fail_no_quota);
        }
        else {
            msg = message;
        }

        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }
}
