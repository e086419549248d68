package com.example.oddstracker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import stubs.RaceFeed;

/**
 * Runs the app under Robolectric against the race-feed stand-in, serving the files in FEED
 * (-Dfeed, or a fresh folder) on -Dport (or a free port).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.Page.class)
public abstract class Harness {

    static final Path FEED;
    static {
        try {
            String feed = System.getProperty("feed");
            FEED = feed != null ? Path.of(feed) : Files.createTempDirectory("feed");
            int port = RaceFeed.start(Integer.parseInt(System.getProperty("port", "0")), FEED);
            System.setProperty("oddstracker.data_url", "http://127.0.0.1:" + port + "/data");
        } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }
    static final String APP = MainActivity.BASE_URL + "/app";

    /** The WebView as the page sees it: every load and script call, in order. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<String> calls = new ArrayList<>();
        @Implementation protected void loadUrl(String url) { calls.add("load " + url); super.loadUrl(url); }
        @Implementation protected void evaluateJavascript(String js, ValueCallback<String> cb) { calls.add(js); super.evaluateJavascript(js, cb); }
    }

    final android.app.Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<?>> started = new ArrayList<>();

    @Before public void emptyFeed() throws Exception {
        Page.calls.clear();
        if (System.getProperty("feed") == null) { write("data.json", "{}"); write("status.json", "{\"ok\":true}"); }
    }

    // each activity stops its pollers, so none posts into the next test
    @After public void stopActivities() { for (ActivityController<?> c : started) c.pause().stop().destroy(); }

    <T extends Activity> T start(Class<T> type, boolean notificationsAllowed) {
        if (notificationsAllowed) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        started.add(c);
        return c.get();
    }

    static void write(String file, String body) throws Exception { Files.writeString(FEED.resolve(file), body); }

    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** The loading screen, drawn over the WebView. */
    static ViewGroup loading(Activity a) { return (ViewGroup) ((ViewGroup) web(a).getParent()).getChildAt(1); }

    /** Calls the page's side of the bridge, window.Native. */
    static void page(Activity a, String method, String... args) throws Exception {
        Object bridge = shadowOf(web(a)).getJavascriptInterface("Native");
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(method)) continue;
            m.setAccessible(true);
            m.invoke(bridge, (Object[]) args);
        }
    }

    static boolean called(String prefix) {
        for (String c : Page.calls) if (c.startsWith(prefix)) return true;
        return false;
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Runs the main looper in real time for ms. */
    static void run(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper in real time until cond holds; fails after the seconds given. */
    static void await(String what, int seconds, BooleanSupplier cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !cond.getAsBoolean(); run(50))
            if (System.currentTimeMillis() > end) fail("no " + what + " within " + seconds + " s");
    }
}
