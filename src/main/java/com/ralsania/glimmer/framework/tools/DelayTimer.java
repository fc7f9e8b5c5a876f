package com.ralsania.glimmer.framework.tools;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Calls a TimeoutListener once a delay in milliseconds has passed.
 * The restart methods reset the wait to a full period again.
 * The timer can optionally run on its own looper thread.
 */

public class DelayTimer {
    public interface TimeoutListener {
        void onTimeout();
    }

    /**
     * Delay in milliseconds, also used by later restart calls.
     */
    private int delayMillis = 0;

    /**
     * A handler used to post the timeout task after the delay
     */
    private Handler handler;
    /**
     * The timer's own looper thread, when it was built with one
     */
    private HandlerThread looperThread;
    /**
     * Used in the post delayed to determine what to do after the delay certain amount of time is reached
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Clears any other queued copy so a single expiry calls onTimeout once.
            handler.removeCallbacks(timeoutTask);
            if (callback != null)
                callback.onTimeout();
        }
    };

    private TimeoutListener callback;

    public DelayTimer(int delayMillis) {
        this.delayMillis = delayMillis;
        // The handler binds to the constructing thread's looper, so this must run on a looper
        // thread, and the callback runs there.
        handler = new Handler();
    }

    /**
     * With hasLooper, the timeout runs on a new thread's looper; release ends that thread.
     */
    public DelayTimer(int delayMillis, boolean hasLooper) {
        this.delayMillis = delayMillis;
        if (hasLooper)
            startLooperThread();
        else
            handler = new Handler();
    }

    private void startLooperThread() {
        looperThread = new HandlerThread("DelayTimer");
        looperThread.start();
        handler = new Handler(looperThread.getLooper());
    }

    public DelayTimer start(TimeoutListener callback) {
        this.callback = callback;
        if (handler != null)
            handler.postDelayed(timeoutTask, delayMillis);
        return this;
    }

    /**
     * Starts the wait for the delay again from the beginning
     */
    public void restart() {
        // Cancelling first keeps only one timeout pending.
        cancel();
        handler.postDelayed(timeoutTask, delayMillis);
    }


    public void restartWithDelay(int newDelay) {
        cancel();
        this.delayMillis = newDelay;
        if (handler != null)
            handler.postDelayed(timeoutTask, newDelay);
    }

    /**
     * Cancel this delay timer
     */
    public void cancel() {
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Cancels this timer and ends its own looper thread, if it has one
     */
    public void release() {
        cancel();
        if (looperThread != null)
            looperThread.quit();
    }

    public int getDelay() {
        return this.delayMillis;
    }
}
