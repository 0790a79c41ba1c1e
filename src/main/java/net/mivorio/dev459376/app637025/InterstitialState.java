/*
 * Int constants 0 to 3 that name the moments a caller's action can run, relative to an
 * interstitial being shown; the class holds nothing else.
 */
package net.mivorio.dev459376.app637025;

/**
 * When an InterstitialHelperBase runs its caller's action (the value of its getState()).
 */
public final class InterstitialState {

    /**
     * Before the interstitial is shown.
     */
    public static final int BEFORE_SHOW = 0;
    /**
     * Right after the interstitial has been shown.
     */
    public static final int AFTER_SHOW = 1;
    /**
     * When the shown interstitial is dismissed.
     */
    public static final int ON_DISMISSED = 2;
    /**
     * When the shown interstitial is dismissed or fails.
     */
    public static final int ON_DISMISSED_OR_FAILED = 3;

    /**
     * Private, so this holder of constants is never instantiated.
     */
    private InterstitialState() {
    }
}
