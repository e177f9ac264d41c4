/*
 * Failure callback that RedownloadTask posts to the main thread; unless the activity is finishing,
 * it shows the open-failed toast with the message RedownloadTask prepared, which is never null.
 */
package cn.pribetra.app.system.activity.dlzone;

import android.content.Context;
import android.widget.Toast;

import cn.pribetra.app.R;

class RedownloadFailTask implements Runnable {
    final RedownloadTask task;
    final String msg;

    RedownloadFailTask(RedownloadTask task, String msg) {
        this.task = task;
        this.msg = msg;
    }

    @Override
    public void run() {
        if (task.activity.isFinishing()) {
            return;
        }
        Context context = task.activity;
        Toast.makeText(context, context.getString(R.string.dlzone_open_failed, msg), Toast.LENGTH_LONG).show();
    }
}
