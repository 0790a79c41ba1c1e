/*
 * Writes one map per request. FILENAME and AUDIO_CACHE come from the intent, and the entries go to
 * FILENAME.tmp in the app's files directory, in the field order AudioCacheLoader reads. The
 * temporary file is then renamed over the target. The reply starts as ERROR and becomes SAVED only
 * after a successful rename, or CANCELLED when onDestroy has run by the time the stream is closed.
 */
package net.mivorio.dev459376.app637025;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AudioCacheMap in the AUDIO_CACHE extra to the file named by FILENAME in the app's
 * files, and answers with a SAVED, CANCELLED or ERROR broadcast carrying FILENAME. AudioCacheLoader
 * reads the file back.
 * <p>
 * The map is written to a temporary file that replaces the old one only when complete, so a save
 * that is stopped half way leaves the last saved map in place.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String file = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("net.mivorio.dev459376.app637025.extra.AUDIO_CACHE");
        String result = "ERROR";

        // A missing name or map skips the write entirely, so the reply is ERROR.
        if (file != null && file.length() > 0 && map != null) {
            File target = new File(getFilesDir(), file);
            File temp = new File(getFilesDir(), file + ".tmp");
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
                try {
                    // Same fields, in the same order, as AudioCacheMap's parcel.
                    synchronized (map) {
                        // The items are iterated while the map's lock is held, as AudioCacheMap
                        // requires, so its setters cannot change the entries mid-write.
                        out.writeInt(map.items.size());
                        for (Map.Entry<String, CacheItem> e : map.items.entrySet()) {
                            CacheItem item = e.getValue();
                            out.writeUTF(e.getKey());
                            out.writeUTF(item.path);
                            out.writeBoolean(item.cached);
                            out.writeUTF(item.status.name());
                            out.writeInt(item.progress);
                        }
                    }
                } finally {
                    out.close();
                }
                // Checked after the stream is closed, so a cancelled save never renames and the
                // old target stays in place.
                if (cancelled) {
                    result = "CANCELLED";
                } else if (temp.renameTo(target)) {
                    // Reached only when renameTo succeeded; a false return leaves result at ERROR.
                    result = "SAVED";
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Removes whatever is left of the temporary file. After a rename nothing is left;
            // after a failure or a cancel the partial copy is deleted.
            temp.delete();
        }

        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev459376.app637025.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev459376.app637025.extra.FILENAME", file);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Stops a save still running on the worker thread: it ends in CANCELLED.
        cancelled = true;
        super.onDestroy();
    }
}
