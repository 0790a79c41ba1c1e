/*
 * Puts the podcast screen into its track information state using only the item. It closes dialog
 * 3, clears the pending item, fills the fields and opens dialog 2.
 */
package net.mivorio.dev459376.app637025;

final class AssetErrorRunnable implements Runnable {
	final Podcast25136 podcast;
	final AudioItem item;
	AssetErrorRunnable(Podcast25136 podcast, AudioItem item) {
		this.podcast = podcast; this.item = item;
	}
	/**
	 * Fills the fields from the item alone, leaving artist, album, year and shoutcast empty.
	 * trackInfoTask is cleared before the fields are set.
	 */
	@Override public final void run() {
		this.podcast.removeDialog(3);
		this.podcast.pendingTrackInfoItem = null;
		this.podcast.trackInfoTask = null;
		this.podcast.trackTitle = item.title;
		this.podcast.trackArtist = "";
		this.podcast.trackAlbum = "";
		this.podcast.trackYear = "";
		this.podcast.trackShoutcast = "";
		this.podcast.trackDescription = item.description;
		// Starts the text at the top instead of where the previous track's text was left.
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
