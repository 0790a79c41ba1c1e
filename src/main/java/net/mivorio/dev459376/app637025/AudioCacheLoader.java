/*
 * Turns a request intent into a broadcast. FILENAME picks a file in the app's files directory. Its
 * records are read into a fresh AudioCacheMap in the order AudioCacheSaver writes them, and the
 * action's suffix reports the outcome. ERROR takes precedence over CANCELLED, and only LOADED
 * carries the map.
 */
package net.mivorio.dev459376.app637025;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the file named by FILENAME in the app's
 * files. It answers with LOADED carrying the map in AUDIO_CACHE, or with CANCELLED or ERROR; each
 * reply carries FILENAME. A file that was never saved loads as an empty map, so the first start
 * still ends in LOADED.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String file = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILENAME");
        AudioCacheMap map = null;

        // A missing or empty FILENAME skips the read and leaves map null, so the reply is ERROR.
        if (file != null && file.length() > 0) {
            File source = new File(getFilesDir(), file);
            try {
                map = new AudioCacheMap();
                if (source.exists()) {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(source)));
                    try {
                        // The file starts with the entry count. Each entry is uri, path, cached
                        // flag, status name and progress, so a count of 2 means ten fields are
                        // read. This layout must change together with AudioCacheSaver's.
                        for (int i = in.readInt(); i > 0; i--) {
                            CacheItem item = map.entry(in.readUTF());
                            item.path = in.readUTF();
                            item.cached = in.readBoolean();
                            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                            item.progress = in.readInt();
                        }
                    } finally {
                        in.close();
                    }
                }
            } catch (IOException | IllegalArgumentException ex) {
                // A damaged file, or a status name this version does not know
                ex.printStackTrace();
                // A file that fails part way is dropped whole: entries read before the failure do
                // not reach the reply.
                map = null;
            }
        }

        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev459376.app637025.AudioCacheLoader.broadcast."
                + (map == null ? "ERROR" : cancelled ? "CANCELLED" : "LOADED"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev459376.app637025.extra.FILENAME", file);
        // A cancelled load still sends its broadcast, only without the map.
        if (map != null && !cancelled) {
            broadcast.putExtra("net.mivorio.dev459376.app637025.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // A load still running on the worker thread ends in CANCELLED.
        cancelled = true;
        super.onDestroy();
    }
}
