/*
 * Callback for a finished track-info read on the podcast screen. It clears the pending request,
 * copies the item's title and description plus the read tags, or empty strings when the read
 * failed, into the screen's trackInfo fields, and then replaces the progress dialog with the track
 * info dialog. The fields must all be set before showDialog, because the dialog is built from
 * them.
 */
package net.mivorio.dev459376.app637025;

/**
 * Fills the track-info fields for one AudioItem and swaps DIALOG_GETTING_INFO for DIALOG_TRACK_INFO.
 */
final class TrackInfoCallback implements InfoCallback {
    
final AudioItem item;
    
    TrackInfoCallback(Podcast25137 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The progress dialog is removed, not only dismissed, so a later request creates it
        // afresh.
        podcast.removeDialog(Podcast25137.DIALOG_GETTING_INFO);
        // With pendingInfoItem cleared, the screen no longer treats a read as in progress.
        podcast.pendingInfoItem = null;
        podcast.trackInfoTitle = item.title;
        // A null trackInfo clears artist, album and year so values from an earlier item do not
        // show.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Always cleared, because this path never has stream info.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The scroll position is reset so a new item's text opens at its top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // The finished task is dropped, so nothing later tries to cancel it.
        podcast.infoTask = null;
        podcast.showDialog(Podcast25137.DIALOG_TRACK_INFO);
    }
    
    final Podcast25137 podcast;
}
