/*
 * Drives the context menu's track-info action on a launched Audio505902 and checks the dialog,
 * toasts and task state that result. Assets and files get their metadata from Robolectric's
 * media-retriever shadow, and streams get theirs from a local HTTP server. The server handler
 * counts each request and then waits on the release latch. A test therefore chooses whether a
 * stream fetch answers at once or stays in flight.
 */
package com.IxneNo;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static android.media.MediaMetadataRetriever.*;
import static com.google.common.util.concurrent.Uninterruptibles.awaitUninterruptibly;
import static com.IxneNo.AudioItem.ItemType.*;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.*;
import static org.robolectric.Shadows.shadowOf;

/** The context menu's "Track info" dialog for assets, files and streams. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private ActivityController<Audio505902> controller;
    private Audio505902 screen;
    private final AtomicInteger hits = new AtomicInteger();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Volatile because the server thread reads it. When it is null, the handler answers 404 with
     * an empty body.
     */
    private volatile String page = "<html><body>5,1,9,100,7,128,Song, live</body></html>";

    @Before
    public void setUp() throws Exception {
        controller = Host.launch(new Intent(Intent.ACTION_MAIN));
        screen = controller.get();
        // Waits for the three rows of the list it starts with, so the row numbers passed to info
        // point at real rows.
        Host.await(() -> ((ViewGroup) screen.findViewById(R.id.recycler)).getChildCount() == 3);
        server = Host.serve(x -> {
            hits.incrementAndGet();
            awaitUninterruptibly(release);
            Host.reply(x, page == null ? 404 : 200, page == null ? "" : page);
        });
    }

    @After
    public void tearDown() {
        // Opens the latch before stopping, so handler threads still waiting in a test that never
        // released it can reply and end.
        release.countDown();
        server.stop(0);
    }

    private void info(int row) {
        screen.onContextItemSelected(Host.contextItem(screen, row, R.string.audio_context_menu_track_info));
    }

    /** Checks what each field of the showing info dialog shows; null: it is hidden with its heading. */
    private void assertShown(String... expected) {
        // In these tests, dialog id 2 is the track-info dialog and id 3 is the progress dialog.
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        String[] fields = {"title", "artist", "album", "year", "shoutcast", "description"};
        for (int i = 0; i < fields.length; i++) {
            TextView text = dialog.findViewById(id(fields[i] + "_text"));
            View heading = dialog.findViewById(id(fields[i] + "_heading"));
            boolean shown = text.getVisibility() == View.VISIBLE;
            assertEquals(expected[i], shown ? text.getText().toString() : null);
            // Expects six values, in the order of fields. A field with no heading view skips the
            // heading check.
            assertTrue(heading == null || shown == (heading.getVisibility() == View.VISIBLE));
        }
    }

    private int id(String name) {
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    private void awaitInfo() {
        // Requires the dialog to be showing, not just created, so after a dismiss this waits for
        // the next dialog.
        Host.await(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
    }

    @Test
    public void assetShowsItsMetadata() throws Exception {
        DataSource asset = Host.asset("high_tone.ogg");
        addMetadata(asset, METADATA_KEY_ARTIST, "Ann");
        addMetadata(asset, METADATA_KEY_ALBUM, "Tones");
        addMetadata(asset, METADATA_KEY_YEAR, "1999");
        info(1);
        awaitInfo();
        assertShown("High Tone", "Ann", "Tones", "1999", null, "A high sine tone");
    }

    @Test
    public void fileShowsItsMetadata() {
        // The retriever entry is keyed by the plain path while the track holds a file URI, so the
        // test passes only if the URI is reduced to its path. The empty description is expected to
        // be hidden.
        addMetadata("/music/song.mp3", METADATA_KEY_ARTIST, "Bob");
        Host.playlist(Host.track(LOCAL_FILE, "file:///music/song.mp3", "Song", ""));
        info(0);
        awaitInfo();
        assertShown("Song", "Bob", null, null, null, null);
    }

    @Test
    public void streamShowsItsStatusPage() {
        release.countDown();
        Host.playlist(Host.track(STREAM, Host.url(server) + "/live", "Radio", "News"));
        info(0);
        awaitInfo();
        String n = System.lineSeparator();
        // Worked from the page 5,1,9,100,7,128,Song, live: 5 gives the listener count, 1 gives
        // Online, 9 gives the peak, 100 gives the maximum, 7 gives the "of 7", and 128 gives the
        // bitrate. The rest keeps its comma and is added to the title after a blank line.
        assertShown("Radio" + n + n + "Song, live", null, null, null, "Online" + n + "Listeners: 5 of 7" + n
            + "Peak listeners: 9" + n + "Maximum listeners: 100" + n + "Bitrate: 128 kbps", "News");
    }

    @Test
    public void streamWithoutStatusPageIsRememberedAndShownPlain() throws Exception {
        release.countDown();
        page = null;
        // Stopping the server at once leaves a URL whose connection fails, a second kind of
        // failure beside the 404.
        HttpServer gone = Host.serve(x -> { });
        gone.stop(0);
        Host.playlist(Host.track(STREAM, Host.url(server) + "/live", "Radio", "News"),
            Host.track(STREAM, Host.url(gone) + "/live", "Gone", ""));
        // Row 1 first, then row 0. Each failure must give the toast, leave no progress dialog and
        // record the failing URL.
        for (int row = 1; row >= 0; row--) {
            ShadowToast.reset();
            info(row);
            Host.await(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getDialogById(3));
            assertEquals((row == 0 ? Host.url(server) : Host.url(gone)) + "/live", screen.lastBadHtml);
        }
        info(0);
        awaitInfo();
        // Still one request, so the third call on the remembered URL fetches nothing and shows the
        // plain dialog.
        assertEquals(1, hits.get());
        assertShown("Radio", null, null, null, null, "News");
    }

    @Test
    public void unreadableTrackShowsTitleAndDescription() {
        addException(DataSource.toDataSource("/music/bad.mp3"), new IllegalArgumentException());
        Host.playlist(Host.track(LOCAL_ASSET, "missing.ogg", "Missing", "Gone"),
            Host.track(LOCAL_FILE, "/music/bad.mp3", "Bad", "Broken"));
        info(0);
        awaitInfo();
        assertShown("Missing", null, null, null, null, "Gone");
        // Dismissing makes awaitInfo wait for the second dialog instead of passing on the first.
        shadowOf(screen).getDialogById(2).dismiss();
        info(1);
        awaitInfo();
        assertShown("Bad", null, null, null, null, "Broken");
    }

    @Test
    public void cancellingTheProgressCancelsTheTask() {
        Host.playlist(Host.track(STREAM, Host.url(server) + "/live", "Radio", "News"));
        info(0);
        MetadataTask task = screen.metadataTask;
        // Once the hit is counted, the request is in flight and held by the latch when the
        // progress is cancelled.
        Host.await(() -> hits.get() == 1);
        Dialog progress = shadowOf(screen).getDialogById(3);
        progress.cancel();
        // Released only after the cancel, so the task completes after cancellation and must show
        // neither the dialog nor a toast.
        release.countDown();
        Host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        Host.settle();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing() || screen.trackInfoShowing);
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void turningTheDeviceKeepsTheDialog() throws Exception {
        addMetadata(Host.asset("low_tone.ogg"), METADATA_KEY_ARTIST, "Ann");
        info(0);
        // Recreates before the result arrives, and the dialog must still appear on the new
        // activity.
        screen = Host.recreate(controller);
        awaitInfo();
        assertShown("Low Tone", "Ann", null, null, null, "A low sine tone");
        // A second turn while the dialog shows must keep its contents.
        screen = Host.recreate(controller);
        Host.settle();
        assertShown("Low Tone", "Ann", null, null, null, "A low sine tone");
    }

    @Test
    public void parseRefusesWhatIsNotAStatusPage() {
        // Too few fields, a field that is not a number, and a page without the comma list all give
        // null.
        assertNull(StreamMetadataTask.parse("<html><body>5,1,9</body></html>"));
        assertNull(StreamMetadataTask.parse("<html><body>5,1,x,100,7,128,Song</body></html>"));
        assertNull(StreamMetadataTask.parse("<html><head><title>Not found</title></head></html>"));
    }
}
