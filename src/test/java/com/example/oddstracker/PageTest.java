package com.example.oddstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;

public class PageTest extends Harness {

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static long loads() { return Page.calls.stream().filter(c -> c.equals("load " + APP)).count(); }

    // Ready hides the loading screen and replays status, data, then offline
    @Test public void readyReplaysStatusDataThenOffline() throws Exception {
        write("status.json", "{\"ok\":true,\"ui\":\"1\"}");
        write("data.json", "{\"R1\":{\"header\":\"5m 0s > Ascot\"}}");
        MainActivity a = start(MainActivity.class, true);
        run(3500);                                // data at 0 s and 2 s, status at 1 s
        Files.delete(FEED.resolve("data.json"));  // 503 from the poll at 4 s
        run(2500);
        page(a, "ready", "1");
        run(500);
        assertEquals("load " + APP, Page.calls.get(0));
        assertEquals("window.OT&&OT.status({\"ok\":true,\"ui\":\"1\"})", Page.calls.get(1));
        assertEquals("window.OT&&OT.data({\"R1\":{\"header\":\"5m 0s > Ascot\"}})", Page.calls.get(2));
        assertEquals("window.OT&&OT.offline(\"Server busy (503) · retrying…\")", Page.calls.get(3));
        assertEquals(View.GONE, loading(a).getVisibility());
    }

    // A main-frame error shows the retry screen and loads /app again after 4 s;
    // an image's error changes nothing
    @Test public void mainFrameErrorRetriesAfterFourSeconds() throws Exception {
        MainActivity a = start(MainActivity.class, true);
        page(a, "ready", "1");   // no watchdog
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        TextView text = (TextView) loading(a).getChildAt(2);
        client.onReceivedError(web(a), request(MainActivity.BASE_URL + "/logo.png", false), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals("Loading…", text.getText().toString());
        assertEquals(1, loads());

        client.onReceivedError(web(a), request(APP, true), null);
        assertEquals("Connecting to live markets…", text.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(1, loads());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, loads());
    }

    // Each status reaches the page; only a new ui version reloads /app
    @Test public void newUiVersionReloadsThePage() throws Exception {
        write("status.json", "{\"ok\":true,\"ui\":\"1\"}");
        MainActivity a = start(MainActivity.class, true);
        page(a, "ready", "1");
        run(100);
        Page.calls.clear();
        await("OT.status", 6, () -> called("window.OT&&OT.status({\"ok\":true,\"ui\":\"1\"})"));
        assertEquals(0, loads());
        write("status.json", "{\"ok\":true,\"ui\":\"2\"}");
        await("reload", 6, () -> loads() == 1);
    }

    // Links under the base address load in place; others open the browser
    @Test public void externalLinksOpenTheBrowser() {
        MainActivity a = start(MainActivity.class, true);
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web(a), request(MainActivity.BASE_URL + "/race/2", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web(a), request("https://bookmaker.example/bet", true)));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://bookmaker.example/bet", i.getDataString());
        // a port that merely begins with ours is another site too
        assertTrue(client.shouldOverrideUrlLoading(web(a), request(MainActivity.BASE_URL + "0/app", true)));
    }
}
