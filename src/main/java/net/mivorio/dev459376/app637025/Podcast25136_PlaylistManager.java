/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. Progress is held in a status field and mirrored
 * into shared preferences, so other components can poll it through the static readStatus,
 * isLoading, isSaving and isExpanding helpers. A successful load or expand replaces a static
 * current playlist, which later EXPAND and SAVE requests read. Cancellation arrives through
 * onStartCommand on the main thread, which sets a volatile flag and signals the active loader or
 * expander; the worker checks both after each long step.
 */
package net.mivorio.dev459376.app637025;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25136_PlaylistManager extends IntentService {



    /**
     * The loader or saver in progress, replaced on the worker thread by loadPlaylist and
     * savePlaylist; volatile because onStartCommand and onDestroy read it on the main thread to
     * cancel it.
     */
    private volatile Playlist.PlaylistLoader storeOrLoad;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and checked by LOAD after loading and by
     * EXPAND before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Latest step reached; setStatus keeps the preferences copy in step, and error and not-loaded
     * broadcasts send its name as the STATUS extra.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with code calling
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Podcast25136_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Podcast25136_PlaylistManager");

    }

    /**
     * Returns null unless the file loads and is fresh enough. Status ends as FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING. A cancelled load leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.storeOrLoad = new Playlist.PlaylistLoader();
        if (storeOrLoad != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load.
                // With the default maxAgeMillis of 86,400,000 and a stored timestamp two hours
                // earlier, diffMilliSecs is 7,200,000 and the playlist is FRESH; a timestamp later
                // than now gives a negative difference and STALE.
                long now = System.currentTimeMillis();
                storeOrLoad.load(this, filename);
                if (!storeOrLoad.isCancelled() && !storeOrLoad.isFailed()) {
                    long diffMilliSecs = now - storeOrLoad.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off, so any loaded file
                    // counts as fresh.
                    if (maxAgeMillis <= 0 ||
                            (diffMilliSecs >= 0 && diffMilliSecs <= maxAgeMillis)) {
                        playlist = storeOrLoad.createPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                } else if (!storeOrLoad.isCancelled()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Tries to read status from the app's shared preferences.
     * Returns PlaylistManagerStatus.UNKNOWN if not found.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        // The preferences name and the STATUS key must match those in setStatus, or pollers read
        // UNKNOWN.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistManagerStatus constant.
            status = PlaylistManagerStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends the current status, so callers set the error status first; filename and playlist ID
     * extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(
                "net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.broadcast.ERROR");
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(
                "net.mivorio.dev459376.app637025.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            playlistErrorIntent.putExtra(
                    "net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            playlistErrorIntent.putExtra(
                    "net.mivorio.dev459376.app637025.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(playlistErrorIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader running, so an ongoing write
            // is not cancelled.
            setStatus(PlaylistManagerStatus.SAVING);
            storeOrLoad = new Playlist.PlaylistLoader(playlist);
            if (storeOrLoad != null) {
                try {
                    storeOrLoad.save(this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);

                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(
                            "net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(
                            "net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(playlistSavedIntent);
                    // Returning here skips the error path below; an IOException from save falls
                    // through to it instead.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null); 
    }

    private void setStatus(PlaylistManagerStatus status) {
        // The field is set before the preferences write, so broadcasts sent on this thread see the
        // new status even if the write fails.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on to the next step.
                editor.commit();
            }
        }
    }


    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Tries to read status from the app's shared preferences.
     *
     * @return TRUE if the status is LOADING or EXPANDING, FALSE otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return (status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Tries to read status from the app's shared preferences.
     * Return TRUE if the status is SAVING or EXPANDING,
     * FALSE otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return (status == PlaylistManagerStatus.SAVING ||
                status == PlaylistManagerStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save is never interrupted here; a load is cancelled only if its loader has started or
        // is running.
        if (status != PlaylistManagerStatus.SAVING) {
            if (storeOrLoad != null && (storeOrLoad.isStarted() || storeOrLoad.isRunning())) {
                storeOrLoad.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        // Cancels an expansion that is still running, so a destroyed service does not keep
        // building a playlist.
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy(); 
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.action.LOAD".equals(
                    action)) {
                // LOADING is stored before the filename is checked, so pollers see activity even
                // for a request that then fails.
                setStatus(PlaylistManagerStatus.LOADING);
                String filename =
                        intent.getStringExtra(
                                "net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME");
                // Without the extra, a saved playlist older than one day is treated as stale.
                long maxAgeMillis =
                        intent.getLongExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancellation seen after the load overrides whatever status loadPlaylist set
                // and reports CANCELLED_LOADING through the error broadcast.
                if (cancelled || 
                        (storeOrLoad != null && storeOrLoad.isCancelled()) ||
                         (expander != null && expander.isCancelled() )) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(
                                "net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist get the one just loaded.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(
                                "net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without being cancelled, so the
                    // STATUS extra is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(
                            "net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(
                            "net.mivorio.dev459376.app637025.PlaylistManager.extra.STATUS",
                            status.name());
                    playlistNotLoadedIntent.putExtra(
                            "net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(playlistNotLoadedIntent);
                }
            } else if ("net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.action.EXPAND".equals(
                    action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on the current playlist; without one it ends in ERROR_EXPANDING
                // with neither filename nor ID.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each of the four resource IDs should name a string array; any of them
                    // defaults to 0 when its extra is missing.
                    int filesResId =
                            intent.getIntExtra(
                                    "net.mivorio.dev459376.app637025.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    int titlesResId =
                            intent.getIntExtra(
                                    "net.mivorio.dev459376.app637025.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    int descriptionsResId =
                            intent.getIntExtra(
                                    "net.mivorio.dev459376.app637025.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int trackTypesResId =
                            intent.getIntExtra(
                                    "net.mivorio.dev459376.app637025.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    String filename =
                            intent.getStringExtra(
                                    "net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a null filename does not: with the
                    // flag set, null reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "net.mivorio.dev459376.app637025.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the current playlist's ID and title, plus its
                            // author, link, description and image URL below; expand takes the four
                            // arrays and build returns a new Playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expanderInner = expander;
                                expanderInner.author = playlist.author;
                                expanderInner.link = playlist.link;
                                expanderInner.description = playlist.description;
                                expanderInner.imageUrl = playlist.imageUrl;
                                expandedPlaylist =
                                        expander.
                                                expand(filesArray, titlesArray, descriptionsArray,
                                                        trackTypesArray).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId); 
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(
                                    "net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist through getCurrentPlaylist.
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(
                                    "net.mivorio.dev459376.app637025.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }

                        // The save runs after the EXPANDED broadcast; savePlaylist then moves the
                        // status to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when resources were missing or build returned null without
                        // cancellation; the error broadcast carries the original playlist's ID.
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId); 
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.action.SAVE".equals(
                    action)) {
                // A null current playlist or missing filename makes savePlaylist report
                // ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(currentPlaylist,
                                intent.
                                        getStringExtra(
                                                "net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.action.CANCEL".equals(
                    action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
        // instead of waiting behind the request it is meant to stop.
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev459376.app637025.Podcast25136.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storeOrLoad != null) {
                    storeOrLoad.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;                
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still started or running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
