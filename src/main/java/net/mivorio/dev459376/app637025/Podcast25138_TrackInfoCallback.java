package net.mivorio.dev459376.app637025;

final class Podcast25138_TrackInfoCallback implements InfoCallback {
  final Podcast25138 podcast;
  final AudioItem item;

  Podcast25138_TrackInfoCallback(Podcast25138 paramPodcast25138, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast25138;
    this.item = paramAudioItem;
  }

  /**
   * Fills the artist, album and year from the track info, or blanks them when it is null, then
   * marks the fields ready. Title and description always come from the item. The stream section
   * is always cleared.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.pendingItem = null;
    this.podcast.infoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.podcast.infoArtist = paramTrackInfo.artist;
      this.podcast.infoAlbum = paramTrackInfo.album;
      this.podcast.infoYear = paramTrackInfo.year;
    }
    else
    {
      this.podcast.infoArtist = "";
      this.podcast.infoAlbum = "";
      this.podcast.infoYear = "";
    }
    this.podcast.infoShoutcast = "";
    this.podcast.infoDescription = this.item.description;
    this.podcast.infoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.infoTask = null;
    // Shown only after showingTrackInfo is set.
    this.podcast.showDialog(2);
  }
}
