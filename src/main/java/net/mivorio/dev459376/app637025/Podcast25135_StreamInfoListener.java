package net.mivorio.dev459376.app637025;

final class Podcast25135_StreamInfoListener implements StreamInfoTask.Listener {
	final Podcast25135 podcast;
	final AudioItem item;
	Podcast25135_StreamInfoListener(Podcast25135 podcast, AudioItem item) {
		this.podcast = podcast; this.item = item;
	}
	/**
	 * Only response codes -3 and -1 keep the HTML in lastBadHtml; other codes are ignored.
	 */
	@Override public final void onStatus(String html, int responseCode) {
		switch (responseCode) {
		case -3:
		case -1:
			this.podcast.lastBadHtml = html;
			break;
		}
	} @Override public final void onResult(final ShoutcastInfo result) {
		this.podcast.showTrackInfo(item, result);
	}
}
