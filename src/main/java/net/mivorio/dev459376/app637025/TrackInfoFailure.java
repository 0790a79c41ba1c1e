package net.mivorio.dev459376.app637025;

/**
 * Fallback that shows dialog 2 with only the item's title and description. All other track-info
 * fields are empty.
 */
final class TrackInfoFailure implements Runnable {
    
final AudioItem item;
    
    TrackInfoFailure(Podcast25137 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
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
        podcast.showDialog(2);
    }
    
    final Podcast25137 podcast;
}
