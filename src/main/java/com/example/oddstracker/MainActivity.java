package com.example.oddstracker;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Shows the web UI in one WebView and does the non-UI work natively:
 *  - polls the server for market data and hands it to the page,
 *  - runs the big-move alarm,
 *  - manages notification permission.
 */
public class MainActivity extends AppCompatActivity {

    private static final String DATA_URL = System.getProperty("oddstracker.data_url", "https://api.racefeed.example/data");
    /**
     * Strips the last path segment from DATA_URL, so the page, /status and /data all come from the
     * same host.
     */
    static final String BASE_URL = DATA_URL.substring(0, DATA_URL.lastIndexOf('/'));
    private static final String APP_URL  = BASE_URL + "/app";

    /**
     * A single thread, so fetches never overlap. With a fixed rate, a fetch that takes longer than
     * 2s delays the next run instead of running alongside it. The alarm maps below are only
     * touched from this thread.
     */
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();
    /**
     * Main-thread handler. pageReady, the replay caches and every WebView call go through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private WebView web;
    private View notifGate;
    private View loading;
    private TextView loadingText;
    private StatusWatcher statusWatcher;
    private boolean pageReady = false;
    private String pageVersion = "";
    private long lastReloadAt = 0;
    // last good payloads, replayed to the page as soon as it reports ready, so a data
    // fetch that raced ahead of the WebView still fills the markets screen immediately.
    private String lastDataJson = null, lastStatusJson = null, lastOffline = null;
    // last parsed data payload, used for header/course/countdown lookups
    private JSONObject lastData = new JSONObject();
    /**
     * Kept as one stored instance so removeCallbacks can find and cancel the exact Runnable that
     * was posted.
     */
    private final Runnable retryLoad = this::loadScreens;
    // watchdog: if the page hasn't reported ready in 10s (a silent load/JS hang
    // that never fires onReceivedError), force the retry screen instead of spinning forever
    private final Runnable readyCheck = () -> { if (!pageReady) pageFailed(); };

    // big-move alarm state
    private static final long ALERT_MIN_SECONDS_TO_POST = 240L;
    /**
     * 240s = 4 minutes before the off, 600000 ms = 10 minutes between alerts for one race, 60000
     * ms = 1 minute between any two alerts.
     */
    private static final long ALERT_RACE_COOLDOWN_MS    = 10L * 60L * 1000L;
    private static final long ALERT_GLOBAL_GAP_MS       = 60L * 1000L;
    /**
     * Keys are raceKey + "||" + runner id. notifiedKeys lets each runner alert at most once while
     * this activity lives.
     */
    private final Map<String, Double> previousOdds  = new HashMap<>();
    private final Set<String>          notifiedKeys = new HashSet<>();
    private final Map<String, Long>    raceLastAlert = new HashMap<>();
    /**
     * Starts at 0, so the first alert always passes the global gap.
     */
    private long lastAlertAt = 0L;

    /**
     * Every group is optional, so this also matches an empty prefix; secondsRemaining treats "all
     * groups null" as no countdown. Unit words such as "mins" or "secs" are accepted.
     */
    private static final Pattern COUNTDOWN_PATTERN =
        Pattern.compile(
            "^\\s*(?:(\\d+)\\s*h[a-z]*\\s*)?(?:(\\d+)\\s*m[a-z]*\\s*)?(?:(\\d+)\\s*s[a-z]*)?",
            Pattern.CASE_INSENSITIVE);

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // window behind the bars = the app colour
        getWindow().getDecorView().setBackgroundColor(Ui.BG);
        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        root.setFitsSystemWindows(true);   // keep content clear of the status + nav bars

