/*
 * Runs a caller's action before or after something a subclass tries to show, or when it is
 * dismissed or fails, with the moment chosen by getState(). show stores the callback in
 * pendingAction, and runPendingAction clears it after running, so each callback runs at most once.
 * Separately, a single static receiver, added and removed through the static methods, stores the
 * CURRENT_ITEM of a Paused STATE_CHANGED broadcast in currentItem while waitingForItem is set.
 */
package net.mivorio.dev459376.app637025;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static boolean waitingForItem;
    static AudioItem currentItem;
    static Context appContext;
    static boolean pendingPause;

    private static AudioServiceReceiver receiver;
    boolean enabled = true;
    private Runnable pendingAction;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                String action = intent.getAction();
                if("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.STATE");
                    // valueOf needs the STATE extra to name a PlaybackState constant; states other
                    // than Paused are ignored.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        case Paused:
                            if(waitingForItem) {
                                currentItem = intent.getParcelableExtra("net.mivorio.dev459376.app637025.extra.CURRENT_ITEM");
                                waitingForItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }

    static void registerReceiver(Context context) {
        // At most one receiver exists at a time, and unregisterReceiver clears the field so it can
        // be registered again.
        if(receiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev459376.app637025.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if(receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch(IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            receiver = null;
        }
    }

    private void runPendingAction() {
        if(pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }
    protected abstract int getState();
    protected abstract boolean canShow(Activity activity);
    protected abstract boolean isReady();
    protected abstract boolean tryShow(Activity activity);
    protected void onActivityShown(Activity activity) { }

    protected final void onDismissed() {
        if((getState() == InterstitialState.ON_DISMISSED) || (getState() == InterstitialState.ON_DISMISSED_OR_FAILED)) {
            runPendingAction();
        }
        ActivityTracker.reset();
    }
    protected final void onFailed() {
        // With ON_DISMISSED, a failure leaves the action pending until the next show call replaces
        // it.
        if (getState() == InterstitialState.ON_DISMISSED_OR_FAILED) {
            runPendingAction();
        }
        ActivityTracker.reset();
    }
    public final boolean show(Activity activity, Runnable callback) {
        pendingAction = callback;
        // For BEFORE_SHOW the action runs and is cleared here, so the later check finds nothing to
        // run.
        if(getState() == InterstitialState.BEFORE_SHOW) {
            runPendingAction();
            ActivityTracker.reset();
        }
        boolean shown = tryShow(activity);
        // Run the action now if nothing was shown or it should not wait for the interstitial.
        if (!shown || (getState() == InterstitialState.AFTER_SHOW)) {
            runPendingAction();
            ActivityTracker.reset();
        }
        return shown;
    }
}
