/*
 * Keeps static state shared by all screens: the last banner shown with a weak reference to its
 * screen, and one interstitial helper made on first use. loadAds records a banner only when it was
 * actually shown, and resume and onActivityStopped forward to that banner. showInterstitial checks
 * the ad setting, then claims a round from ActivityTracker before it shows anything.
 */
package net.mivorio.dev459376.app637025;

import android.app.Activity;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Puts banners into the screens' ad containers and tells the banner shown last when its screen
 * stops and comes back, and shows an interstitial before a list screen opens an episode. With ads
 * off nothing is shown.
 */
public final class AdLoader {

    private static SlideAdBanner banner;
    /**
     * Weak, so the static field does not keep a closed screen alive; resume reads null once that
     * screen is gone.
     */
    private static WeakReference<Activity> bannerActivity = new WeakReference<>(null);
    private static InterstitialHelperBase interstitial;

    private AdLoader() {
    }

    /**
     * Puts a banner at the foot of the screen into container; it slides out after 20 seconds.
     */
    public static boolean loadAds(Activity activity, ViewGroup container) {
        return loadAds(activity, container, AdSettings.AdPlacement.BOTTOM);
    }

    /**
     * Puts a banner into container at the given AdSettings.AdPlacement. Returns true when one was
     * added.
     */
    public static boolean loadAds(Activity activity, ViewGroup container, int placement) {
        if (activity == null || !AdSettings.AdConfig.isEnabled(activity)) return false;
        SlideAdBanner shown = new HouseAdBanner();
        // A banner that fails to show leaves the earlier banner and its screen recorded.
        if (!shown.show(activity, container, placement)) return false;
        banner = shown;
        bannerActivity = new WeakReference<>(activity);
        return true;
    }

    /**
     * Called when a screen comes back: the banner shown last resumes if its screen is still there.
     */
    public static void resume() {
        Activity activity = bannerActivity.get();
        if (banner != null && activity != null && !activity.isFinishing()) banner.onActivityReady(activity);
    }

    /**
     * Called when a screen stops: its banner, if it shows the one shown last, pauses.
     */
    public static void onActivityStopped(Activity activity) {
        // Compared by identity, so stopping any other screen leaves the recorded banner running.
        if (banner != null && activity != null && activity == bannerActivity.get()) banner.onActivityPaused(activity);
    }

    /**
     * Runs action (an IntentStarter) around an interstitial, at the moment the interstitial's
     * state names; with no ad to show it runs at once, and with ads off it just runs. A tap while
     * an interstitial round of a showing screen is open does nothing. Returns true when an
     * interstitial was shown.
     */
    public static boolean showInterstitial(Activity activity, Runnable action) {
        if (!AdSettings.AdConfig.isEnabled(activity)) {
            action.run();
            return false;
        }
        // A refused round returns false without running action. With ads off the tracker is never
        // touched.
        if (!ActivityTracker.start(activity)) return false;
        // Made once and reused for every later round.
        if (interstitial == null) interstitial = new NoAdInterstitial();
        return interstitial.show(activity, action);
    }
}