        web = new WebView(this);
        web.setBackgroundColor(Ui.BG);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // always load fresh content, never from the WebView cache
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setUserAgentString(s.getUserAgentString() + " OddsTrackerApp/3 (Android)");
        // The page sees this as window.Native; only methods marked @JavascriptInterface are
        // callable from it.
        web.addJavascriptInterface(new Bridge(), "Native");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                String u = req.getUrl().toString();
                // A prefix test on the full URL that ends at the base's host, port or path.
                if (u.equals(BASE_URL) || u.startsWith(BASE_URL + "/")) return false;  // our own pages load in place
                // external links open in the real browser, not a WebView
                try { startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl())); }
                catch (Exception ignored) {}
                return true;
            }
            // the page failing to load must never leave the user on an endless spinner
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Failures of images or scripts are ignored; only the main document triggers the
                // retry screen.
                if (req.isForMainFrame()) pageFailed();
            }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse r) {
                // An HTTP error status on the main document, such as a 500 error page, counts as a
                // failed load too.
                if (req.isForMainFrame()) pageFailed();
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loading = buildLoading();
        // Added after the WebView so it draws on top of it.
        root.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // back button is handed to the page first. OT.back() returns false when there's
        // nowhere to go back to, then we finish normally.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Before ready, OT may not exist yet, so back just closes the activity.
                if (!pageReady) { finish(); return; }
                web.evaluateJavascript("(window.OT&&OT.back())?'1':'0'", v -> {
                    // evaluateJavascript hands back a JSON-encoded result, so the string '1'
                    // arrives as "\"1\"". Anything else, including null, finishes the activity.
                    if (!"\"1\"".equals(v)) finish();
                });
            }
        });

        // ask for notification permission up front on Android 13+ unless already granted,
        // counting the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences p = getSharedPreferences("odds_tracker", MODE_PRIVATE);
            // This counter is shared with askForNotifications, which uses it to tell "never asked"
            // from "asked before".
            p.edit().putInt("notif_asked", p.getInt("notif_asked", 0) + 1).apply();
            // The request code is not checked in onRequestPermissionsResult; the gate rereads the
            // live permission state instead.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
        }
        BigMoveNotifier.ensureChannel(this);
        AppInfo.init(this);
        PushService.subscribe();   // push alerts to this device

        // Runs before polling starts; data that arrives before the page is ready is cached and
        // replayed by ready().
        loadScreens();   // load the web UI

        // market data drives the web UI and the alarm (fires immediately, then every 2s).
        poller.scheduleAtFixedRate(this::fetchData, 0, 2, TimeUnit.SECONDS);

        // watch /status: when the UI version changes, reload the web UI.
        statusWatcher = new StatusWatcher(this, BASE_URL + "/status");
        // Status pings go to onStatus, which may reload the page.
        statusWatcher.setStatusListener(this::onStatus);
        statusWatcher.start();
    }

    /**
     * Calls are dropped while the page is not ready; the payload caches cover that gap. The
     * window.OT guard makes the call a no-op if the page script is missing. code must be a single
     * JS expression.
     */
    private void js(String code) {
        if (pageReady && web != null)
            web.evaluateJavascript("window.OT&&" + code, null);
    }

    // the page failed to load (offline, DNS, server down) — show the loading screen with a
    // connecting message and retry after a pause.
    private void pageFailed() {
        // Makes js() drop calls and makes back close the activity until the page reports ready
        // again.
        pageReady = false;
        // Cancels a fade-out started by ready(); otherwise its end action would hide the loading
        // screen again.
        loading.animate().cancel();
        loading.setVisibility(View.VISIBLE);
        loading.setAlpha(1f);
        loadingText.setText("Connecting to live markets…");
        // Removing first means a main-frame error and an HTTP error for the same load schedule
        // only one retry.
        ui.removeCallbacks(retryLoad);
        ui.postDelayed(retryLoad, 4000);   // retry after a 4s breather
    }

    // load the web UI from the same site the data comes from, unless it's already up.
    private void loadScreens() {
        // Does nothing while the page is ready, so onStatus must clear pageReady before calling
        // this to force a reload.
        if (!pageReady && web != null) {
            web.loadUrl(APP_URL);
            // the ready bridge is the normal dismissal, but a silent hang
            // (page never reports) must still leave the user with a retry screen.
            ui.removeCallbacks(readyCheck);
            ui.postDelayed(readyCheck, 10000);
        }
    }

    // a status ping arrived (from StatusWatcher). Pass it to the page and reload the
    // web UI if its version moved.
    private void onStatus(String json) {
        // Cached even before the page is ready, so ready() can replay it.
        lastStatusJson = json;
        // The raw JSON text is spliced in as a JS expression.
        js("OT.status(" + json + ")");
        try {
            // If the ping is not a JSON object, the reload check is skipped; the page has already
            // been sent the raw text.
            String v = new JSONObject(json).optString("ui", "");
            // reload only on a real version change and never within 10s of the last reload.
            // Empty version => no reload.
            long now = System.currentTimeMillis();
            // Requiring pageReady means no reload starts while a load is still in flight.
            // lastReloadAt starts at 0, so the first reload is never throttled.
            if (pageReady && !v.isEmpty() && !v.equals(pageVersion) && now - lastReloadAt > 10000) {
                lastReloadAt = now;
                pageReady = false;          // markets hide until the new page is ready
                loadScreens();          // reload the web UI — shows the loading screen
            }
        } catch (Exception ignored) {}
    }

    // ----- spinning logo loading screen (shown until the page reports ready)
    private View buildLoading() {
        final LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Ui.BG);
        box.setClickable(true);                 // swallow taps until the markets page is up
        final ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        box.addView(logo, new LinearLayout.LayoutParams(dp(110), dp(60)));
        Ui.spin3d(logo, 2400);
        TextView brand = Ui.text(this, "ODDS TRACKER", 20, Ui.GOLD, Ui.HEAVY);
        brand.setLetterSpacing(0.12f);
        brand.setPadding(0, dp(18), 0, 0);
        box.addView(brand, Ui.wrap());
        Ui.goldText(brand);
        loadingText = Ui.text(this, "Loading…", 13, Ui.MUTED, Ui.REGULAR);
        loadingText.setPadding(0, dp(10), 0, 0);
        box.addView(loadingText, Ui.wrap());
        return box;
    }

    /**
     * Rechecked on every resume because the user may have changed notification settings while
     * away.
     */
    @Override protected void onResume() { super.onResume(); checkNotificationGate(); if (web != null) web.onResume(); }
    @Override protected void onPause()  { super.onPause(); if (web != null) web.onPause(); }
    @Override public void onRequestPermissionsResult(int r, String[] p, int[] g) {
        super.onRequestPermissionsResult(r, p, g); checkNotificationGate();
    }

    private boolean notificationsOn() {
        // Below API 33 there is no runtime permission; only the app-level notification switch
        // counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return false;
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    // native full-screen gate (not the WebView), shown while notifications are off, so its
    // button works even if the markets page failed to load.
    private void checkNotificationGate() {
        // Added to the content frame above root, so the gate covers both the WebView and the
        // loading screen.
        ViewGroup content = findViewById(android.R.id.content);
        if (notificationsOn()) {
            if (notifGate != null) content.removeView(notifGate);
            notifGate = null;
            return;
        }
        // At most one gate exists at a time.
        if (notifGate != null) return;
        notifGate = buildNotificationGate();
        content.addView(notifGate, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // tiny pop-in on the card so the gate doesn't land flat
        Ui.popIn(notifGate.findViewWithTag("gateCard"), 0);
    }

    // full-screen onboarding: spinning logo, bold copy and one gold button on a glowing card.
    private View buildNotificationGate() {
        final FrameLayout gate = new FrameLayout(this);
        gate.setBackgroundColor(Ui.BG);
        // Clickable so touches never reach the views underneath.
        gate.setClickable(true);
        gate.setFocusable(true);

        final LinearLayout card = new LinearLayout(this);
        // checkNotificationGate finds the card by this tag for the pop-in animation.
        card.setTag("gateCard");
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(24), dp(30), dp(24), dp(26));
        card.setBackground(Ui.tinted(this, 24, Ui.GOLD));
        Ui.glow(card, 14, Ui.GOLD);

        final ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        card.addView(logo, new LinearLayout.LayoutParams(dp(110), dp(60)));
        Ui.spin3d(logo, 2400);

        final TextView title = Ui.text(this, "TURN ON\nNOTIFICATIONS", 24, Ui.GOLD, Ui.HEAVY);
        title.setGravity(Gravity.CENTER);
        title.setLetterSpacing(0.10f);
        title.setPadding(0, dp(18), 0, 0);
        card.addView(title);

        final TextView sub = Ui.text(this,
                "Live odds and race alerts need notifications.\nOdds show as soon as they're on.", 14, Ui.MUTED, Ui.REGULAR);
        sub.setGravity(Gravity.CENTER);
        sub.setLineSpacing(0f, 1.30f);
        sub.setPadding(0, dp(12), 0, dp(22));
        card.addView(sub);

        final TextView btn = Ui.text(this, "Turn on notifications", 16, 0xFF0A0F1A, Ui.HEAVY);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(22), dp(16), dp(22), dp(16));
        btn.setBackground(Ui.goldButton(this, 50));
        Ui.pressTilt(btn);       // subtle press feedback
        btn.setOnClickListener(v -> askForNotifications());
        card.addView(btn, Ui.fill(this, 0, 0, 0, 0));

        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        lp.setMargins(dp(22), 0, dp(22), 0);
        gate.addView(card, lp);
        return gate;
    }

    // request the permission while the system will still show the prompt, otherwise
    // open the app's notification settings.
    private void askForNotifications() {
        SharedPreferences p = getSharedPreferences("odds_tracker", MODE_PRIVATE);
        int asked = p.getInt("notif_asked", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after the system stops showing the prompt. The asked counter tells those two cases
            // apart: asked == 0 still prompts, while a later false goes to settings.
            if (asked == 0 || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                p.edit().putInt("notif_asked", asked + 1).apply();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
                return;
            }
        }
        Intent i;
        // Per-app notification settings exist from API 26; older devices get the app details
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        }
        try { startActivity(i); } catch (Exception ignored) {}
    }

    private int dp(float v) { return Ui.dp(this, v); }

    // ---------------- data fetch -> web UI (+ alarm evaluation)
    private void fetchData() {
        HttpURLConnection conn = null;
        try {
            // The timestamp query makes each URL unique, so no cache answers the poll.
            conn = (HttpURLConnection) new URL(DATA_URL + "?t=" + System.currentTimeMillis()).openConnection();
            // Each 5s timeout is longer than the 2s period; a slow fetch delays later polls rather
            // than overlapping them.
            conn.setConnectTimeout(5000); conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("ngrok-skip-browser-warning", "1");
            conn.setRequestProperty("User-Agent", "OddsTrackerApp/1.0 (Android)");
            conn.setRequestProperty("Accept", "application/json");
            // device/app fields as request headers
            AppInfo.addHeaders(conn);

            int code = conn.getResponseCode();
            // On a non-200 reply lastData and the alarm state stay as they were.
            if (code != 200) { offline("Server busy (" + code + ") · retrying…"); return; }

            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line; while ((line = br.readLine()) != null) sb.append(line);
            }
            String body = sb.toString().trim();
            // the /data response must be a JSON object; an empty or HTML body is never
            // rendered as data.
            if (body.isEmpty() || body.startsWith("<")) {
                offline("Reconnecting to live feed…");
                return;
            }
            // A JSON array or invalid text throws here and is reported as offline; lastData only
            // changes after a successful parse.
            lastData = new JSONObject(body);   // cache for header/course/countdown lookups
            // Runs on the poller thread, the only thread that reads lastData and the alarm maps.
            checkBigMoves();    // alarm for this snapshot
            // publish the last good JSON on the main thread and feed the web UI
            ui.post(() -> {
                lastDataJson = body;
                // Offline is cleared only by good data, so ready() replays offline only if the
                // latest fetch failed.
                lastOffline  = null;   // data is good again
                js("OT.data(" + body + ")");
            });
        } catch (Exception e) {
            offline("Reconnecting to live feed…");
        } finally {
            // Runs on the early returns as well.
            if (conn != null) conn.disconnect();
        }
    }

    // report a feed problem to the page; remembered so it can be replayed on ready.
    private void offline(String msg) {
        // quote() turns the message into a valid JS string literal.
        ui.post(() -> { lastOffline = msg; js("OT.offline(" + JSONObject.quote(msg) + ")"); });
    }

    // ---------------- big-move alarm

    // header for a raceKey, from the last data payload
    private String headerFor(String raceKey) {
        JSONObject r = lastData.optJSONObject(raceKey);
        // A missing race gives "", which has no countdown and so gets no alert.
        return r == null ? "" : r.optString("header", "");
    }

    // friendly course name for notification copy
    private String friendlyNameFor(String raceKey) {
        JSONObject r = lastData.optJSONObject(raceKey);
        String f = r == null ? "" : r.optString("courseName", "");
        return f.isEmpty() ? raceKey : f;
    }

    // course name from a header: the text after '>' up to the first bullet
    private String extractCourse(String header) {
        // Example: "X > Course • 2m" gives "Course". With no '>' the result is empty and the race
        // is skipped. A bullet at index 0 is not cut.
        if (header == null) return "";
        int gt = header.indexOf('>');
        if (gt < 0) return "";
        String after = header.substring(gt + 1).trim();
        int bullet = after.indexOf('•');
        if (bullet > 0) after = after.substring(0, bullet);
        return after.trim();
    }

    // seconds in the leading "Xh Ym Zs" countdown of a header, or Long.MAX_VALUE if none
    private long secondsRemaining(String header) {
        // The countdown must start the header. "1h 5m 30s" gives 3600 + 300 + 30 = 3930. "4m 10s"
        // gives 250, which passes the 240s floor; "3m 59s" gives 239, which does not.
        Matcher m = COUNTDOWN_PATTERN.matcher(header == null ? "" : header);
        if (!m.find()) return Long.MAX_VALUE;
        String h = m.group(1), mi = m.group(2), s = m.group(3);
        if (h == null && mi == null && s == null) return Long.MAX_VALUE;
        long total = 0;
        try {
            if (h  != null) total += Long.parseLong(h) * 3600L;
            if (mi != null) total += Long.parseLong(mi) * 60L;
            if (s  != null) total += Long.parseLong(s);
            // A digit run too long for a long makes parseLong throw, and the result is treated as
            // no countdown.
            return total;
        } catch (Exception e) { return Long.MAX_VALUE; }
    }

    // scan all races: record every price, and fire once when a runner now under 30 drops ≥50%
    private void checkBigMoves() {
        long now = System.currentTimeMillis();
        Iterator<String> keys = lastData.keys();
        while (keys.hasNext()) {
            String raceKey = keys.next();
            if (raceKey.equals("GLOBAL_MOVERS")) continue;
            String header = headerFor(raceKey);
            // Locale.ROOT keeps the case mapping independent of the device language.
            if (header.toUpperCase(Locale.ROOT).contains("SUSPENDED")) continue;
            long remaining = secondsRemaining(header);
            // Skipped races record no prices, so a race that becomes eligible again is compared
            // against the last price seen while it was eligible.
            if (remaining == Long.MAX_VALUE)                 continue;  // no countdown = no push
            if (remaining < ALERT_MIN_SECONDS_TO_POST)       continue;
            String course = extractCourse(header);
            if (course.isEmpty()) continue;

            JSONObject race = lastData.optJSONObject(raceKey);
            JSONArray rows = race == null ? null : race.optJSONArray("runners");
            if (rows == null) continue;

            for (int i = 0; i < rows.length(); i++) {
                try {
                    JSONObject r = rows.getJSONObject(i);
                    String id = r.optString("id", "");
                    // A missing odds field reads as 0, and the runner is skipped.
                    double odds = r.optDouble("odds", 0);
                    if (id.isEmpty() || odds <= 0) continue;
                    String moveKey = raceKey + "||" + id;
                    Double prev = previousOdds.get(moveKey);
                    // The first sighting only records the price. The under-30 test uses the new
                    // price.
                    if (prev != null && prev > 0 && odds < 30) {
                        // Example: a price going from 10 to 5 is a 50% drop and alerts; 10 to 5.5
                        // is 45% and does not.
                        double dropPct = ((prev - odds) / prev) * 100.0;
                        Long last = raceLastAlert.get(raceKey);
                        boolean raceQuiet   = last == null ||  (now - last)      >= ALERT_RACE_COOLDOWN_MS;
                        boolean globalQuiet = (now - lastAlertAt) >= ALERT_GLOBAL_GAP_MS;
                        // A move blocked by a cooldown is not retried later, because the new price
                        // becomes the baseline below.
                        if (dropPct >= 50 && !notifiedKeys.contains(moveKey) && raceQuiet && globalQuiet) {
                            String friendlyName = friendlyNameFor(raceKey);
                            // The name is read here, on the poller thread, and the notification
                            // is sent on the main thread.
                            ui.post(() -> BigMoveNotifier.send(this, id, course, friendlyName, prev, odds, dropPct));
                            notifiedKeys.add(moveKey);
                            raceLastAlert.put(raceKey, now);
                            lastAlertAt = now;
                        }
                    }
                    // Recorded whether or not an alert fired.
                    previousOdds.put(moveKey, odds);
                } catch (Exception ignored) {}
            }
        }
    }

    // Called from the web UI. ready() marks the page up, cancels the pending retry and
    // watchdog, fades out the loading screen and replays the last payloads.
    private class Bridge {
        /**
         * Bridge methods are invoked off the main thread, so all state changes are posted to the
         * UI handler.
         */
        @JavascriptInterface public void ready(String version) {
            ui.post(() -> {
                pageReady = true;
                // A null version is stored as "", which matches the empty-version rule in
                // onStatus.
                pageVersion = version == null ? "" : version;
                ui.removeCallbacks(retryLoad);    // any queued retry is now moot
                ui.removeCallbacks(readyCheck);   // the normal dismissal path made it
                loading.animate().alpha(0f).setDuration(250).withEndAction(
                        () -> loading.setVisibility(View.GONE)).start();
                // replay the last good payloads — covers a data/status fetch that landed
                // before the page reported ready.
                if (lastStatusJson != null) js("OT.status(" + lastStatusJson + ")");
                // Offline is replayed last, so the page ends in the state of the latest fetch.
                if (lastDataJson   != null) js("OT.data(" + lastDataJson + ")");
                if (lastOffline    != null) js("OT.offline(" + JSONObject.quote(lastOffline) + ")");
            });
        }
        @JavascriptInterface public void openLive() {
            // Posted because activities must be started from the main thread here, not from the
            // bridge thread.
            ui.post(() -> startActivity(new Intent(MainActivity.this, LiveActivity.class)));
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Stops polling before the WebView is destroyed; shutdownNow also interrupts a fetch in
        // progress.
        poller.shutdownNow();
        ui.removeCallbacks(retryLoad);
        ui.removeCallbacks(readyCheck);
        if (statusWatcher != null) statusWatcher.stop();
        if (web != null) web.destroy();
    }
}
