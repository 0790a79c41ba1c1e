/*
 * Completes a track lookup on the Podcast25138 screen. It closes the progress dialog, clears
 * pendingItem and infoTask, fills the info fields for one episode and opens
 * DIALOG_SHOW_TRACK_INFO, so every value the dialog reads is set before the dialog is shown.
 */
package net.mivorio.dev459376.app637025;

final class Podcast25138_TrackInfoCallback implements InfoCallback {
  final Podcast25138 podcast;
  final AudioItem item;

  Podcast25138_TrackInfoCallback(Podcast25138 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  /**
   * Fills the artist, album and year from the track info, or blanks them when it is null, then
   * marks the fields ready. Title and description always come from the item. The stream section
   * is always cleared.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(Podcast25138.PROGRESS_DIALOG_ID);
    this.podcast.pendingItem = null;
    this.podcast.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.podcast.infoArtist = trackInfo.artist;
      this.podcast.infoAlbum = trackInfo.album;
      this.podcast.infoYear = trackInfo.year;
    }
    else
    {
      this.podcast.infoArtist = "";
      this.podcast.infoAlbum = "";
      this.podcast.infoYear = "";
    }
    this.podcast.infoShoutcast = "";
    this.podcast.infoDescription = this.item.description;
    // Reset so the dialog opens at its top rather than at the scroll position of an earlier
    // episode's info.
    this.podcast.infoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.infoTask = null;
    // Shown only after showingTrackInfo is set.
    this.podcast.showDialog(Podcast25138.DIALOG_SHOW_TRACK_INFO);
  }
}
