package com.example.oddstracker;

import static org.junit.Assert.assertEquals;

import android.app.Notification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushServiceTest extends Harness {

    static RemoteMessage message(String id) {
        return new RemoteMessage.Builder("all").addData("id", id).addData("title", "Race off").addData("body", "Ascot 2:30").build();
    }

    // A pushed {id,title,body} shows once; a message without a numeric id shows nothing;
    // a new token subscribes again, here down the Firebase-unavailable path
    @Test public void pushShowsOnceByWatermark() {
        PushService s = Robolectric.setupService(PushService.class);
        s.onMessageReceived(message("7"));
        s.onMessageReceived(message("7"));
        s.onMessageReceived(message("eight"));
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Race off", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ascot 2:30", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        s.onNewToken("token");
    }
}
