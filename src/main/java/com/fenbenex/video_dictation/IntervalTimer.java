/*
 * Runs onTick repeatedly on the thread whose Looper backs the handler, passing the milliseconds
 * elapsed since start(). start() records the start time and posts a first tick at once. Each
 * handled tick calls onTick and then queues the next one unless stopped. stop() sets the flag and
 * drops any queued tick.
 */
package com.fenbenex.video_dictation;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

public abstract class IntervalTimer {

    private long startTime;

    private final long intervalMillis;

    private boolean stopped;

    /**
     * A Handler made without a Looper argument binds to the thread that constructs this timer, so
     * onTick always runs there.
     */
    private Handler handler = new TickHandler(this);

    public IntervalTimer(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public abstract void onTick(long milliseconds);

    public void start() {
        // elapsedRealtime ignores wall-clock changes; started at 5000 and ticked at 5250, onTick
        // receives 250.
        this.startTime = SystemClock.elapsedRealtime();
        this.stopped = false;
        this.handler.sendMessage(handler.obtainMessage(1));
    }

    public void stop() {
        stopped = true;
        // Removing the queued message ends the chain; the flag covers a tick that is already
        // running.
        handler.removeMessages(1);
    }

    static class TickHandler extends Handler {

        /**
         * Held weakly so a pending delayed message does not keep the timer alive; once it is
         * collected, ticks stop.
         */
        WeakReference<IntervalTimer> ownerRef;

        TickHandler(IntervalTimer owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            IntervalTimer timer = this.ownerRef.get();
            if (timer != null) {
                timer.onTick(SystemClock.elapsedRealtime() - timer.startTime);
                // The next tick is queued only after onTick returns, so the real period is the
                // interval plus onTick's own run time. A stop() inside onTick queues none.
                if (!timer.stopped) {
                    sendMessageDelayed(obtainMessage(1), timer.intervalMillis);
                }
            }
        }
    }
}
