/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a saved playlist
 * file and keeps it only if it is fresh enough. EXPAND builds a new playlist from four
 * string-array resources on top of the current one. SAVE writes the current playlist to a file.
 * Results go out through the static currentPlaylist and through broadcasts that carry a filename,
 * playlist id or status name. Each status change is also stored in private SharedPreferences, so
 * the static status helpers can report progress without a reference to the service. CANCEL is
 * caught in onStartCommand and sets flags that the worker checks after each step.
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

public class Podcast25137_PlaylistManager extends IntentService {
    /**
     * Last status set by setStatus. It is volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Loader for the current load or save, replaced on each call. It is kept in a field so that
     * onDestroy and CANCEL can signal it from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Expander created by the most recent EXPAND. It stays set afterwards, so later LOAD intents
     * in the same instance also check whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent in onStartCommand. Nothing in this class resets it, so it stays set
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Playlist shared with other components through getCurrentPlaylist and setCurrentPlaylist.
     * LOAD and EXPAND write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Podcast25137_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Podcast25137_PlaylistManager");
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * Returns a playlist only when the load completes, is not cancelled and is not stale.
     * Otherwise it returns null and sets status to STALE, NOT_FOUND or ERROR_LOADING. A load that
     * is cancelled leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long nMaxStaleAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the data's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Check age of data
                    long ageOfData = now - playlistLoader.timestamp;

                    // With the default one-day limit of 86,400,000 ms, an age of 90,000,000 ms is
                    // stale. A negative age, meaning a timestamp later than now, is also stale. A
                    // limit of zero or less turns the check off.
                    boolean isStale = nMaxStaleAgeMillisecs > 0L && (ageOfData < 0L || ageOfData > nMaxStaleAgeMillisecs);

                    if(!isStale) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                }
                else if(!playlistLoader.isCancelled()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * On success it sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A
     * null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and
     * an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);

            // Storing the saving loader in the shared field lets onDestroy see it. onDestroy
            // leaves it running while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if(playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistManagerStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * The STATUS extra is read from the field when the intent is built, so callers set the status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * commit writes synchronously, so a loadStatus call from another component right after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored. A stored name is turned back into a constant
     * with valueOf, so it must match a PlaylistManagerStatus name.
     */
    static PlaylistManagerStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null) {
            if(settings.contains("STATUS")) {
                status = PlaylistManagerStatus.valueOf(settings.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
            }
        }

        return status;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = loadStatus(contextWrapper);

        return (status == PlaylistManagerStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = loadStatus(contextWrapper);

        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean loadingOrExpanding = false;

        PlaylistManagerStatus status = loadStatus(contextWrapper);

        if(status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING) {
            loadingOrExpanding = true;
        }

        return loadingOrExpanding;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // cancel loader if busy, unless saving
        if(status != PlaylistManagerStatus.SAVING) {
            if(playlistLoader != null) {
                if(playlistLoader.isStarted() || playlistLoader.isRunning()) {
                    // This only sets a mode on the loader; the loader itself must notice it and
                    // stop.
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
            }
        }

        // cancel expander if expanding
        if(playlistExpander != null) {
            if(playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return; // Nothing we can do

        final String action = intent.getAction();

        if ("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistManagerStatus.LOADING);

            String filename = intent.getStringExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME");
            // The maximum age defaults to one day when the extra is absent. Passing zero or less
            // skips the staleness check in loadPlaylist.
            long maxStaleAgeMillisecs = intent.getLongExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            if(filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxStaleAgeMillisecs);

                // If cancelled, then exit.
                if(cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // A cancelled load is reported as an ERROR broadcast with CANCELLED_LOADING,
                    // not as PLAYLIST_NOT_LOADED.
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                }
                else if(playlist != null) {
                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is updated before the broadcast is sent, so receivers
                        // read the new playlist. The status stays FRESH, as loadPlaylist set it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, so
                    // receivers can tell an outdated file from a missing or unreadable one.
                    broadcastIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            }
            else {
                // Reached when the filename extra is null or empty.
                setStatus(PlaylistManagerStatus.ERROR_LOADING);

                broadcastError(filename, null);
            }
        }
        else if ("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);

            // Takes a local copy of the static, so a concurrent setCurrentPlaylist does not change
            // which playlist is expanded.
            Playlist playlist = currentPlaylist;

            if(playlist != null) {
                // The id is captured before the local playlist is replaced by the expanded result
                // or by null, so error broadcasts can still name it.
                String playlistId = playlist.id;

                // Each resource id defaults to 0 when its extra is absent, and getStringArray
                // throws Resources.NotFoundException for an id it cannot resolve.
                int fileResId = intent.getIntExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILES_RES_ID", 0);
                int titleResId = intent.getIntExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descResId = intent.getIntExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typeResId = intent.getIntExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME");
                // A null filename makes the condition true, so the flag is still read.
                // savePlaylist later turns a null filename into ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                // Checks for cancellation before any expansion work starts. The return skips the
                // rest of the handler.
                if(cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlist.id);

                    return;
                }
                else if(playlist != null) {
                    Resources resources = getResources();

                    if(resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if(playlistExpander != null) {
                            // The four arrays are passed to expand together. The new playlist also
                            // gets the description, image URL, author and link of the current one,
                            // and build replaces the local playlist with the result.
                            String[] files = resources.getStringArray(fileResId);
                            String[] titles = resources.getStringArray(titleResId);
                            String[] descriptions = resources.getStringArray(descResId);
                            String[] types = resources.getStringArray(typeResId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.author = playlist.author;
                            playlistExpander.link = playlist.link;
                            playlist = playlistExpander.expand(files, titles, descriptions, types).build();
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                }

                // If cancelled, then exit.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                }
                else if(playlist != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);

                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is updated before PLAYLIST_EXPANDED is sent with the new
                        // playlist's id.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    if(saveAfterExpanding) {
                        // The save runs on the same worker thread, so the stored status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            }
            else {
                // EXPAND needs a current playlist; without one there is no id to report.
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);

                broadcastError(null, null);
            }

        }
        else if ("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is stored before the filename is read. savePlaylist sets it again when its
            // inputs are valid.
            setStatus(PlaylistManagerStatus.SAVING);

            String filename = intent.getStringExtra("net.mivorio.dev459376.app637025.PlaylistManager.extra.FILENAME");

            savePlaylist(currentPlaylist, filename);
        }
        else if ("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.action.CANCEL".equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();

            if("net.mivorio.dev459376.app637025.Podcast25137.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so CANCEL
                // takes effect while onHandleIntent is still busy with an earlier intent.
                cancelled = true;

                if(playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }

                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which again signals any loader or
                // expander that is still running.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is passed on to IntentService and queued for
        // onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
