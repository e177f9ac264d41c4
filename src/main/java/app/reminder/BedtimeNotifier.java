/*
 * Arms the bedtime reminder through AlarmScheduler's generic action and request-code alarm, and
 * posts the reminder notification that opens BedtimeActivity. refreshBedtimeReminder reads the
 * enabled setting and then either arms the alarm at the configured time or cancels it. Arming and
 * cancelling share ACTION_REMIND and REQ_CODE, so a cancel matches what was armed.
 */
package app.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.learn.BedtimeActivity;
import cn.pribetra.app.system.activity.learn.SubjectQuestionSource;
import cn.pribetra.app.uilts.AppConfig;
import cn.pribetra.app.uilts.LogUtils;

/**
 * 睡前模式选题提醒 —— 安排时间 alarm，并提供直发通知的入口。
 */
public final class BedtimeNotifier {

  private static final String ACTION_REMIND = "com.example.app.action.BEDTIME_REMIND";
  private static final String CHANNEL_ID = "bedtime_channel";
  private static final int NOTIFY_ID = 6102;
  private static final int REQ_CODE = 20261009;

  /** 在设置的提醒时间点挂闹钟 */
  public static void scheduleBedtime(Context context) {
    // A null configured time makes scheduleAlarmAt return without arming anything, and a time
    // already past today is armed for tomorrow.
    AlarmScheduler.scheduleAlarmAt(context, AppConfig.getBedtimeRemindTime(),
        ACTION_REMIND, REQ_CODE);
  }

  /** 取消提醒闹钟 */
  public static void cancelBedtime(Context context) {
    AlarmScheduler.cancelAlarm(context, ACTION_REMIND, REQ_CODE);
  }

  /**
   * 发通知，点开进入 BedtimeActivity。
   */
  public static void showBedtimeNotification(Context context) {
    try {
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;

      // Creating an existing channel again is allowed, so the channel is registered on every post
      // before the notification uses it.
      NotificationChannel channel = new NotificationChannel(
          CHANNEL_ID,
          context.getString(R.string.st_bedtime_remind_channel),
          NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription(context.getString(R.string.st_bedtime_remind_channel_desc));
      nm.createNotificationChannel(channel);

      Intent launch = new Intent(context, BedtimeActivity.class);
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
      PendingIntent pi = PendingIntent.getActivity(context, REQ_CODE, launch, piFlags);

      // A null or empty course name falls back to the built-in source label, and the question
      // count comes from the bedtime settings.
      String courseName = SubjectQuestionSource.currentCourseName();
      String title = context.getString(R.string.st_bedtime_remind_title);
      String text = context.getString(R.string.st_bedtime_remind_sub,
          courseName == null || courseName.isEmpty() ? context.getString(R.string.st_src_builtin) : courseName,
          AppConfig.getBedtimeQuestionCount());

      Notification notification = new Notification.Builder(context, CHANNEL_ID)
          .setSmallIcon(R.drawable.app_logo)
          .setContentTitle(title)
          .setContentText(text)
          .setContentIntent(pi)
          .setAutoCancel(true)
          .build();

      // A fixed id means a new reminder replaces one still showing rather than stacking, and
      // auto-cancel removes it once tapped.
      nm.notify(NOTIFY_ID, notification);
    } catch (Exception e) {
      LogUtils.logIgnored(e);
    }
  }

  /**
   * 用户改设置时调用 —— 同步更新 alarm：开启时排闹钟，关闭则取消。
   */
  public static void refreshBedtimeReminder(Context context) {
    if (context == null) return;
    if (!AppConfig.isBedtimeRemindEnabled()) {
      cancelBedtime(context);
      return;
    }
    scheduleBedtime(context);
  }
}
