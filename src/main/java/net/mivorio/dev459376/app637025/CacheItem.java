/*
 * A mutable record with public fields, plus the status enum whose ordinals pick the labels out of
 * a string array.
 */
package net.mivorio.dev459376.app637025;

import android.content.Context;

/**
 * One episode's entry in an AudioCacheStore: the file its download goes to, whether a downloaded
 * copy is in the cache, its status and the saved playback position. The screens read the fields
 * directly; the store writes them.
 */
public class CacheItem {

    /**
     * Where an episode stands in the cache and in playback. The constant's name travels in the
     * STATUS extra of STATUS_CHANGE broadcasts, and receivers turn it back with valueOf.
     */
    public enum CacheStatus {
        /**
         * NONE has ordinal 0, so the first item of cache_status_labels is its label.
         */
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED;

        /**
         * The status as the screens show it (R.array.cache_status_labels, in step with the
         * constants); "" for NONE.
         */
        public String getLabel(final Context context) {
            // The lookup goes by ordinal, so adding or reordering constants needs the same change
            // in the array, or the wrong label shows or the index is out of range.
            return context.getResources().getStringArray(R.array.cache_status_labels)[ordinal()];
        }
    }

    /**
     * Path of the downloaded file, "" until a download is queued.
     */
    public String path = "";
    /**
     * True while a downloaded copy is kept at path. It is cleared when the file is deleted or found
     * missing.
     */
    public boolean cached;
    /**
     * A new entry, including one from empty(), starts here until the store sets another status.
     */
    public CacheStatus status = CacheStatus.NONE;
    /**
     * Saved playback position in milliseconds, 0 when playback starts from the beginning.
     */
    public int progress;

    /**
     * A new entry that is in no store: NONE, not cached, no path, position 0.
     */
    public static CacheItem empty() {
        // Each call builds a new object, so two empty entries never share fields.
        return new CacheItem();
    }
}
