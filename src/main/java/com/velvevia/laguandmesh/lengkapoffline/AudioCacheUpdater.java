/*
 * Marks one cache entry as downloaded and writes its cache file, from a worker thread that runs in
 * the foreground like the saver. It prefers the map AudioCacheService holds, so holders see the
 * change at once, then the saved file, then a fresh map.
 */
package com.velvevia.laguandmesh.lengkapoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME that is no
 * longer current: in the map held under that name, else in the file's own, then writes the file.
 * Answers SAVED or ERROR with the intent's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Any other action returns at once, with no broadcast.
        if(!"com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String fileName = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
        final String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
        String result = "SAVED";
        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            // For example, with no held map and no file, a new default-sized map is created, so
            // the entry is still recorded.
            if(cache == null)
            {
                try
                {
                    // A file that exists but fails to parse throws IOException here, which skips
                    // the write and reports ERROR.
                    cache = AudioCacheLoader.read(this, fileName);
                }
                catch(final FileNotFoundException e)
                {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the last path segment is kept, for example "abc.mp3" from
            // ".../audio_cache/abc.mp3"; getFilePath rebuilds the full path from the cache folder.
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            // setStatus also calls the map's status listener when one is set; a map read from the
            // file has none.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, cache);
        }
        catch(final IOException e)
        {
            result = "ERROR";
        }
        // Copying the request keeps KEY, PATH and AUDIO_CACHE_FILENAME on the answer; only the
        // action is replaced.
        final Intent resultIntent = new Intent(intent);
        resultIntent.setAction("com.example.audioplayer.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
