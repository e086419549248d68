package com.example.oddstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends Harness {

    // The launcher activity opens on the loading screen, with the manifest's
    // AppCompat theme and the logo, and loads <base>/app
    @Test public void opensOnLoadingScreenAndLoadsThePage() {
        MainActivity a = start(MainActivity.class, true);
        assertNull(a.getSupportActionBar());
        ViewGroup loading = loading(a);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertNotNull(((ImageView) loading.getChildAt(0)).getDrawable());
        assertEquals("ODDS TRACKER", ((TextView) loading.getChildAt(1)).getText().toString());
        assertEquals("Loading…", ((TextView) loading.getChildAt(2)).getText().toString());
        assertEquals(APP, shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(APP.startsWith("http://127.0.0.1:"));
    }

    // The gate covers the app while notifications are off, its button goes to the
    // settings once the prompt was shown, and it goes when the permission is granted
    @Test public void notificationGateUntilPermissionGranted() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        ViewGroup card = c.get().getWindow().getDecorView().findViewWithTag("gateCard");
        assertNotNull(card);
        card.getChildAt(3).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        c.pause().resume();
        assertNull(c.get().getWindow().getDecorView().findViewWithTag("gateCard"));
    }

    // Back closes the activity before the page is ready, and asks the page after
    @Test public void backClosesBeforeReadyAndAsksThePageAfter() throws Exception {
        MainActivity early = start(MainActivity.class, true);
        early.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(early.isFinishing());

        MainActivity a = start(MainActivity.class, true);
        page(a, "ready", "1");
        run(100);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("(window.OT&&OT.back())?'1':'0'", shadowOf(web(a)).getLastEvaluatedJavascript());
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(a.isFinishing());
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(a.isFinishing());
    }
}
