package com.IxneNo;

/**
 * How the player gets its tracks.
 */
public enum PlayerMode {
    /** Tracks are played as they arrive, not downloaded first. */
    STREAM
}
