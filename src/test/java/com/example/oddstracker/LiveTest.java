package com.example.oddstracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LiveTest extends Harness {

    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    static String screen(Activity a) { return texts(a.findViewById(android.R.id.content)); }

    // Native.openLive() opens the live screen, which follows /status's live block and
    // predictions
    @Test public void liveScreenShowsLiveStateAndPredictions() throws Exception {
        write("status.json", "{\"ok\":true,\"live\":{\"on\":true,\"title\":\"Ascot 2:30\"},\"predictions\":["
                + "{\"name\":\"Star\",\"country\":\"GB\",\"course\":\"Ascot\",\"odds\":\"5.0\"},"
                + "{\"name\":\"Moon\",\"country\":\"IE\",\"course\":\"York\",\"odds\":\"7.5\"}]}");
        MainActivity a = start(MainActivity.class, true);
        page(a, "openLive");
        run(50);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<LiveActivity> c = Robolectric.buildActivity(LiveActivity.class, i).setup();
        started.add(c);
        await("live rows", 6, () -> screen(c.get()).equals(
                "LIVE · Ascot 2:30\nPredictions\n🇬🇧 Star\nAscot\n5.0\n🇮🇪 Moon\nYork\n7.5\n"));
        write("status.json", "{\"ok\":true}");
        await("not live", 6, () -> screen(c.get()).equals("Not live\nPredictions\nNo predictions yet\n"));
    }
}
