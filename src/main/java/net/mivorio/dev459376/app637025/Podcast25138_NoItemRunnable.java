package net.mivorio.dev459376.app637025;

import android.widget.Toast;

final class Podcast25138_NoItemRunnable implements Runnable {
  final Podcast25138 podcast;

  Podcast25138_NoItemRunnable(Podcast25138 paramPodcast25138)
  {
    this.podcast = paramPodcast25138;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    // The literal 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
