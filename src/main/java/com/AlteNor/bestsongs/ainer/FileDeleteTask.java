package com.AlteNor.bestsongs.ainer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute in the background and reports the result on the
 * main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete returns false when the file is missing or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread. callback must not be null.
        callback.onResult(success);
    }
}
