/*
 * Hands TrackInfo.read a lambda that only sets the retriever's data source, so tag reading is the
 * same for local and web files.
 */
package net.mivorio.dev459376.app637025;

import java.util.HashMap;

/**
 * Reads the tags of an audio file, given as a path on the device or an http(s) address.
 */
public class FileInfoTask extends BaseInfoTask<String, TrackInfo> {

    public FileInfoTask(final BaseInfoTask.Listener listener) {
        super(listener);
    }

    public FileInfoTask(final InfoCallback callback) {
        super(callback);
    }

    /**
     * Returns null when the file cannot be read.
     */
    @Override
    protected TrackInfo doInBackground(final String... locations) {
        // Only the first location is read, and others are ignored.
        final String location = locations[0];
        return TrackInfo.read(retriever -> {
            // Web addresses go through the setDataSource overload that takes a header map, here
            // empty; anything else is treated as a path on the device.
            if (location.startsWith("http://") || location.startsWith("https://")) {
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
        });
    }
}
