/*
 * Wraps each test as a JUnit rule. before() starts the stub server when asked, mounts storage and
 * sends AsyncTask work into a queue. It also registers the binders for AudioService and
 * AudioCacheService. after() destroys every service and clears the static cache maps, the
 * playlists and the broadcast manager singleton. Tests drive the app through start, launch,
 * service and answerPermissionRequest, and each of these ends in settle. settle repeats rounds
 * over the main looper, started intents, queued tasks and the other loopers until a round finds no
 * work, so one call runs a whole chain of intents and callbacks.
 */
package com.ixdelin.djmengharapkanmump3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixdelin.djmengharapkanmump3.stubs.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Plays Android's part for the app under Robolectric, which neither runs started services nor
 * connects bound ones: each started intent goes to the one running instance of its service,
 * binds to AudioService and AudioCacheService connect to theirs, AsyncTask work and the services'
 * loopers run until the app is quiet, and a service that stopped itself is destroyed. The
 * stand-in hosts of stubs/ run while a test does, on external storage that is mounted.
 */
public class AppHost extends ExternalResource {

    private static final String PREFIX = "com.ixdelin.djmengharapkanmump3.";

    /**
     * One controller per service class; the LinkedHashMap keeps creation order, so after()
     * destroys services in the order they were made.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Tasks wait here until settle runs them on the test thread; the queue is concurrent since
     * execute may be called from another looper's thread.
     */
    private final Queue<Runnable> asyncWork = new ConcurrentLinkedQueue<>();
    /**
     * Robolectric lists binds among started services; these intents are only ever bound.
     */
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    /**
     * Read only in before(); restartServer starts a server whatever this is.
     */
    private final boolean withServer;
    private StubServer server;
    /**
     * Counts up across all deliveries, so every onStartCommand gets a new start id.
     */
    private int startId;

    AppHost() {
        this(true);
    }

    /**
     * Without the server, the outside hosts are unreachable.
     */
    AppHost(boolean withServer) {
        this.withServer = withServer;
    }

    /**
     * The names of the three playlist screens, as parameters of the tests that run on each.
     */
    static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio599540"}, {"Audio599676"}, {"Audio599681"}});
    }

    static Class<? extends Activity> screenClass(String name) throws ClassNotFoundException {
        // The name is resolved in this package, so "Audio599540" loads that class here; asSubclass
        // throws ClassCastException for a class that is not an Activity.
        return Class.forName(AppHost.class.getPackage().getName() + "." + name).asSubclass(Activity.class);
    }

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    protected void before() throws IOException {
        if (withServer) {
            server = StubServer.start();
        }
        // So code that checks the external storage state finds it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every AsyncTask's work is queued instead of run, so it happens only inside settle, in
        // submission order.
        ShadowPausedAsyncTask.overrideExecutor(asyncWork::add);
        // every track prepares at once and plays for two seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The START intent and the action-less AudioCacheService intent are bind-only, so deliver
        // skips them. The PLAY intent gets a binder but is not listed, so it still reaches
        // onStartCommand when started.
        bindOnly.add(new Intent.FilterComparison(bindable(AudioService.class, PREFIX + "audio.action.START")));
        bindable(AudioService.class, PREFIX + "audio.action.PLAY");
        bindOnly.add(new Intent.FilterComparison(bindable(AudioCacheService.class, null)));
    }

    @Override
    protected void after() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        // Cache maps are static and keyed by file name, so each one the screens use is cleared for
        // the next test.
        for (String cacheFile : new String[]{"audio_cache.dat", "Audio599540_cache.dat", "Audio599676_cache.dat",
                "Audio599681_cache.dat"}) {
            AudioCacheService.registerCacheMap(cacheFile, null);
        }
        // The current playlists are static and would otherwise carry into the next test.
        Audio599540_PlaylistManager.setCurrentPlaylist(null);
        Audio599676_PlaylistManager.setCurrentPlaylist(null);
        Audio599681_PlaylistManager.setLoadedPlaylist(null);
        // Passing null gives AsyncTask back Robolectric's own executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // the screens of a test are never stopped: the next test gets a manager of its own
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        stopServer();
    }

    /**
     * A new server replaces any running one, so a test can take the hosts away and bring them
     * back.
     */
    void restartServer() throws IOException {
        stopServer();
        server = StubServer.start();
    }

    /**
     * From now on the outside hosts are unreachable.
     */
    void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private Intent bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app(), type);
        // Creates the service now, so each bindable service exists when the test begins; every
        // later bind to this intent receives the binder its onBind returned here.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type).onBind(intent));
        return intent;
    }

    /**
     * The running instance of the service, created when there is none.
     */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create() runs onCreate only; onStartCommand comes from deliver, and the binder from
            // bindable.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /**
     * Destroys the running instance of the service, as Android does once nothing binds it.
     */
    void destroy(Class<? extends Service> type) {
        // Throws NullPointerException when no instance is running; settle then runs whatever the
        // service's onDestroy queued.
        services.remove(type).destroy();
        settle();
    }

    <T extends Activity> T start(Class<T> screen) {
        return launch(screen).get();
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        // setup() runs create, start, postCreate, resume and visible; settle then lets the binds
        // and tasks the screen began finish.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        settle();
        return controller;
    }

    /**
     * Answers the screen's last permission request as Android's permission dialog does.
     */
    void answerPermissionRequest(Activity screen, boolean granted) {
        // Null when the screen made no request, and the next line then throws.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The Activity method is not public, so reflection calls it; it reaches
        // onRequestPermissionsResult the way a real permission answer does.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        settle();
    }

    /**
     * Runs the main looper, started services, AsyncTask work and the services' loopers until
     * nothing is left to do now.
     */
    void settle() {
        Looper main = Looper.getMainLooper();
        // The cap of 200 rounds turns an endless chain of work into a test failure instead of a
        // hang.
        for (int round = 0; round < 200; ++round) {
            boolean worked = false;
            shadowOf(main).idle();
            // worked is set in the loop's update, so it turns true only after at least one intent
            // was delivered.
            for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; worked = true) {
                deliver(intent);
            }
            for (Runnable work; (work = asyncWork.poll()) != null; worked = true) {
                work.run();
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only live loopers other than the main one that have pending messages are idled,
                // such as the worker threads of IntentService.
                if (looper != main && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    worked = true;
                }
            }
            // A service that stopped itself is destroyed and dropped, so the next start creates a
            // new instance.
            services.values().removeIf(controller -> {
                boolean stopped = shadowOf(controller.get()).isStoppedBySelf();
                if (stopped) {
                    controller.destroy();
                }
                return stopped;
            });
            // Ends only when no step found work in this round and nothing that the other steps
            // posted is still waiting on the main looper.
            if (!worked && shadowOf(main).isIdle()) {
                return;
            }
        }
        fail("The app did not come to rest");
    }

    private void deliver(Intent intent) {
        // FilterComparison compares action, data, type, component and categories but not extras,
        // so any intent that matches a bind-only one is skipped.
        if (bindOnly.contains(new Intent.FilterComparison(intent))) {
            return;
        }
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // The service class comes from the intent's component, and onStartCommand is called
            // directly with flags 0.
            service(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            // An unknown component means a broken test setup, so it fails the test.
            throw new AssertionError(e);
        }
    }
}
