/*
 * The contract the screens and services use for per-episode cache state: one entry per uri, with a
 * getter and setter for each CacheItem field. Getters answer an unknown uri from an empty item, so
 * contains is how callers tell a stored entry from a default one.
 */
package net.mivorio.dev459376.app637025;

/**
 * Episode cache, keyed by the episode's uri: for each uri a CacheItem with the download path, the
 * cached flag, the status and the saved playback position ("progress", in milliseconds).
 * AudioCacheMap holds it in memory; AudioCacheService forwards to its current map and adds the
 * download, delete and file actions.
 */
public interface AudioCacheStore {

    /**
     * Told of every change of an item's status.
     */
    interface CacheListener {
        /**
         * file receives the uri that the status belongs to, as AudioCacheMap passes it.
         */
        void onStatusChanged(String file, CacheItem.CacheStatus status);
    }

    /**
     * Folder the downloads are written to.
     */
    String getCacheDirectory();

    /**
     * The uri's entry, or an empty item when the store has none.
     */
    CacheItem getItem(String uri);

    void setProgress(String uri, int progress);

    /**
     * Sets both values in one call, so an implementation can apply them under one lock.
     */
    void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status);

    void setPath(String uri, String path);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setCached(String uri, boolean cached);

    void setListener(CacheListener listener);

    /**
     * True when the store has an entry for the uri, cached or not.
     */
    boolean contains(String uri);

    boolean isCached(String uri);

    int getProgress(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    String getPath(String uri);

    /**
     * Name of the file a download of the uri is written to inside the cache directory.
     */
    String getFileName(String uri);

    /**
     * Full path for a download of the uri: getFileName inside getCacheDirectory.
     */
    String createPath(String uri);
}
