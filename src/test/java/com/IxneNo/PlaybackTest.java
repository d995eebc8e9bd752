/*
 * Tests the screen's player bar and AudioService end to end. setUp gives every media source a
 * length of 60 s, records each state broadcast in order, launches the screen, waits for its three
 * rows, and fetches the same AudioService instance that Host binds and starts. Each test then acts
 * through row clicks, button clicks, the options menu or intents sent straight to the service, and
 * settles after each action before checking the states, the views and the service. As the
 * assertions show, rows 0, 1 and 2 hold Low Tone, High Tone and Two Tones.
 */
package com.IxneNo;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.IxneNo.AudioService.PlaybackState.Paused;
import static com.IxneNo.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player bar of the screen and the AudioService behind it, through taps and intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Every EXTRA_STATE value in the order it was broadcast. Each test gets a new instance, so the
     * list starts empty every time.
     */
    private final List<String> states = new ArrayList<>();
    private Context app;
    private ActivityController<Audio505902> controller;
    private Audio505902 screen;
    private RecyclerView list;
    private AudioService service;

    @Before
    public void setUp() {
        // 60000 ms makes the total time read 1:00, and clock(61000) runs past the end of any
        // track.
        Host.media(60000);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        // Every category an intent carries must be in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
        controller = Host.launch(new Intent(Intent.ACTION_MAIN));
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        // The rows may appear only after more than one settle, so await polls until all three are
        // laid out.
        Host.await(() -> list.getChildCount() == 3);
        // This is the instance cached by Host, so its state is what the screen is bound to.
        service = Host.service(AudioService.class);
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    private void row(int index) {
        list.getChildAt(index).performClick();
        Host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void clock(long ms) {
        // Advances the main looper's clock and runs the tasks that fall due; settle then delivers
        // any starts those tasks made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.settle();
    }

    private String track() {
        return service.getCurrentItem() == null ? null : service.getCurrentItem().title;
    }

    /** The options menu as the screen builds and prepares it. */
    private Menu menu() {
        // A PopupMenu supplies a real Menu without an action bar. Running create and then prepare
        // on it gives the checked states for the current modes, and each call builds a fresh menu.
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(menu().findItem(id));
        Host.settle();
    }

    @Test
    public void tapPlaysTrack() {
        row(1);
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, shown(R.id.play));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        // The elapsed time advances with the looper's clock: one second reads 0:01, two seconds
        // read 0:02.
        for (int s = 1; s <= 2; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("0:0" + s, text(R.id.time_current));
        }
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // x is the middle of the bar's track, padding excluded. A press and release there seeks to
        // half of the 60 s length, so the time reads 0:30.
        float x = bar.getPaddingLeft() + 0.5f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 1, 0));
        }
        Host.settle();
        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30, service.getPosition() / 1000);
    }

    @Test
    public void pausePlayStop() {
        row(0);
        tap(R.id.pause);
        assertEquals(Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.pause));
        // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        tap(R.id.play);
        assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());
        assertEquals(View.VISIBLE, shown(R.id.pause));
        clock(3000);
        tap(R.id.stop);
        assertEquals(Stopped, service.getPlaybackState());
        // Plays again so that stopping through the options menu is tested too. The stop resets the
        // bar to 0:00 and No track.
        row(0);
        menu(R.id.stop);
        assertEquals(Stopped, service.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.play));
    }

    @Test
    public void previousAndNextWhilePlaying() {
        row(1);
        tap(R.id.next);
        // Starting from High Tone, next gives Two Tones, and two presses of previous give High
        // Tone and then Low Tone. Each of the four plays adds Preparing and Playing, which makes
        // eight states.
        assertEquals("Two Tones", track());
        assertEquals("Two Tones", text(R.id.track_title));
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals("Low Tone", track());
        assertEquals("[Preparing, Playing, Preparing, Playing, Preparing, Playing, Preparing, Playing]",
                states.toString());
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        row(2);
        // Row 2 is the last track. With repeat still in its first mode, running past its end stops
        // playback.
        clock(61000);
        assertEquals(Stopped, service.getPlaybackState());
        // The first tap repeats the current track, so Two Tones plays again. The next tap repeats
        // all tracks, so the end of the last track wraps around to Low Tone.
        tap(R.id.indicator_repeat);
        row(2);
        clock(61000);
        assertEquals("Two Tones", track());
        assertTrue(service.isPlaying());
        tap(R.id.indicator_repeat);
        clock(61000);
        assertEquals("Low Tone", track());
        tap(R.id.indicator_shuffle);
        Playlist p = service.getPlaylist();
        // The shuffled order is replaced with the reversed list, so the track after Two Tones is
        // known: High Tone.
        p.shuffledItems = new ArrayList<>(p.items);
        Collections.reverse(p.shuffledItems);
        row(2);
        clock(61000);
        assertEquals("High Tone", track());
    }

    @Test
    public void shuffleAndRepeatModes() {
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ColorFilter plain = repeat.getColorFilter();
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        // Each tap moves repeat on through single, all and off, in step with the toast, the icon
        // and the checked menu item. The tint equals the plain filter only when repeat is off.
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(i == 2, plain.equals(repeat.getColorFilter()));
            assertTrue(menu().findItem(checked[i]).isChecked());
        }
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());

        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat is still set to all tracks, so an active shuffle shows the same tint as the
        // active repeat indicator.
        assertEquals(repeat.getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(3, service.getPlaylist().shuffledItems.size());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(plain, shuffle.getColorFilter());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    private SharedPreferences prefs() {
        // Mode 0 is private. These are the preferences where the service stores the repeat and
        // shuffle modes.
        return app.getSharedPreferences("com.IxneNo.AudioActivity", 0);
    }

    @Test
    public void unplayableTrackShowsError() {
        AudioItem.AudioItemBuilder b = new AudioItem.AudioItemBuilder();
        b.url = "/missing.ogg";
        b.title = "Gone";
        b.description = "";
        b.type = AudioItem.ItemType.LOCAL_FILE;
        // An absolute path with no file behind it gets no media info from Host.media, so playing
        // that track fails.
        service.getPlaylist().items.set(0, b.build());
        row(0);
        assertEquals("Unable to play Gone", text(R.id.track_title));
        assertEquals(Stopped, service.getPlaybackState());
    }

    @Test
    public void focusAndNotification() {
        row(0);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Low Tone", notification.extras.getString(Notification.EXTRA_TITLE));
        tap(R.id.stop);
        // Stopping abandons the very focus request that playing made, and drops the service out of
        // the foreground.
        assertSame(request.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
        row(0);
        // Calls the listener kept from the first request. A permanent loss of focus pauses
        // playback instead of stopping it.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Host.settle();
        assertEquals(Paused, service.getPlaybackState());
    }

    @Test
    public void playIntentLoadsPlaylist() {
        // Leaves the service with no playlist, so the intent's extras must be enough to load one.
        service.setPlaylist(null); // as when the system starts the service again

        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio505902.class.getName());
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
                Audio505902_PlaylistManager.createLoadIntent(app, "Audio505902_playlist.json"), 0));
        app.startService(play);
        Host.await(() -> service.isPlaying());
        assertEquals("Two Tones", track());
        assertEquals(3, service.getPlaylist().size());
    }

    @Test
    public void screenMeetsService() {
        assertSame(ReflectionHelpers.getField(screen, "playlist"), service.getPlaylist());
        // The first screen stops while a second one starts with AutoPlayTrack 1 and plays High
        // Tone. When the first screen comes back, it must take up the service's playlist and show
        // the playing track.
        ActivityController<Audio505902> first = controller.pause().stop();
        ActivityController<Audio505902> second = Host.launch(new Intent().putExtra("AutoPlayTrack", 1));
        Host.settle();
        assertEquals("High Tone", track());
        second.pause().stop();
        first.restart().start().resume();
        Host.settle();
        assertSame(service.getPlaylist(), ReflectionHelpers.getField(screen, "playlist"));
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.pause));
    }

    private void send(String action, int index) {
        app.startService(new Intent(action, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    @Test
    public void stateRules() {
        // A pause with no current track still picks the first track and prepares it, but it goes
        // only to Paused.
        send(AudioService.ACTION_PAUSE, -1);
        Host.settle();
        assertEquals("[Preparing, Paused]", states.toString());
        assertEquals("Low Tone", track());
        send(AudioService.ACTION_PLAY, -1);
        Host.settle();
        clock(2000);
        send(AudioService.ACTION_PAUSE, -1);
        // Both intents are delivered in the same batch. Playing index 0, the current track,
        // resumes it instead of starting over, so the position stays at or past 2000 ms.
        send(AudioService.ACTION_PLAY, 0);
        Host.settle();
        assertEquals("[Preparing, Paused, Playing, Paused, Playing]", states.toString());
        assertTrue(service.getPosition() >= 2000);
        send(AudioService.ACTION_STOP, -1);
        // With this extra set, a pause while stopped adds no state.
        app.startService(new Intent(AudioService.ACTION_PAUSE, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_IGNORE_PAUSE_IF_STOPPED, true));
        // A play immediately followed by a pause gives Preparing and then Paused, with no Playing
        // in between.
        send(AudioService.ACTION_PLAY, 2);
        send(AudioService.ACTION_PAUSE, -1);
        Host.settle();
        assertEquals("Two Tones", track());
        assertEquals("[Preparing, Paused, Playing, Paused, Playing, Stopped, Preparing, Paused]", states.toString());
        // From Two Tones, next wraps around to Low Tone, and previous wraps back to Two Tones.
        send(AudioService.ACTION_NEXT, -1);
        Host.settle();
        assertEquals("Low Tone", track());
        send(AudioService.ACTION_PREVIOUS, -1);
        Host.settle();
        assertEquals("Two Tones", track());
    }
}
