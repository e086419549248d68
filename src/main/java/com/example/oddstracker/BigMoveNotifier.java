package com.example.oddstracker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;

/**
 * The app's notifications: big price moves from the alarm and pushes from the server or FCM,
 * all on one channel.
 */
final class BigMoveNotifier {
    private BigMoveNotifier() {}

    private static final String CHANNEL = "race_alerts";

    /** Creates the channel both kinds post to; Android 8 and later need it. */
    static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat.from(c).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Race alerts", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /** One alert for a big price move, e.g. "Runner at Ascot: 10.00 → 5.00 (-50%)". */
    static void send(Context c, String runner, String course, String friendlyName,
                     double from, double to, double dropPct) {
        // One id per runner and course, so a repeat replaces rather than stacks.
        sendPush(c, (course + "||" + runner).hashCode(), "Big move · " + friendlyName,
                String.format(Locale.ROOT, "%s at %s: %.2f → %.2f (-%.0f%%)", runner, course, from, to, dropPct));
    }

    /** One notification with this title and body; the push id is its notification id. */
    static void sendPush(Context c, int id, String title, String body) {
        NotificationManagerCompat.from(c).notify(id, new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build());
    }
}
