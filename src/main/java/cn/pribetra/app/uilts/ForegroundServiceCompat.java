/*
 * Starts a service in the foreground with a given service type. On API 29 and later it first tries
 * the three-argument startForeground, and if that throws anything it logs the error and retries
 * with the two-argument call. Below API 29 the type is ignored. The named helpers only fix the
 * type value and pass it on.
 */
package cn.pribetra.app.uilts;

import android.app.Notification;
import android.app.Service;
import android.os.Build;
import android.util.Log;

/**
 * 前台服务 startForeground 兼容封装:API 29 起调用带 serviceType 的三参重载,失败时退回两参。
 */
public final class ForegroundServiceCompat {

    /**
     * 以指定的前台服务类型启动前台通知。
     *
     * @param service        要进入前台的 Service,为 null 时不处理
     * @param notificationId 通知 id
     * @param notification   已构建的通知
     * @param type           前台服务类型
     */
    public static void startForegroundCompat(Service service, int notificationId,
                                             Notification notification, int type) {
        if (service == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // The return stops the two-argument call from running after a successful
                // three-argument call.
                service.startForeground(notificationId, notification, type);
                return;
            } catch (Throwable t) {
                Log.w("ForegroundCompat", "startForeground(3参) 失败，退回两参: type=" + type, t);
            }
        }
        // API 29 以下或三参调用失败时走两参
        service.startForeground(notificationId, notification);
    }

    /** 以前台服务类型 1 启动。 */
    public static void startForegroundWithDefaultType(Service service, int notificationId,
                                                      Notification notification) {
        // Each named helper passes its own fixed type to startForegroundCompat, and the same
        // fallback applies.
        startForegroundCompat(service, notificationId, notification, 1);
    }

    /** 以前台服务类型 2 启动。 */
    public static void startForegroundWithType2(Service service, int notificationId,
                                                Notification notification) {
        startForegroundCompat(service, notificationId, notification, 2);
    }

    /** 以前台服务类型 1024 启动。 */
    public static void startForegroundWithType1024(Service service, int notificationId,
                                                   Notification notification) {
        startForegroundCompat(service, notificationId, notification, 1024);
    }
}
