/*
 * The stages of loading, expanding and saving a playlist, each with a running, finished and failed
 * value, cancel values for loading and expanding, and the outcomes of reading a stored playlist.
 * Renaming a constant makes valueOf fail on names already stored or sent.
 */
package net.mivorio.dev459376.app637025;

/**
 * What a playlist manager is doing or how its last request ended. The managers keep the name of
 * the current value in their shared preferences and send it in the STATUS extra of their
 * broadcasts, so screens read it back with valueOf.
 */
public enum PlaylistManagerStatus {
    /**
     * Nothing has been stored yet.
     */
    UNKNOWN,
    LOADING,
    /**
     * The stored playlist was read and is within the maximum age.
     */
    FRESH,
    /**
     * The stored playlist was read but is older than the maximum age, so it was not used.
     */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
