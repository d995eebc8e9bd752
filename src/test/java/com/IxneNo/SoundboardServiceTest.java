/*
 * Drives SoundboardService through the intents its actions accept, watching its playback state,
 * current track, audio focus, foreground notification and reaction to headphones being unplugged.
 * send prefixes the soundboard action, adds a URL and the title "Bell", and settles. expect then
 * checks state and current title. A single test walks a two-asset playlist through play, replay,
 * skip, conditional pause and play, rewind and stop. It then plays a file by URL and sends the
 * becoming-noisy broadcast.
 */
package com.IxneNo;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SoundboardService by its intents, its notification and its headphones receiver. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private SoundboardService service;

    private void send(String action, String url) {
        Intent intent = new Intent("com.IxneNo.soundboard.action." + action, null, app, SoundboardService.class);
        // Every command carries the title "Bell", but only the URL action uses it, as the later
        // expect shows.
        app.startService(intent.putExtra(AudioService.EXTRA_URL, url).putExtra(AudioService.EXTRA_TITLE, "Bell"));
        Host.settle();
    }

    private static AudioItem asset(String file) {
        AudioItem.AudioItemBuilder b = new AudioItem.AudioItemBuilder();
        b.url = file;
        b.title = file;
        b.description = "";
        b.type = AudioItem.ItemType.LOCAL_ASSET;
        return b.build();
    }

    private void expect(AudioService.PlaybackState state, String track) {
        assertEquals(state, service.getPlaybackState());
        // A missing current item is reported as a null title, which is how a stopped service
        // shows.
        assertEquals(track, service.getCurrentItem() == null ? null : service.getCurrentItem().title);
    }

    @Test
    public void soundboardIntents() throws Exception {
        Host.media(60000);
        service = Host.service(SoundboardService.class);
        // The binder keeps a reference back to the service that created it.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).serviceReference.get());
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("board", "Board");
        builder.items = Arrays.asList(asset("low_tone.ogg"), asset("high_tone.ogg"));
        service.setPlaylist(builder.build());

        send("PLAY", null);
        expect(AudioService.PlaybackState.Playing, "low_tone.ogg");
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Playing requests full audio focus gain.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification title is the track title followed by the state in
        // parentheses.
        assertEquals("low_tone.ogg (Playing)", notification.extras.getString(Notification.EXTRA_TITLE));
        // After five seconds of play, another PLAY restarts the track, leaving position under one
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        send("PLAY", null);
        assertTrue(service.getPosition() < 1000);
        send("SKIP", null);
        expect(AudioService.PlaybackState.Playing, "high_tone.ogg");
        send("PAUSE_IF_PLAYING", null);
        expect(AudioService.PlaybackState.Paused, "high_tone.ogg");
        send("PLAY_IF_PAUSED", null);
        expect(AudioService.PlaybackState.Playing, "high_tone.ogg");
        send("PAUSE", null);
        // PAUSE_IF_PLAYING on an already paused service leaves it paused.
        send("PAUSE_IF_PLAYING", null);
        expect(AudioService.PlaybackState.Paused, "high_tone.ogg");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        send("PLAY", null);
        // REWIND after five seconds of play brings the position back under one second.
        send("REWIND", null);
        assertTrue(service.getPosition() < 1000);
        send("STOP", null);
        // PLAY_IF_PAUSED after STOP does nothing; the stop has also cleared the current item.
        send("PLAY_IF_PAUSED", null);
        expect(AudioService.PlaybackState.Stopped, null);

        File file = File.createTempFile("bell", ".ogg");
        // The URL action plays the file under the title from EXTRA_TITLE.
        send("URL", file.getPath());
        expect(AudioService.PlaybackState.Playing, "Bell");
        // The becoming-noisy broadcast pauses playback. Sent again after STOP, it leaves the
        // service stopped with no track.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.settle();
        expect(AudioService.PlaybackState.Paused, "Bell");
        send("STOP", null);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.settle();
        expect(AudioService.PlaybackState.Stopped, null);
    }
}
