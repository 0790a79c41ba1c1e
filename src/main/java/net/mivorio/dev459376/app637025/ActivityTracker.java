/*
 * Keeps the screen of the open interstitial round in one static weak reference. start refuses a
 * new round while that screen is alive and not finishing, and reset clears the reference.
 */
package net.mivorio.dev459376.app637025;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the screen an interstitial round was started from until the round's action has run,
 * so that a second tap during the round does not start a second one.
 */
public final class ActivityTracker {

    private static WeakReference<Activity> activity = new WeakReference<>(null);

    private ActivityTracker() {
    }

    /**
     * Starts a round for the screen. Returns false while another round is open for a screen that
     * is still showing; a round whose screen has closed counts as over.
     */
    static boolean start(final Activity screen) {
        // The reference is weak, so a screen that has been collected reads as null and counts as a
        // finished round. The same screen asking twice is refused.
        Activity open = activity.get();
        if (open != null && !open.isFinishing()) {
            return false;
        }
        activity = new WeakReference<>(screen);
        return true;
    }

    /**
     * Ends the round: its action has run, or the interstitial is gone.
     */
    public static void reset() {
        activity = new WeakReference<>(null);
    }
}
