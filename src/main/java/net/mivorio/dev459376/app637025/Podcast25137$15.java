package net.mivorio.dev459376.app637025;

/**
 * Listener for a stream-info request made for one AudioItem of the podcast screen.
 */
final class Podcast25137$15 implements StreamInfoTask.Listener {
    
final AudioItem item;
    
    Podcast25137$15(Podcast25137 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFailure(final String html, final int reason) {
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
    public final void onInfo(final ShoutcastInfo shoutcastInfo) {
        Podcast25137.access$2500(podcast, item, shoutcastInfo);
    }
    
    final Podcast25137 podcast;
}
