package com.example.oddstracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM message handler. Payload = {id, title, body}; each push id is shown at most
 * once, tracked by an ascending watermark.
 */
public class PushService extends FirebaseMessagingService {

    /**
     * One broadcast topic shared by every device.
     */
    static final String TOPIC = "all";

    /** Subscribes to the broadcast topic; any failure is ignored. */
    static void subscribe() {
        // getInstance can throw when Firebase is not initialised; that case is swallowed.
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC)
                    .addOnCompleteListener(t -> Log.i("OddsPush",
                            "topic '" + TOPIC + "': " +
                            (t.isSuccessful() ? "joined" : "failed " + t.getException())));
        } catch (Exception ignored) {
            // Firebase unavailable — nothing to subscribe
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        final int id;
        // A missing or non-numeric id throws and the message is dropped.
        try { id = Integer.parseInt(d.get("id")); }
        catch (Exception e) { return; }   // malformed payload → ignore
        Log.i("OddsPush", "Firebase alert #" + id + " received");
        // An id at or below the watermark is dropped: if 8 arrives before 7, then 7 is never
        // shown.
        if (!markShown(this, id)) return; // already shown
        // defaults so an alert with a valid id is never dropped for a missing field
        String title = d.get("title");
        String body  = d.get("body");
        BigMoveNotifier.sendPush(getApplicationContext(), id,
                title == null ? "Odds Tracker" : title,
                body  == null ? "" : body);
    }

    /**
     * A new token triggers a fresh topic subscription.
     */
    @Override
    public void onNewToken(String token) {
        // re-subscribe to the topic whenever the token changes
        subscribe();
    }

    /**
     * Returns true only for a push id above the stored watermark, and then
     * raises the watermark to that id.
     */
    static boolean markShown(Context c, int id) {
        // The class lock makes the read-compare-write step atomic within the process. apply()
        // updates the in-memory value at once, so the next call sees the new watermark.
        synchronized (PushService.class) {
            SharedPreferences p = c.getSharedPreferences("odds_tracker", MODE_PRIVATE);
            // The default of -1 lets id 0 through the first time; negative ids are always
            // rejected.
            int seen = p.getInt("push_seen", -1);
            if (id <= seen) return false;
            p.edit().putInt("push_seen", id).apply();
            return true;
        }
    }
}
