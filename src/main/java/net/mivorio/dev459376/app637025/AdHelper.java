package net.mivorio.dev459376.app637025;

/**
 * What a banner holds of the ad network it comes from. No ad network is named here, so it holds
 * nothing.
 */
public class AdHelper {
}
