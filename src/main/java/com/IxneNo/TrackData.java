/*
 * Holder for stream statistics filled in by parse, plus a shared empty instance.
 */
package com.IxneNo;

/**
 * A stream's statistics as its SHOUTcast status page gives them. The single {@link #empty()}
 * instance stands for "no statistics", and the screen tells it apart by identity.
 */
final class TrackData {

    /**
     * All numbers are 0 and the title is null. Being shared, any write to its public fields is
     * seen by every holder of empty().
     */
    private static final TrackData EMPTY = new TrackData();

    /** 1 when the stream's source is connected, 0 when it is offline. */
    public int online;
    public int currentListeners;
    /** The unique listeners. */
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    /** The song now playing; null when none. */
    public String songTitle;

    /** The shared instance meaning "no statistics". */
    static TrackData empty() {
        return EMPTY;
    }

    /** The song now playing, "" if none. */
    String getDescription() {
        // Maps a null title to "".
        return songTitle != null ? songTitle : "";
    }
}
