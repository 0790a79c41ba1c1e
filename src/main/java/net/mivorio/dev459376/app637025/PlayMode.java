/*
 * Lists the two ways an episode that is not yet cached is played; the enum holds no other state.
 */
package net.mivorio.dev459376.app637025;

/**
 * How an episode not yet in the cache is played: streamed from the network, or downloaded into the
 * cache first and played from there. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
