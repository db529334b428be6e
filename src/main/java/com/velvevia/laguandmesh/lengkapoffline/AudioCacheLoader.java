/*
 * Loads a saved audio cache from an app-private JSON file, hands it to AudioCacheService and
 * reports the outcome by local broadcast. AudioCacheUpdater also calls read directly and handles a
 * missing file itself.
 */
package com.velvevia.laguandmesh.lengkapoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Scanner;

/**
 * Reads the app's file FILENAME, as AudioCacheSaver writes it, publishes the map with
 * AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and
 * MERGE_AND_DELETE as it was asked.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        String result = "LOADED";
        try
        {
            // putCache is reached only when read returns, so on any failure it is never called.
            AudioCacheService.putCache(fileName, read(this, fileName));
        }
        catch(final FileNotFoundException e)
        {
            // This catch must come before the IOException one, since FileNotFoundException is its
            // subclass; openFileInput throws it when no file of that name exists.
            result = "FILE_NOT_FOUND";
        }
        catch(final IOException e)
        {
            result = "ERROR";
        }
        // The result word ends the action; for example, a missing file gives
        // ...AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        final Intent resultIntent = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is only echoed back, false when absent; this service does nothing else
        // with it.
        resultIntent.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    static AudioCacheMap read(final Context context, final String fileName) throws IOException
    {
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try(Scanner in = new Scanner(context.openFileInput(fileName), "UTF-8"))
        {
            // The \A delimiter matches only at the start of input, so next returns the whole file;
            // an empty file gives "", which JSONObject rejects.
            final JSONObject json = new JSONObject(in.useDelimiter("\\A").hasNext() ? in.next() : "");
            for(final Iterator<String> keys = json.keys(); keys.hasNext();)
            {
                final String key = keys.next();
                final JSONObject entry = json.getJSONObject(key);
                final CacheItem item = new CacheItem();
                item.fileName = entry.getString("fileName");
                item.downloaded = entry.getBoolean("downloaded");
                // valueOf throws IllegalArgumentException for an unknown name; like a JSON error,
                // it becomes a plain IOException, so the service reports ERROR, not
                // FILE_NOT_FOUND.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                cache.put(key, item);
            }
        }
        catch(final JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
        return cache;
    }
}
