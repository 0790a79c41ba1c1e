/*
 * Takes the result of a tag read for item and puts the podcast screen into its track information
 * state. Dialog 3 is closed, the fields are filled from the TrackInfo and the item, the scroll
 * goes back to the top, and dialog 2 opens.
 */
package net.mivorio.dev459376.app637025;

final class AssetInfoCallback implements InfoCallback {
	final Podcast25136 podcast;
	final AudioItem item;
	AssetInfoCallback(Podcast25136 podcast, AudioItem item) {
		this.podcast = podcast; this.item = item;
	} @Override public final void onTrackInfo(TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		this.podcast.pendingTrackInfoItem = null;
		this.podcast.trackTitle = item.title;
		// Without track info, artist, album and year become empty strings, so no values from an
		// earlier track remain.
		if (null != trackInfo) {
			this.podcast.trackArtist = trackInfo.artist;
			this.podcast.trackAlbum = trackInfo.album;
			this.podcast.trackYear = trackInfo.year;
		} else {
			this.podcast.trackArtist = "";
			this.podcast.trackAlbum = "";
			this.podcast.trackYear = "";
		}
		// Cleared on both paths, so a shoutcast value left from an earlier track is never shown.
		this.podcast.trackShoutcast = "";
		this.podcast.trackDescription = item.description;
		this.podcast.trackInfoScrollY = 0;
		// showingTrackInfo is set before trackInfoTask is cleared and showDialog(2) runs.
		this.podcast.showingTrackInfo = true;
		this.podcast.trackInfoTask = null;
		this.podcast.showDialog(2);
	}
}
