/*
 * Receives a stream info task's callbacks for one episode on the Podcast25135 screen. The parsed
 * ShoutcastInfo goes to showTrackInfo together with that episode, and only the page statuses named
 * below are recorded.
 */
package net.mivorio.dev459376.app637025;

final class Podcast25135_StreamInfoListener implements StreamInfoTask.Listener {
	final Podcast25135 podcast;
	final AudioItem item;
	Podcast25135_StreamInfoListener(Podcast25135 podcast, AudioItem item) {
		this.podcast = podcast; this.item = item;
	}
	/**
	 * Only STATUS_NO_PAGE and STATUS_MALFORMED keep the location in lastBadHtml.
	 */
	@Override public final void onStatus(String location, int status) {
		switch (status) {
		case StreamInfoTask.STATUS_NO_PAGE:
		case StreamInfoTask.STATUS_MALFORMED:
			this.podcast.lastBadHtml = location;
			break;
		}
	} @Override public final void onResult(final ShoutcastInfo result) {
		this.podcast.showTrackInfo(item, result);
	}
}
