/*
 * Estimates a download rate for an app uid from TrafficStats received bytes, converted to
 * kilobytes, and the time since the previous call; each call updates the stored baseline.
 */
package cn.pribetra.app.view.mindownload;

import android.net.TrafficStats;

public class NetSpeedCalculator {
    private long lastRxBytes = 0;
    private long lastTime = 0;

    public String getSpeed(int uid) {
        long nowRxBytes = getRxKb(uid);
        long nowTime = System.currentTimeMillis();
        // For example, 500 KB more received over 2000 ms gives 1000 * 500 / 2000 = 250, a
        // kilobytes-per-second rate returned as text.
        long calculator = 1000 * (nowRxBytes - lastRxBytes) / (nowTime - lastTime);
        lastTime = nowTime;
        lastRxBytes = nowRxBytes;
        return String.valueOf(calculator);

    }

    public long getRxKb(int uid) {
        // An unsupported device reports 0 instead of the UNSUPPORTED value.
        long a = TrafficStats.getUidRxBytes(uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getUidRxBytes(uid) / 1024);//转为KB
        return a;
    }
}
