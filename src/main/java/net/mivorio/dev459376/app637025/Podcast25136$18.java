package net.mivorio.dev459376.app637025;

import android.widget.Toast;

final class Podcast25136$18 implements Runnable {
	final Podcast25136 podcast;
	Podcast25136$18(Podcast25136 podcast) {
		this.podcast = podcast;
	} @Override public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
