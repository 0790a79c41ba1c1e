/*
 * Deletes every path given to execute in doInBackground, then gives the callback one combined
 * result in onPostExecute.
 */
package net.mivorio.dev459376.app637025;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread through DeleteCallback.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /**
         * deleted is true when none of the paths is left on disk.
         */
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Starts as true, so an empty list reports success. One failure makes the result false,
        // but the loop still tries the remaining paths.
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (!file.delete() && file.exists()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        // With a null callback the files are still deleted, and the result is dropped.
        if (callback != null) {
            callback.onDeleteFinished(deleted);
        }
    }
}
