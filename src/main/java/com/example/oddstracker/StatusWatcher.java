package com.example.oddstracker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls the status URL every few seconds. It (1) drives a non-blocking
 * "technical issue" dialog, (2) shows an update prompt when a newer version is
 * announced, and (3) hands live info, predictions and the raw status to listeners.
 */
public class StatusWatcher {

    interface LiveListener { void onLive(boolean on, String title); }
    /** Delivers the server's prediction rows (empty when absent). */
    interface PredictionListener { void onPredictions(JSONArray predictions); }
    /** Delivers the raw status JSON. */
    interface StatusListener { void onStatus(String json); }

    private static final int CHECK_EVERY_SECONDS = 3;
    private static final int FAILS_BEFORE_POPUP = 3;
    private static final String DEFAULT_MESSAGE =
            "We are facing technical issue. Please wait, we will be back shortly.";

    private final Activity activity;
    private final String statusUrl;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private ScheduledExecutorService poller;
    private Dialog dialog;
    private Dialog updateDialog;   // kept so the prompt isn't recreated every tick
    private String skippedVersion; // a non-forced version the user dismissed ("Later")

    private LiveListener liveListener;
    private PredictionListener predictionListener;
    private StatusListener statusListener;

    private int consecutiveFails = 0;

    public StatusWatcher(Activity activity, String statusUrl) {
        this.activity = activity;
        this.statusUrl = statusUrl;
    }

    public void setLiveListener(LiveListener listener) { this.liveListener = listener; }
    public void setPredictionListener(PredictionListener listener) { this.predictionListener = listener; }
    public void setStatusListener(StatusListener listener) { this.statusListener = listener; }

    public void start() {
        if (poller != null) return;
        poller = Executors.newSingleThreadScheduledExecutor();
        poller.scheduleWithFixedDelay(this::check, 1, CHECK_EVERY_SECONDS, TimeUnit.SECONDS);
    }

    public void stop() {
        if (poller != null) poller.shutdownNow();
        poller = null;
        ui.post(() -> {
            hide();
            if (updateDialog != null && updateDialog.isShowing()) updateDialog.dismiss();
            updateDialog = null;
        });
    }

