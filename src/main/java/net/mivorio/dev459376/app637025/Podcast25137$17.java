package net.mivorio.dev459376.app637025;

/**
 * Fallback that shows dialog 2 with only the item's title and description. All other track-info
 * fields are empty.
 */
final class Podcast25137$17 implements Runnable {
    
final AudioItem item;
    
    Podcast25137$17(Podcast25137 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast25137.access$4600(podcast);
        Podcast25137.access$4800(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast25137.access$4300(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
    
    final Podcast25137 podcast;
}
