package com.example.oddstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StatusTest extends Harness {

    static TextView shown(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = Ui.messageOf(d);
            if (d.isShowing() && m != null && m.getText().toString().contains(text)) return m;
        }
        return null;
    }

    // A status with ok:false shows its message, ok:true removes it, three failed polls show the default
    @Test public void technicalIssueDialogFollowsTheServer() throws Exception {
        write("status.json", "{\"ok\":false,\"message\":\"Feed maintenance\"}");
        start(MainActivity.class, true);
        await("issue dialog", 6, () -> shown("Feed maintenance") != null);
        write("status.json", "{\"ok\":true}");
        await("dialog gone", 6, () -> shown("Feed maintenance") == null);
        Files.delete(FEED.resolve("status.json"));
        await("default message", 15, () -> shown("We are facing technical issue.") != null);
    }

    static String update(String version) {
        return "{\"ok\":true,\"update\":{\"latest_version\":\"" + version + "\",\"force\":false,"
                + "\"url\":\"https://example.com/odds.apk\"}}";
    }

    // A newer version prompts, the same does not; Download opens the url, Later skips it
    @Test public void updatePromptForNewerVersionOnly() throws Exception {
        write("status.json", update("1.0"));
        MainActivity a = start(MainActivity.class, true);
        run(4500);
        assertEquals(null, shown("New: "));
        write("status.json", update("1.10"));
        await("update prompt", 6, () -> shown("New: 1.10") != null);
        ((ViewGroup) shown("New: 1.10").getParent()).getChildAt(3).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("https://example.com/odds.apk", i.getDataString());
        await("prompt again", 6, () -> shown("New: 1.10") != null);
        ((ViewGroup) shown("New: 1.10").getParent()).getChildAt(4).performClick();
        run(3500);
        assertEquals(null, shown("New: "));
    }

    // A stored push_seen above the server's latest is brought down to it, so the next push
    // shows once; the poll reports the watermark and the app's headers
    @Test public void pushItemShowsOnceAfterStaleWatermark() throws Exception {
        app.getSharedPreferences("odds_tracker", Context.MODE_PRIVATE).edit().putInt("push_seen", 10).commit();
        write("status.json", "{\"ok\":true,\"push\":{\"latest\":3,\"items\":[{\"id\":3,\"title\":\"old\"}]}}");
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(requests, true));
        try {
            start(MainActivity.class, true);
            await("watermark at latest", 5, () -> app.getSharedPreferences("odds_tracker", Context.MODE_PRIVATE).getInt("push_seen", -1) == 3);
            write("status.json", "{\"ok\":true,\"push\":{\"latest\":4,\"items\":[{\"id\":4,\"title\":\"t\",\"body\":\"b\"}]}}");
            await("push", 5, () -> notifications().size() == 1);
            await("next poll", 5, () -> requests.toString().contains("x-app-version=1.0 x-device=robolectric x-push-seen=4"));
        } finally {
            System.setOut(out);
        }
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("t", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("b", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
