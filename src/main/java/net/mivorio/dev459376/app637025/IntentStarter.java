/*
 * Defers opening a screen: it keeps an activity and an intent and, when run, starts the intent
 * from that activity only if the activity is not finishing, so a late run after the screen closed
 * does nothing.
 */
package net.mivorio.dev459376.app637025;

import android.app.Activity;
import android.content.Intent;

/**
 * The action a list screen hands to the interstitial: opening a screen with an intent, run when
 * the interstitial lets it (AdLoader.showInterstitial).
 */
public class IntentStarter implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public IntentStarter(final Activity activity, final Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * Starts the intent from the activity, unless the activity has been closed meanwhile.
     */
    @Override
    public void run() {
        if (!activity.isFinishing()) {
            activity.startActivity(intent);
        }
    }
}
