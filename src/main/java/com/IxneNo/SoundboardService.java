/*
 * Plays soundboard audio as a service built on AudioService, filling in its hooks with action
 * strings, audio-focus handling and playback callbacks. Commands arrive as intents in
 * onStartCommand and are routed by action to the inherited playback methods. Focus goes through
 * focusListener, and focusState changes only when the listener reports success. A receiver kept
 * from onCreate to onDestroy turns noisy-audio broadcasts into pause commands.
 */
package com.IxneNo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily and kept, so that abandoning focus passes the same request object that was
     * granted.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    protected final void showTrack(String title) {
    }

    @Override
    public final String getPlayAction() {
        return "com.IxneNo.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.IxneNo.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.IxneNo.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.IxneNo.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.IxneNo.soundboard.action.REWIND";
    }

    @Override
    final int getPlayingStateId() {
        return 1;
    }

    @Override
    final int getPausedStateId() {
        return 2;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26, so older versions use the stream-based legacy
        // call. Focus is requested only when not already held, and nothing happens without a
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(createAudioFocusRequest()))
                focusState = FocusState.Focused;
        } else {
            // use legacy method
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestLegacyFocus(AudioManager.STREAM_MUSIC))
                focusState = FocusState.Focused;
        }
    }

    @Override
    final AudioFocusRequest createAudioFocusRequest() {
        // Built once, so the listener and attributes in effect at the first call stay fixed. It
        // asks for full gain, accepts a delayed grant and pauses rather than ducking.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Mirrors requestAudioFocus: focus is released only when held, and the state returns
            // to NoFocus only on reported success.
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus(createAudioFocusRequest()))
                focusState = FocusState.NoFocus;
        } else {
            // use legacy method
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonLegacyFocus())
                focusState = FocusState.NoFocus;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context to match the unregister in onDestroy. Failures
            // are swallowed so the service still starts.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception x) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Unregistering a receiver that was never registered throws, which the empty catch
            // absorbs.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception x) {
        }
    }

    @Override
    protected final void updateTrackPosition(String title, long timeInSeconds) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action does nothing.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.IxneNo.soundboard.action.PLAY".equals(action))
                handlePlayIntent(intent);

            else if ("com.IxneNo.soundboard.action.PAUSE".equals(action))
                pausePlayback(true);

            else if ("com.IxneNo.soundboard.action.SKIP".equals(action))
                skipTrack();

            else if ("com.IxneNo.soundboard.action.STOP".equals(action))
                stopPlayback();

            else if ("com.IxneNo.soundboard.action.REWIND".equals(action))
                rewindTrack();

            else if ("com.IxneNo.soundboard.action.URL".equals(action))
                handleUrlIntent(intent);

            else if ("com.IxneNo.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();

            else if ("com.IxneNo.soundboard.action.PLAY_IF_PAUSED".equals(action))
                handlePlayIfPausedIntent(intent);
        }

        // The system will not recreate the service after killing it until a new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    final void handlePlayIntent(Intent intent) {
        // A play while already playing rewinds to 0 first, when seeking is supported, so the sound
        // restarts from the beginning.
        if (playbackState == PlaybackState.Playing && mediaControls != null && mediaControls.isSupported(MediaControls.PlaybackAction.SEEK_TO))
            mediaControls.seekTo(0);

        super.handlePlayIntent(intent);
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackResumed() {
    }

    @Override
    protected final void onPlaybackReleased() {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        // Example: a track named Bell gives "Bell (" plus the playing string plus ")". The text is
        // set before the foreground notification starts.
        setNotificationText(getCurrentTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        startForegroundNotification();
    }

    /**
     * Noisy receiver - pauses playback when headphones are disconnected (audio goes to speakers)
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Calls onStartCommand directly in process, so the pause takes the same dispatch
                // path as an external PAUSE action.
                Intent pauseIntent = new Intent("com.IxneNo.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.IxneNo.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };
}
