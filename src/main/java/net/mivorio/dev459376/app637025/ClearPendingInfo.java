/*
 * Must run on the main thread, because it removes a dialog of the Podcast25137 activity and shows
 * a toast with it as the context.
 */
package net.mivorio.dev459376.app637025;

import android.widget.Toast;

/**
 * Closes DIALOG_GETTING_INFO and tells the user the track info could not be fetched.
 */
final class ClearPendingInfo implements Runnable {
    
    ClearPendingInfo(Podcast25137 podcast) { this.podcast = podcast; }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast25137.DIALOG_GETTING_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Podcast25137 podcast;
}
