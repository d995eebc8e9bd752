/*
 * Robolectric tests of the audio cache driven through AudioCacheService, the downloader, loader
 * and updater services, and the screen, against a local HTTP server. setUp resets static caches
 * and the broadcast manager, starts the server, and registers one receiver that records every
 * cache-related local broadcast in got. It then makes "t.dat" the current cache file. Tests start
 * work through intents or service calls, let it run with Host.settle or Host.await, and then check
 * the recorded broadcasts, the files on disk and the service's items. tearDown stops the server.
 */
package com.IxneNo;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.IxneNo.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache through the real AudioCacheService, the services it starts and the screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * X prefixes every extra name; C prefixes the cache's broadcast actions after "com.IxneNo.".
     */
    private static final String X = "com.IxneNo.extra.", C = "AudioCache.broadcast.";
    /**
     * The payload every non-failing response sends; it is filled with 7s in setUp.
     */
    private static final byte[] AUDIO = new byte[40000];
    /**
     * Every recorded broadcast, in delivery order.
     */
    private final List<Intent> got = new ArrayList<>();
    private Application app;
    private HttpServer server;
    /**
     * accept holds the last request's Accept header; null means no request reached the server.
     */
    private String base, accept;
    /**
     * Run by answer in the middle of a /slow response.
     */
    private Runnable onSlow;
    /**
     * The download notification as it stood at the latest progress broadcast.
     */
    private Notification note;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        Arrays.fill(AUDIO, (byte) 7);
        // Static state outlives a test, so cached maps and the broadcast manager bound to an
        // earlier application are dropped.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = Host.serve(this::answer);
        // Built from the server's actual port; each test's URLs hang off base.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // An IntentFilter only matches intents whose categories it all holds, so DEFAULT is added
        // in case broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Space-separated groups of "Component:ACTION,ACTION". Each action becomes
        // "com.IxneNo.<Component>.broadcast.<ACTION>"; for example, "FileDownloader:PROGRESS"
        // becomes "com.IxneNo.FileDownloader.broadcast.PROGRESS".
        for (String a : ("AudioCache:DOWNLOADED,ALREADY_IN_CACHE,ERROR,DELETED,SAVED,LOADED,CANCELLED,STATUS_CHANGE "
                + "FileDownloader:PROGRESS AudioCacheLoader:FILE_NOT_FOUND,ERROR,CANCELLED "
                + "AudioCacheUpdater:SAVED,ERROR").split(" ")) {
            for (String b : a.substring(a.indexOf(':') + 1).split(",")) {
                filter.addAction("com.IxneNo." + a.substring(0, a.indexOf(':')) + ".broadcast." + b);
            }
        }
        service = Host.service(AudioCacheService.class);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) {
                    note = shadowOf(app.getSystemService(NotificationManager.class))
                            .getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
        // Switches to "t.dat", then clears got so the switch's own broadcasts don't count in the
        // tests.
        service.setCurrentFile("t.dat", false);
        Host.settle();
        got.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * /fail gets 500 with no body (length -1), /page gets an HTML content type, and every other
     * path gets audio/mpeg. /slow sends 10 bytes, flushes, runs onSlow and then sends the rest.
     * The declared length is always the full payload.
     */
    private void answer(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        accept = x.getRequestHeaders().getFirst("Accept");
        boolean fail = path.startsWith("/fail");
        x.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
        x.sendResponseHeaders(fail ? 500 : 200, fail ? -1 : AUDIO.length);
        OutputStream out = x.getResponseBody();
        if (path.startsWith("/slow")) {
            out.write(AUDIO, 0, 10);
            out.flush();
            onSlow.run();
            out.write(AUDIO, 10, AUDIO.length - 10);
        } else if (!fail) {
            out.write(AUDIO);
        }
        x.close();
    }

    /** The broadcasts with this action (after "com.IxneNo."). */
    private Stream<Intent> all(String action) {
        return got.stream().filter(i -> i.getAction().equals("com.IxneNo." + action));
    }

    private Intent got(String action) {
        // The last broadcast with that action, or null if there is none.
        return all(action).reduce((a, b) -> b).orElse(null);
    }

    /** Saves the key under a file name; its file: none (null), data (false) or a full directory. */
    private File keep(String key, String name, Boolean dir) throws IOException {
        // Marks the key saved under the name. With dir true, the file becomes a directory holding
        // a file "in", so deleting it as a plain file fails. If mkdir fails, the data goes into
        // the file itself.
        service.cache.setFileName(key, name);
        service.setItemSaved(key, true);
        File file = new File(service.getPath(key));
        file.getParentFile().mkdirs();
        if (dir != null) {
            Files.write((dir && file.mkdir() ? new File(file, "in") : file).toPath(), AUDIO);
        }
        return file;
    }

    private Path path(String name) {
        return app.getFileStreamPath(name).toPath();
    }

    private AudioCacheMap read(String name) throws IOException {
        // A fresh map with room for 9 items and no eviction callback, filled from the named file.
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.load(app, name, null);
        return map;
    }

    private Intent cache(String action, String key, String value) {
        // Builds a cache service intent; the action and extra names take the app's prefixes.
        return new Intent("com.IxneNo.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + key, value);
    }

    @Test
    public void downloadFetchesSavesAndAutoplays() throws Exception {
        String url = base + "song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Asks for the download to play on completion by firing the given PendingIntent.
        app.startService(cache("DOWNLOAD", "FROM_URI", url).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play));
        Host.settle();
        // The status reports for this URL alone, in order.
        String states = all(C + "STATUS_CHANGE").filter(i -> url.equals(i.getStringExtra(X + "FILE")))
                .map(i -> i.getStringExtra(X + "STATUS")).collect(Collectors.joining(" "));
        assertEquals("QUEUED DOWNLOADING DOWNLOADED", states);
        assertEquals("audio/*", accept);
        CacheItem item = service.getItem(url);
        assertTrue(item.pinned);
        String path = service.getPath(url);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, got(C + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // The last progress notification names the item's file and shows the full byte count.
        assertEquals(item.fileName, note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AUDIO.length, note.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
        assertEquals("t.dat", got(C + "SAVED").getStringExtra(X + "FILENAME"));
        // Reading "t.dat" back from disk shows the new state was saved.
        assertEquals(DOWNLOADED, read("t.dat").getItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fileInCacheIsNotFetchedAndOfflineIsRefused() throws Exception {
        String url = base + "have.mp3";
        File file = keep(url, "have.mp3", false);
        // A download of a file already in the cache still returns true; it reports
        // ALREADY_IN_CACHE and makes no request.
        assertTrue(service.download(url));
        Host.settle();
        assertEquals(file.getPath(), got(C + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(READY, service.getItem(url).state);
        // With no active network the download is refused. No request is made (accept stays null),
        // no item is created and no foreground notification appears.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "new.mp3"));
        Host.settle();
        assertNull(accept);
        assertFalse(service.isInCache(base + "new.mp3"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelLeavesNoPartialFile() {
        String url = base + "slow.mp3";
        FileDownloader downloader = Host.service(FileDownloader.class);
        // The cancel as the screen builds it, arriving while the file downloads.
        onSlow = () -> downloader.onStartCommand(new Intent("com.IxneNo.FileDownloader.action.CANCEL", null, app,
                FileDownloader.class).putExtra(X + "FROM_URI", url).putExtra(X + "AUDIO_CACHE_FILENAME", "t.dat"),
                0, 0);
        service.download(url);
        Host.settle();
        assertEquals(CANCELLED, service.getItem(url).state);
        // An empty cache directory shows the partial file was removed.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void failingServerAndHtmlPageAreErrors() {
        // A 500 response and an HTML reply are both errors whose message ends with the URL.
        for (String url : new String[] {base + "fail.mp3", base + "page.mp3"}) {
            got.clear();
            service.download(url);
            Host.settle();
            assertEquals(ERROR, service.getItem(url).state);
            assertEquals(url, got(C + "ERROR").getStringExtra(X + "FILE"));
            assertTrue(got(C + "ERROR").getStringExtra(X + "ERROR_MESSAGE").endsWith(url));
        }
    }

    @Test
    public void deleteRemovesFileOrReportsError() throws Exception {
        // d1 has a file, d2 is saved with no file, and d3 is a non-empty directory.
        File file = keep("d1", "d1", false);
        keep("d2", "d2", null);
        File dir = keep("d3", "d3", true);
        for (String key : new String[] {"d1", "d2", "d3"}) {
            app.startService(cache("DELETE", "FROM_URI", key));
        }
        // Only d1 yields DELETED. d2 stops being saved without a broadcast, and d3 gives an error
        // and stays saved.
        Host.await(() -> got(C + "ERROR") != null && got(C + "DELETED") != null);
        assertFalse(file.exists() || service.isSaved("d1") || service.isSaved("d2"));
        assertEquals(1, all(C + "DELETED").count());
        assertEquals(file.getPath(), got(C + "DELETED").getStringExtra(X + "TO_PATH"));
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()),
                got(C + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(service.isSaved("d3"));
    }

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        keep("a", "a.mp3", null);
        // "a" is saved with a file name and DOWNLOADED; "b" is ERROR and unsaved.
        service.setItemState("a", DOWNLOADED);
        service.setItemState("b", ERROR);
        // With no file name the save goes to the current file, "t.dat", which the load below
        // reads.
        app.startService(cache("SAVE_CACHE", "FILENAME", null));
        Host.settle();
        assertNotNull(got(C + "SAVED"));
        // Replaces the in-memory map so everything checked afterwards must come from disk.
        service.cache = AudioCacheMap.EMPTY;
        app.startService(cache("LOAD_CACHE", "FILENAME", "t.dat"));
        Host.settle();
        assertNotNull(got(C + "LOADED"));
        CacheItem a = service.getItem("a");
        assertTrue(a.state == DOWNLOADED && a.pinned && a.fileName.equals("a.mp3"));
        assertTrue(service.getItem("b").state == ERROR && !service.isSaved("b"));

        got.clear();
        // Raw payload bytes, so the file is not a readable map.
        Files.write(path("bad.dat"), AUDIO);
        // Loading none.dat twice and bad.dat, then starting the loader with no extras, is expected
        // to add up to two not-found reports, two loader errors and three cache errors.
        for (String name : new String[] {"none.dat", "none.dat", "bad.dat"}) {
            app.startService(cache("LOAD_CACHE", "FILENAME", name));
            Host.settle();
        }
        app.startService(new Intent(app, AudioCacheLoader.class));
        Host.settle();
        assertEquals(2, all("AudioCacheLoader.broadcast.FILE_NOT_FOUND").count());
        assertEquals(2, all("AudioCacheLoader.broadcast.ERROR").count());
        assertEquals(3, all(C + "ERROR").count());

        // A load cancelled while it reads: the file is a pipe, written only after the cancel.
        File pipe = app.getFileStreamPath("pipe.dat");
        // Opening a FIFO for writing blocks until a reader opens it. So the writer thread sends
        // the cancel only once the loader is reading, and writes the saved map after it.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        byte[] saved = Files.readAllBytes(path("t.dat"));
        AudioCacheLoader loader = Host.service(AudioCacheLoader.class);
        new Thread(() -> {
            try (OutputStream out = new FileOutputStream(pipe)) {
                loader.onStartCommand(new Intent("com.IxneNo.AudioCacheLoader.action.CANCEL", null, app,
                        AudioCacheLoader.class), 0, 0);
                out.write(saved);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }).start();
        app.startService(cache("LOAD_CACHE", "FILENAME", "pipe.dat"));
        Host.settle();
        assertEquals("pipe.dat", got(C + "CANCELLED").getStringExtra(X + "FILENAME"));
        // A cancelled load registers no map under the file's name.
        assertNull(AudioCacheService.getCache("pipe.dat"));
    }

    @Test
    public void screenSwitchesToSharedFileAndMergesItsOwnOnce() throws Exception {
        // The current "t.dat" holds "a", while the screen's own file holds "b".
        service.setItemState("a", READY);
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.setSaved("b", true);
        map.save(app, "Audio505902_cache.dat", null);
        ActivityController<Audio505902> screen = Host.launch(new Intent(Intent.ACTION_MAIN));
        File own = app.getFileStreamPath("Audio505902_cache.dat");
        // Launching the screen switches to the shared "audio_cache.dat", saves "t.dat" with "a",
        // merges "b" in and deletes the screen's own file.
        Host.await(() -> !own.exists());
        assertEquals("audio_cache.dat", service.currentFile);
        assertTrue(read("t.dat").contains("a"));
        assertTrue(service.isSaved("b"));
        assertTrue(AudioCacheService.isNotFound(app, "Audio505902_cache.dat"));

        // A rewritten own file holding "c" is not merged on a restart, and the file is left in
        // place.
        map.setSaved("c", true);
        map.save(app, "Audio505902_cache.dat", null);
        screen.pause().stop().start().resume();
        Host.settle();
        assertFalse(service.isInCache("c"));
        assertTrue(own.exists());
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughUpdater() throws Exception {
        String url = base + "other.mp3";
        // The download belongs to "t.dat", but the current file changes before it finishes. The
        // result goes through the updater into "t.dat" and stays out of the current map.
        service.download(url);
        service.setCurrentFile("u.dat", false);
        Host.settle();
        assertNotNull(got("AudioCacheUpdater.broadcast.SAVED"));
        String path = got(C + "DOWNLOADED").getStringExtra(X + "TO_PATH");
        CacheItem item = read("t.dat").getItem(url);
        assertTrue(item.state == DOWNLOADED && item.pinned && path.endsWith("/" + item.fileName));
        assertFalse(service.isInCache(url));

        service.download(base + "more.mp3");
        service.setCurrentFile("v.dat", false);
        // With "u.dat" no longer registered and a one-byte file on disk, the updater cannot read
        // the map and reports an error naming the key.
        AudioCacheService.registerCache("u.dat", null);
        Files.write(path("u.dat"), new byte[] {1});
        Host.settle();
        assertEquals(base + "more.mp3", got("AudioCacheUpdater.broadcast.ERROR").getStringExtra(X + "KEY"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pastCapacityTheEldestIsEvicted() throws Exception {
        File file = keep("e0", "e0", false);
        File dir = keep("e1", "e1", true);
        // Adding as many new items as the default size pushes out the two oldest. e0's file is
        // deleted, and e1's directory is reported as undeletable.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemState("k" + i, READY);
        }
        Host.settle();
        assertFalse(file.exists() || service.isInCache("e0") || service.isInCache("e1"));
        assertEquals("e0", got(C + "DELETED").getStringExtra(X + "FROM_URI"));
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()),
                got(C + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void syncPinsFilesAndMarksPlayback() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage and a 60-second media length let playback start in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<Audio505902> screen = Host.launch(new Intent(Intent.ACTION_MAIN));
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        Host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        String playing = adapter.getItem(0).url, gone = adapter.getItem(1).url, here = adapter.getItem(2).url;
        // Plays the first item; gone and here are then set up against the sync.
        list.getChildAt(0).performClick();
        Host.await(Host.service(AudioService.class)::isPlaying);
        // gone is saved with no file and marked PLAYING without playing; here has a file but is
        // unsaved.
        keep(gone, "gone", null);
        service.setItemState(gone, PLAYING);
        keep(here, "here", false);
        service.setItemSaved(here, false);
        service.setItemState(here, DOWNLOADED);
        boolean[] redrawn = {false};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = service.isSaved(here);
            }
        });
        // The restart triggers the sync. The real playing item stays PLAYING, gone becomes STOPPED
        // and unsaved, and here is saved again. The observer sets redrawn once a change is seen
        // after here is saved.
        screen.pause().stop().start().resume();
        Host.await(() -> redrawn[0]);
        assertEquals(PLAYING, service.getItem(playing).state);
        assertTrue(service.getItem(gone).state == STOPPED && !service.isSaved(gone));
        assertTrue(service.isSaved(here));
    }

    @Test
    public void mapRules() throws Exception {
        List<String> evicted = new ArrayList<>();
        // Room for 2 items, with each evicted key recorded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> evicted.add(key));
        map.setState("a", READY);
        map.setState("b", READY);
        // Reading "a" makes "b" the eldest, so adding "c" evicts "b".
        map.getItem("a");
        map.setState("c", READY);
        // A saved "a" is passed over, so adding "d" evicts "c".
        map.setSaved("a", true);
        map.setState("d", READY);
        assertEquals(Arrays.asList("b", "c"), evicted);

        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setFileName("a", "theirs");
        other.setFileName("d", "theirs");
        map.setFileName("a", "mine");
        map.setFileName("d", "mine");
        // "a" is saved and keeps its own name; "d" is unsaved and takes the other map's name.
        map.merge(other);
        assertEquals("mine", map.getFileName("a"));
        assertEquals("theirs", map.getFileName("d"));

        // The same last path segment from different URLs gives distinct names that keep the
        // extension. Once a URL has a name, that name is returned again.
        String one = map.createFileName("http://h/x/song.mp3");
        String two = map.createFileName("http://h/y/song.mp3");
        assertTrue(!one.equals(two) && one.endsWith(".mp3"));
        map.setFileName("http://h/x/song.mp3", one);
        assertEquals(one, map.createFileName("http://h/x/song.mp3"));

        map.save(app, "m.dat", null);
        byte[] bytes = Files.readAllBytes(path("m.dat"));
        // Cutting the last 3 bytes makes the load throw, and the target map keeps its earlier
        // contents.
        Files.write(path("m.dat"), Arrays.copyOf(bytes, bytes.length - 3));
        try {
            other.load(app, "m.dat", null);
            fail();
        } catch (IOException expected) {
            assertEquals("theirs", other.getFileName("d"));
        }
    }
}
