package net.mivorio.dev459376.app637025;

/**
 * Passes stream info for the item on to the podcast.
 */
final class Podcast25138_StreamInfoListener implements StreamInfoTask.Listener {
  final Podcast25138 podcast;
  final AudioItem item;

  Podcast25138_StreamInfoListener(Podcast25138 paramPodcast25138, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast25138;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo aShoutcastInfo)
  {
    this.podcast.showTrackInfo(this.item, aShoutcastInfo);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the location in lastBadHtml. Every other code is ignored.
    switch (paramInt)
    {
    case -3:
    case -1:
      this.podcast.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }
}
