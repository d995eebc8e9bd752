/*
 * Counts foreground and background reports in static fields that can be read.
 */
package com.IxneNo;

import android.content.Context;

/**
 * Stand-in for the SDK that receives the app's foreground and background reports: it only counts
 * them, so they can be observed.
 */
public final class AppVisibilityHandler {

    /** Foreground reports received. */
    public static int foregroundCount = 0;
    /** Background reports received. */
    public static int backgroundCount = 0;

    private AppVisibilityHandler() {
    }

    /** Counts a report that the app came to the foreground. */
    public static void onAppForeground() {
        foregroundCount++;
    }

    /** Counts a report that the app went to the background. */
    public static void onAppBackground(Context context) {
        backgroundCount++;
    }
}
