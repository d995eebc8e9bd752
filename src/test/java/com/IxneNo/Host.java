/*
 * Stands in for the parts of the Android system that Robolectric leaves out, so that tests can
 * drive a screen and its services as a device would. Each service class gets one instance, which
 * is created on demand and reset whenever RuntimeEnvironment hands out a new application. launch
 * registers the real binders before the activity is built. After each action, settle or await
 * moves started intents into onStartCommand and idles the main looper until things go quiet. The
 * remaining helpers build fixtures for tests: tracks, playlists, media durations, loopback HTTP
 * servers, restored dialogs and permission answers.
 */
package com.IxneNo;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part that Robolectric leaves out: started intents are delivered to the real
 * services, binds connect with the real services' binders, and the main looper is idled.
 */
final class Host {
    /**
     * The application that the cached services belong to. service compares it by identity so that
     * it can tell when a new test has begun.
     */
    private static Application app;
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric records binds as starts; these intents only bind, as on a device. */
    private static final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Counts up across every delivered start and is never reset, so each onStartCommand gets an id
     * no earlier start used. deliver matches this id against getStopSelfId.
     */
    private static int startId;

    private Host() {
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        // Each test gets a new Application, so a change here drops the previous test's services
        // and bind-only intents before anything is looked up.
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            services.clear();
            bindOnly.clear();
        }
        Service service = services.get(type);
        if (service == null) {
            // create() runs only onCreate. Start commands come later, through deliver.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Builds the launcher screen and takes it through create, start, resume and visible. */
    static ActivityController<Audio505902> launch(Intent intent) {
        // PLAY is made bindable but kept out of bindOnly, so a started PLAY intent still reaches
        // onStartCommand. All three registrations happen before setup() so that a bind made during
        // create, start or resume already finds its binder.
        bindable(AudioService.class, "com.IxneNo.audio.action.PLAY");
        bindOnly.add(bindable(AudioService.class, "com.IxneNo.audio.action.START"));
        bindOnly.add(bindable(AudioCacheService.class, (String) null));
        // setup() carries the activity through create, start, resume and visible. The settle that
        // follows delivers whatever it started along the way.
        ActivityController<Audio505902> controller = Robolectric.buildActivity(Audio505902.class, intent).setup();
        settle();
        return controller;
    }

    /** Lets binds of the service with this action connect with its real binder. */
    static Intent.FilterComparison bindable(Class<? extends Service> type, String action) {
        // The intent has an action, no data and an explicit component. FilterComparison equality
        // ignores extras, so a started intent with the same action and component matches bindOnly
        // even if it carries extras.
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), type);
        // onBind is called on the cached instance, so a bound client gets the binder of the same
        // object that tests fetch through service(type).
        IBinder binder = service(type).onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), type), binder);
        return new Intent.FilterComparison(intent);
    }

    /** Runs the main looper and started services until nothing more happens for a while. */
    static void settle() {
        // quiet counts rounds in a row that delivered nothing. Five of them, each with a 20 ms
        // sleep, must pass before returning, and any delivery resets the count. For example, the
        // rounds true, false, false, true leave quiet at 0, 1, 2, then 0 again.
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (deliver()) {
                quiet = 0;
            } else {
                quiet++;
                sleep();
            }
        }
        // Runs whatever was posted to the main looper during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds; fails after ten seconds. */
    static void await(BooleanSupplier condition) {
        // The deadline is ten seconds of wall time. If the condition already holds, the loop body
        // never runs.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Drains every intent recorded as started and returns true if at least one of them was not
     * bind-only. Each delivered intent must name its component, because its class is loaded by
     * that name.
     */
    private static boolean deliver() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Skipped bind-only intents do not count as a delivery, so they never reset settle's
            // quiet count.
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            delivered = true;
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                // Turns a missing class into a test failure instead of a checked exception.
                throw new AssertionError(e);
            }
            Service service = service(type);
            int id = ++startId;
            service.onStartCommand(intent, 0, id);
            // An IntentService handles its intents on its own looper, which is read from the
            // framework field and idled here so that the work finishes now. If the service's last
            // stopSelf id is this start's id, it is destroyed and dropped from the cache, and the
            // next use creates a fresh one.
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
                if (shadowOf(service).getStopSelfId() == id) {
                    service.onDestroy();
                    services.remove(type);
                }
            }
        }
        return delivered;
    }

    private static void sleep() {
        try {
            // The short pause lets work on other threads, such as a server or a player, move
            // forward between rounds.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Opens a list row's context menu as a long press does; returns its item with that title, or null. */
    static MenuItem contextItem(Audio505902 screen, int row, int title) {
        // row is a child index among the laid-out views, not an adapter position. Titles are
        // compared by the text of the title resource, and the first match wins.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** A track of the given type. */
    static AudioItem track(AudioItem.ItemType type, String url, String title, String description) {
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.type = type;
        builder.url = url;
        builder.title = title;
        builder.description = description;
        return builder.build();
    }

    /** Gives the screen a playlist of these tracks as the playlist manager does when it expands one. */
    static void playlist(AudioItem... items) {
        // The screen's class name serves as the playlist id. The tracks are copied into an
        // ArrayList so that the playlist's items can be resized later.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio505902.class.getName(), "");
        builder.items = new ArrayList<>(Arrays.asList(items));
        Audio505902_PlaylistManager.setCurrentPlaylist(builder.build());
        // The broadcast tells the screen that a new playlist is current, and settle lets the
        // screen and services act on it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(Audio505902_PlaylistManager.ACTION_EXPANDED));
        settle();
    }

    /** The media shadows' name for a shipped asset opened with openFd. */
    static DataSource asset(String name) throws IOException {
        // The transform maps any opened file descriptor to "asset@" plus its offset, so a player
        // opened through openFd sees the same key this method returns. For example, an asset at
        // offset 1024 becomes "asset@1024". The transform is set globally on every call.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(name)) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    /** Serves the handler's answers on loopback at an ephemeral port; the caller stops it. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the operating system pick a free port, and a backlog of 0 uses the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** MediaPlayer's sources: a file that is not there can't be opened; any other holds ms of audio. */
    static void media(int ms) {
        // Reads the source's name from the DataSource field. An absolute path with no file behind
        // it gets null. Every other source, URLs and asset keys included, lasts ms milliseconds
        // and has no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            return name.startsWith("/") && !new File(name).exists() ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
        });
    }

    /** Answers an exchange with the status code and text. */
    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // A length of -1 means the response has no body. Passing 0 instead would request a chunked
        // body.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The base URL of a server made by serve. */
    static String url(HttpServer server) {
        // The port comes from the running server's address, so it is the ephemeral port that was
        // actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Turns the device: recreates the screen and shows again the managed dialogs that were showing,
     * as the system restores them (Robolectric's showDialog keeps them out of the saved state).
     */
    static Audio505902 recreate(ActivityController<Audio505902> controller) {
        // The shadow's private map of managed dialogs is read before recreate() replaces the
        // activity. Only the ids of dialogs that are showing are kept.
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(controller.get()), "dialogForId");
        List<Integer> showing = new ArrayList<>();
        for (Map.Entry<Integer, Dialog> entry : dialogs.entrySet()) {
            if (entry.getValue().isShowing()) {
                showing.add(entry.getKey());
            }
        }
        controller.recreate();
        for (int id : showing) {
            // Called on the new instance, so each dialog is shown again there.
            controller.get().showDialog(id);
        }
        return controller.get();
    }

    /** Answers the activity's pending permission request as the system's dialog does, granting or denying all. */
    static void answerPermissions(Activity activity, boolean grant) {
        // Takes the next activity started for a result, which must be the pending permission
        // request, and reads the permission names it asks for.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting in the shadow application before delivering the result means permission
            // checks made while the result is handled already see the grants. Denying grants
            // nothing.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Lets the screen and services act on the answer before the test resumes.
        settle();
    }
}
