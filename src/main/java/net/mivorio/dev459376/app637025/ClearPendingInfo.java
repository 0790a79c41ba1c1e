package net.mivorio.dev459376.app637025;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class ClearPendingInfo implements Runnable {
    
    ClearPendingInfo(Podcast25137 podcast) { this.podcast = podcast; }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Podcast25137 podcast;
}
