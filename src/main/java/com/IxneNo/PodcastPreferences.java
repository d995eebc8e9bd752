/*
 * Reads the player mode from the app's default shared preferences, where it is stored as the name
 * of a PlayerMode constant.
 */
package com.IxneNo;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings stored in the app's default shared preferences.
 */
public final class PodcastPreferences {

    /** Preference key holding the name of a {@link PlayerMode} constant. */
    public static final String KEY_PLAYER_MODE = "player_mode";

    private PodcastPreferences() {
    }

    /**
     * Returns the stored player mode, {@link PlayerMode#STREAM} when none is stored.
     */
    public static PlayerMode getPlayerMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string names no PlayerMode
        // constant.
        return PlayerMode.valueOf(name);
    }
}
