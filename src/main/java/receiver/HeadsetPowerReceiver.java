/*
 * Only a headset plug with state 1 or a power connection gets past the action check; anything
 * else, including unplugging, returns at once. Because && short-circuits, shouldNotifyNow is
 * consulted only when the reminder is enabled, and only when both checks pass does the notifier
 * show the reminder with the received context.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.pribetra.app.uilts.StudyMomentGate;
import cn.pribetra.app.uilts.StudyMomentNotifier;

/**
 * 监听耳机插拔与电源接入：插上耳机或接上电源时，若碎片答题提醒已开启且不在防刷间隔内，
 * 发出「碎片时间答一题」通知。
 */
public class HeadsetPowerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Headset broadcasts come on both plug and unplug; state 1 means plugged in.
        boolean plugged = Intent.ACTION_HEADSET_PLUG.equals(action) && intent.getIntExtra("state", 0) == 1;
        if (!plugged && !Intent.ACTION_POWER_CONNECTED.equals(action)) return;
        // If either check fails the broadcast is dropped; nothing is retried later.
        if (StudyMomentGate.isStudyMomentEnabled() && StudyMomentGate.shouldNotifyNow()) {
            StudyMomentNotifier.showStudyMomentNotification(context);
        }
    }
}
