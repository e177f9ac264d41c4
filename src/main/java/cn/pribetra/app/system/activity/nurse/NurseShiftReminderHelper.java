package cn.pribetra.app.system.activity.nurse;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.LogUtils;

import java.util.Calendar;

public final class NurseShiftReminderHelper {
    public static void scheduleReminder(Context context, String date, String shiftType) {
        if (shiftType == null) return;
        if ("off".equals(shiftType)) return;
        int startHour = -1;
        int startMin = 0;
        String[][] arrstring = NurseShiftStore.SHIFTS;
        int n = arrstring.length;
        int n2 = 0;
        while (n2 < n) {
            String[] s = arrstring[n2];
            if (s[0].equals(shiftType)) {
                if (s[3] == null || s[3].equals("0")) {
                    n2 = n2 + 1;
                    continue;
                }
                String startTimeStr = NurseShiftReminderHelper.getShiftStartTime(shiftType);
                if (startTimeStr != null) {
                    String[] parts = startTimeStr.split(":");
                    startHour = Integer.parseInt(parts[0]);
                    if (parts.length > 1) {
                        startMin = Integer.parseInt(parts[1]);
                    }
                }
                break;
            }
            n2 = n2 + 1;
        }
        if (startHour < 0) return;
        String[] dateParts = date.split("-");
        int year = Integer.parseInt(dateParts[0]);
        int month = Integer.parseInt(dateParts[1]) - 1;
        int day = Integer.parseInt(dateParts[2]);
        Calendar trigger = Calendar.getInstance();
        trigger.set(year, month, day, startHour, startMin, 0);
        trigger.set(14, 0);
        // shifts starting before 6:00 are announced at 17:00 of that date, others one hour before start
        boolean isNightShift = startHour < 6;
        if (isNightShift) {
            trigger.set(11, 17);
            trigger.set(12, 0);
        } else {
            trigger.add(12, -60);
        }
        if (trigger.getTimeInMillis() <= System.currentTimeMillis()) return;
        String label = NurseShiftStore.getShiftLabel(shiftType) + " " + startHour + ":" + String.format("%02d", startMin);
        NurseShiftReminderHelper.setReminderAlarm(context, date, trigger.getTimeInMillis(), label);
    }

    public static void cancelReminder(Context context, String date) {
        PendingIntent pi;
        AlarmManager am = (AlarmManager)context.getSystemService("alarm");
        if (am == null) {
            return;
        }
        PendingIntent pendingIntent = pi = NurseShiftReminderHelper.buildReminderIntent(context, date, "");
        am.cancel(pendingIntent);
        pi.cancel();
    }

    private static String getShiftStartTime(String shiftType) {
        char c;
        String[][] arrstring = NurseShiftStore.SHIFTS;
        for (String[] s : arrstring) {
            if (!s[0].equals(shiftType)) continue;
            switch (shiftType) {
                case "day": {
                    c = '\u0000';
                    break;
                }
                case "night": {
                    c = '\u0001';
                    break;
                }
                case "bigNight": {
                    c = '\u0002';
                    break;
                }
                case "smallNight": {
                    c = '\u0003';
                    break;
                }
                case "afterNight": {
                    c = '\u0004';
                    break;
                }
                default: {
                    c = '\uffff';
                    break;
                }
            }
            return switch (c) {
                case '\u0000' -> "08:00";
                case '\u0001', '\u0002' -> "00:00";
                case '\u0003' -> "16:00";
                case '\u0004' -> "08:00";
                default -> null;
            };
        }
        return null;
    }

    private static PendingIntent buildReminderIntent(Context context, String date, String label) {
        Intent intent = new Intent(context, ShiftReminderReceiver.class);
        intent.setAction("cn.pribetra.app.action.NURSE_SHIFT_REMINDER_FIRE");
        intent.putExtra("shift_date", date);
        intent.putExtra("shift_label", label);
        int requestCode = Math.abs(("shift_reminder_" + date).hashCode());
        return PendingIntent.getBroadcast(context, requestCode, intent, 134217728 | 67108864);
    }

    private static void setReminderAlarm(Context context, String date, long triggerAt, String label) {
        try {
            AlarmManager am = (AlarmManager)context.getSystemService("alarm");
            if (am == null) {
                return;
            }
            PendingIntent pi = NurseShiftReminderHelper.buildReminderIntent(context, date, label);
            try {
                am.setExactAndAllowWhileIdle(0, triggerAt, pi);
            }
            catch (SecurityException e) {
                am.set(0, triggerAt, pi);
            }
        }
        catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    public static void createNotificationChannel(Context context) {
        NotificationManager nm = (NotificationManager)context.getSystemService("notification");
        if (nm != null && nm.getNotificationChannel("nurse_shift_reminder") == null) {
            NotificationChannel channel = new NotificationChannel("nurse_shift_reminder", "\u73ed\u6b21\u63d0\u9192", 4);
            channel.setDescription("\u73ed\u6b21\u5f00\u59cb\u524d\u81ea\u52a8\u63d0\u9192");
            nm.createNotificationChannel(channel);
        }
    }

    public static class ShiftReminderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String date = intent.getStringExtra("shift_date");
            String shiftLabel = intent.getStringExtra("shift_label");
            if (date == null) {
                return;
            }
            NurseShiftReminderHelper.createNotificationChannel(context);
            Intent openIntent = new Intent(context, NurseShiftActivity.class);
            openIntent.setFlags(67108864 | 268435456);
            int openReq = Math.abs(("shift_open_" + date).hashCode());
            PendingIntent openPending = PendingIntent.getActivity(context, openReq, openIntent, 134217728 | 67108864);
            String title = "\u4eca\u5929 " + shiftLabel + " \u5373\u5c06\u5f00\u59cb";
            Notification notif = new Notification.Builder(context, "nurse_shift_reminder").setSmallIcon(R.drawable.ic_sign).setContentTitle((CharSequence)"\u73ed\u6b21\u63d0\u9192").setContentText((CharSequence)title).setContentIntent(openPending).setAutoCancel(true).setDefaults(-1).build();
            NotificationManager nm = (NotificationManager)context.getSystemService("notification");
            if (nm != null) {
                nm.notify(Math.abs(date.hashCode()) + 9000, notif);
            }
            try {
                PowerManager pm = (PowerManager)context.getSystemService("power");
                PowerManager.WakeLock wl = pm.newWakeLock(1, "nurse:shift_reminder");
                wl.acquire(3000L);
                wl.release();
            }
            catch (Exception e) {
                LogUtils.logIgnored(e);
            }
        }
    }
}
