/*
 * Ends a track-info request that produced no tags. It clears the pending request and the task,
 * sets the item's title and description, blanks every other track-info field and shows the track
 * info dialog, as TrackInfoCallback does with a null TrackInfo.
 */
package net.mivorio.dev459376.app637025;

/**
 * Fallback that shows DIALOG_TRACK_INFO with only the item's title and description. All other
 * track-info fields are empty.
 */
final class TrackInfoFailure implements Runnable {
    
final AudioItem item;
    
    TrackInfoFailure(Podcast25137 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast25137.DIALOG_GETTING_INFO);
        podcast.pendingInfoItem = null;
        podcast.infoTask = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // Shown last, after every field it reads has been set.
        podcast.showDialog(Podcast25137.DIALOG_TRACK_INFO);
    }
    
    final Podcast25137 podcast;
}
