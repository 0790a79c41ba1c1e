/*
 * Opens the Podcast25135 track-info dialog for an episode whose track lookup failed, after closing
 * the wait dialog and dropping the pending item and task. The dialog then shows only the episode's
 * title and description, scrolled to the top.
 */
package net.mivorio.dev459376.app637025;

final class Podcast25135_TrackInfoFailure implements Runnable {
	final Podcast25135 podcast;
	final AudioItem item;
	Podcast25135_TrackInfoFailure(Podcast25135 podcast, AudioItem item) {
		this.podcast = podcast; this.item = item;
	}
	/**
	 * Fills the fields from the item alone, leaving artist, album, year and shoutcast empty.
	 * Unlike Podcast25135_TrackInfoCallback, trackInfoTask is cleared before the fields are set.
	 */
	@Override public final void run() {
		this.podcast.removeDialog(Podcast25135.DIALOG_WAIT_TINY);
		this.podcast.pendingTrackItem = null;
		this.podcast.trackInfoTask = null;
		this.podcast.trackInfoTitle = item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = item.description;
		this.podcast.trackInfoScrollY = 0;
		// Marks the dialog as open, as the success path does.
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(Podcast25135.DIALOG_TRACK_INFO);
	}
}
