package net.mivorio.dev459376.app637025;

final class Podcast25138_TrackInfoFailure implements Runnable {
  final Podcast25138 podcast;
  final AudioItem item;

  Podcast25138_TrackInfoFailure(Podcast25138 paramPodcast25138, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast25138;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.pendingItem = null;
    this.podcast.infoTask = null;
    this.podcast.infoTitle = this.item.title;
    this.podcast.infoArtist = "";
    this.podcast.infoAlbum = "";
    this.podcast.infoYear = "";
    this.podcast.infoShoutcast = "";
    this.podcast.infoDescription = this.item.description;
    this.podcast.infoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