    private void check() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(statusUrl + "?t=" + System.currentTimeMillis()).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            // The ngrok header skips the tunnel's browser-warning interstitial
            // (which otherwise returns an HTML page).
            c.setRequestProperty("ngrok-skip-browser-warning", "1");
            c.setRequestProperty("User-Agent", "OddsTrackerApp/1.0 (Android)");
            c.setRequestProperty("Accept", "application/json");
            AppInfo.addHeaders(c);
            // Tell the server which push we've already shown.
            int seenNow = pushSeen();
            if (seenNow >= 0) c.setRequestProperty("X-Push-Seen", String.valueOf(seenNow));

            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());

            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            String body = sb.toString().trim();
            if (body.isEmpty() || body.startsWith("<")) throw new IOException("Not JSON"); // got an HTML page

            JSONObject status = new JSONObject(body);
            consecutiveFails = 0;

            // "update" is optional; when omitted there is no prompt.
            JSONObject update = status.optJSONObject("update");
            ui.post(() -> handleUpdate(update));

            // Live info -> listener.
            JSONObject live = status.optJSONObject("live");
            if (liveListener != null) {
                boolean on = live != null && live.optBoolean("on", false);
                String title = live == null ? "" : live.optString("title", "");
                ui.post(() -> liveListener.onLive(on, title));
            }

            // Raw status JSON -> listener.
            if (statusListener != null) {
                final String json = status.toString();
                ui.post(() -> statusListener.onStatus(json));
            }

            // Prediction rows + push: new pushes get an Android notification once
            // (de-duplicated by id).
            if (predictionListener != null) {
                JSONArray preds = status.optJSONArray("predictions");
                final JSONArray show = preds == null ? new JSONArray() : preds;
                ui.post(() -> predictionListener.onPredictions(show));
            }
            handlePushes(status.optJSONObject("push"));

            // Server status -> the technical-issue dialog.
            if (status.optBoolean("ok", true)) {
                ui.post(this::hide);
            } else {
                String msg = status.optString("message", "");
                show(msg.isEmpty() ? DEFAULT_MESSAGE : msg);
            }
        } catch (Exception e) {
            consecutiveFails++;
            if (consecutiveFails >= FAILS_BEFORE_POPUP) show(DEFAULT_MESSAGE);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private int pushSeen() {
        return activity.getSharedPreferences("odds_tracker", Activity.MODE_PRIVATE)
                .getInt("push_seen", -1);
    }

    /** Only notify for push items newer than what we've seen.
     *  - Nothing stored yet (seen<0): don't replay old history - just align to the
     *    server's latest.
     *  - Otherwise: notify every item with id>seen once, de-duplicated by
     *    PushService.markShown.
     */
    private void handlePushes(JSONObject push) {
        if (push == null) return;
        int latest = push.optInt("latest", 0);
        // Stale-record guard: a stored last-seen above the server's latest would
        // skip every future push, so store latest in its place.
        int seen = pushSeen();
        if (seen > latest) {
            seen = latest;
            activity.getSharedPreferences("odds_tracker", Activity.MODE_PRIVATE)
                    .edit().putInt("push_seen", latest).apply();
        }
        if (seen < 0) {
            // nothing seen yet: align to latest, don't replay
            if (latest != pushSeen()) {
                activity.getSharedPreferences("odds_tracker", Activity.MODE_PRIVATE)
                        .edit().putInt("push_seen", latest).apply();
            }
            return;
        }

        JSONArray items = push.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null || it.optInt("id") <= seen) continue;
            if (PushService.markShown(activity, it.optInt("id"))) {
                BigMoveNotifier.sendPush(activity.getApplicationContext(),
                        it.optInt("id"),
                        it.optString("title", "Odds Tracker"),
                        it.optString("body", ""));
            }
        }
    }

    private void show(String message) {
        ui.post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (dialog != null && dialog.isShowing()) {
                // Already on screen -> just update the text in place.
                TextView m = Ui.messageOf(dialog);
                if (m != null && !message.contentEquals(m.getText())) m.setText(message);
                return;
            }
            dialog = Ui.card(activity, "⚠", Ui.AMBER, "Technical Issue",
                    message, null, false);   // non-blocking: no OK, dismissed when server recovers
            dialog.show();
        });
    }

    private void hide() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }

    /**
     * Update prompt, shown when "update" carries a newer latest_version.
     * "Download update" opens the link; "Later" is offered for non-forced
     * updates (and skips that version); a forced update is one-button.
     */
    private void handleUpdate(JSONObject update) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        String latest = update == null ? "" : update.optString("latest_version", "");
        if (latest.isEmpty() || !AppInfo.isNewer(latest, AppInfo.version())) {
            // Caught up (or no newer version) -> remove any prompt we were showing.
            if (updateDialog != null && updateDialog.isShowing()) updateDialog.dismiss();
            updateDialog = null;
            return;
        }
        boolean force = update.optBoolean("force", true);
        if (!force && latest.equals(skippedVersion)) return;       // user chose "Later"
        if (updateDialog != null && updateDialog.isShowing()) return;  // already shown; don't recreate

        final String url = update.optString("url", "");
        String msg = update.optString("message", "A new version of Odds Tracker is available.")
                + "\n\nYour version: " + AppInfo.version() + "   →   New: " + latest;

        updateDialog = Ui.card(activity, "⬆", Ui.GOLD, "Update available",
                msg,
                "Download update",
                !force,      // non-forced -> dismissable (Later); forced -> not
                () -> openLink(url),
                force ? null : "Later", () -> skippedVersion = latest);
        updateDialog.show();
    }

    private void openLink(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) { }
    }
}
