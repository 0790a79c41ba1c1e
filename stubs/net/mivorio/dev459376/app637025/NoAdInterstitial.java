package net.mivorio.dev459376.app637025;

import android.app.Activity;

/**
 * Stand-in for an ad network's interstitial: no ad network exists here, so it never has an ad to
 * show, and InterstitialHelperBase runs the caller's action at once. It never shows a paid network
 * ad.
 */
public class NoAdInterstitial extends InterstitialHelperBase {

    /**
     * A network's interstitial would run the action once it is dismissed or has failed.
     */
    @Override
    protected int getState() {
        return InterstitialState.ON_DISMISSED_OR_FAILED;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }
}
