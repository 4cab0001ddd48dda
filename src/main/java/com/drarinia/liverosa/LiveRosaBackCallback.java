/*
 * Routes the back gesture on API 33 and later to the activity's onBackPressed, so LiveRosaActivity
 * keeps one back path; each register call adds a new callback at default priority.
 */
package com.drarinia.liverosa;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

final class LiveRosaBackCallback implements OnBackInvokedCallback {

    static void register(LiveRosaActivity activity) {
        activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                new LiveRosaBackCallback(activity));
    }

    private final LiveRosaActivity activity;

    private LiveRosaBackCallback(LiveRosaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.onBackPressed();
    }
}
