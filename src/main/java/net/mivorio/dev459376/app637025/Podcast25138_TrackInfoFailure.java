/*
 * Handles a failed track lookup on the Podcast25138 screen. After closing the progress dialog and
 * dropping the pending item and task, it opens the track-info dialog filled only from the
 * episode's title and description, with the other fields blank and the scroll at the top.
 */
package net.mivorio.dev459376.app637025;

final class Podcast25138_TrackInfoFailure implements Runnable {
  final Podcast25138 podcast;
  final AudioItem item;

  Podcast25138_TrackInfoFailure(Podcast25138 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(Podcast25138.PROGRESS_DIALOG_ID);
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
    this.podcast.showDialog(Podcast25138.DIALOG_SHOW_TRACK_INFO);
  }
}
