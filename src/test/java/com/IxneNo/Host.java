package com.IxneNo;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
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
    private static Application app;
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric records binds as starts; these intents only bind, as on a device. */
    private static final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private static int startId;

    private Host() {
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            services.clear();
            bindOnly.clear();
        }
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Builds the launcher screen and takes it through create, start, resume and visible. */
    static ActivityController<Audio505902> launch(Intent intent) {
        bindable(AudioService.class, "com.IxneNo.audio.action.PLAY");
        bindOnly.add(bindable(AudioService.class, "com.IxneNo.audio.action.START"));
        bindOnly.add(bindable(AudioCacheService.class, (String) null));
        ActivityController<Audio505902> controller = Robolectric.buildActivity(Audio505902.class, intent).setup();
        settle();
        return controller;
    }

    /** Lets binds of the service with this action connect with its real binder. */
    static Intent.FilterComparison bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), type);
        IBinder binder = service(type).onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), type), binder);
        return new Intent.FilterComparison(intent);
    }

    /** Runs the main looper and started services until nothing more happens for a while. */
    static void settle() {
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (deliver()) {
                quiet = 0;
            } else {
                quiet++;
                sleep();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds; fails after ten seconds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private static boolean deliver() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            delivered = true;
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            Service service = service(type);
            int id = ++startId;
            service.onStartCommand(intent, 0, id);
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
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Serves the handler's answers on loopback at an ephemeral port; the caller stops it. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** MediaPlayer's sources: a file that is not there can't be opened; any other holds ms of audio. */
    static void media(int ms) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            return name.startsWith("/") && !new File(name).exists() ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
        });
    }
}
