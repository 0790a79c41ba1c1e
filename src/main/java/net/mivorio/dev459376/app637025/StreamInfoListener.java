/*
 * Connects a StreamInfoTask to one Podcast25137 screen and one AudioItem: each status the task
 * reports for a location may be written into the screen's lastBadHtml, and the ShoutcastInfo
 * result goes to showTrackInfo together with the item the request was made for, so the screen
 * knows which entry the info belongs to.
 */
package net.mivorio.dev459376.app637025;

/**
 * Listener for a stream-info request made for one AudioItem of the podcast screen.
 */
final class StreamInfoListener implements StreamInfoTask.Listener {
    
final AudioItem item;
    
    StreamInfoListener(Podcast25137 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStatus(final String location, final int status) {
        // Only STATUS_MALFORMED and STATUS_NO_PAGE keep the location in lastBadHtml.
        switch (status) {
            default:
                break;
            case StreamInfoTask.STATUS_MALFORMED:
            case StreamInfoTask.STATUS_NO_PAGE:
                podcast.lastBadHtml = location;
                break;
        }
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        // The item captured at construction is passed along because the screen may have moved on
        // to another item by the time the worker finishes.
        podcast.showTrackInfo(item, shoutcastInfo);
    }
    
    final Podcast25137 podcast;
}
