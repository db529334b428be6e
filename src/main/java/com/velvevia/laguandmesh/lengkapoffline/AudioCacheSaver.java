/*
 * Saves a cache map that AudioCacheService holds to an app-private JSON file and reports the
 * outcome by local broadcast. The service enters the foreground when created, before
 * onHandleIntent runs. AudioCacheLoader.read parses the same format, and AudioCacheUpdater uses
 * write on the same file names.
 */
package com.velvevia.laguandmesh.lengkapoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map that AudioCacheService holds under FILENAME to the app's file of that name, as
 * one JSON object of items by source URL, and answers SAVED, CANCELLED (no map held under that
 * name) or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs once per service instance, so the notification is up before the first
        // intent is handled.
        enterForeground(this);
    }

    /**
     * Started with startForegroundService, the saver and the updater must enter the foreground.
     */
    static void enterForeground(final Service service)
    {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        // The map is looked up when the intent is handled, not when it was sent, so a save queued
        // for a name with no map reports CANCELLED and leaves the file as it was.
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        try
        {
            if(cache != null)
                write(this, fileName, cache);
            else
                result = "CANCELLED";
        }
        catch(final IOException e)
        {
            result = "ERROR";
        }
        // For example, a missing map gives the action ...AudioCacheSaver.broadcast.CANCELLED.
        final Intent resultIntent = new Intent("com.example.audioplayer.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    static void write(final Context context, final String fileName, final AudioCacheMap cache) throws IOException
    {
        // The whole JSON object is built before the file is opened, so a JSONException leaves the
        // existing file untouched.
        final JSONObject json = new JSONObject();
        try
        {
            for(final Map.Entry<String, CacheItem> entry : cache.entrySet())
            {
                final CacheItem item = entry.getValue();
                // Keys are the map's source URLs; status goes out by enum name, which the loader's
                // Status.valueOf turns back.
                json.put(entry.getKey(), new JSONObject()
                        .put("fileName", item.fileName)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        }
        catch(final JSONException e)
        {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        try(OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
        {
            // UTF-8 here matches the charset of the loader's Scanner.
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
