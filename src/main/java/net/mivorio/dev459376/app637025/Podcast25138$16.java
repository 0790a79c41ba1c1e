package net.mivorio.dev459376.app637025;

final class Podcast25138$16 implements InfoCallback {
  final Podcast25138 podcast;
  final AudioItem item;

  Podcast25138$16(Podcast25138 paramPodcast25138, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast25138;
    this.item = paramAudioItem;
  }

  /**
   * Fills the info fields from the track info, or blanks them when it is null, then marks them
   * ready. URL and item title always come from the item. The comment is always cleared.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.podcast.removeDialog(3);
    Podcast25138.access$4600(this.podcast);
    this.podcast.infoUrl = this.item.url;
    if (paramTrackInfo != null)
    {
      this.podcast.infoTitle = paramTrackInfo.title;
      this.podcast.infoArtist = paramTrackInfo.artist;
      this.podcast.infoAlbum = paramTrackInfo.album;
    }
    else
    {
      this.podcast.infoTitle = "";
      this.podcast.infoArtist = "";
      this.podcast.infoAlbum = "";
    }
    this.podcast.infoComment = "";
    this.podcast.infoItemTitle = this.item.title;
    Podcast25138.access$4300(this.podcast);
    this.podcast.trackInfoReady = true;
    Podcast25138.access$4800(this.podcast);
    // Shown only after trackInfoReady is set.
    this.podcast.showDialog(2);
  }
}
