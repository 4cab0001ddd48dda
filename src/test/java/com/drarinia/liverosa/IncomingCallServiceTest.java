/*
 * Drives IncomingCallService with FCM-shaped intents and checks the notifications, expiry alarm
 * and call screens that result. The static helpers (CALL, app, notifications, alarms, push,
 * pushCall, texts) are also used by IncomingCallActivityTest, LiveRosaActivityTest and
 * LiveRosaRun, so changing them changes those runs too. texts() flattens every active notification
 * into one string, so a single equality checks both what is shown and that nothing else is. An
 * empty string means no notification is shown.
 */
package com.drarinia.liverosa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallServiceTest {

    /**
     * A call id the service accepts. Tests derive ids it must reject or treat as another call with
     * toUpperCase() and replace('0', '1').
     */
    static final String CALL = "0123456789abcdef0123456789abcdef";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    /** Delivers push data (key, value, key, value ...) as FCM does, with a fresh message id. */
    static void push(String... data) {
        // Every push gets a random google.message_id, since a message without one is expected to
        // post nothing.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", UUID.randomUUID().toString());
        // Strings are read as key, value pairs, so callers must pass an even count or data[i + 1]
        // throws.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // handleIntent is the Firebase SDK entry point, called directly here. The push is
        // therefore fully handled on the test thread before push() returns.
        Robolectric.setupService(IncomingCallService.class).handleIntent(intent);
    }

    static String inSeconds(int seconds) {
        // The 1000L makes the product long. inSeconds(60) yields now plus 60000 ms as a decimal
        // string, the form push data carries, and negative seconds give a time already past.
        return String.valueOf(System.currentTimeMillis() + seconds * 1000L);
    }

    /**
     * Every call uses CALL with a 60-second expiry, so a second pushCall replaces the first
     * notification rather than adding one, as callerNameDefaultsAndIsCut shows.
     */
    static void pushCall(String caller) {
        push("type", "call", "call", CALL, "caller", caller, "expires", inSeconds(60));
    }

    static String texts() {
        StringBuilder texts = new StringBuilder();
        // For example, one ringing call gives CALL + ":Ana:Incoming Live Rosa call;". Entries
        // follow the order getActiveNotifications returns.
        for (StatusBarNotification shown : notifications().getActiveNotifications()) {
            texts.append(shown.getTag()).append(':')
                    .append(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(':')
                    .append(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT))
                    .append(';');
        }
        return texts.toString();
    }

    /**
     * callPushIsDroppedWhenInvalid denies the permission partway through and calls this again to
     * restore it.
     */
    @Before
    public void grant() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void messagePushPostsAlertThatOpensLauncher() {
        push("type", "message");
        StatusBarNotification[] shown = notifications().getActiveNotifications();
        assertEquals(1, shown.length);
        assertTrue(shown[0].getTag().startsWith("message-"));
        assertEquals("New Live Rosa message",
                shown[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown[0].getNotification().contentIntent).getSavedIntent();
        assertEquals(LiveRosaActivity.class.getName(), open.getComponent().getClassName());

        // Without a message id nothing is posted.
        notifications().cancelAll();
        // push() always adds a message id, so this intent is built by hand.
        Robolectric.setupService(IncomingCallService.class).handleIntent(
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "message"));
        assertEquals("", texts());
    }

    @Test
    public void callPushPostsCallNotificationAndExpiryAlarm() {
        pushCall("Ana");
        Notification call = notifications().getActiveNotifications()[0].getNotification();
        assertEquals(CALL + ":Ana:Incoming Live Rosa call;", texts());
        assertEquals(Notification.CATEGORY_CALL, call.category);
        assertEquals("incoming_calls", call.getChannelId());
        assertEquals(Notification.CallStyle.class.getName(),
                call.extras.getString(Notification.EXTRA_TEMPLATE));
        // CallStyle takes the reject intent first.
        assertEquals("reject",
                shadowOf(call.actions[0].actionIntent).getSavedIntent().getStringExtra("decision"));
        assertEquals("answer",
                shadowOf(call.actions[1].actionIntent).getSavedIntent().getStringExtra("decision"));
        Intent open = shadowOf(call.contentIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(CALL, open.getStringExtra("call"));
        assertEquals("Ana", open.getStringExtra("caller"));
        assertTrue(open.getLongExtra("expires", 0) > System.currentTimeMillis());

        // The expiry alarm uses elapsed time and wakes the device. Its operation targets the
        // CallExpiry receiver, which expiryAlarmPostsMissedCallUnlessCancelled fires by hand.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(IncomingCallService.CallExpiry.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void callPushIsDroppedWhenInvalid() {
        // Each of these pushes fails one check in turn: an uppercase id, no expires, a non-numeric
        // expires, an expiry one second past, and an expiry 121 seconds ahead. Since 60 seconds is
        // accepted elsewhere, the upper bound lies between the two.
        push("type", "call", "call", CALL.toUpperCase(), "expires", inSeconds(60));
        push("type", "call", "call", CALL);
        push("type", "call", "call", CALL, "expires", "soon");
        push("type", "call", "call", CALL, "expires", inSeconds(-1));
        push("type", "call", "call", CALL, "expires", inSeconds(121));
        shadowOf(app()).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        pushCall("Ana");
        assertEquals("", texts());
        assertNull(alarms().peekNextScheduledAlarm());

        // A call whose cancel came first is never shown.
        grant();
        push("type", "call-cancel", "call", CALL);
        pushCall("Ana");
        assertEquals("", texts());
    }

    /**
     * An empty caller falls back to the title "Live Rosa", and a 70-character name is cut to 64.
     */
    @Test
    public void callerNameDefaultsAndIsCut() {
        pushCall("");
        assertEquals(CALL + ":Live Rosa:Incoming Live Rosa call;", texts());
        pushCall("x".repeat(70));
        assertEquals(CALL + ":" + "x".repeat(64) + ":Incoming Live Rosa call;", texts());
    }

    @Test
    public void cancelRemovesCallAndClosesItsScreen() {
        pushCall("Ana");
        Intent open = shadowOf(notifications().getActiveNotifications()[0]
                .getNotification().contentIntent).getSavedIntent();
        Activity screen = Robolectric.buildActivity(IncomingCallActivity.class, open).setup().get();
        // A second screen for a different id shows that a cancel closes only the screen of its own
        // call.
        Activity other = Robolectric.buildActivity(IncomingCallActivity.class,
                new Intent(open).putExtra("call", CALL.replace('0', '1'))).setup().get();

        // An uppercase id does not match CALL, so this cancel, even marked missed, must leave the
        // notification, the screen and the alarm as they were.
        push("type", "call-cancel", "call", CALL.toUpperCase(), "missed", "true");
        // Idling runs work the service posted to the main looper before the screens are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CALL + ":Ana:Incoming Live Rosa call;", texts());
        assertFalse(screen.isFinishing());
        assertNotNull(alarms().peekNextScheduledAlarm());

        push("type", "call-cancel", "call", CALL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", texts());
        assertNull(alarms().peekNextScheduledAlarm());
        assertTrue(screen.isFinishing());
        assertFalse(other.isFinishing());

        // With the call already gone, a cancel marked missed still posts a missed-call
        // notification tagged "missed-" plus the id, with the default title.
        push("type", "call-cancel", "call", CALL, "missed", "true");
        assertEquals("missed-" + CALL + ":Live Rosa:Missed Live Rosa call;", texts());
    }

    @Test
    public void expiryAlarmPostsMissedCallUnlessCancelled() throws Exception {
        pushCall("Ana");
        PendingIntent expiry = alarms().peekNextScheduledAlarm().operation;
        // Firing the alarm's own PendingIntent stands in for the alarm going off at expiry.
        expiry.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("missed-" + CALL + ":Live Rosa:Missed Live Rosa call;", texts());

        // Clearing the first missed-call notification lets the second check start from an empty
        // list.
        notifications().cancelAll();
        push("type", "call-cancel", "call", CALL);
        expiry.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", texts());
    }
}
