/*
 * Posts a high-importance notification that opens QuickQuestionActivity when tapped and dismisses
 * itself. The channel is created on each call before notifying. The fixed notification id means a
 * new post replaces any earlier one rather than stacking.
 */
package cn.pribetra.app.uilts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.QuickQuestionActivity;

/**
 * 发出「碎片时间答一题」的系统通知。点开直接进 {@link QuickQuestionActivity}。
 */
public class StudyMomentNotifier {

    private static final String CHANNEL_ID = "study_moment";
    private static final int NOTIFICATION_ID = 5001;

    public static void showStudyMomentNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // 建频道（IMPORTANCE_HIGH）
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "碎片答题", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("插耳机/充电时提醒你答一题");
        // Re-creating an existing channel id updates its name and description rather than adding a
        // second channel.
        nm.createNotificationChannel(channel);

        Intent intent = new Intent(context, QuickQuestionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extras of the PendingIntent under request code 0;
        // FLAG_IMMUTABLE keeps the system from altering it.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_logo)
                .setContentTitle("⚡ 碎片时间答一题")
                .setContentText(context.getString(R.string.copy_java_study_moment_notifier_001))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        try {
            // A failure to post is logged and ignored.
            nm.notify(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }
}
