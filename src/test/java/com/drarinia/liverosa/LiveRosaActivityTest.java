/*
 * Checks the launcher: channel and permission prompt at launch, the decision handed from the call
 * screen through LiveRosaActivity's static pending decision, the Return button, back key and back
 * gesture, and the app shortcut declared in the manifest metadata. Decisions reach the launcher
 * both through the call screen's buttons and through queueIncomingDecision called directly.
 */
package com.drarinia.liverosa;

import static com.drarinia.liverosa.IncomingCallActivityTest.view;
import static com.drarinia.liverosa.IncomingCallServiceTest.CALL;
import static com.drarinia.liverosa.IncomingCallServiceTest.alarms;
import static com.drarinia.liverosa.IncomingCallServiceTest.app;
import static com.drarinia.liverosa.IncomingCallServiceTest.notifications;
import static com.drarinia.liverosa.IncomingCallServiceTest.pushCall;
import static com.drarinia.liverosa.IncomingCallServiceTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewRootImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LiveRosaActivityTest {

    @Test
    public void launchCreatesChannelAsksPermissionAndShowsGuide() {
        // No permission is granted in this test, so onCreate is expected to request
        // POST_NOTIFICATIONS.
        Activity home = Robolectric.buildActivity(LiveRosaActivity.class).setup().get();
        assertEquals("Live Rosa", home.getTitle().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications().getNotificationChannel("incoming_calls").getImportance());
        assertArrayEquals(new String[] {android.Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(home).getLastRequestedPermission().requestedPermissions);
        assertNotNull(view(home, "Welcome to Live Rosa"));
        // The guide text is matched by a fragment, which view() finds inside the longer string.
        assertNotNull(view(home, "so allow notifications"));
    }

    @Test
    public void answerButtonBringsLauncherForwardWithDecision() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // The launcher is set up before the push and then paused and stopped, as when the call
        // screen covers it.
        ActivityController<LiveRosaActivity> home =
                Robolectric.buildActivity(LiveRosaActivity.class).setup();
        pushCall("Ana");
        home.pause().stop();
        Activity screen = IncomingCallActivityTest.open(shadowOf(
                notifications().getActiveNotifications()[0].getNotification().contentIntent)
                .getSavedIntent());
        view(screen, "Answer").performClick();
        assertTrue(screen.isFinishing());
        assertEquals("", texts());
        assertNull(alarms().peekNextScheduledAlarm());
        // newIntent, restart and resume mirror the launcher being brought forward. onResume takes
        // the decision queued by the Answer click.
        home.newIntent(shadowOf(screen).getNextStartedActivity()).restart().resume();
        assertNotNull(view(home.get(), "Answered Live Rosa call"));
    }

    @Test
    public void pendingDecisionIsTakenOnceAndDroppedWhenExpired() {
        // The decision expires 60 seconds ahead, so the first launch shows it. onResume clears it,
        // so the second launch shows nothing.
        LiveRosaActivity.queueIncomingDecision(CALL, "answer", System.currentTimeMillis() + 60_000);
        Activity home = Robolectric.buildActivity(LiveRosaActivity.class).setup().get();
        assertNotNull(view(home, "Answered Live Rosa call"));
        assertNull(view(Robolectric.buildActivity(LiveRosaActivity.class).setup().get(), "Answered"));

        // An expiry 1 ms in the past is dropped without being shown, even though it is still
        // pending.
        LiveRosaActivity.queueIncomingDecision(CALL, "reject", System.currentTimeMillis() - 1);
        assertNull(view(Robolectric.buildActivity(LiveRosaActivity.class).setup().get(), "Rejected"));
    }

    @Test
    public void returnButtonBackKeyAndGestureShareOnBackPressed() {
        // Turning on back-invoked callbacks lets onCreate's API 33 branch register
        // LiveRosaBackCallback on the window's dispatcher.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        Activity home = Robolectric.buildActivity(LiveRosaActivity.class).setup().get();
        view(home, "Return").performClick();
        assertTrue(home.isFinishing());

        // A fresh launcher is needed because the first one is already finishing.
        home = Robolectric.buildActivity(LiveRosaActivity.class).setup().get();
        ViewRootImpl root = home.getWindow().getDecorView().getViewRootImpl();
        assertTrue(root.getOnBackInvokedDispatcher().getTopCallback() instanceof LiveRosaBackCallback);
        // Focus is given to the window before the back key's down and up events are dispatched to
        // the view root.
        root.windowFocusChanged(true);
        long now = SystemClock.uptimeMillis();
        root.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        root.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void shortcutOpensNotificationSettings() throws Exception {
        PackageManager packages = app().getPackageManager();
        // GET_META_DATA is required for loadXmlMetaData to find the android.app.shortcuts resource
        // on the launcher entry.
        ActivityInfo launcher = packages.getActivityInfo(
                new ComponentName(app(), LiveRosaActivity.class), PackageManager.GET_META_DATA);
        XmlResourceParser xml = launcher.loadXmlMetaData(packages, "android.app.shortcuts");
        String android = "http://schemas.android.com/apk/res/android";
        // The parser advances one event at a time. getName() gives an element name only on tags,
        // so this stops at the first shortcut start tag.
        while (!"shortcut".equals(xml.getName())) {
            xml.next();
        }
        assertEquals(app().getString(R.string.notification_shortcut), app().getString(
                xml.getAttributeResourceValue(android, "shortcutShortLabel", 0)));
        // This continues from the shortcut tag, so it finds that shortcut's first intent element.
        while (!"intent".equals(xml.getName())) {
            xml.next();
        }
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS",
                xml.getAttributeValue(android, "action"));
    }
}
