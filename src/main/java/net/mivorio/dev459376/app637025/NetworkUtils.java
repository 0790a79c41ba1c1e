/*
 * Static checks that need no Context from the caller: each one gets the application by reflection
 * and falls back to no network, or to the setting's default, when there is none. Settings are
 * booleans read from the default shared preferences.
 */
package net.mivorio.dev459376.app637025;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * Connectivity and storage checks, and the download settings the screens' cache cleanup reads.
 * The callers pass no Context, so the running application is used.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * The running application, taken from the process's ActivityThread, or null outside an app.
     */
    static Context getContext() {
        // currentApplication is a static method, so invoke takes null as its target; any failure
        // of the reflection gives null instead of an exception.
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * True when a network connection is up.
     */
    public static boolean isAvailable() {
        Context context = getContext();
        // Each step of the chain tolerates null, so a missing context, service or active network
        // all give false.
        ConnectivityManager manager = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True when external storage is mounted for writing.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Setting CLEANUP_ENABLED, on unless set: cached entries keep their mark only while their file
     * is still on disk. Off, every cached mark is dropped on the next cleanup pass.
     */
    public static boolean isCleanupEnabled() {
        return getSetting("CLEANUP_ENABLED", true);
    }

    /**
     * Setting AUTO_DOWNLOAD, off unless set: entries still QUEUED are downloaded on the next cleanup
     * pass.
     */
    public static boolean isAutoDownloadEnabled() {
        return getSetting("AUTO_DOWNLOAD", false);
    }

    /**
     * Without a context the default is returned, so CLEANUP_ENABLED reads true and AUTO_DOWNLOAD
     * false.
     */
    private static boolean getSetting(final String key, final boolean defaultValue) {
        Context context = getContext();
        return context != null
                ? PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue)
                : defaultValue;
    }
}
