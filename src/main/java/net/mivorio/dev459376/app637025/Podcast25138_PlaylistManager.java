/*
 * Runs playlist load, expand and save jobs on IntentService's worker thread, one intent at a time,
 * and reports each outcome by broadcast. LOAD reads a named playlist and rejects it if it is older
 * than a maximum age. EXPAND builds a full playlist from the current one plus four string-array
 * resources, and can then save it. SAVE writes the current playlist. Results go into the static
 * currentPlaylist, which later steps and other classes read, and each step records a status in
 * private shared preferences that other components poll through the static is* helpers. CANCEL is
 * acted on at once from onStartCommand, through volatile fields shared with the worker thread.
 */
package net.mivorio.dev459376.app637025;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service manages Playlist instances.
 */
public class Podcast25138_PlaylistManager extends IntentService {
    /**
     * Playlist from the last successful LOAD or EXPAND, or from setCurrentPlaylist; EXPAND and
     * SAVE read it. Being static, it outlives each service instance within the process.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the status that setStatus also persists; the broadcasts read this copy,
     * not the stored one.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * These fields are written on the main thread in onStartCommand and onDestroy and read on the
     * worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the running LOAD or SAVE, kept so that a cancel can reach it; each new job
     * replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Podcast25138_PlaylistManager() {
        super("Podcast25138_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when loading succeeded and the data is no older than
     * max_age_millis. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND
     * or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String name, final long max_age_millis) {
        Playlist playlist = null;
        boolean success = false;
        boolean timed_out = false;
        long age = -1L;
        long start_time;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so that age is measured from when loading began.
                start_time = System.currentTimeMillis();
                loader.load(this, name);
                // A cancel that throws nothing leaves the status as set by the caller.
                success = (!loader.isCancelled() && !loader.isFailed());
                age = start_time - loader.timestamp;
                // Example: with the default max age of 86,400,000 ms and a timestamp 90,000,000 ms
                // before start_time, age exceeds the limit and the result is STALE. A timestamp
                // after start_time gives a negative age, which also counts as timed out. A
                // max_age_millis of zero or less turns the check off.
                timed_out = (max_age_millis > 0L && (age < 0L || age > max_age_millis));
                if (success) {
                    if (!timed_out) {
                        // A Playlist object is built only from fresh data; stale data yields null.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                    }
                    else
                        setStatus(PlaylistManagerStatus.STALE);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf_ex) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets its own NOT_FOUND status.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException io_ex) {
                io_ex.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static so that other components can read the service's last status without binding to it;
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistManagerStatus readStatus(final ContextWrapper context_wrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs;

        prefs = context_wrapper.getSharedPreferences("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Sends the ERROR broadcast carrying the current status. Filename and playlist id are added
     * only when non-null, so receivers must allow for either to be missing.
     */
    private void broadcastError(final String name, final String playlist_id) {
        Intent intent;

        intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.STATUS", status.name());
        if (name != null)
            intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", name);
        if (playlist_id != null)
            intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist current_playlist) {
        Podcast25138_PlaylistManager.currentPlaylist = current_playlist;
    }

