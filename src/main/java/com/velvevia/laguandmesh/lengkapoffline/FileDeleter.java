package com.velvevia.laguandmesh.lengkapoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether all of
 * them went.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(final DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        boolean deleted = true;
        // &= does not short-circuit, so every path is still tried after a failure. No paths gives
        // true; a missing file gives false.
        for(final String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted)
    {
        callback.onDeleted(deleted);
    }
}
