/*
 * Ends a track-info request that found no episode on the Podcast25138 screen: it closes the
 * progress dialog and shows a long toast saying track info is unavailable.
 */
package net.mivorio.dev459376.app637025;

import android.widget.Toast;

final class Podcast25138_NoItemRunnable implements Runnable {
  final Podcast25138 podcast;

  Podcast25138_NoItemRunnable(Podcast25138 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(Podcast25138.PROGRESS_DIALOG_ID);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
