/*
 * Shows a lock-screen answer/reject screen for one incoming call and hands the user's choice to
 * LiveRosaActivity. Each arriving intent goes through render, which does one of three things: it
 * closes the screen when the call id is missing, the call has expired or the call is marked
 * cancelled; it acts at once on a decision extra from a notification button; or it builds the
 * buttons and schedules a finish at expiry. A receiver registered in onCreate closes the screen
 * when a cancel broadcast names the current call, and onDestroy drops pending callbacks and that
 * receiver.
 */
package com.drarinia.liverosa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class IncomingCallActivity extends Activity {

    /**
     * Holds the expiry timeout posted by render; it is emptied before each render and in
     * onDestroy, so an old deadline never closes a newer call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set after registration so that onDestroy unregisters only a receiver that was registered.
     */
    private boolean registered;
    /**
     * Id and absolute expiry time (epoch millis) of the call on screen; render replaces both.
     */
    private String callId;
    private long expires;

    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancels for other calls are ignored, and callId can still be null before render has
            // read an intent.
            if (callId != null && callId.equals(intent.getStringExtra(IncomingCallService.CALL_ID))) {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the call screen out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // API 27 added activity methods for showing over the lock screen and waking the display;
        // older versions use window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        IntentFilter filter = new IntentFilter(IncomingCallService.CANCEL);
        // On API 33 and later a runtime receiver must declare its export state; not exported keeps
        // other apps from sending it the cancel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cancelReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cancelReceiver, filter);
        }
        registered = true;
        render(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification action can reach an existing instance, so the new intent is stored for
        // getIntent and the screen is rebuilt from it.
        setIntent(intent);
        render(intent);
    }

    private void render(Intent intent) {
        handler.removeCallbacksAndMessages(null);
        callId = intent.getStringExtra(IncomingCallService.CALL_ID);
        // A missing expiry reads as 0, which makes remaining negative and closes the screen.
        expires = intent.getLongExtra(IncomingCallService.EXPIRES, 0);
        long remaining = expires - System.currentTimeMillis();
        // Example: expires 30000 ms after now gives remaining 30000 and the screen stays; once the
        // clock passes expires, remaining is 0 or less and the screen closes.
        if (callId == null
                || remaining <= 0
                || IncomingCallService.isCancelled(this, callId)) {
            finish();
            return;
        }
        String decision = intent.getStringExtra(IncomingCallService.DECISION);
        // Intents from the notification's Answer or Reject actions carry a decision, so no UI is
        // built for them.
        if ("answer".equals(decision) || "reject".equals(decision)) {
            decide(decision);
            return;
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        // 24 dp in pixels: on a density-2.0 screen that is 48 px.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        TextView state = new TextView(this);
        state.setText("Incoming Live Rosa call");
        state.setGravity(Gravity.CENTER);

        TextView caller = new TextView(this);
        caller.setText(intent.getStringExtra(IncomingCallService.CALLER_NAME));
        caller.setTextSize(30);
        caller.setGravity(Gravity.CENTER);

        Button answer = new Button(this);
        answer.setText("Answer");
        answer.setOnClickListener(view -> decide("answer"));

        Button reject = new Button(this);
        reject.setText("Reject");
        reject.setOnClickListener(view -> decide("reject"));

        content.addView(state);
        content.addView(caller);
        content.addView(answer);
        content.addView(reject);
        setContentView(content);
        // Closes the screen at expiry if no button has been pressed by then.
        handler.postDelayed(this::finish, remaining);
    }

    /**
     * Removes the expiry alarm and the call notification whatever happens next, so no missed-call
     * alert follows a choice. The decision is forwarded only if the call is still unexpired, not
     * cancelled and the id is 32 lowercase hex characters; LiveRosaActivity is then brought
     * forward with CLEAR_TOP and SINGLE_TOP. The screen finishes in every case.
     */
    private void decide(String decision) {
        IncomingCallService.clearExpiry(this, callId);
        IncomingCallService.dismiss(this, callId);
        if (System.currentTimeMillis() < expires
                && !IncomingCallService.isCancelled(this, callId)
                && callId.matches("[a-f0-9]{32}")) {
            LiveRosaActivity.queueIncomingDecision(callId, decision, expires);
            startActivity(new Intent(this, LiveRosaActivity.class)
                    .addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (registered) {
            unregisterReceiver(cancelReceiver);
        }
        super.onDestroy();
    }
}
