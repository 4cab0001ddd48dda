/*
 * The start command: mvn -q test -Dtest=LiveRosaRun [-Dpush=...] [-Dtap=Answer|Reject].
 * Robolectric stands in for the phone, this class for its user and for the push delivery: it
 * grants notification permission as the user does at the prompt, launches LiveRosaActivity,
 * hands each push of -Dpush to IncomingCallService through the Firebase SDK's handleIntent as FCM
 * delivers it, opens the last call notification as a tap would, presses -Dtap on the call screen
 * and saves the last screen as target/screen.png. It asserts nothing and is not a test.
 */
package com.drarinia.liverosa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveRosaRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<LiveRosaActivity> home =
                Robolectric.buildActivity(LiveRosaActivity.class).setup();
        Activity screen = home.get();
        print("Home screen", screen);

        Notification call = null;
        for (String push : System.getProperty("push", "").split(";")) {
            if (push.isBlank()) {
                continue;
            }
            ArrayList<String> data = new ArrayList<>();
            for (String pair : push.split(",")) {
                String[] keyValue = pair.split("=", 2);
                data.add(keyValue[0].trim());
                data.add(keyValue.length > 1 ? keyValue[1] : "");
            }
            IncomingCallServiceTest.push(data.toArray(new String[0]));
            System.out.println("Push " + push + " -> notifications shown:");
            call = null;
            for (var shown : IncomingCallServiceTest.notifications().getActiveNotifications()) {
                Notification notification = shown.getNotification();
                System.out.println("  [" + shown.getTag() + "] "
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (Notification.CATEGORY_CALL.equals(notification.category)) {
                    call = notification;
                }
            }
        }

        if (call != null) {
            Intent tapped = shadowOf(call.contentIntent).getSavedIntent();
            home.pause().stop();
            screen = Robolectric.buildActivity(IncomingCallActivity.class, tapped).setup().get();
            print("Call screen", screen);
            String tap = System.getProperty("tap");
            if (tap != null) {
                IncomingCallActivityTest.view(screen, tap).performClick();
                Intent next = shadowOf(screen).getNextStartedActivity();
                // LiveRosaActivity is brought forward with CLEAR_TOP and SINGLE_TOP.
                if (next != null) {
                    screen = home.newIntent(next).restart().resume().get();
                }
                print("After " + tap, screen);
            }
        }

        ShadowLooper.idleMainLooper();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(
                Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the last screen as target/screen.png");
    }

    private static void print(String heading, Activity screen) {
        System.out.println(heading + (screen.isFinishing() ? " (closed):" : ":"));
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView text && text.length() > 0) {
            System.out.println("  " + text.getText());
        } else if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
