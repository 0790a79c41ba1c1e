package net.mivorio.dev459376.app637025;

final class Podcast25135$17 implements Runnable {
	final Podcast25135 podcast;
	final AudioItem item;
	Podcast25135$17(Podcast25135 podcast, AudioItem item) {
		this.podcast = podcast; this.item = item;
	}
	/**
	 * Fills the fields from the item alone, leaving artist, album, year and shoutcast empty.
	 * Unlike $16, access$4800 runs before the fields are set.
	 */
	@Override public final void run() {
		this.podcast.removeDialog(3);
		Podcast25135.access$4600(this.podcast);
		Podcast25135.access$4800(this.podcast);
		this.podcast.trackInfoTitle = item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = item.description;
		Podcast25135.access$4300(this.podcast);
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
