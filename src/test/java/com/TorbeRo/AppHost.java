/*
 * Stands in for the Android system around the app in Robolectric tests, so a test can drive the
 * real screen and services end to end. The constructor resets process-wide statics and gives every
 * bindable manifest service its binder before anything binds; launch() then starts the launcher
 * activity. Every user step (click, advance) ends in drain(), which idles the main looper, waits
 * for AsyncTasks and passes queued startService() intents to deliver(). deliver(), the bindings
 * and a test's service(...) calls all reach the one controller per class kept in live, so they act
 * on the same instance. Build a host after startStation(), whose proxy setting the constructor
 * keeps.
 */
package com.TorbeRo;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import stubs.StationStub;

/**
 * Plays the Android system's part for the app inside a Robolectric test (PAUSED looper mode):
 * launches the manifest's launcher activity, keeps one live instance per Service class, routes
 * bindService() to that instance's onBind() binder, delivers startService() intents to it, and
 * gives MediaPlayer the media info of any source.
 */
public final class AppHost {
    /** Length of every track the MediaPlayer stand-in plays, in ms. */
    public static final int TRACK_MILLIS = 60_000;
    /** The actions the app binds its services with, besides none. */
    private static final String[] BIND_ACTIONS = { null, "com.TorbeRo.audio.action.START" };

