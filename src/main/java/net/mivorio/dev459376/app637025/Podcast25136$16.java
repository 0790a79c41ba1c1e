package net.mivorio.dev459376.app637025;

final class Podcast25136$16 implements InfoCallback {
	final Podcast25136 podcast;
	final AudioItem item;
	Podcast25136$16(Podcast25136 podcast, AudioItem item) {
		this.podcast = podcast; this.item = item;
	} @Override public final void onTrackInfo(TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		Podcast25136.access$4600(this.podcast);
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
		this.podcast.trackShoutcast = "";
		this.podcast.trackDescription = item.description;
		Podcast25136.access$4300(this.podcast);
		// showingTrackInfo is set before access$4800 and showDialog(2) run.
		this.podcast.showingTrackInfo = true;
		Podcast25136.access$4800(this.podcast);
		this.podcast.showDialog(2);
	}
}
