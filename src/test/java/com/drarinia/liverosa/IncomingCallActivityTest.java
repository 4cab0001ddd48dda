/*
 * Checks the incoming call screen against notifications posted through IncomingCallServiceTest's
 * helpers. Each test starts from one ringing call for "Ana", takes the intent that a tap or a
 * notification action would send, and launches IncomingCallActivity with it under Robolectric.
 * Results are read back through the activity's isFinishing, the views it laid out, the
 * notification texts, the scheduled alarms and the activity it started next. LiveRosaActivityTest
 * reuses open and view, and LiveRosaRun reuses view.
 */
package com.drarinia.liverosa;

import static com.drarinia.liverosa.IncomingCallServiceTest.CALL;
import static com.drarinia.liverosa.IncomingCallServiceTest.alarms;
import static com.drarinia.liverosa.IncomingCallServiceTest.app;
import static com.drarinia.liverosa.IncomingCallServiceTest.notifications;
import static com.drarinia.liverosa.IncomingCallServiceTest.pushCall;
import static com.drarinia.liverosa.IncomingCallServiceTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    private Notification call;

    /**
     * Permission is granted before the push because a call pushed without it posts nothing, and
     * then the getActiveNotifications()[0] read below would throw.
     */
    @Before
    public void ring() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        pushCall("Ana");
        call = notifications().getActiveNotifications()[0].getNotification();
    }

    /**
     * setup() runs create, start and resume. Tests then read isFinishing on the result to see
     * whether the screen closed itself during launch.
     */
    static Activity open(Intent intent) {
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    /** The first view on a screen whose text contains the given text, or null. */
    static View view(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches without regard to case and also on part of a text, so
        // "Answered" finds "Answered Live Rosa call".
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * pushCall sets expiry 60 seconds ahead. Idling the main looper for 61 seconds moves past it,
     * so the screen is expected to be open before the idle and finishing after it.
     */
    @Test
    public void showsCallerAndClosesAtExpiry() {
        Activity screen = open(shadowOf(call.contentIntent).getSavedIntent());
        for (String text : new String[] {"Incoming Live Rosa call", "Ana", "Answer", "Reject"}) {
            assertNotNull(view(screen, text));
        }
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closesAtOnceForBadCancelledOrExpiredCall() {
        Intent intent = shadowOf(call.contentIntent).getSavedIntent();
        Intent noId = new Intent(intent);
        noId.removeExtra("call");
        assertTrue(open(noId).isFinishing());
        // An expires value of the current time has already passed by the time the screen checks
        // it, so the screen must treat the call as over.
        assertTrue(open(new Intent(intent).putExtra("expires", System.currentTimeMillis())).isFinishing());
        IncomingCallServiceTest.push("type", "call-cancel", "call", CALL);
        assertTrue(open(intent).isFinishing());
    }

    /**
     * actions[0] is the reject action. Opening its intent must decide at once, with no buttons
     * laid out and with the notification and expiry alarm removed. The activity it starts next is
     * fed to LiveRosaActivity, which then shows the rejection queued for it.
     */
    @Test
    public void notificationActionDecidesWithoutButtons() {
        Activity screen = open(shadowOf(call.actions[0].actionIntent).getSavedIntent());
        assertTrue(screen.isFinishing());
        assertNull(view(screen, "Reject"));
        assertEquals("", texts());
        assertNull(alarms().peekNextScheduledAlarm());
        Activity home = Robolectric.buildActivity(
                LiveRosaActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertNotNull(view(home, "Rejected Live Rosa call"));
    }

    @Test
    public void malformedIdForwardsNothingButClearsNotification() {
        // The same notification is reposted under the tag "bad" so the test can see that an answer
        // carrying that id still removes it, while the real call's notification stays.
        notifications().notify("bad", 1, call);
        Activity screen = open(new Intent(shadowOf(call.actions[1].actionIntent).getSavedIntent())
                .putExtra("call", "bad"));
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(CALL + ":Ana:Incoming Live Rosa call;", texts());
    }
}
