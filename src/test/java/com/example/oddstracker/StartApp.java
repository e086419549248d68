package com.example.oddstracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, outside the test run: MainActivity under Robolectric against the race-feed
 * stand-in serving -Dfeed, for -Dseconds of real time, printing what the app does.
 *   mvn -q test -Dtest=StartApp -Dfeed=stubs/feed [-Dseconds=30] [-Dport=8080]
 */
public class StartApp extends Harness {

    @Test public void start() throws Exception {
        MainActivity a = start(MainActivity.class, false);
        System.out.println("app: started MainActivity, page " + APP);
        // a user who allows notifications at the prompt
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a.onRequestPermissionsResult(1001, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Set<Object> printed = new HashSet<>();
        int calls = 0;
        for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
                System.currentTimeMillis() < end; run(100)) {
            for (; calls < Page.calls.size(); calls++) {
                String call = Page.calls.get(calls);
                System.out.println("page <- " + call);
                // the page's part: once loaded, it reports ready with the ui version of status.json
                if (call.equals("load " + APP)) page(a, "ready", ui());
            }
            for (Notification n : notifications())
                if (printed.add(n)) System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (printed.add(d)) System.out.println("dialog: " + Ui.messageOf(d).getText());
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                System.out.println("activity started: " + i);
        }
    }

    static String ui() {
        try { return new JSONObject(Files.readString(FEED.resolve("status.json"))).optString("ui", ""); }
        catch (Exception e) { return ""; }
    }
}
