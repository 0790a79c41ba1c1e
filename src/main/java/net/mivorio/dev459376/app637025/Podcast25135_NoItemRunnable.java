/*
 * Ends a track-info request that found no episode on the Podcast25135 screen: it closes the small
 * wait dialog and shows a long toast saying track info is unavailable.
 */
package net.mivorio.dev459376.app637025;

import android.widget.Toast;

final class Podcast25135_NoItemRunnable implements Runnable {
	final Podcast25135 podcast;
	Podcast25135_NoItemRunnable(Podcast25135 podcast) {
		this.podcast = podcast;
	} @Override public final void run() {
		this.podcast.removeDialog(Podcast25135.DIALOG_WAIT_TINY);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
