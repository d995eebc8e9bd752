/*
 * Offers a player's transport controls by forwarding to the AudioService that owns the player;
 * whether seeking is offered follows the duration the service reports.
 */
package com.IxneNo;

/**
 * The transport controls of the service's current player. The service creates one when it
 * creates a player and drops it when the player is released.
 */
public class MediaControls {
    /** The actions a player may offer. */
    public enum PlaybackAction {
        PLAY, PAUSE, STOP, SEEK_TO
    }

    private final AudioService service;

    /**
     * Creates the controls for the given service's current player.
     */
    MediaControls(AudioService service) {
        this.service = service;
    }

    /**
     * Whether the player can do the action now. Seeking needs a prepared track of known length
     * (a live stream has none); the other actions are always offered.
     */
    public boolean isSupported(PlaybackAction action) {
        if (action == PlaybackAction.SEEK_TO) {
            // The duration is read again on every call, so the answer changes as tracks are
            // prepared.
            return service.getDuration() > 0;
        }
        return true;
    }

    /**
     * Moves the playback position to the given time in milliseconds.
     */
    public void seekTo(int position) {
        // The position is not clamped here; the service receives it exactly as given.
        service.seekTo(position);
    }
}
