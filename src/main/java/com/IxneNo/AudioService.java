/*
 * A started and bound Service that plays audio with one MediaPlayer at a time. Action intents
 * arrive in onStartCommand and are routed to handlers that end in startTrack, which builds the
 * player, sets its source and calls prepareAsync. The other piece is setPlaybackState, the single
 * place that drives the player, audio focus, the playlist's mirrored state, the STATE_CHANGED
 * broadcast and the hooks that manage the foreground notification. onPrepared finishes preparing;
 * completionListener advances the playlist at a track's end; errors go through failTrack, which
 * stops and broadcasts ERROR. A PLAY for a playlist not yet held sends a load PendingIntent and
 * parks the request; the playlist manager's static callbacks later reach the running instance
 * through runningService and post onto the main handler, so state is only touched on the main
 * thread.
 */
package com.IxneNo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The player behind the actions com.IxneNo.audio.action.*: it plays the items of its playlist (an
 * asset of the app, a file, a remote file or a stream) with a MediaPlayer, holds audio focus while
 * it plays, shows a foreground notification naming the track, and broadcasts its state to the
 * screen through the LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /** The states of the player. */
    public enum PlaybackState {
        /**
         * Preparing spans the time from prepareAsync to onPrepared; position, duration and seeking
         * are unavailable during it.
         */
        Preparing, Playing, Paused, Stopped
    }

    /** Whether the service holds audio focus. */
    public enum FocusState {
        Focused, NoFocus
    }

    /**
     * START has no branch in onStartCommand; sending it only creates the service.
     */
    static final String ACTION_START = "com.IxneNo.audio.action.START";
    static final String ACTION_PLAY = "com.IxneNo.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.IxneNo.audio.action.PAUSE";
    static final String ACTION_STOP = "com.IxneNo.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.IxneNo.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.IxneNo.audio.action.NEXT";
    static final String ACTION_SKIP = "com.IxneNo.audio.action.SKIP";
    static final String ACTION_REWIND = "com.IxneNo.audio.action.REWIND";

    /**
     * All broadcasts go through the private broadcast method, so they stay in-process and carry
     * CATEGORY_DEFAULT.
     */
    static final String BROADCAST_STATE_CHANGED = "com.IxneNo.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.IxneNo.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.IxneNo.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.IxneNo.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.IxneNo.broadcast.ERROR";

    /**
     * Sent both ways: read from PLAY intents, and put on TRACK_CHANGED, where -1 means a URL
     * played outside the playlist.
     */
    static final String EXTRA_TRACK_INDEX = "com.IxneNo.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.IxneNo.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.IxneNo.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = "com.IxneNo.extra.IGNORE_PAUSE_IF_STOPPED";
    static final String EXTRA_URL = "com.IxneNo.extra.URL";
    static final String EXTRA_TITLE = "com.IxneNo.extra.TITLE";
    static final String EXTRA_STATE = "com.IxneNo.extra.STATE";
    static final String EXTRA_STATE_ID = "com.IxneNo.extra.STATE_ID";
    static final String EXTRA_SEEK_POSITION = "com.IxneNo.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.IxneNo.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.IxneNo.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * startForeground is always called with this same id, so each call replaces the one playback
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 0x41554449;

    /** The running service, for the playlist manager's callbacks; null when none runs. */
    private static volatile AudioService runningService;

    /** The state of the player. */
    protected PlaybackState playbackState = PlaybackState.Stopped;
    /** Whether audio focus is held. */
    protected FocusState focusState = FocusState.NoFocus;
    /** Requests and abandons audio focus, and pauses when focus is lost. */
    protected AudioFocusListener focusListener;
    /** The controls of the current player; null while there is no player. */
    protected MediaControls mediaControls;
    /** Set by the screen (to 0); the service does not read it. */
    public int trackIndex;

    /**
     * Bound to the main looper, so runnables posted from the manager's thread run on the same
     * thread as onStartCommand and the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioManager audioManager;
    /**
     * Cached because abandoning focus on API 26+ must pass the very request object that obtained
     * it.
     */
    private AudioFocusRequest audioFocusRequest;
    private NotificationManager notificationManager;
    private boolean foreground;
    /**
     * Read by startForegroundNotification; the hooks set it before each call.
     */
    private String notificationText = "";

    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Cleared to null by setPlaybackState(Stopped); failTrack reads its name before stopping for
     * that reason.
     */
    private AudioItem currentItem;
    // Whether the current item is an item of the playlist (false for a URL played on its own)
    private boolean playingFromPlaylist;
    // Set when a pause arrives while the track prepares: the prepared track then stays paused
    private boolean pauseWhenPrepared;
    /**
     * Only consulted when no playlist is held; getRepeatMode and getShuffleMode prefer the
     * playlist's own modes.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    // A PLAY request for a playlist the service does not hold waits here for the playlist manager
    private boolean autoStart;
    private String pendingPlaylistId;
    /**
     * -1 means no index; adoptPendingPlaylist only acts on an index of 0 or more.
     */
    private int pendingTrackIndex = -1;

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // The playlist's repeat and shuffle modes pick the next track; without one, playback
            // stops.
            if (playingFromPlaylist && playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
                // pauseWhenReady is false so the next track starts playing as soon as it is
                // prepared.
                playPlaylistTrack(playlist.currentIndex(), false);
            } else {
                stopPlayback();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // failTrack stops playback, which also releases this player.
            failTrack();
            // Handled, so the player does not report a completion as well
            return true;
        }
    };

    /**
     * Requests and abandons audio focus for the service; losing focus pauses playback.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Requests focus with the given request (API 26+); true when granted.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Requests lasting focus for the given stream (before API 26); true when granted.
         */
        boolean requestLegacyFocus(int streamType) {
            // Passing this listener lets abandonLegacyFocus, which names the same listener,
            // release the focus again.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Gives up the focus obtained with the given request (API 26+); true when done.
         */
        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Gives up the focus obtained with requestLegacyFocus; true when done.
         */
        boolean abandonLegacyFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // Regaining focus only records it; playback paused by a loss stays paused until a
                // PLAY arrives.
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusState = FocusState.Focused;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    focusState = FocusState.NoFocus;
                    // Every loss, including a duckable one, pauses. The argument true keeps a
                    // stopped player stopped instead of preparing the current track.
                    pausePlayback(true);
                    break;
            }
        }
    }

    // ---- Actions

    /** The action that plays a track (extra TRACK_INDEX) or resumes. */
    public String getPlayAction() {
        // onStartCommand matches actions through these getters, not the constants, so overriding a
        // getter changes which action string is handled.
        return ACTION_PLAY;
    }

    /** The action that pauses. */
    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    /** The action that stops and releases the player. */
    public String getStopAction() {
        return ACTION_STOP;
    }

    /** The action that plays the playlist's previous track. */
    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** The action that plays the playlist's next track. */
    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The action that skips to the playlist's next track. */
    public String getSkipAction() {
        return ACTION_SKIP;
    }

    /** The action that restarts the current track. */
    public String getRewindAction() {
        return ACTION_REWIND;
    }

    // ---- Service

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Created before any playback, since createAudioFocusRequest registers this listener with
        // the request.
        focusListener = new AudioFocusListener();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // An older instance being destroyed after a newer one was created must not clear the newer
        // one's reference.
        if (runningService == this) {
            runningService = null;
        }
        // Drops adoption runnables still queued from the manager's callbacks, so they never run on
        // a destroyed service.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            // Going through setPlaybackState releases the player, clears the item, abandons focus,
            // broadcasts Stopped and runs onPlaybackReleased.
            setPlaybackState(PlaybackState.Stopped);
        }
        // Does nothing when Stopped already gave up focus, because abandonAudioFocus checks
        // focusState first.
        abandonAudioFocus();
        stopForeground(true);
        foreground = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only brings the service up; unknown actions are ignored.
        if (intent != null) {
            String action = intent.getAction();

            if (getPlayAction().equals(action))
                handlePlayIntent(intent);

            else if (getPauseAction().equals(action))
                pausePlayback(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));

            else if (getStopAction().equals(action))
                stopPlayback();

            else if (getPreviousAction().equals(action))
                previousTrack();

            else if (getNextAction().equals(action) || getSkipAction().equals(action))
                skipTrack();

            else if (getRewindAction().equals(action))
                rewindTrack();
        }
        // The service is not recreated after the system kills it; only a new start command or a
        // bind brings it back.
        return START_NOT_STICKY;
    }

    // ---- Intent handling

    /**
     * Plays the playlist's item at the intent's TRACK_INDEX; without one, the track the player
     * holds goes on, or else the playlist's current item (the first when there is none) plays. A
     * paused track asked for again resumes, a track already playing or preparing goes on. With
     * PLAYLIST_LOAD_INTENT, for a playlist (PLAYLIST_ID, its ownerClass) the service does not
     * hold, the load intent is sent and the track plays once the manager has loaded it.
     */
    void handlePlayIntent(Intent intent) {
        // -1 marks a PLAY without a named track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // Example: the held playlist has ownerClass "A" and PLAYLIST_ID is "B", so the request is
        // parked and the load intent sent. With no PLAYLIST_ID, isPlaylistOf matches any playlist,
        // so only a missing or empty playlist triggers loading.
        if (loadIntent != null && (playlist == null || playlist.size() == 0 || !isPlaylistOf(playlist, playlistId))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoStart = true;
            try {
                // Nothing plays here; the parked index plays in adoptPendingPlaylist once the
                // manager reports the playlist.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent will never produce a playlist, so the parked request is
                // dropped.
                clearPendingPlay();
            }
            return;
        }

        // A newer play request replaces one still waiting for its playlist
        clearPendingPlay();
        // This also resumes a URL played outside the playlist, since playingFromPlaylist is not
        // checked.
        if (index < 0 && player != null) {
            // No track named: the track the player holds goes on
            resumeCurrentTrack();
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = playlist.currentIndex();
        }
        // Example: no TRACK_INDEX and a playlist whose current index is -1 plays item 0.
        if (index < 0) {
            index = 0;
        }
        AudioItem item = playlist.itemAt(index);
        if (item == null) {
            return;
        }

        // The urls are compared loosely through isSameTrack, so an item with the same audio keeps
        // the player. The index still moves to the one asked for, so the playlist marks that
        // entry.
        if (player != null && playingFromPlaylist && AudioItem.isSameTrack(item, currentItem)) {
            playlist.setCurrentIndex(index);
            resumeCurrentTrack();
            return;
        }

        playPlaylistTrack(index, false);
    }

    /**
     * The track the player holds plays on: a paused one resumes, a preparing one starts once
     * prepared.
     */
    private void resumeCurrentTrack() {
        if (playbackState == PlaybackState.Paused) {
            setPlaybackState(PlaybackState.Playing);
        } else if (playbackState == PlaybackState.Preparing) {
            // Clearing the flag makes onPrepared start playback instead of leaving the track
            // paused.
            pauseWhenPrepared = false;
        }
    }

    /**
     * Plays the intent's URL (extra com.IxneNo.extra.URL, titled by com.IxneNo.extra.TITLE when
     * given) on its own, outside the playlist: a path starting with "/" as a file, anything else
     * as a remote file.
     */
    void handleUrlIntent(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null || url.length() == 0) {
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);

        // This is an exact, case-sensitive comparison with the raw url, stricter than isSameTrack.
        if (player != null && !playingFromPlaylist && currentItem != null && url.equals(currentItem.url)) {
            resumeCurrentTrack();
            return;
        }

        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.url = url;
        builder.title = title != null ? title : "";
        builder.description = "";
        // Example: "/music/a.mp3" becomes LOCAL_FILE. Anything else, a stream address included,
        // becomes REMOTE_FILE, so STREAM is never chosen here.
        builder.type = url.startsWith("/") ? AudioItem.ItemType.LOCAL_FILE : AudioItem.ItemType.REMOTE_FILE;
        // Set before startTrack so completionListener stops at the track's end instead of
        // advancing the playlist.
        playingFromPlaylist = false;
        // No folder and index -1, so TRACK_CHANGED reports -1 and no playlist entry is marked.
        startTrack(builder.build(), null, -1, false);
    }

    /**
     * Resumes with the intent's track when the player is paused; does nothing otherwise.
     */
    void handlePlayIfPausedIntent(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            handlePlayIntent(intent);
        }
    }

    /**
     * Pauses when the player is playing; does nothing otherwise.
     */
    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pausePlayback(true);
        }
    }

    /**
     * Pauses: a playing track pauses, a preparing one stays paused once prepared. A stopped player
     * stays stopped when ignoreIfStopped is true; otherwise the playlist's current track is
     * prepared and left paused, ready to resume.
     */
    void pausePlayback(boolean ignoreIfStopped) {
        switch (playbackState) {
            case Playing:
                setPlaybackState(PlaybackState.Paused);
                break;
            case Preparing:
                pauseWhenPrepared = true;
                break;
            case Stopped:
                // Example: stopped with the playlist at index 2 and ignoreIfStopped false: track 2
                // is prepared and left Paused, ready for a later PLAY to resume it.
                if (!ignoreIfStopped && playlist != null && playlist.isPlayable(playlist.currentIndex())) {
                    playPlaylistTrack(playlist.currentIndex(), true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops: releases the player, broadcasts Stopped, gives up audio focus and the foreground, and
     * drops a play request still waiting for its playlist.
     */
    void stopPlayback() {
        // Cleared first so a PLAY still waiting for its playlist cannot start playback after this
        // stop.
        clearPendingPlay();
        // The player is about to be released, so a pause meant for it must not carry over to a
        // later track.
        pauseWhenPrepared = false;
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        foreground = false;
        // A started service ends here; a bound client keeps it alive until it unbinds.
        stopSelf();
    }

    /**
     * Plays the playlist's next track (advance MANUAL); while stopped it only moves to it.
     */
    void skipTrack() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            // Only when the playlist reports it moved; otherwise nothing changes.
            playOrMark(playlist.currentIndex());
        }
    }

    /**
     * Plays the playlist's previous track; while stopped it only moves to it.
     */
    void previousTrack() {
        if (playlist != null && playlist.moveToPrevious()) {
            playOrMark(playlist.currentIndex());
        }
    }

    /**
     * Plays the track the playlist moved to, or while stopped broadcasts the state again so that
     * the screen marks it and nothing starts playing.
     */
    private void playOrMark(int index) {
        if (playbackState == PlaybackState.Stopped) {
            // Stopped to Stopped runs no hook and releases no player, so this only re-broadcasts
            // the state, letting the screen mark the new current index.
            setPlaybackState(PlaybackState.Stopped);
        } else {
            playPlaylistTrack(index, false);
        }
    }

    /**
     * Moves the current track back to its start.
     */
    void rewindTrack() {
        // seekTo ignores the call unless the track is Playing or Paused, so rewinding while
        // preparing does nothing.
        seekTo(0);
    }

    // ---- Playing

    /**
     * Plays the playlist's item at index; with pauseWhenReady the prepared track stays paused.
     */
    private void playPlaylistTrack(int index, boolean pauseWhenReady) {
        // Callers check that playlist is not null before calling.
        AudioItem item = playlist.itemAt(index);
        if (item == null) {
            return;
        }
        // The index is set before startTrack broadcasts TRACK_CHANGED, so receivers reading the
        // playlist see the new current track.
        playlist.setCurrentIndex(index);
        playingFromPlaylist = true;
        startTrack(item, playlist.folder, index, pauseWhenReady);
    }

    /**
     * Releases any player and prepares a new one for the item: an asset (under folder, when not
     * empty) through the asset manager, a file by its path, a remote file or stream by its URL.
     * Broadcasts Preparing, the track's title and TRACK_CHANGED; a track that can't be opened
     * broadcasts ERROR.
     */
    private void startTrack(AudioItem item, String folder, int index, boolean pauseWhenReady) {
        // The old player is released directly, not through setPlaybackState, so switching tracks
        // broadcasts no Stopped and keeps audio focus.
        releasePlayer();
        currentItem = item;
        // Seeded from the caller; a PAUSE arriving during preparation can still set it later.
        pauseWhenPrepared = pauseWhenReady;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        // A partial wake lock keeps the CPU running while the player plays with the screen off; it
        // needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(getAudioAttributes());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // A new instance per player; releasePlayer sets it back to null, so it exists only while a
        // player does.
        mediaControls = new MediaControls(this);

        try {
            if (item.type == AudioItem.ItemType.LOCAL_ASSET) {
                // Example: folder "music" and url "a.mp3" open "music/a.mp3"; with a null or empty
                // folder the path is just "a.mp3". openFd fails for an asset stored compressed,
                // which lands in the catch below.
                String path = (folder != null && folder.length() > 0 ? folder + "/" : "") + item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player no longer needs the descriptor once setDataSource has returned,
                    // so it is closed at once, even when setDataSource throws.
                    afd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
        } catch (Exception e) {
            failTrack();
            return;
        }

        // Broadcasts go out before prepareAsync, so receivers see Preparing and the new track
        // before onPrepared can change the state.
        setPlaybackState(PlaybackState.Preparing);
        showTrack(getCurrentTrackName());
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackChanged);

        // Returns at once; onPrepared, completionListener or errorListener report the outcome
        // later.
        player.prepareAsync();
    }

    /**
     * The prepared track starts playing, or stays paused when a pause came while it prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (pauseWhenPrepared) {
            // The flag is consumed here so it cannot affect a later track.
            pauseWhenPrepared = false;
            // Preparing to Paused runs no hook, since onPlaybackPaused needs the old state
            // Playing, so a track prepared paused never enters the foreground.
            setPlaybackState(PlaybackState.Paused);
        } else {
            setPlaybackState(PlaybackState.Playing);
        }
    }

    /**
     * Moves the player into the state and broadcasts STATE_CHANGED (extra STATE, the state's name).
     * Playing requests focus and starts the player, Paused pauses it, Stopped releases it and gives
     * up focus. The playlist's state follows. Then the hook for the change runs:
     * onPlaybackStarted, onPlaybackResumed, onPlaybackPaused or onPlaybackReleased.
     */
    void setPlaybackState(PlaybackState state) {
        PlaybackState oldState = playbackState;

        switch (state) {
            case Playing:
                // Playback starts even when focus is denied; the denial only leaves focusState at
                // NoFocus.
                requestAudioFocus();
                // The isPlaying check avoids calling start on a player already running; from
                // Paused, start resumes.
                if (player != null && !player.isPlaying()) {
                    player.start();
                }
                break;
            case Paused:
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
                break;
            case Stopped:
                releasePlayer();
                // getCurrentTrackName then returns "", which is what onPlaybackReleased shows.
                currentItem = null;
                abandonAudioFocus();
                break;
            default:
                break;
        }

        playbackState = state;
        if (playlist != null) {
            // The playlist mirrors the service's state.
            playlist.playbackState = state;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // Only Playing and Paused carry a state id, taken from the overridable getters below.
        if (state == PlaybackState.Playing) {
            intent.putExtra(EXTRA_STATE_ID, getPlayingStateId());
        } else if (state == PlaybackState.Paused) {
            intent.putExtra(EXTRA_STATE_ID, getPausedStateId());
        }
        broadcast(intent);

        // Example: Preparing to Playing runs onPlaybackStarted, Paused to Playing runs
        // onPlaybackResumed, and Playing to Playing runs no hook.
        if (state == PlaybackState.Playing) {
            if (oldState == PlaybackState.Paused) {
                onPlaybackResumed();
            } else if (oldState != PlaybackState.Playing) {
                onPlaybackStarted();
            }
        } else if (state == PlaybackState.Paused && oldState == PlaybackState.Playing) {
            onPlaybackPaused();
        } else if (state == PlaybackState.Stopped && oldState != PlaybackState.Stopped) {
            onPlaybackReleased();
        }
    }

    /**
     * Leaves playbackState unchanged; callers set the state themselves.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        mediaControls = null;
    }

    /**
     * The current track can't be played: stops, then broadcasts ERROR with a message naming it.
     */
    private void failTrack() {
        // The name is read before stopPlayback, because stopping clears currentItem and the name
        // would become "".
        String message = getString(R.string.unable_to_play_track, getCurrentTrackName());
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // A receiver's IntentFilter must list this category to match, since every category on the
        // intent has to be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // ---- Hooks

    /**
     * Shows the track's title (empty: no track) by broadcasting NOW_PLAYING_TEXT_CHANGED.
     */
    protected void showTrack(String title) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, title);
        broadcast(intent);
    }

    /**
     * Called after the position jumped (a seek), with the track's title and the new position in
     * whole seconds; the base has nothing more to show (POSITION_CHANGED is already sent).
     */
    protected void updateTrackPosition(String title, long timeInSeconds) {
    }

    /**
     * A track started playing: the foreground notification names it.
     */
    protected void onPlaybackStarted() {
        // The text must be set before startForegroundNotification, which reads notificationText.
        setNotificationText(getCurrentTrackName());
        startForegroundNotification();
    }

    /**
     * Playback paused: the service leaves the foreground, the notification stays.
     */
    protected void onPlaybackPaused() {
        // Passing false keeps the notification shown, but the service is no longer foreground
        // while paused.
        stopForeground(false);
        foreground = false;
    }

    /**
     * Playback resumed: back to the foreground with the track's notification.
     */
    protected void onPlaybackResumed() {
        setNotificationText(getCurrentTrackName());
        startForegroundNotification();
    }

    /**
     * The player was released: no track is shown any more.
     */
    protected void onPlaybackReleased() {
        // Foreground removal happens in the callers, stopPlayback and onDestroy, not here.
        setNotificationText("");
        showTrack("");
    }

    /** The state id sent with STATE_CHANGED (extra STATE_ID) for Playing. */
    int getPlayingStateId() {
        return 3;
    }

    /** The state id sent with STATE_CHANGED (extra STATE_ID) for Paused. */
    int getPausedStateId() {
        return 2;
    }

    // ---- Notification

    /**
     * Sets the text the foreground notification shows from the next startForegroundNotification.
     */
    void setNotificationText(String text) {
        // A null text is stored as "" so the notification builder always gets a string.
        notificationText = text != null ? text : "";
    }

    /**
     * Puts the service in the foreground with a notification showing the notification text.
     */
    void startForegroundNotification() {
        // Notification channels exist only from API 26; earlier versions use just the priority set
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that exists already changes nothing
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_playing), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        // setOnlyAlertOnce keeps the repeated startForeground calls, one per start or resume, from
        // alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(notificationText)
                .setContentText(getString(R.string.app_name))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        startForeground(NOTIFICATION_ID, builder.build());
        foreground = true;
    }

    /**
     * The current track's title, its URL when it has none, or "" with no track.
     */
    String getCurrentTrackName() {
        // Example: a track titled "" with url "x.mp3" is named "x.mp3"; a track with neither is
        // named "".
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.url != null ? currentItem.url : "";
    }

    // ---- Audio focus

    /**
     * Requests audio focus unless it is held.
     */
    void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The focusState check prevents duplicate requests. After a denial focusState stays
            // NoFocus, so the next move to Playing asks again.
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(createAudioFocusRequest()))
                focusState = FocusState.Focused;
        } else {
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestLegacyFocus(AudioManager.STREAM_MUSIC))
                focusState = FocusState.Focused;
        }
    }

    /**
     * The focus request (API 26+), built once so abandoning passes the object used to obtain focus.
     */
    AudioFocusRequest createAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // Built lazily, after onCreate has created focusListener, so the request carries a
            // non-null listener.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    /**
     * Gives up audio focus when it is held.
     */
    void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passes the cached request, the same object that obtained focus, as required for
            // abandoning it.
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus(createAudioFocusRequest()))
                focusState = FocusState.NoFocus;
        } else {
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonLegacyFocus())
                focusState = FocusState.NoFocus;
        }
    }

    /**
     * The attributes of the played audio: music for media playback.
     */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    // ---- State for clients

    /** The playlist the service plays from; may be null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist. The same playlist (isSameAs) takes over the service's state;
     * the track playing goes on.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Example: the service holds playlist P, which is Paused, and receives a new object Q with
        // Q.isSameAs(P); Q then starts out Paused too. An unrelated playlist keeps its own state.
        if (newPlaylist != null && playlist != null && newPlaylist != playlist && newPlaylist.isSameAs(playlist)) {
            newPlaylist.playbackState = playbackState;
        }
        playlist = newPlaylist;
    }

    /**
     * Whether a play request waiting for its playlist plays it once loaded; false drops it.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        if (!autoStart) {
            // Turning auto start off also forgets the parked playlist id and index.
            clearPendingPlay();
        }
    }

    /** The item being played, or null with no track. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The state of the player. */
    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /** Whether the track comes over the network (a remote file or a stream). */
    public boolean isStreaming() {
        // The type is that of the current item, so a URL played outside the playlist counts as
        // well.
        return hasTrack() && currentItem != null
                && (currentItem.type == AudioItem.ItemType.REMOTE_FILE || currentItem.type == AudioItem.ItemType.STREAM);
    }

    /** Whether a track is preparing, playing or paused. */
    public boolean hasTrack() {
        return player != null && playbackState != PlaybackState.Stopped;
    }

    /** The playback position in milliseconds, -1 when no track is prepared. */
    public int getPosition() {
        // Preparing is excluded because the player's position and duration are not valid until it
        // is prepared.
        if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** The track's length in milliseconds, -1 when no track is prepared or its length is unknown. */
    public int getDuration() {
        if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            int duration = player.getDuration();
            // Zero or a negative value from the player, as live streams can report, becomes -1.
            return duration > 0 ? duration : -1;
        }
        return -1;
    }

    /** The current track's title, or the "no track" text. */
    public String getTitle() {
        return currentItem != null ? getCurrentTrackName() : getString(R.string.no_track);
    }

    /**
     * Seeks the prepared track to ms and broadcasts POSITION_CHANGED (extra SEEK_POSITION); does
     * nothing without one.
     */
    public void seekTo(int ms) {
        if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            // Ignored while Preparing or Stopped, for the same reason as getPosition.
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
            // Integer division: 90500 ms is reported as 90 seconds.
            updateTrackPosition(getCurrentTrackName(), ms / 1000);
        }
    }

    /** The repeat mode: the playlist's, or the last one set without a playlist. */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    /** Sets the repeat mode, on the playlist too. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept on the service too, so the mode still applies when no playlist is held.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The shuffle mode: the playlist's, or SEQUENTIAL without a playlist. */
    public Playlist.ShuffleMode getShuffleMode() {
        // Nothing in this class assigns shuffleMode, so without a playlist this is always
        // SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : shuffleMode;
    }

    // ---- Playlists loaded by the playlist manager

    /**
     * Called by the playlist manager (on its worker thread) when it has loaded a playlist: the
     * running service adopts it and plays the track a PLAY request left waiting for it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so onDestroy clearing the field between the check and the post
        // cannot cause a null dereference.
        final AudioService service = runningService;
        if (service != null && loaded != null) {
            // Adoption runs on the main thread, the thread that handles all other service state.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A directly loaded playlist is both the one the request named and the one to
                    // play.
                    service.adoptPendingPlaylist(loaded, loaded);
                }
            });
        }
    }

    /**
     * Called by the playlist manager (on its worker thread) when it has expanded the given
     * template; the expanded playlist becomes the manager's current one right after. The running
     * service adopts that one and plays the track a PLAY request left waiting for it.
     */
    static void onPlaylistExpanded(final Playlist original) {
        final AudioService service = runningService;
        if (service != null && original != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Audio505902_PlaylistManager.getCurrentPlaylist() is read on the main thread
                    // after the manager's callback. While it still returns the template, the
                    // runnable posts itself again and retries on a later turn of the main loop.
                    Playlist expanded = Audio505902_PlaylistManager.getCurrentPlaylist();
                    if (expanded == original) {
                        // The manager has not stored the expanded playlist yet
                        service.handler.post(this);
                        return;
                    }
                    // The ids must match, so a playlist the manager switched to for some other
                    // reason is not adopted.
                    if (expanded != null && EqualsHelper.isEqual(expanded.id, original.id)) {
                        service.adoptPendingPlaylist(original, expanded);
                    }
                }
            });
        }
    }

    /**
     * Adopts the loaded playlist and plays the waiting track when a PLAY request waits for the
     * playlist named by identity (the loaded one, or the template it was expanded from).
     */
    private void adoptPendingPlaylist(Playlist identity, Playlist loaded) {
        // Nothing happens unless a PLAY is parked with auto start on and the playlist is the one
        // that request named.
        if (!autoStart || pendingTrackIndex < 0 || !isPlaylistOf(identity, pendingPlaylistId)) {
            return;
        }
        int index = pendingTrackIndex;
        // Cleared before playing, so a failing track cannot leave the request parked.
        clearPendingPlay();
        // setPlaylist hands over the playback state when the loaded playlist isSameAs the one
        // held.
        setPlaylist(loaded);
        playPlaylistTrack(index, false);
    }

    private void clearPendingPlay() {
        autoStart = false;
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
    }

    /**
     * Whether the playlist is the one PLAYLIST_ID names (its owner class, or its id when it has no
     * owner class: a playlist built for a screen takes the screen's class name as its id). No id
     * names any playlist.
     */
    private static boolean isPlaylistOf(Playlist p, String playlistId) {
        // Example: PLAYLIST_ID "X" matches ownerClass "X"; with ownerClass null it matches id "X";
        // with ownerClass "Y" it does not match, even when the id is "X".
        return playlistId == null || playlistId.equals(p.ownerClass)
                || (p.ownerClass == null && playlistId.equals(p.id));
    }
}
