/*
 * The launcher. It creates the notification channels, asks for notification permission on API 33
 * and later, and shows the help guide with a status line and a Return button. IncomingCallActivity
 * queues the user's answer or reject here and brings this screen forward; onResume takes that
 * decision once and shows it while the call is unexpired. The Return button, the back key and the
 * API 33 back gesture all end in Activity's own onBackPressed.
 */
package com.drarinia.liverosa;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class LiveRosaActivity extends Activity {

    /**
     * The one pending decision, kept in static fields rather than an intent extra, since other
     * apps can start this exported activity; a later decision replaces an earlier one.
     */
    private static String pendingDecision;
    private static long pendingExpires;

    private TextView status;

    static void queueIncomingDecision(String callId, String decision, long expires) {
        pendingDecision = decision;
        pendingExpires = expires;
    }

    /**
     * Creates the channel that IncomingCallService posts call notifications on; creating it again
     * does not reset a channel that already exists.
     */
    static void configureNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "incoming_calls", "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build());
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        configureNotificationChannels(this);
        // Without notification permission IncomingCallService posts nothing, so it is asked for
        // at launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LiveRosaBackCallback.register(this);
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(R.string.help_title);
        title.setTextSize(24);

        TextView guide = new TextView(this);
        guide.setText(R.string.help_guide);

        status = new TextView(this);

        Button back = new Button(this);
        back.setText(R.string.help_return);
        back.setOnClickListener(view -> onBackPressed());

        content.addView(title);
        content.addView(guide);
        content.addView(status);
        content.addView(back);
        setContentView(content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String decision = pendingDecision;
        long expires = pendingExpires;
        pendingDecision = null;
        // An expired decision is dropped unseen.
        if (decision != null && System.currentTimeMillis() < expires) {
            status.setText("answer".equals(decision)
                    ? "Answered Live Rosa call"
                    : "Rejected Live Rosa call");
        }
    }
}
