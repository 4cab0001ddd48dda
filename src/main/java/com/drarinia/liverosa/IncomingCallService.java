/*
 * Handles push messages for chat messages, calls and call cancels, and posts the matching
 * notifications. A "message" push posts a generic activity alert. A "call" push that is not
 * already cancelled and expires within two minutes posts a call notification whose full-screen,
 * answer and reject intents all open IncomingCallActivity, and it sets an alarm that fires
 * CallExpiry at expiry. A "call-cancel" push stores the id in shared preferences, removes the
 * alarm and the notification, and broadcasts CANCEL to close an open call screen; only the last
 * cancelled id is remembered.
 */
package com.drarinia.liverosa;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.SystemClock;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class IncomingCallService extends FirebaseMessagingService {

    /**
     * Every notification uses this id, so the tag (a call id or an alert id) is what keeps them
     * apart.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String ACTIVITY_CHANNEL = "rosa_activity";
    /**
     * Action and extra keys shared with IncomingCallActivity; the call, caller and expires keys
     * are also read from the push data.
     */
    static final String CANCEL = "com.drarinia.liverosa.CALL_CANCELED";
    static final String CALL_ID = "call";
    static final String CALLER_NAME = "caller";
    static final String EXPIRES = "expires";
    static final String DECISION = "decision";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String type = message.getData().get("type");

        if ("message".equals(type)) {
            String messageId = message.getMessageId();
            // The message id forms the alert tag, so each message gets its own notification; a
            // push without one posts nothing.
            if (messageId == null) {
                return;
            }
            postActivityAlert(this, "message-" + messageId, "New Live Rosa message");
            return;
        }

        String callId = message.getData().get(CALL_ID);
        // Call ids must be 32 lowercase hex characters, and any other id is dropped, cancels
        // included.
        if (callId == null || !callId.matches("[a-f0-9]{32}")) {
            return;
        }

        if ("call-cancel".equals(type)) {
            // apply writes in the background, and the stored id overwrites any earlier cancelled
            // call.
            getSharedPreferences("incoming_call", MODE_PRIVATE)
                    .edit()
                    .putString("cancelled", callId)
                    .apply();
            clearExpiry(this, callId);
            dismiss(this, callId);
            // A cancel marked missed leaves a missed-call alert tagged by the call id, the same
            // tag CallExpiry uses, so the two never stack.
            if ("true".equals(message.getData().get("missed"))) {
                postActivityAlert(this, "missed-" + callId, "Missed Live Rosa call");
            }
            // Limited to this package, so only this app's receivers get the cancel.
            sendBroadcast(new Intent(CANCEL)
                    .setPackage(getPackageName())
                    .putExtra(CALL_ID, callId));
            return;
        }

        // A call whose cancel arrived first is never shown.
        if (!"call".equals(type) || isCancelled(this, callId)) {
            return;
        }

        long expires;
        try {
            // parseLong also throws NumberFormatException on null, so a missing expiry drops the
            // push.
            expires = Long.parseLong(message.getData().get(EXPIRES));
        } catch (NumberFormatException invalid) {
            return;
        }
        long remaining = expires - System.currentTimeMillis();
        // Only calls expiring within 120 s are shown: expires 45000 ms ahead gives remaining 45000
        // and passes, while 300000 ms ahead, or a time already past, is dropped.
        if (remaining <= 0 || remaining > 120_000) {
            return;
        }
        // Without notification permission on API 33 and later, nothing is posted and no expiry
        // alarm is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(
                        android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        String caller = message.getData().get(CALLER_NAME);
        if (caller == null || caller.isEmpty()) {
            caller = "Live Rosa";
        }
        // Caller names are cut to at most 64 characters.
        caller = caller.substring(0, Math.min(caller.length(), 64));

        LiveRosaActivity.configureNotificationChannels(this);
        NotificationManager manager = getSystemService(NotificationManager.class);

        // The per-call action makes intents for different calls unequal, so FLAG_UPDATE_CURRENT
        // with request code 0 does not overwrite another call's pending intent.
        Intent incomingIntent = new Intent(this, IncomingCallActivity.class)
                .setAction("com.drarinia.liverosa.INCOMING." + callId)
                .putExtra(CALL_ID, callId)
                .putExtra(CALLER_NAME, caller)
                .putExtra(EXPIRES, expires);
        PendingIntent fullScreen = PendingIntent.getActivity(
                this, 0, incomingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Before API 26 there are no channels, so priority, sound and vibration are set on the
        // notification itself.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "incoming_calls")
                : new Notification.Builder(this).setPriority(Notification.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        builder.setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(caller)
                .setContentText("Incoming Live Rosa call")
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(fullScreen);

        // Each button copies the full-screen intent and adds its decision and a decision-specific
        // action, with request codes 1 and 2, so each gets its own PendingIntent.
        PendingIntent answer = callAction(this, incomingIntent, callId, "answer", 1);
        PendingIntent reject = callAction(this, incomingIntent, callId, "reject", 2);
        // The system call style on API 31 and later takes the decline intent before the answer
        // intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(Notification.CallStyle.forIncomingCall(
                    new Person.Builder().setName(caller).build(), reject, answer));
        } else {
            builder.addAction(new Notification.Action.Builder(
                            Icon.createWithResource(this, android.R.drawable.sym_action_call),
                            "Answer", answer).build())
                    .addAction(new Notification.Action.Builder(
                            Icon.createWithResource(
                                    this,
                                    android.R.drawable.ic_menu_close_clear_cancel),
                            "Reject", reject).build());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification removes itself at expiry; the alarm below adds the missed-call
            // alert.
            builder.setTimeoutAfter(remaining);
        }
        // From API 34 a full-screen intent needs a grant; without it the notification still posts
        // but does not take over the screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || manager.canUseFullScreenIntent()) {
            builder.setFullScreenIntent(fullScreen, true);
        }
        // Tagged with the call id, so dismiss cancels exactly this call's notification.
        manager.notify(callId, NOTIFICATION_ID, builder.build());

        AlarmManager alarms = getSystemService(AlarmManager.class);
        // The alarm uses elapsed time, so a change to the wall clock after posting does not move
        // it, and it may fire during Doze.
        alarms.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + remaining,
                expiryIntent(this, callId));
    }

    /**
     * Builds the same intent each time, so the PendingIntent made by clearExpiry matches the one
     * the alarm was set with; the per-call action keeps calls apart.
     */
    private static PendingIntent expiryIntent(Context context, String callId) {
        return PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, CallExpiry.class)
                        .setAction("com.drarinia.liverosa.EXPIRY." + callId)
                        .putExtra(CALL_ID, callId),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A null id is ignored, since IncomingCallActivity passes whatever id it last read.
     */
    static void clearExpiry(Context context, String callId) {
        if (callId != null) {
            context.getSystemService(AlarmManager.class)
                    .cancel(expiryIntent(context, callId));
        }
    }

    /**
     * Posts a short "Live Rosa" notification tagged by id, so an alert with a repeated id replaces
     * the earlier one. It is skipped without notification permission on API 33 and later. Creating
     * the channel on every call does not reset the importance of a channel that already exists.
     */
    private static void postActivityAlert(
            Context context, String id, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(
                        android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    ACTIVITY_CHANNEL, "Messages and missed calls", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
        }
        // Tapping any alert brings LiveRosaActivity forward instead of stacking a new copy.
        PendingIntent open = PendingIntent.getActivity(
                context,
                0,
                new Intent(context, LiveRosaActivity.class)
                        .setFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, ACTIVITY_CHANNEL)
                : new Notification.Builder(context).setDefaults(Notification.DEFAULT_SOUND);
        builder.setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("Live Rosa")
                .setContentText(text)
                .setNumber(1)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(open);
        manager.notify(id, NOTIFICATION_ID, builder.build());
    }

    private static PendingIntent callAction(
            Context context, Intent incomingIntent, String callId, String decision, int requestCode) {
        return PendingIntent.getActivity(
                context,
                requestCode,
                new Intent(incomingIntent)
                        .setAction("com.drarinia.liverosa.INCOMING." + callId + "." + decision)
                        .putExtra(DECISION, decision),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void dismiss(Context context, String callId) {
        context.getSystemService(NotificationManager.class)
                .cancel(callId, NOTIFICATION_ID);
    }

    /**
     * Only the most recently cancelled id matches; callId is dereferenced, so every caller checks
     * it for null first.
     */
    static boolean isCancelled(Context context, String callId) {
        return callId.equals(context.getSharedPreferences("incoming_call", MODE_PRIVATE)
                .getString("cancelled", ""));
    }

    /**
     * Alarm receiver fired at expiry: unless the call was cancelled, it removes the call
     * notification and posts a missed-call alert. Answering or rejecting removes this alarm first
     * through clearExpiry.
     */
    public static final class CallExpiry extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String callId = intent.getStringExtra(CALL_ID);
            if (callId != null && !isCancelled(context, callId)) {
                dismiss(context, callId);
                postActivityAlert(context, "missed-" + callId, "Missed Live Rosa call");
            }
        }
    }
}
