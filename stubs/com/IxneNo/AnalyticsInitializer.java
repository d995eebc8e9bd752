/*
 * Analytics start-up that does nothing.
 */
package com.IxneNo;

import android.app.Application;

/**
 * Stand-in for the analytics SDK start-up: collects and sends nothing.
 */
public final class AnalyticsInitializer {

    private AnalyticsInitializer() {
    }

    /** Would start analytics for the application; does nothing. */
    public static void initialize(Application application) {
    }
}
