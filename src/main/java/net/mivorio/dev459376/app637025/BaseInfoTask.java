/*
 * Subclasses read the track in doInBackground, and onPostExecute gives the result to whichever
 * receiver the constructor set. Each constructor sets one receiver and leaves the other null, so a
 * result goes to exactly one place.
 */
package net.mivorio.dev459376.app637025;

import android.os.AsyncTask;

/**
 * Fetches what the track info dialog shows about one track, off the main thread, and hands it on
 * on the main thread: to a Listener as stream info (ShoutcastInfo.empty() when there is none), or
 * to an InfoCallback as the file's tags. A cancelled task hands nothing on.
 *
 * @param <Params> What the task reads: a location, a path, or an asset's descriptor.
 * @param <Result> ShoutcastInfo or TrackInfo.
 */
public abstract class BaseInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Gets the stream info of a track.
     */
    public interface Listener {
        void onResult(ShoutcastInfo info);
    }

    final Listener listener;
    final InfoCallback callback;

    BaseInfoTask(final Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    BaseInfoTask(final InfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(final Result result) {
        // The callback is checked first and only takes a TrackInfo, so a null result or a
        // ShoutcastInfo reaches it as null.
        if (callback != null) {
            callback.onTrackInfo(result instanceof TrackInfo ? (TrackInfo) result : null);
        } else if (listener != null) {
            listener.onResult(result instanceof ShoutcastInfo ? (ShoutcastInfo) result : ShoutcastInfo.empty());
        }
    }
}
