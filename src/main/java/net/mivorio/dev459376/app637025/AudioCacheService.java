/*
 * Tracks audio downloads per uri (status, progress, local path, cached flag) in a replaceable
 * store and forwards each store call to it, returning neutral values once the store has been
 * dropped. Work runs in other services started by intent: downloads and cancellation go to
 * FileDownloader, saves go to AudioCacheSaver with the whole map attached, and loads go to
 * AudioCacheLoader. Their results come back as broadcasts to three inner receivers, registered in
 * onCreate and unregistered in onDestroy, which update the store and rebroadcast under this
 * service's own AudioCache actions. Switching cache files is sequenced: the current file is saved
 * first, and the requested file waits in pendingFile until the saver replies. Status changes from
 * the store are rebroadcast and also passed to an optional outside listener.
 */
package net.mivorio.dev459376.app637025;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Name of the file the current map was loaded from, set only when a LOADED reply is accepted.
     * While it is empty, requestFile loads directly without saving first, and onDestroy's save is
     * skipped because saveCache ignores empty names.
     */
    private String cacheFile = "";
    /**
     * Names of the save or load currently running. They stop a second job for the same file from
     * starting, and the receivers ignore replies whose FILENAME does not match. Each is reset to
     * an empty string when its reply arrives and in onCreate and onDestroy.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * File asked for through requestFile while the current one is being saved. The saver receiver
     * loads it after any save reply, and it is cleared as soon as a load for it starts.
     */
    private String pendingFile = "";

    /**
     * Replaced as a whole when a load completes and set to null in onDestroy. That is why every
     * forwarding method below checks for null.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    /**
     * Outside listener. It is called after the STATUS_CHANGE broadcast for each status change the
     * store reports.
     */
    private AudioCacheStore.CacheListener listener;

    private final Handler handler = new Handler();

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean saving;
    private boolean loading;

    /**
     * Each AudioCacheStore method from here to createPath forwards to the current store. When the
     * store is null, getters return an empty string, an empty item, false, -1 or NONE, and setters
     * do nothing.
     */
    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem getItem(final String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final void setProgress(String uri, final int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String uri, final int progress, final CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    @Override
    public final void setPath(final String uri, final String path) {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    @Override
    public final void setStatus(final String uri, final CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setCached(final String uri, final boolean cached) {
        if (cache != null) {
            cache.setCached(uri, cached);
        }
    }

    /**
     * Does not forward to the store. The store's own listener stays the one installed in onCreate
     * or on load, and that listener calls this one.
     */
    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean contains(final String uri) {
        return cache != null ? cache.contains(uri) : false;
    }

    @Override
    public final boolean isCached(final String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final int getProgress(final String uri) {
        return cache != null ? cache.getProgress(uri) : -1;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(final String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getPath(final String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    @Override
    public final String getFileName(final String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String createPath(final String uri) {
        return cache != null ? cache.createPath(uri) : "";
    }

    /**
     * Starts AudioCacheSaver with the map parcelled into the intent, which requires the store to
     * be an AudioCacheMap. An empty name, or the name of a save already running, starts nothing.
     * For example, a second saveCache("a.dat") before the saver replies is dropped.
     */
    final void saveCache(final String file) {
        if (file != null && file.length() > 0) {
            if (cache != null) {
                if (!file.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    // Pass the current cache object
                    intent.putExtra("net.mivorio.dev459376.app637025.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    intent.putExtra("net.mivorio.dev459376.app637025.extra.FILENAME", file);
                    // Start the service
                    saving = true;
                    // Recorded before the service starts, so the saver receiver can match the
                    // reply against it.
                    savingFile = file;
                    startService(intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the named file. The map itself arrives later in the LOADED
     * broadcast, and the store is not touched until then. A load already running for the same name
     * is not restarted.
     */
    final void loadCache(final String file) {
        if (file != null && file.length() > 0) {
            if (cache != null) {
                if (!file.equals(loadingFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    // Pass the file to load the cache from
                    intent.putExtra("net.mivorio.dev459376.app637025.extra.FILENAME", file);
                    // Start the service
                    loading = true;
                    loadingFile = file;
                    startService(intent);

                    // A pending name that is now loading is cleared, so a later saver reply does
                    // not load it a second time.
                    if (file.equals(pendingFile)) {
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * With no current file, loads the request directly. For a different file, for example current
     * "a.dat" and request "b.dat", pendingFile becomes "b.dat" and "a.dat" is saved; the saver's
     * reply then loads "b.dat". If "a.dat" is already being saved, saveCache starts nothing, and
     * the running save's reply still loads "b.dat". Asking for the current file only clears
     * pendingFile. The file must not be null, since length() is called on it.
     */
    public final void requestFile(final String file) {
        if (file.length() > 0) {
            if (cacheFile == null || cacheFile.length() == 0) {
                loadCache(file);
            } else {
                if (!file.equals(cacheFile)) {
                    pendingFile = file;
                    saveCache(cacheFile);
                } else {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * A CANCEL intent is sent only for an item whose status is DOWNLOADING; items in any other
     * status get nothing. When FileDownloader reports CANCELLED, the downloader receiver sets the
     * item's status to CANCELLED.
     */
    public final void cancelDownload(final String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                final CacheItem.CacheStatus status = cache.getStatus(uri);
                if (status != CacheItem.CacheStatus.QUEUED && status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent i = new Intent("net.mivorio.dev459376.app637025.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    i.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", uri);

                    startService(i);
                }
            }
        }
    }

    /**
     * Returns true once the item is cached and the network check passes, even when the path is
     * empty or the delete is still running. The real outcome of the delete arrives later through
     * the callback. Uris that are not cached, and any call made while the network check fails,
     * return false without changing anything.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                if (NetworkUtils.isAvailable()) {
                    if (cache.isCached(uri)) {
                        final String path = cache.getPath(uri);
                        if (path != null && path.length() > 0) {
                            // An existing file is deleted by FileDeleteTask, with the path passed
                            // to execute.
                            if (new File(path).exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteFinished(final boolean deleted) {
                                        // On success the item goes back to READY and uncached, and
                                        // DELETED is broadcast. On failure the item stays cached
                                        // and an ERROR broadcast carries the message. The store
                                        // methods skip the map once onDestroy has dropped it.
                                        if (deleted) {
                                            // Delete successful
                                            setCached(uri, false);
                                            setStatus(uri, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            // Unable to delete
                                            String message = getString(R.string.unable_to_delete_file, path);
                                            Intent intent = new Intent();
                                            intent.setAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR");
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.putExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE", message);
                                            intent.putExtra("net.mivorio.dev459376.app637025.extra.FILE", uri);
                                            sendBroadcast(intent);
                                        }
                                    }
                                }).execute(path);
                            } else {
                                // File not there so just reset status
                                cache.setCached(uri, false);
                                cache.setStatus(uri, CacheItem.CacheStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    final void broadcastCancelled(final String file) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app637025.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so receivers cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app637025.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatus(final String file, final CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, which CacheStatus.valueOf can turn back into the
        // constant.
        intent.putExtra("net.mivorio.dev459376.app637025.extra.STATUS", status.name());
        intent.putExtra("net.mivorio.dev459376.app637025.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Returns false when the store is null, the uri is empty, or the network check fails. A cached
     * item with an existing file, when not overwriting, needs no network: it is set to READY and
     * announced with ALREADY_IN_CACHE. A cached item whose file has gone falls through and is
     * downloaded again.
     */
    public final boolean download(String fromPath, final boolean overwrite, final boolean autoplay) {

        if (cache != null && fromPath != null && fromPath.length() > 0) {

            if (!overwrite && cache.isCached(fromPath)) {
                // file in cache so play it if not overwriting
                final String path = cache.getPath(fromPath);
                if (new File(path).exists()) {
                    cache.setStatus(fromPath, CacheItem.CacheStatus.READY);

                    Intent intent = new Intent();
                    intent.setAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", fromPath);
                    intent.putExtra("net.mivorio.dev459376.app637025.extra.TO_PATH", path);
                    intent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }


            if (NetworkUtils.isAvailable()) {

                // We can add to the queue

                cache.setStatus(fromPath, CacheItem.CacheStatus.QUEUED);

                // Make sure the directory for the file is created
                File downloadFolder = new File(cache.getCacheDirectory());
                // The return value is not checked; a directory that already exists is fine.
                downloadFolder.mkdirs();

                // The target path is stored before the downloader starts, so the receivers,
                // deleteCachedFile and later cache checks all see the same location.
                final String toPath = cache.createPath(fromPath);
                cache.setPath(fromPath, toPath);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", fromPath);
                i.putExtra("net.mivorio.dev459376.app637025.extra.TO_PATH", cache.getPath(fromPath));
                i.putExtra("net.mivorio.dev459376.app637025.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", autoplay);
                i.putExtra("net.mivorio.dev459376.app637025.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                i.putStringArrayListExtra("net.mivorio.dev459376.app637025.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Broadcast that a file has been deleted
     */
    final void broadcastDeleted(final String fromPath, final String path) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", fromPath);
        intent.putExtra("net.mivorio.dev459376.app637025.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent i) {
        // Bound clients get this service wrapped in a ServiceBinder.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // A null store, or the shared EMPTY instance, is replaced by a new map before the listener
        // is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // The same forwarding listener is installed again when a load completes, because the
        // loaded map is a different object.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(final String file, final CacheItem.CacheStatus status) {
                broadcastStatus(file, status);

                if (listener != null) {
                    listener.onStatusChanged(file, status);
                }
            }
        });

        // Each receiver is created and registered only when its field is null. Each filter lists
        // exactly the actions its receiver handles.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app637025.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev459376.app637025.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app637025.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Clears any save state left over, so the first saveCache is not blocked by an old
                // name.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app637025.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app637025.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From API 33 the receiver is registered as not exported, so broadcasts from other apps do not
     * reach it. From API 34 the platform requires an export flag for receivers registered with
     * custom actions like these.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so no save reply reaches this instance.
     * savingFile is reset first, so saveCache does not skip a save of the same name. The map is
     * parcelled into the save intent before the store is set to null; reversing these steps would
     * lose the save.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Save the cache map
        saveCache(cacheFile);

        // Detaching the listener stops the dropped map from broadcasting or calling the outside
        // listener.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        final String action = intent.getAction();

        // START and SET_ITEM do nothing here beyond the service starting.
        if (action.equals("net.mivorio.dev459376.app637025.AudioCache.action.START")) {

        } else if (action.equals("net.mivorio.dev459376.app637025.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILENAME");
            if (file == null || file.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE fall back to the same default file name when FILENAME
                // is missing or empty.
                file = "net.mivorio.dev459376.app637025_cache.dat";
            }
            saveCache(file);

        } else if (action.equals("net.mivorio.dev459376.app637025.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILENAME");
            if (file == null || file.length() == 0) {
                file = "net.mivorio.dev459376.app637025_cache.dat";
            }
            loadCache(file);

        } else if (action.equals("net.mivorio.dev459376.app637025.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("net.mivorio.dev459376.app637025.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI"),
                    intent.getBooleanExtra("net.mivorio.dev459376.app637025.extra.OVERWRITE", false),
                    intent.getBooleanExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false));

        } else if (action.equals("net.mivorio.dev459376.app637025.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI"));
        }

        // The system does not recreate the service with these intents if its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent i) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Relays FileDownloader broadcasts into the store and rebroadcasts them under AudioCache
     * actions. Every branch ignores uris the store does not contain. DOWNLOADING is checked with
     * its own if; the other three actions form an else-if chain, and only one action can match.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromPath = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");

                if (fromPath != null && fromPath.length() > 0) {
                    if (cache.contains(fromPath)) {
                        String path = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.TO_PATH");

                        // The listener attached to the store rebroadcasts this status change,
                        // separately from the DOWNLOADING broadcast below.
                        cache.setStatus(fromPath, CacheItem.CacheStatus.DOWNLOADING);

                        Intent downloading = new Intent();
                        downloading.setAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", fromPath);
                        downloading.putExtra("net.mivorio.dev459376.app637025.extra.TO_PATH", path);
                        sendBroadcast(downloading);
                    }
                }
            }

            if ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromPath = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");

                if (fromPath != null && fromPath.length() > 0) {
                    if (cache.contains(fromPath)) {
                        String path = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.TO_PATH");

                        // The cached flag is set before the status, so by the time the status
                        // change is reported, the item already counts as cached.
                        cache.setCached(fromPath, true);
                        cache.setStatus(fromPath, CacheItem.CacheStatus.DOWNLOADED);

                        // The AUTOPLAY flag given to download comes back through the downloader
                        // and goes on unchanged.
                        boolean autoplay = intent.getBooleanExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);

                        Intent downloaded = new Intent();
                        downloaded.setAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.DOWNLOADED");
                        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        downloaded.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", fromPath);
                        downloaded.putExtra("net.mivorio.dev459376.app637025.extra.TO_PATH", path);
                        downloaded.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", autoplay);
                        sendBroadcast(downloaded);
                    }
                }
            } else if ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromPath = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");

                if (fromPath != null && fromPath.length() > 0) {
                    if (cache.contains(fromPath)) {
                        // Only the status changes. The path and cached flag stay as download set
                        // them.
                        cache.setStatus(fromPath, CacheItem.CacheStatus.CANCELLED);
                    }
                }
            } else if ("net.mivorio.dev459376.app637025.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromPath = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");

                if (fromPath != null && fromPath.length() > 0) {
                    if (cache.contains(fromPath)) {
                        cache.setStatus(fromPath, CacheItem.CacheStatus.ERROR);
                        final String message = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE");
                        // The downloader's message goes on with the episode's uri. Without one,
                        // broadcastError sends FILE as an empty string.
                        if (message != null && message.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE", message);
                            error.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", fromPath);
                            sendBroadcast(error);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver replies, accepting only those whose FILENAME matches savingFile;
     * stale or foreign replies change nothing. Saved, cancelled and failed saves all clear the
     * save state and then start any pending load, so a failed save does not block a file switch.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // For example, with savingFile "a.dat" and pendingFile "b.dat", a SAVED reply for
            // "a.dat" broadcasts SAVED, clears savingFile, and starts loading "b.dat".
            if ("net.mivorio.dev459376.app637025.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {

                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev459376.app637025.extra.FILENAME", file);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Load the requested file now that saving has finished
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Load the requested file now that saving has finished
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Load the requested file now that saving has finished
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies that match loadingFile. Only LOADED changes the store or
     * cacheFile. After a cancelled or failed load, the previous map and file name stay active.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev459376.app637025.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILENAME");

                if (file != null && file.equals(loadingFile)) {
                    cacheFile = file;
                    // The parcelled map replaces the store outright; the old map is not saved
                    // here, since requestFile saved it before the load began.
                    cache = (AudioCacheMap) intent.getParcelableExtra("net.mivorio.dev459376.app637025.extra.AUDIO_CACHE");

                    if (file.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // The new map gets the same forwarding listener that onCreate installs, so
                    // status broadcasts and the outside listener keep working after the switch.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(final String file, final CacheItem.CacheStatus status) {
                            broadcastStatus(file, status);

                            if (listener != null) {
                                listener.onStatusChanged(file, status);
                            }
                        }
                    });

                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev459376.app637025.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev459376.app637025.extra.FILENAME", file);
                    sendBroadcast(broadcast);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILENAME");

                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("net.mivorio.dev459376.app637025.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILENAME");

                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }
}
