package net.mivorio.dev459376.app637025;

/**
 * Gets the tags a FileInfoTask or AssetInfoTask read, on the main thread.
 */
public interface InfoCallback {
    /**
     * trackInfo is null when the file could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
