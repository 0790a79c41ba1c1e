/*
 * When run, it removes dialog 3 from the Podcast25136 screen and shows a long toast saying the
 * track info could not be got.
 */
package net.mivorio.dev459376.app637025;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
	final Podcast25136 podcast;
	NoItemRunnable(Podcast25136 podcast) {
		this.podcast = podcast;
	} @Override public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
