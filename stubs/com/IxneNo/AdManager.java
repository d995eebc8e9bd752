/*
 * Ad loading and resuming that do nothing.
 */
package com.IxneNo;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ads SDK: loads and shows no ads.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the layout; shows nothing. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would resume the ads; does nothing. */
    public static void resume() {
    }
}
