/*
 * Robolectric tests that drive the playlist screen, its manager service and the Playlist model,
 * and check three results together: the broadcasts the manager sends, the status it records, and
 * the playlist file it writes. setUp clears the shared broadcast manager and the manager's static
 * current playlist, then registers a receiver that appends each manager broadcast to heard as
 * "NAME:STATUS". Assertions can then compare the text of that list. The helpers build load,
 * expand, save and cancel intents and pass them through startService and Host.settle. They also
 * read the saved file back through PlaylistFile, so the file on disk and the rows on screen can
 * both be rendered in one starred-title format and compared.
 */
package com.IxneNo;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.IxneNo.AudioItem.ItemType;
import com.IxneNo.Playlist.AdvanceReason;
import com.IxneNo.Playlist.RepeatMode;
import com.IxneNo.Playlist.ShuffleMode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.IxneNo.Audio505902_PlaylistManager.ACTION_CANCEL;
import static com.IxneNo.Audio505902_PlaylistManager.ACTION_EXPAND;
import static com.IxneNo.Audio505902_PlaylistManager.ACTION_LOAD;
import static com.IxneNo.Audio505902_PlaylistManager.ACTION_SAVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist: the screen's list, refresh and reload, the manager's intents, and the rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the playlist file in the app's files directory; write, saved, load and expand all
     * point at it, so the file a test writes is the one the screen and manager read.
     */
    private static final String FILE = "Audio505902_playlist.json";
    /**
     * Prefix of every extra key the manager reads or sets; STATUS, FILENAME, MAX_AGE_MILLISECS and
     * the resource-id keys are appended to it.
     */
    private static final String X = "com.IxneNo.PlaylistManager.extra.";
    /**
     * Short alias for the local asset type; track gives such items their bare title as URL, and
     * every other type a loopback URL.
     */
    private static final ItemType A = ItemType.LOCAL_ASSET;
    /**
     * The format rows and titles produce: each title followed by '|', with a star before the
     * current one; here the three tracks from the resource arrays, with the first one current.
     */
    private static final String SHIPPED = "*Low Tone|High Tone|Two Tones|";
    private Application app;
    /** The manager's broadcasts, each as "NAME:STATUS". */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The broadcast manager outlives each test's application: drop earlier tests' screens
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The current playlist is static, so without this a playlist from an earlier test would
        // still be current here.
        Audio505902_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // The five broadcast names; each action is ACTION_PREFIX + "broadcast." + name, which the
        // receiver later cuts back to the bare name.
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(Audio505902_PlaylistManager.ACTION_PREFIX + "broadcast." + name);
        }
        // An intent filter matches only if it holds every category the intent carries, so the
        // default category is added for broadcasts that name it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps only the text after the last dot; for example, a saved broadcast with no
                // STATUS extra is recorded as "PLAYLIST_SAVED:null".
                heard.add(action.substring(action.lastIndexOf('.') + 1) + ":" + intent.getStringExtra(X + "STATUS"));
            }
        }, filter);
    }

    @Test
    public void screenExpandsListsAndSavesTheShippedTracks() throws Exception {
        // With no file present, the launch produces three broadcasts in this order: the manager
        // reports NOT_FOUND, then expands the resource tracks, then saves them.
        Audio505902 screen = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED:null, PLAYLIST_SAVED:null]", heard.toString());
        assertEquals(SHIPPED, rows(screen));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(SHIPPED, titles(saved()));
    }

    @Test
    public void refreshShowsProgressUntilExpandedAndSaves() throws Exception {
        // A one-stream playlist is written before launch, so the screen shows the file's contents
        // rather than the shipped tracks until refresh is chosen.
        write(playlist(track("Radio", ItemType.STREAM)));
        Audio505902 screen = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals("*Radio|", rows(screen));
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the expansion is pending, and
        // collapses once Host.settle has let it finish.
        assertTrue(refresh.isActionViewExpanded());
        Host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(SHIPPED, rows(screen));
        assertEquals(SHIPPED, titles(saved()));
    }

    @Test
    public void stopSavesAndRestartReloadsOrExpandsAgain() throws Exception {
        ActivityController<Audio505902> controller = Host.launch(new Intent(Intent.ACTION_MAIN));
        // The file is deleted after launch, so the later read proves that stopping the screen
        // wrote it again.
        assertTrue(app.getFileStreamPath(FILE).delete());
        controller.pause().stop();
        Host.settle();
        assertEquals(SHIPPED, titles(saved()));
        write(playlist(track("Radio", ItemType.STREAM), track("Remote", ItemType.REMOTE_FILE)));
        // The restart lists the two tracks written while the screen was stopped, so a restart
        // re-reads the file.
        controller.restart().resume();
        Host.settle();
        assertEquals("*Radio|Remote|", rows(controller.get()));

        controller.pause().stop();
        Host.settle();
        // An empty current playlist is expanded without saving, so status ends at EXPANDED rather
        // than SAVED; the restart still shows the shipped tracks, not the pair the stop just
        // saved.
        Audio505902_PlaylistManager.setCurrentPlaylist(playlist());
        run(expand().putExtra(X + "SAVE_AFTER_EXPANDING", false));
        assertEquals(PlaylistStatus.EXPANDED, status());
        controller.restart().resume();
        Host.settle();
        assertEquals(SHIPPED, rows(controller.get()));
    }

    @Test
    public void managerLoadsExpandsAndSavesByItsIntents() throws Exception {
        // There is no file yet, so the load reports NOT_FOUND. setUp left no current playlist, so
        // the save that follows fails with ERROR_SAVING.
        run(load(FILE));
        run(manager(ACTION_SAVE, FILE));
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, ERROR:ERROR_SAVING]", heard.toString());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        Playlist template = playlist();
        template.description = "About";
        Audio505902_PlaylistManager.setCurrentPlaylist(template);
        // Expanding fills the template's tracks and keeps its id and description; with
        // SAVE_AFTER_EXPANDING on, status ends at SAVED.
        run(expand());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio505902_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(SHIPPED, template.id, "About"),
                Arrays.asList(titles(expanded), expanded.id, expanded.description));
        assertEquals(SHIPPED, titles(saved()));

        // A saved and re-read playlist keeps every field that syncWithService compares
        Playlist p = playlist(track("A", A), track("B", A), track("C", ItemType.REMOTE_FILE));
        p.items.get(1).artist = "Artist";
        p.path = "Audio505902/playlist_0";
        p.folder = "tones";
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.timestamp = 1234;
        p.position = 5678;
        // Shuffling and moving to index 2 before the save means the shuffled order and the current
        // index are both part of the comparison after reloading.
        p.shuffle();
        p.setCurrentIndex(2);
        Audio505902_PlaylistManager.setCurrentPlaylist(p);
        run(manager(ACTION_SAVE, FILE));
        Audio505902_PlaylistManager.setCurrentPlaylist(null);
        heard.clear();
        run(load(FILE));
        // A successful load sends PLAYLIST_LOADED with no STATUS extra and leaves status FRESH.
        assertEquals("[PLAYLIST_LOADED:null]", heard.toString());
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(fields(p), fields(Audio505902_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void managerRefusesStaleUnreadableAndCancelledWork() throws Exception {
        write(playlist(track("A", A)));
        Path path = app.getFileStreamPath(FILE).toPath();
        // The saved JSON is parsed so its savedTime can be rewritten directly, without going
        // through the model.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path), "UTF-8"));
        // Two days ago exceeds the one-day MAX_AGE_MILLISECS that load passes. An hour ahead is
        // also refused. Both give STALE.
        for (long savedTime : new long[] {System.currentTimeMillis() - 2 * 86400000L,
                System.currentTimeMillis() + 3600000L}) {
            Files.write(path, json.put("savedTime", savedTime).toString().getBytes("UTF-8"));
            run(load(FILE));
        }
        // Unreadable contents give PLAYLIST_NOT_LOADED:ERROR_LOADING, while the empty file name
        // below gives ERROR:ERROR_LOADING instead.
        Files.write(path, "not a playlist".getBytes("UTF-8"));
        run(load(FILE));
        run(load(""));
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_NOT_LOADED:STALE, PLAYLIST_NOT_LOADED:ERROR_LOADING, "
                + "ERROR:ERROR_LOADING]", heard.toString());

        // A cancel reaches the load and the expansion queued before it
        heard.clear();
        write(playlist(track("A", A)));
        Audio505902_PlaylistManager.setCurrentPlaylist(playlist());
        Audio505902_PlaylistManager m = Host.service(Audio505902_PlaylistManager.class);
        // onStartCommand is called directly, so all three commands are queued before the service's
        // own looper runs any of them.
        m.onStartCommand(load(FILE), 0, 1);
        m.onStartCommand(expand(), 0, 2);
        m.onStartCommand(manager(ACTION_CANCEL, null), 0, 3);
        // Running the service looper does the queued work; idling the main looper then delivers
        // the broadcasts, which the local broadcast manager posts there.
        shadowOf((Looper) ReflectionHelpers.getField(m, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // The cancel was queued last, yet both the load and the expansion queued before it report
        // cancellation, and status ends at CANCELLED_EXPANDING.
        assertEquals("[ERROR:CANCELLED_LOADING, ERROR:CANCELLED_EXPANDING]", heard.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void advanceAndPreviousFollowRepeatShuffleAndTheEnds() {
        Playlist p = playlist(track("a", A), track("b", A), track("C", A));
        // An empty URL makes C unplayable, though it is still a valid index and can still become
        // current.
        p.items.get(2).url = "";
        assertEquals(0, p.currentIndex());
        assertEquals(Arrays.asList(true, false, true, false, "b", null),
                Arrays.asList(p.isPlayable(1), p.isPlayable(2), p.isValidIndex(2), p.isValidIndex(3), p.urlAt(1),
                        p.itemAt(-1)));
        // From index 0, moving back wraps to the last track, C.
        assertTrue(p.moveToPrevious());
        // With repeat off, a track ending on the last item returns false and leaves C current; a
        // MANUAL advance from there wraps to 0.
        assertFalse(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals("C", p.currentItem().title);
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.currentIndex());
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.currentIndex());
        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 1 when the track ends, but a MANUAL advance still moves on.
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.currentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.currentIndex());
        // An out-of-range index leaves no current track, shown as -1.
        p.setCurrentIndex(3);
        assertEquals(-1, p.currentIndex());

        // Shuffled: the shuffled order, from its first track to its last, as indices into items
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.repeatMode = RepeatMode.OFF;
        // The loop expects each TRACK_ENDED advance to step through shuffledItems from its first
        // entry. After the last entry, advance returns false. Moving back then lands on the second
        // entry.
        p.shuffle();
        assertTrue(p.shuffledItems.containsAll(p.items) && p.shuffledItems.size() == 3);
        for (AudioItem expected : p.shuffledItems) {
            assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
            assertEquals(expected, p.items.get(p.currentIndex()));
        }
        assertFalse(p.advance(AdvanceReason.TRACK_ENDED));
        assertTrue(p.moveToPrevious());
        assertEquals(p.shuffledItems.get(1), p.currentItem());

        Playlist empty = playlist();
        // An empty playlist refuses both moves and has no current index or item.
        assertEquals(Arrays.asList(false, false, -1, null),
                Arrays.asList(empty.advance(AdvanceReason.MANUAL), empty.moveToPrevious(), empty.currentIndex(),
                        empty.currentItem()));
    }

    @Test
    public void isSameAsWantsTheSamePlaylistOfTheSameOwner() {
        Playlist a = playlist();
        Playlist b = playlist(track("A", A));
        a.path = b.path = "Audio505902/playlist_0";
        assertTrue(a.isSameAs(b));
        b.ownerClass = null;
        assertTrue(a.isSameAs(b));
        b.ownerClass = "other.Owner";
        assertFalse(a.isSameAs(b));
        b.ownerClass = a.ownerClass;
        b.path = "Audio505902/playlist_1";
        assertFalse(a.isSameAs(b));
        b.path = a.path;
        b.id = "other";
        assertFalse(a.isSameAs(b) || a.isSameAs(null));
    }

    @Test
    public void rowsShowTracksMarkTheCurrentAndOpenPlayOrMenu() {
        Audio505902 screen = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals("A low sine tone", ((TextView) list.getChildAt(0).findViewById(R.id.item_description)).getText());
        list.getChildAt(2).performClick();
        assertEquals(2, shadowOf(app).peekNextStartedService().getIntExtra("com.IxneNo.extra.TRACK_INDEX", -1));
        Host.settle();
        assertEquals("Low Tone|High Tone|*Two Tones|", rows(screen));
        // A long click opens a dialog titled with the row's track, whose first entry is "Track
        // info".
        assertTrue(list.getChildAt(1).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("High Tone", shadowOf(menu).getTitle());
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
    }

    @Test
    public void prevAndNextMoveTheMarkedTrack() {
        Host.media(60000);
        Audio505902 screen = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        // Prev from the first track wraps to the last. Two nexts from the last wrap to the first
        // and then reach the second. Playback stays Stopped throughout, so these buttons only move
        // the mark.
        screen.findViewById(R.id.prev).performClick();
        Host.settle();
        assertEquals("Low Tone|High Tone|*Two Tones|", rows(screen));
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        Host.settle();
        assertEquals("Low Tone|*High Tone|Two Tones|", rows(screen));
        assertEquals(AudioService.PlaybackState.Stopped, Host.service(AudioService.class).getPlaybackState());
    }

    /** The titles of the list's rows, the marked (current) one starred. */
    private static String rows(Audio505902 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            b.append(((ColorDrawable) row.getBackground()).getColor() != 0 ? "*" : "")
                    .append(((TextView) row.findViewById(R.id.item_title)).getText()).append('|');
        }
        return b.toString();
    }

    /**
     * The same starred format, built from the model; with current index -1 no title is starred.
     */
    private static String titles(Playlist p) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < p.size(); i++) {
            b.append(i == p.currentIndex() ? "*" : "").append(p.itemAt(i).title).append('|');
        }
        return b.toString();
    }

    /**
     * The fields are compared as one list, so a single differing field fails the comparison; items
     * and shuffledItems compare element by element via List.equals.
     */
    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.id, p.title, p.path, p.ownerClass, p.loadMode, p.folder, p.shuffleMode, p.timestamp,
                p.repeatMode, p.position, p.items, p.shuffledItems, p.currentIndex());
    }

    private static AudioItem track(String title, ItemType type) {
        // A local asset keeps its title as URL; other types get a loopback address on port 1; the
        // description is the title plus " text".
        return new AudioItem(type == A ? title : "http://127.0.0.1:1/" + title, title, title + " text", type);
    }

    /** The screen's playlist, as a caller builds it, with these tracks. */
    private static Playlist playlist(AudioItem... tracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio505902.class.getName(), "");
        builder.ownerClass = Audio505902.class.getName();
        builder.items = Arrays.asList(tracks);
        return builder.build();
    }

    private void write(Playlist p) throws Exception {
        new Playlist.PlaylistFile(p).write(app, FILE);
    }

    private Playlist saved() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, FILE);
        return new Playlist(file, app);
    }

    private PlaylistStatus status() {
        return Audio505902_PlaylistManager.readStatus(app);
    }

    private Intent manager(String action, String file) {
        // The file name may be null, as the cancel intent passes.
        return new Intent(action, null, app, Audio505902_PlaylistManager.class).putExtra(X + "FILENAME", file);
    }

    private Intent load(String file) {
        // 86400000 ms is 24 hours, the maximum file age a load accepts.
        return manager(ACTION_LOAD, file).putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
    }

    private Intent expand() {
        // The four resource arrays the expansion reads, with saving on; a later putExtra for the
        // same key replaces it, as stopSavesAndRestartReloadsOrExpandsAgain does.
        return manager(ACTION_EXPAND, FILE).putExtra(X + "FILES_RES_ID", R.array.Audio505902_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio505902_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio505902_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio505902_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private void run(Intent intent) {
        // Settling after startService lets the service finish and its broadcasts arrive before the
        // caller asserts.
        app.startService(intent);
        Host.settle();
    }
}
