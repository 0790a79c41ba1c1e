package net.mivorio.dev459376.app637025;

final class Podcast25136$17 implements Runnable {
	final Podcast25136 podcast;
	final AudioItem item;
	Podcast25136$17(Podcast25136 podcast, AudioItem item) {
		this.podcast = podcast; this.item = item;
	}
	/**
	 * Fills the fields from the item alone, leaving artist, album, year and shoutcast empty.
	 * access$4800 runs before the fields are set.
	 */
	@Override public final void run() {
		this.podcast.removeDialog(3);
		Podcast25136.access$4600(this.podcast);
		Podcast25136.access$4800(this.podcast);
		this.podcast.trackTitle = item.title;
		this.podcast.trackArtist = "";
		this.podcast.trackAlbum = "";
		this.podcast.trackYear = "";
		this.podcast.trackShoutcast = "";
		this.podcast.trackDescription = item.description;
		Podcast25136.access$4300(this.podcast);
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
