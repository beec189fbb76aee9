/*
 * Drives the app under Robolectric the way Android would, so tests can run it end to end against a
 * local catalogue server. The constructor and `server` call `startServer`, which runs a child Java
 * process on `PORT` and returns once the port accepts connections. `step` idles the main looper,
 * hands every queued service start to a cached service instance, and launches every queued
 * activity as a new controller. It then idles again and sleeps briefly. `waitFor` and `run` repeat
 * `step` until a condition holds or time runs out. The static helpers read and tap the visible
 * view tree: they collect the shown views depth-first, match a view by its exact text, and click
 * the nearest parent that takes clicks.
 */
package com.evsanex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evsanex.audiobook.AudioPlayerService;
import com.evsanex.download.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android's host for the app under Robolectric: runs the services the app starts,
 * binds the audio service, opens the activities it starts, and starts the replacement catalogue
 * server (stubs/server) for the API urls of the resources.
 */
public final class Host {

    /** The port of the server that the app's API url names. */
    public static final int PORT = android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.hl_api_url)).getPort();
    /**
     * The one server process for the whole JVM, shared by every Host and every test; it is read
     * and replaced only inside the synchronized start and stop methods.
     */
    private static Process server;

    /**
     * One service instance per class, built on first use and reused, so a binder made by
     * `bindServices` and the later `onStartCommand` calls reach the same object. It is static and
     * outlives a Host; only `bindServices` clears it.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Controllers of every activity launched, in launch order, so tests can drive a lifecycle
     * through them; index 0 is the first one launched.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Incremented before each `onStartCommand`, so every start gets a new id: 1, 2, 3 and so on.
     */
    private int startId;

    public Host() {
        startServer();
    }

    /** Makes the services the app binds to answer its bindService calls. */
    static void bindServices(Application app) {
        // Cleared first, so the binders below come from new service instances rather than ones
        // left over from an earlier application.
        services.clear();
        // No Google Play services here: binding their advertising-id service fails, as on such a
        // device, so the SDKs asking for it (Facebook's install report) do not wait for it forever.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        for (Class<? extends Service> cls : List.of(AudioPlayerService.class, DownloadService.class)) {
            Intent intent = new Intent(app, cls);
            // The binder comes from the cached instance, the same one that `step` later sends
            // start commands to.
            IBinder binder = service(cls, intent).onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
        }
    }

    public static synchronized void startServer() {
        // A server that is still alive is reused; one that has exited is replaced by a new
        // process.
        if (server != null && server.isAlive()) {
            return;
        }
        try {
            String java = System.getProperty("java.home") + "/bin/java";
            // Runs the server's source file with the running JVM's own java launcher. The working
            // directory is `user.dir`, so the relative path resolves against it. `inheritIO` puts
            // the server's output into the test log.
            server = new ProcessBuilder(java, "stubs/server/CatalogueServer.java", String.valueOf(PORT))
                    .directory(new File(System.getProperty("user.dir"))).inheritIO().start();
            // The hook kills the child when the test JVM exits, even if `stopServer` is never
            // called.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls every 100 ms for up to 30 s until a TCP connect succeeds; it fails early if
            // the process has exited. For example, a server that listens after 2.3 s is reached on
            // about the 24th try.
            long end = System.currentTimeMillis() + 30_000;
            while (true) {
                try (Socket ignored = new Socket("localhost", PORT)) {
                    return;
                } catch (java.io.IOException e) {
                    if (System.currentTimeMillis() > end || !server.isAlive()) {
                        throw new IllegalStateException("catalogue server did not start", e);
                    }
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            // Also wraps the `InterruptedException` from the sleep, so callers need no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    public static synchronized void stopServer() {
        if (server != null) {
            // gone before a new one is started, which could not take the port while it is held
            server.destroy();
            // Waits until the process has really ended, so the next `startServer` finds the port
            // free.
            server.onExit().join();
            server = null;
        }
    }

    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // `setup()` takes the activity through create, start, post-create, resume and visible
        // before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Runs the main looper and the started services and activities until the condition holds. */
    public void waitFor(BooleanSupplier condition) {
        // The 20 s limit is wall-clock time. The condition is checked before each step, so a
        // condition that already holds returns without running anything.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            step();
        }
    }

    /** Lets everything queued run for the given time. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Each step sleeps 10 ms, so `run(300)` makes at most about 30 steps; `run(0)` makes none.
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    @SuppressWarnings("unchecked")
    public void step() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The first idle runs posted work, which may queue the service and activity starts drained
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        // Each `getNextStartedService` removes the intent from the queue. An intent with no
        // component, or whose class cannot be loaded, is dropped unstarted.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            Class<?> cls = classOf(intent);
            if (cls != null) {
                service((Class<? extends Service>) cls, intent).onStartCommand(intent, 0, ++startId);
            }
        }
        // Activities started during this step are launched as new controllers and added to
        // `activities`.
        for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
            Class<?> cls = classOf(intent);
            if (cls != null) {
                launch((Class<? extends Activity>) cls, intent);
            }
        }
        // The second idle runs work queued by the start commands and launches above.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // A real-time pause lets background threads, such as network calls to the server, make
            // progress between steps.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The intent of the first call builds the service; later calls get the same instance whatever
     * intent they carry.
     */
    private static Service service(Class<? extends Service> cls, Intent intent) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create().get();
            services.put(cls, service);
        }
        return service;
    }

    /**
     * Returns null for an intent without a component or with a class not on the classpath; callers
     * then skip it.
     */
    private static Class<?> classOf(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return null;
        }
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Sets the app up for a user who accepted the privacy policy, granted storage and (if given) chose the language. */
    public static void user(String lang) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // `apply()` updates the in-memory preferences at once, so the app sees these values in the
        // same process without waiting for the disk write.
        app.getSharedPreferences("subs_ad_view", 0).edit().putBoolean("isAcceptedPP", true).apply();
        if (lang != null) {
            app.getSharedPreferences("lang_prefs", 0).edit().putString("last_lang", lang).apply();
        }
    }

    /** What the server answers to this path and query: its test control ("control/log", ...) or an API call. */
    public static String server(String pathAndQuery) {
        // Restarts the server if it is not running, for example after `stopServer`.
        startServer();
        // A failed connection, or an error status that makes `openStream` throw, becomes an
        // `AssertionError`, which fails the calling test.
        try (InputStream in = new URL("http://127.0.0.1:" + PORT + "/" + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The views shown under the root, the root first. */
    public static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        // A view that is not `VISIBLE` is skipped with its whole subtree; an invisible root gives
        // an empty list.
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            // Pre-order depth-first walk, children in index order, so the list follows the
            // on-screen tree order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The texts shown under the root, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View v : views(root)) {
            // Empty texts are left out.
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /** The first shown view under the root with this text (not a field a user typed it in), or null. */
    public static View find(View root, String text) {
        for (View v : views(root)) {
            // Needs an exact match of the whole text. `EditText`s are skipped, so words typed into
            // a search field never match.
            if (v instanceof TextView && !(v instanceof EditText) && text.contentEquals(((TextView) v).getText())) return v;
        }
        return null;
    }

    /** Clicks the view, or the nearest of its parents that takes clicks, as a finger on it does. */
    public static void click(View v) {
        // Climbs to the first ancestor with a click listener. It stops at the top view, whose
        // parent is not a `View`, and clicks that even if it has no listener.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Runs as step does until the app asks for a url holding the text; returns before that request goes out. */
    @SuppressWarnings("unchecked")
    public void waitForRequest(String text) throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Peeks first, so a matching intent stays queued and unstarted. The loop's update
            // removes an intent only after it has been started.
            for (Intent next; (next = app.peekNextStartedService()) != null; app.getNextStartedService()) {
                if (String.valueOf(next.getStringExtra("requestUrl")).contains(text)) return;
                service((Class<? extends Service>) classOf(next), next).onStartCommand(next, 0, ++startId);
            }
            Thread.sleep(10);
        }
        // Reached after 20 s with no match.
        throw new AssertionError("no request for " + text);
    }
}
