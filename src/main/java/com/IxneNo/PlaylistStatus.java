package com.IxneNo;

/**
 * The state of the playlist manager's last load, expansion or save. The manager keeps the
 * constant's name in its preferences and sends it in the EXTRA_STATUS of its broadcasts.
 */
public enum PlaylistStatus {
    /** Nothing has been done yet, or no status was stored. */
    UNKNOWN,
    /** A saved playlist file is being read. */
    LOADING,
    /** The saved playlist file was read and is recent enough. */
    FRESH,
    /** The saved playlist file is older than the allowed age (or dated in the future). */
    STALE,
    /** There is no saved playlist file. */
    NOT_FOUND,
    /** The saved playlist file could not be read, or no file name was given. */
    ERROR_LOADING,
    /** The load was cancelled. */
    CANCELLED_LOADING,
    /** The playlist is being expanded from the resource arrays. */
    EXPANDING,
    /** The playlist was expanded. */
    EXPANDED,
    /** The playlist could not be expanded. */
    ERROR_EXPANDING,
    /** The expansion was cancelled. */
    CANCELLED_EXPANDING,
    /** The playlist is being written to its file. */
    SAVING,
    /** The playlist was written to its file. */
    SAVED,
    /** The playlist could not be written. */
    ERROR_SAVING
}
