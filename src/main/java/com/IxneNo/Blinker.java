/*
 * Repeats a task on the main thread's handler: each run of the wrapping runnable calls the task,
 * then posts itself again after delayMillis for as long as started is true. The owner sets started
 * and posts the runnable to begin, and reset removes the pending run and clears the flag to end.
 */
package com.IxneNo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again, every delayMillis, while started, e.g. to make a label blink. The
 * owner starts it by posting {@link #runnable} on {@link #handler} and setting {@link #started};
 * {@link #reset()} stops it.
 */
public class Blinker {
    /** The handler the blink runs on (the main thread). */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Runs the given task once and posts itself again after delayMillis while started. */
    public final Runnable runnable;
    /** The time between two runs, in milliseconds. */
    public long delayMillis = 500;
    /** True while the blink chain runs. */
    public boolean started;

    /**
     * Creates a stopped blinker for the given task.
     */
    public Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The flag is read after the task runs, so a task that clears started ends the
                // chain after this run.
                if (started) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    /**
     * Stops the blink chain: removes the pending run and clears started.
     */
    public void reset() {
        handler.removeCallbacks(runnable);
        started = false;
    }
}
