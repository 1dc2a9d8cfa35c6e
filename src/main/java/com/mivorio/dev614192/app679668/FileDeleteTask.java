/*
 * Deletes files on a background thread; the outcome is delivered once on the main thread to an
 * optional callback.
 */
package com.mivorio.dev614192.app679668;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A missing file counts as gone, so only a failed delete of an existing file makes the
        // result false; an empty path list gives true.
        boolean gone = true;
        for (String path : paths) {
            File f = new File(path);
            if (f.exists() && !f.delete())
                gone = false;
        }
        return gone;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With no callback, the result is dropped.
        if (callback != null)
            callback.onDeleteResult(result);
    }
}
