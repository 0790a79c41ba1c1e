/*
 * Holds the cache entries in a HashMap keyed by uri and guards them with the object's own monitor,
 * which the synchronized accessors, writeToParcel and AudioCacheSaver's synchronized block all
 * lock. Reads through getItem never add an entry, while every setter goes through entry, which
 * adds one on first use. Status changes pass through setStatus, the only place that calls the
 * listener; setCached and setProgressAndStatus route through it. File names and paths are computed
 * from the uri without touching the entries.
 */
package net.mivorio.dev459376.app637025;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory AudioCacheStore. It is Parcelable because it travels in intents: to
 * AudioCacheSaver, and back from AudioCacheLoader. The listener stays behind, so a map that
 * arrives in an intent has none.
 * <p>
 * The screens' cleanup tasks read it on worker threads while the main thread writes it, so every
 * access holds the map's lock.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * Shared empty map. Nothing is written to it: AudioCacheService puts a fresh map in its place.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Entries by uri. AudioCacheSaver reads them under the map's lock.
     */
    final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the uri's entry, made on first write. Callers hold the lock.
     */
    CacheItem entry(final String uri) {
        // Not synchronized itself. Its callers are the synchronized setters and the loaders that
        // fill a new map before it is shared.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Downloads go to the app's own Podcasts folder on external storage, or to its internal files
     * when no external storage is mounted.
     */
    @Override
    public String getCacheDirectory() {
        Context context = NetworkUtils.getContext();
        if (context == null) {
            return "";
        }
        // Neither branch creates the folder; only its path is returned.
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        if (folder == null) {
            folder = new File(context.getFilesDir(), Environment.DIRECTORY_PODCASTS);
        }
        return folder.getAbsolutePath();
    }

    @Override
    public synchronized CacheItem getItem(final String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets a fresh empty item that is not stored, so writing to that item
        // changes nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized void setProgress(final String uri, final int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public synchronized void setProgressAndStatus(final String uri, final int progress, final CacheItem.CacheStatus status) {
        // Progress is set first, then the status goes through setStatus so the listener hears it.
        // Both happen under one hold of the lock.
        entry(uri).progress = progress;
        setStatus(uri, status);
    }

    @Override
    public synchronized void setPath(final String uri, final String path) {
        entry(uri).path = path;
    }

    /**
     * The listener hears only real changes, so marking an item with the status it has already is
     * not broadcast again.
     */
    @Override
    public synchronized void setStatus(final String uri, final CacheItem.CacheStatus status) {
        CacheItem item = entry(uri);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                // The listener runs on the caller's thread while the lock is held. It sees the new
                // status, and any other thread waits until it returns.
                listener.onStatusChanged(uri, status);
            }
        }
    }

    /**
     * An entry that loses its copy, as when the screens' cleanup finds the file gone, is no longer
     * DOWNLOADED but READY, so it can be streamed or downloaded again.
     */
    @Override
    public synchronized void setCached(final String uri, final boolean cached) {
        CacheItem item = entry(uri);
        item.cached = cached;
        // For example, a DOWNLOADED entry set to cached false becomes READY and the listener hears
        // READY. An entry in any other status keeps that status.
        if (!cached && item.status == CacheItem.CacheStatus.DOWNLOADED) {
            setStatus(uri, CacheItem.CacheStatus.READY);
        }
    }

    @Override
    public synchronized void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized boolean contains(final String uri) {
        // True as soon as any setter has touched the uri, even if only its progress was saved.
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(final String uri) {
        return getItem(uri).cached;
    }

    @Override
    public synchronized int getProgress(final String uri) {
        return getItem(uri).progress;
    }

    @Override
    public synchronized CacheItem.CacheStatus getStatus(final String uri) {
        return getItem(uri).status;
    }

    @Override
    public synchronized String getPath(final String uri) {
        return getItem(uri).path;
    }

    /**
     * The name the uri's path ends in, after a hash of the whole uri, so two feeds' "episode.mp3"
     * files do not overwrite each other. For example, http://host/show/ep1.mp3 gives
     * "1a2b3c4d_ep1.mp3".
     */
    @Override
    public String getFileName(final String uri) {
        // The prefix is the hex form of String.hashCode, one to eight digits; a negative hash
        // prints as eight digits because toHexString reads it unsigned. URLUtil.guessFileName gets
        // no content disposition or type, so it works from the uri alone.
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    @Override
    public String createPath(final String uri) {
        // Computes the path only and records nothing in the map.
        return new File(getCacheDirectory(), getFileName(uri)).getAbsolutePath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(final Parcel out, final int flags) {
        // Writes the entry count, then for each entry the uri, path, cached as 1 or 0, status name
        // and progress. CREATOR reads them back in that order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.path);
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.entry(in.readString());
                item.path = in.readString();
                item.cached = in.readInt() != 0;
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
