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
    public final void onStatus(final String html, final int reason) {
        // Only reasons -1 and -3 keep the returned html in lastBadHtml. Every other reason is
        // ignored.
        switch (reason) {
            default:
                break;
            case -1:
            case -3:
                podcast.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        podcast.showTrackInfo(item, shoutcastInfo);
    }
    
    final Podcast25137 podcast;
}
