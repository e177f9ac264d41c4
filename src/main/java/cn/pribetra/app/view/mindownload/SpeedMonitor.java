/*
 * Samples download speed periodically. start() schedules a timer task that waits delay
 * milliseconds, then runs every period milliseconds; each run asks NetSpeedCalculator for the
 * speed of this app's uid and sends it to the handler as a Message obj. setDelay and setPeriod
 * only take effect before start(). stop() cancels and clears both task and timer, so start() can
 * run again afterwards. start() does nothing unless context, calculator and handler are all
 * non-null.
 */
package cn.pribetra.app.view.mindownload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class SpeedMonitor {
    private Timer timer;
    // stored as the application context
    private Context context;
    private NetSpeedCalculator calculator;
    private Handler handler;
    private TimerTask task;
    private long delay = 1000;
    private long period = 1000;
    // sentinel: the task then sends message what 101010
    private int what = -101011010;

    public SpeedMonitor(Context context, NetSpeedCalculator calculator, Handler handler) {
        this.context = null == context ? null : context.getApplicationContext();
        this.calculator = calculator;
        this.handler = handler;
    }

    public SpeedMonitor setDelay(long delay) {
        this.delay = delay;
        return this;
    }

    public SpeedMonitor setPeriod(long period) {
        this.period = period;
        return this;
    }

    public void start() {
        if (context != null && calculator != null && handler != null) {

            timer = new Timer();

            task = new SpeedTask(context, calculator, handler, what);
            // Timer runs the task on its own background thread; the handler delivers each message
            // on its own looper's thread.
            timer.schedule(task, delay, period);
        }
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private static class SpeedTask extends TimerTask {
        private Context context;
        private NetSpeedCalculator calculator;
        private Handler handler;
        private int what;

        public SpeedTask(Context context, NetSpeedCalculator calculator, Handler handler, int what) {
            this.context = context;
            this.handler = handler;
            this.calculator = calculator;
            this.what = what;
        }

        @Override
        public void run() {
            // Every Throwable is swallowed, because an uncaught exception would end the Timer
            // thread and stop all later samples.
            try {
                if (context != null && calculator != null && handler != null) {
                    Message msg = null != handler ? handler.obtainMessage() : null;
                    if (msg != null) {
                        if (what != -101011010) {
                            msg.what = what;
                        } else {
                            msg.what = 101010;
                        }
                        msg.obj = calculator.getSpeed(context.getApplicationInfo().uid);
                        handler.sendMessage(msg);
                    }
                }
            } catch (Throwable t) {

            }
        }
    }


}