    /**
     * Activity's own managed dialogs (prepared on each show, restored on recreate), not Robolectric's;
     * registered for every test in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow belongs to; the reflector calls below run its own Activity
         * code.
         */
        @RealObject Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, real).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, real).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Real {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void removeDialog(int id);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One ServiceController per service class name, created on first use by controller(), kept in
     * creation order, and removed only when an IntentService stops itself.
     */
    private final Map<String, ServiceController<? extends Service>> live = new LinkedHashMap<>();
    /**
     * Start ids per class name, counting 1, 2, 3 over successive deliveries; cleared with the
     * controller so a recreated service starts again at 1.
     */
    private final Map<String, Integer> lastStartId = new HashMap<>();
    /**
     * Every bind intent the constructor registered, compared by filterEquals, so deliver() can
     * tell a bind's echo from a real start.
     */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * Null until launch() runs.
     */
    private ActivityController<? extends Activity> activity;

    public AppHost() {
        // A new app process: no broadcast receivers, caches or playlist of an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        Audio86006_PlaylistManager.setCurrentPlaylist(null);
        // The example hosts of the playlist go to this machine: to a test's station stand-in, else
        // to a closed port.
        if (System.getProperty("http.proxyHost") == null) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "1");
        }
        // Every data source gets a 60 000 ms duration and a 10 ms preparation delay, which is why
        // tests advance the clock 20 ms after starting playback.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
        // Real Android does not call onServiceDisconnected on unbindService(); Robolectric does by default.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        // bindService() looks its binder up at call time (keyed by Intent.filterEquals), so every
        // bindable service is created and registered before the app binds.
        for (ServiceInfo si : manifestServices()) {
            // IntentServices are only started, not bound, so they get no binder and are created
            // lazily on their first start.
            if (IntentService.class.isAssignableFrom(classOf(si.name))) continue;
            ComponentName component = new ComponentName(si.packageName, si.name);
            // service() creates the instance now (onCreate), and onBind runs once; that single
            // binder then answers every bind intent below.
            IBinder binder = service(si.name).onBind(new Intent().setComponent(component));
            // Two bind intents per component, one with no action and one with the START action,
            // both mapped to the same binder.
            for (String action : BIND_ACTIONS) {
                Intent bindIntent = new Intent(action).setComponent(component);
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, binder);
                bindIntents.add(new Intent.FilterComparison(bindIntent));
            }
        }
    }

    /** Starts the station stand-in on a folder and sends the example hosts to it. */
    public static StationStub startStation(File folder) throws IOException {
        StationStub station = new StationStub(0, folder, 32);
        station.start();
        // Overrides whatever proxy is set; call it before new AppHost() so the constructor sees
        // the property and leaves it alone.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(station.port()));
        return station;
    }

    /** Stops the station stand-in; the next host sends the example hosts to a closed port. */
    public static void stopStation(StationStub station) {
        // Clearing instead of setting port 1 lets the next AppHost constructor apply its own
        // closed-port default.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        station.stop();
    }

    /** Starts the activity the launcher would start, runs it to RESUMED, then settles the app. */
    @SuppressWarnings("unchecked")
    public <A extends Activity> A launch() {
        // Resolves the launcher activity from the manifest; a package without a launcher entry
        // gives a null intent and fails at getComponent().
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = classOf(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible; the controller is kept so
        // tests can drive later lifecycle steps such as pause().stop().
        activity = Robolectric.buildActivity(cls, launch).setup();
        drain();
        return (A) activity.get();
    }

    public ActivityController<? extends Activity> activityController() {
        return activity;
    }

    /** Taps a view of the current activity and lets the app settle. */
    public AppHost click(int viewId) {
        // performClick runs the listener at once on the test thread; services it starts and
        // messages it posts are handled by the drain that follows.
        activity.get().findViewById(viewId).performClick();
        return drain();
    }

    /** Advances the (paused) main-looper clock, e.g. to let MediaPlayer prepare/complete. */
    public AppHost advance(Duration d) {
        // idleFor moves the paused clock and runs the messages due in that span, e.g. a completion
        // 60 000 ms after playback began; drain then delivers whatever they started.
        shadowOf(Looper.getMainLooper()).idleFor(d);
        return drain();
    }

    /** The one live instance of a service class (created on first use, never duplicated). */
    public <S extends Service> S service(Class<S> cls) {
        return cls.cast(service(cls.getName()));
    }

    /**
     * Runs the main looper and delivers started-service intents until nothing is pending.
     * Broadcasts and bind callbacks are main-looper messages, so each round idles first.
     */
    public AppHost drain() {
        // At most 100 rounds, so services that keep starting each other fail the test instead of
        // hanging. Each round runs due messages, lets queued AsyncTasks finish their background
        // part (their results post back to the looper), then delivers every queued start.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            awaitAsyncTasks();
            boolean delivered = false;
            Intent next;
            while ((next = shadowApp.getNextStartedService()) != null) {
                delivered |= deliver(next);
            }
            // Settled only when a round delivered nothing and no message remains, because a
            // delivery may post messages or start more services.
            if (!delivered && shadowOf(Looper.getMainLooper()).isIdle()) return this;
        }
        throw new IllegalStateException("app did not settle after 100 rounds");
    }

    /** Waits until the AsyncTasks started so far have run their background part. */
    private static void awaitAsyncTasks() {
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so this countDown runs
        // only after every AsyncTask queued before it has finished its background work.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean deliver(Intent intent) {
        // bindService() also appends its intent to the started-services list; those are not
        // start requests.
        if (intent.getExtras() == null && bindIntents.contains(new Intent.FilterComparison(intent))) {
            return false;
        }
        ComponentName cn = intent.getComponent();
        // Implicit intents are resolved through the manifest data; a start that no service matches
        // throws rather than being dropped.
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
            if (ri == null) throw new IllegalStateException("no service for " + intent);
            cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        String name = cn.getClassName();
        ServiceController<? extends Service> c = controller(name);
        // Counts per class: the first start of a class gets 1 and the next 2, and that id is what
        // the stopSelf check below compares with.
        int startId = lastStartId.merge(name, 1, Integer::sum);
        Service s = c.get();
        // Flags 0 marks a plain start, neither a redelivery nor a retry.
        s.onStartCommand(intent, 0, startId); // on the test thread = Robolectric's main thread
        if (s instanceof IntentService) {
            // IntentService.onStart() queued the intent on its own HandlerThread; idling that
            // looper blocks until onHandleIntent + stopSelf ran.
            Looper worker = ReflectionHelpers.getField(s, "mServiceLooper");
            shadowOf(worker).idle();
            // Destroyed only if the service stopped itself with this latest start id; e.g. after
            // starts 1 and 2 a stopSelf(1) leaves it running, as stopSelf(int) does on a device.
            if (shadowOf(s).isStoppedBySelf() && shadowOf(s).getStopSelfId() == startId) {
                c.destroy(); // quits the HandlerThread, like the system would
                // Dropping both entries makes the next start build a fresh instance whose start
                // ids begin at 1.
                live.remove(name);
                lastStartId.remove(name);
            }
        }
        return true;
    }

    private Service service(String className) {
        return controller(className).get();
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> c = live.get(className);
        if (c == null) {
            Class<? extends Service> cls = classOf(className).asSubclass(Service.class);
            // create() runs onCreate only; onStartCommand comes from deliver() and onBind from the
            // constructor.
            c = Robolectric.buildService(cls, new Intent().setComponent(new ComponentName(app, cls))).create();
            live.put(className, c);
        }
        return c;
    }

    private ServiceInfo[] manifestServices() {
        try {
            // GET_SERVICES is what fills the services array of the package info.
            return app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> classOf(String name) {
        try {
            // Loads by binary name from the test class path; a manifest entry with no class behind
            // it becomes an IllegalStateException.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
