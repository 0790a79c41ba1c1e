/*
 * Reads an audio file's title, artist, album and year tags with MediaMetadataRetriever. read
 * creates the retriever, lets a Source point it at the file, copies the four tags into final
 * fields through tag, and always releases the retriever. A source that cannot be opened gives null
 * instead of an exception.
 */
package net.mivorio.dev459376.app637025;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file as the track info dialog shows them; a missing tag is "".
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /**
     * Private, so every instance comes from read and holds all four tags, each as a non-null
     * string.
     */
    private TrackInfo(final MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * Sets the file to read on a retriever.
     */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    /**
     * Reads the tags of the file source names; null when it cannot be read.
     */
    static TrackInfo read(final Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The Source decides how the file is named (path, descriptor or asset). Exceptions it
            // throws are caught below.
            source.setOn(retriever);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release sits in its own try so that a failure there cannot replace the value or the
            // null already chosen.
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        String value = retriever.extractMetadata(key);
        // A tag of "  Live " is stored as "Live"; an absent tag becomes "" rather than null.
        return value != null ? value.trim() : "";
    }
}
