package net.mivorio.dev459376.app637025;

final class Podcast25138$17 implements Runnable {
  final Podcast25138 podcast;
  final AudioItem item;

  Podcast25138$17(Podcast25138 paramPodcast25138, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast25138;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Podcast25138.access$4600(this.podcast);
    Podcast25138.access$4800(this.podcast);
    this.podcast.infoUrl = this.item.url;
    this.podcast.infoTitle = "";
    this.podcast.infoArtist = "";
    this.podcast.infoAlbum = "";
    this.podcast.infoComment = "";
    this.podcast.infoItemTitle = this.item.title;
    Podcast25138.access$4300(this.podcast);
    this.podcast.trackInfoReady = true;
    this.podcast.showDialog(2);
  }
}
