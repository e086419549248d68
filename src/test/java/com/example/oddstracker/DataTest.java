package com.example.oddstracker;

import static org.junit.Assert.assertEquals;

import android.app.Notification;

import java.nio.file.Files;

import org.junit.Test;

public class DataTest extends Harness {

    // JSON goes to the page; a non-200 answer and an HTML body go as offline
    @Test public void dataGoesToThePageAndFailuresGoOffline() throws Exception {
        MainActivity a = start(MainActivity.class, true);
        page(a, "ready", "");
        write("data.json", "{\"R1\":{\"header\":\"5m 0s > Ascot\"}}");
        await("OT.data", 5, () -> called("window.OT&&OT.data({\"R1\":{\"header\":\"5m 0s > Ascot\"}})"));
        Files.delete(FEED.resolve("data.json"));
        await("server busy", 5, () -> called("window.OT&&OT.offline(\"Server busy (503) · retrying…\")"));
        write("data.json", "<html>maintenance</html>");
        await("reconnecting", 5, () -> called("window.OT&&OT.offline(\"Reconnecting to live feed…\")"));
    }

    static String race(String key, String header, double odds) {
        return "\"" + key + "\":{\"header\":\"" + header + "\",\"courseName\":\"" + key + " Park\","
                + "\"runners\":[{\"id\":\"Star\",\"odds\":" + odds + "}]}";
    }

    // Races are scanned in order and the global cooldown lets one alert through, so only the
    // last race may alert: the earlier ones are each on the wrong side of one rule.
    static String snapshot(double drop, double to) {
        return "{" + race("Kempton", "5m 0s > Kempton • 2m", drop) + ","
                + race("York", "3m 59s > York • 1m", to) + ","
                + race("Bath", "5m 0s Bath • 1m", to) + ","
                + race("Ripon", "5m 0s > SUSPENDED Ripon", to) + ","
                + race("Ascot", "5m 0s > Ascot • 2m", to) + "}";
    }

    // A runner falling 50 % to under 30, four or more minutes before a race with a
    // course, raises one notification
    @Test public void bigMoveRaisesOneNotification() throws Exception {
        write("data.json", snapshot(10, 10));
        MainActivity a = start(MainActivity.class, true);
        page(a, "ready", "");
        await("first snapshot", 5, () -> called("window.OT&&OT.data("));
        write("data.json", snapshot(5.5, 5));
        await("alert", 5, () -> notifications().size() == 1);
        run(2500);
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Big move · Ascot Park", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Star at Ascot: 10.00 → 5.00 (-50%)", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