    /**
     * Writes the playlist under name and broadcasts PLAYLIST_SAVED. A null playlist, a null or
     * empty name, or an IOException each end in ERROR_SAVING and an ERROR broadcast carrying the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, final String name) {
        Intent intent;
        boolean success = false;

        if (playlist != null && name != null && !"".equals(name)) {
            setStatus(PlaylistManagerStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, name);
                    success = true;
                    setStatus(PlaylistManagerStatus.SAVED);
                    intent = new Intent();
                    intent.setAction("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", name);
                    sendBroadcast(intent);
                } catch (IOException io_ex) {
                    io_ex.printStackTrace();
                }
            }
        }
        // success is set only after save returns, so every skipped or failed save lands here.
        if (!success) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(name, null);
        }
    }

    private void setStatus(final PlaylistManagerStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor prefs_ed;

        this.status = status;
        prefs = getSharedPreferences("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            prefs_ed = prefs.edit();
            if (prefs_ed != null) {
                prefs_ed.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                prefs_ed.commit();
            }
        }
    }

    static boolean isExpanding(final ContextWrapper context_wrapper) {
        return readStatus(context_wrapper) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context_wrapper) {
        PlaylistManagerStatus status;

        status = readStatus(context_wrapper);
        // EXPANDING counts as loading.
        return (status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context_wrapper) {
        PlaylistManagerStatus status;

        status = readStatus(context_wrapper);
        // EXPANDING counts as saving too, so during an expand both isLoading and isSaving return
        // true.
        return (status == PlaylistManagerStatus.SAVING ||
                status == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone; otherwise a started or running load has
		// its cancel mode set to CANCEL.
		if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning()))
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(android.content.Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the name is checked, so pollers see it even for a
                // request that fails at once.
                setStatus(PlaylistManagerStatus.LOADING);
                final String name = intent.getStringExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME");
                // Max age defaults to one day when the intent gives none.
                final long max_age_millis = intent.getLongExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                Intent playlist_broadcast_intent;

                if (name != null && !"".equals(name)) {
                    playlist = loadPlaylist(name, max_age_millis);
                    // A cancel outranks any result: the flag from onStartCommand, a cancelled
                    // loader or a cancelled expander gives CANCELLED_LOADING even if a playlist
                    // was produced.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(name, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            playlist_broadcast_intent = new Intent();
                            playlist_broadcast_intent.setAction("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlist_broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            playlist_broadcast_intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", name);
                            sendBroadcast(playlist_broadcast_intent);
                        }
                    } else {
                        playlist_broadcast_intent = new Intent();
                        playlist_broadcast_intent.setAction("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlist_broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        playlist_broadcast_intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.STATUS", status.name());
                        playlist_broadcast_intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", name);
                        sendBroadcast(playlist_broadcast_intent);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(name, null);
                }
            } else if ("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Works from the playlist that is current when this intent is handled. Without
                // one, the request fails with ERROR_EXPANDING and no playlist id.
                final Playlist collapsed_playlist = currentPlaylist;
                String name = null;
                Playlist playlist = null;
                Resources res = null;
                String[] file_name_strings = null;
                String[] title_strings = null;
                String[] description_strings = null;
                String[] track_type_strings = null;
                Intent playlist_broadcast_intent;
                String playlist_id = null;
                int files_res_id = -1, titles_res_id = -1, descriptions_res_id = -1, track_type_id = -1;
                boolean save_after_expanding = false;

                if (collapsed_playlist != null) {
                    playlist_id = collapsed_playlist.id;
                    // Resource ids default to 0 when absent; each must name a string-array
                    // resource for getStringArray to return its strings.
                    files_res_id = intent.getIntExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILES_RES_ID", 0);
                    titles_res_id = intent.getIntExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptions_res_id = intent.getIntExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    track_type_id = intent.getIntExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    name = intent.getStringExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME");
                    // A null name passes the emptiness test, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    save_after_expanding = (!"".equals(name) &&
                            intent.getBooleanExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A cancel seen before the work starts ends the request with
                    // CANCELLED_EXPANDING and returns early.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsed_playlist.id);
                        return;
                    } else if (collapsed_playlist != null && (res = getResources()) != null &&
                            (expander = new Playlist.PlaylistExpander(collapsed_playlist.id, collapsed_playlist.title)) != null) {
                        // The arrays go to expand in the order file names, titles, descriptions,
                        // track types. The collapsed playlist's author, category, description and
                        // image URL are copied to the expander before expand runs.
                        file_name_strings = res.getStringArray(files_res_id);
                        title_strings = res.getStringArray(titles_res_id);
                        description_strings = res.getStringArray(descriptions_res_id);
                        track_type_strings = res.getStringArray(track_type_id);
                        expander.author = collapsed_playlist.author;
                        expander.category = collapsed_playlist.category;
                        expander.description = collapsed_playlist.description;
                        expander.imageUrl = collapsed_playlist.imageUrl;
                        playlist = expander.expand(file_name_strings, title_strings, description_strings, track_type_strings).build();
                    }

                    // A cancel that arrived during expand takes precedence over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist != null) {
                        // EXPANDED is stored and broadcast before any save, so a following save
                        // moves the status on to SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        if (playlist != null) {
                            playlist_broadcast_intent = new Intent();
                            playlist_broadcast_intent.setAction("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlist_broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlist_broadcast_intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(playlist_broadcast_intent);
                        }
                        if (save_after_expanding)
                            savePlaylist(playlist, name);
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
	}

    /**
     * IntentService calls onStartCommand on the main thread as each intent arrives, while
     * onHandleIntent takes queued intents one by one. CANCEL is therefore acted on here, so that
     * it reaches a job already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("net.mivorio.dev459376.app637025.Podcast25138.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                if (expander != null)
                    expander.cancel();
                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
