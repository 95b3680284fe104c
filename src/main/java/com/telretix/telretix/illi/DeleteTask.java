package com.telretix.telretix.illi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread and hands the outcome to its DeleteCallback.
 */
public class DeleteTask extends AsyncTask<String, Void, String> {
    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /** Returns null on success, else the error message. */
    @Override
    protected String doInBackground(String... paths) {
        return new File(paths[0]).delete() ? null : "Unable to delete " + paths[0];
    }

    @Override
    protected void onPostExecute(String error) {
        if (error == null)
            callback.deleted();
        else
            callback.failed(error);
    }
}
