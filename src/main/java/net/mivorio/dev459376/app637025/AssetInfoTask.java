/*
 * Reads the tags of one bundled file. TrackInfo.read gets a callback that sets the retriever's
 * source to the descriptor's file, start offset and length, because the descriptor may cover only
 * part of its file. The finally block closes the descriptor whether the read returns or throws.
 */
package net.mivorio.dev459376.app637025;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an audio file bundled in the app's assets, from its open descriptor, which the
 * task closes.
 */
public class AssetInfoTask extends BaseInfoTask<AssetFileDescriptor, TrackInfo> {

    public AssetInfoTask(final BaseInfoTask.Listener listener) {
        super(listener);
    }

    public AssetInfoTask(final InfoCallback callback) {
        super(callback);
    }

    /**
     * Returns null when the file cannot be read.
     */
    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used, so the task is started with exactly one.
        final AssetFileDescriptor descriptor = descriptors[0];
        try {
            return TrackInfo.read(retriever -> retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength()));
        } finally {
            try {
                descriptor.close();
            } catch (Exception e) {
                // already closed
            }
        }
    }
}
