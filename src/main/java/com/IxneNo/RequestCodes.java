/*
 * Hands out process-wide unique int request codes from one atomic counter, which is seeded from
 * the clock when the class loads.
 */
package com.IxneNo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that two PendingIntents for matching intents
 * stay distinct and each keeps its own extras.
 */
public final class RequestCodes {
    // Seeded from the clock, so codes made in a later run of the process do not repeat those of a
    // PendingIntent the system may still hold from an earlier run.
    private static final AtomicInteger nextCode =
            new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private RequestCodes() {
    }

    /**
     * Returns a request code no earlier call in this process has returned.
     */
    public static int nextCode() {
        // The atomic increment makes two threads calling at the same time still get different
        // codes.
        return nextCode.getAndIncrement();
    }
}
