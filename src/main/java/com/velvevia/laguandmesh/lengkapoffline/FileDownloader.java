/*
 * Runs each download request on the IntentService worker thread. onHandleIntent builds one result
 * intent carrying the request's identifying extras, download streams the bytes and adds progress
 * extras to it, and send broadcasts a copy under each state's action. Because that one intent
 * collects extras as it goes, later broadcasts also carry what earlier steps added.
 */
package com.velvevia.laguandmesh.lengkapoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI (http: or file:) to TO_PATH, through a ".part" file so that TO_PATH only ever
 * holds a whole download. Without OVERWRITE a file already at TO_PATH is kept. Broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR, each with FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.audioplayer.extra.FROM_URI", intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"));
        result.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        result.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME",
                intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME"));
        try
        {
            final File file = new File(toPath);
            // When the file exists and OVERWRITE is off, no DOWNLOADING or PROGRESS goes out; the
            // existing file is reported straight away as DOWNLOADED.
            if(intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false) || !file.exists())
            {
                send(result, "DOWNLOADING");
                download(intent, result, file);
            }
            // The autoplay extras are added only after a successful download, so DOWNLOADED
            // carries them and ERROR never does.
            result.putExtra("com.example.audioplayer.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false));
            final Parcelable autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
            if(autoplayIntent != null)
                result.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplayIntent);
            send(result, "DOWNLOADED");
        }
        catch(final IOException e)
        {
            // toString gives the exception class with its message; a malformed URL, a failed
            // connection or an unacceptable type all end here.
            result.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", e.toString());
            send(result, "ERROR");
        }
    }

    private void download(final Intent intent, final Intent result, final File file) throws IOException
    {
        // openConnection only prepares the request; the connection is made by getInputStream
        // below, after the Accept header is set.
        final URLConnection connection = new URL(intent.getStringExtra("com.example.audioplayer.extra.FROM_URI")).openConnection();
        final String accept = intent.getStringExtra("com.example.audioplayer.extra.ACCEPT_HEADER");
        if(accept != null)
            connection.setRequestProperty("Accept", accept);
        try(InputStream in = connection.getInputStream())
        {
            final String type = connection.getContentType();
            final ArrayList<String> unacceptables = intent.getStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are dropped before the match, so "audio/mpeg; charset=x" is tested as
            // "audio/mpeg"; the match is exact and case-sensitive, and it throws before the .part
            // file is created.
            if(type != null && unacceptables != null && unacceptables.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable MIME type: " + type);
            // getContentLength returns -1 when the length is unknown; bytes then never equal
            // total, so only the timer triggers reports.
            final long total = connection.getContentLength();
            // For example, TO_PATH "/c/a.mp3" is written as "/c/a.mp3.part" and renamed only once
            // the stream ends.
            final File part = new File(file.getPath() + ".part");
            try(OutputStream out = new FileOutputStream(part))
            {
                final byte[] buffer = new byte[8192];
                long bytes = 0;
                // Starting at 0 makes the first chunk always report progress.
                long lastProgressMillis = 0;
                for(int count; (count = in.read(buffer)) > 0;)
                {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // At most five progress reports a second, so the notification keeps up.
                    if(System.currentTimeMillis() - lastProgressMillis >= 200 || bytes == total)
                    {
                        lastProgressMillis = System.currentTimeMillis();
                        // These extras stay on the result intent, so the DOWNLOADED broadcast also
                        // carries the last reported counts.
                        result.putExtra("com.example.audioplayer.extra.PROGRESS_BYTES", bytes);
                        result.putExtra("com.example.audioplayer.extra.TOTAL_BYTES", total);
                        send(result, "PROGRESS");
                    }
                }
            }
            // The rename runs after the output stream is closed, so the file holds every byte
            // written.
            if(!part.renameTo(file))
                throw new IOException("Unable to write " + file);
        }
    }

    private void send(final Intent intent, final String broadcast)
    {
        // LocalBroadcastManager queues the intent for later delivery, so each broadcast gets its
        // own copy; otherwise later putExtra calls and action changes would alter broadcasts still
        // queued.
        final Intent copy = new Intent(intent);
        copy.setAction("com.example.audioplayer.FileDownloader.broadcast." + broadcast);
        LocalBroadcastManager.getInstance(this).sendBroadcast(copy);
    }
}
