/*
 * Completes a track lookup for one episode on the Podcast25135 screen, then opens the track-info
 * dialog. It closes the wait dialog, clears pendingTrackItem and fills the trackInfo fields: title
 * and description always come from the episode, and artist, album and year come from the TrackInfo
 * when there is one. The shoutcast text is cleared and the scroll is reset to 0, so the dialog
 * opens at its top with no stream section and with nothing left over from another episode.
 */
package net.mivorio.dev459376.app637025;

final class Podcast25135_TrackInfoCallback implements InfoCallback {
	final Podcast25135 podcast;
	final AudioItem item;
	Podcast25135_TrackInfoCallback(Podcast25135 podcast, AudioItem item) {
		this.podcast = podcast; this.item = item;
	} @Override public final void onTrackInfo(TrackInfo trackInfo) {
		this.podcast.removeDialog(Podcast25135.DIALOG_WAIT_TINY);
		this.podcast.pendingTrackItem = null;
		this.podcast.trackInfoTitle = item.title;
		// Without track info, artist, album and year become empty strings, so no values from an
		// earlier track remain.
		if (null != trackInfo) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = item.description;
		this.podcast.trackInfoScrollY = 0;
		// showingTrackInfo is set before trackInfoTask is cleared and DIALOG_TRACK_INFO is shown.
		this.podcast.showingTrackInfo = true;
		this.podcast.trackInfoTask = null;
		this.podcast.showDialog(Podcast25135.DIALOG_TRACK_INFO);
	}
}
