/*
 * Routes a stream info task's callbacks for one episode to the Podcast25138 screen. The parsed
 * result goes to showTrackInfo with that episode, while onStatus keeps the page location only for
 * a missing or malformed page and ignores every other status.
 */
package net.mivorio.dev459376.app637025;

/**
 * Passes stream info for the item on to the podcast.
 */
final class Podcast25138_StreamInfoListener implements StreamInfoTask.Listener {
  final Podcast25138 podcast;
  final AudioItem item;

  Podcast25138_StreamInfoListener(Podcast25138 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    this.podcast.showTrackInfo(this.item, shoutcastInfo);
  }

  @Override
  public final void onStatus(String location, int status)
  {
    // Only STATUS_NO_PAGE and STATUS_MALFORMED keep the location in lastBadHtml.
    switch (status)
    {
    case StreamInfoTask.STATUS_NO_PAGE:
    case StreamInfoTask.STATUS_MALFORMED:
      this.podcast.lastBadHtml = location;
      break;
    default:
      break;
    }
  }
}
