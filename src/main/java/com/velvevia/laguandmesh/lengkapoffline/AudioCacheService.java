/*
 * Runs an Android service that owns one current AudioCacheMap and drives helper components through
 * intents and in-process broadcasts: FileDownloader is started per URI, AudioCacheSaver and
 * AudioCacheLoader are started with a cache file name, AudioCacheUpdater is started for downloads
 * that finish under a cache file name other than the current one, and FileDeleter removes files.
 * Requests arrive through onStartCommand or through direct calls on a bound instance. Results come
 * back to four receivers registered in onCreate, which update item status, rebroadcast AudioCache
 * events and adjust the activeDownloads counter that keeps the foreground notification up. Maps
 * are shared through the static caches table, keyed by cache file name. Status changes stamp
 * lastChangeMillis, and each time the download counter falls to zero the current map is saved if
 * it changed after the last save started.
 */
package com.velvevia.laguandmesh.lengkapoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController
{
    /**
     * Static, so every instance of the service in the process shares one name-to-map table; it
     * stays null until the first putCache with a non-empty name, and getCache copes with that by
     * returning null.
     */
    private static Map<String, AudioCacheMap> caches;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Every AudioCache event is sent through this manager, so only receivers in the same process
     * get them; it is set first in onCreate because the receivers and all broadcast methods depend
     * on it.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private CacheController.StatusListener listener;
    /**
     * Name of the cache file the current map belongs to; saves, the SAVE_CACHE and LOAD_CACHE
     * fallbacks and the AUDIO_CACHE_FILENAME extra of each download all use it, and it changes
     * only in switchCache.
     */
    String currentFileName = "";
    /**
     * Name of the save in flight, or "" when none; startSaving skips a second save of the same
     * name until the saver's SAVED, CANCELLED or ERROR broadcast clears it.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or "" when none; startLoader skips a repeat load of the same
     * name while it is set.
     */
    private String loadingFileName;
    /**
     * A load held back until the running save finishes; each saver result starts it with
     * startLoader and then clears it.
     */
    private String queuedFileName = "";
    /**
     * Stamped by statusListener and by the loader receiver after a merge or switch; compared
     * against lastSaveMillis to decide whether a save is needed.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;
    private long savingStartMillis;
    /**
     * Count of downloads holding the foreground notification; showForeground raises it and each
     * finished, cancelled or failed tracked download lowers it, and reaching zero or below resets
     * it to 0, saves and drops the foreground state.
     */
    private int activeDownloads;
    /**
     * URIs of downloads this service is following; null stands for an empty set, and every removal
     * sets it back to null once it empties, so isQueued must treat null as empty.
     */
    private Set<String> pendingDownloads;

    static int getDefaultCacheSize()
    {
        // Used as the size argument for every new AudioCacheMap this service creates, including
        // the field initializer and switchCache.
        return 1024;
    }

    /**
     * Every call posts the same notification id, so several downloads share one foreground
     * notification while the counter tracks how many are still running.
     */
    private void showForeground(final Notification n)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Null or empty names are ignored; a null map removes the entry, so putCache(name, null) is
     * how a name is dropped from the shared table.
     */
    public static void putCache(final String fileName, final AudioCacheMap cache)
    {
        if(fileName != null && fileName.length()>0)
        {
            // The table is created lazily on the first valid put and is a ConcurrentHashMap, so
            // lookups from other threads need no extra locking.
            if(caches == null)
                caches = new ConcurrentHashMap<>();
            if(caches != null)
            {
                if(cache != null)
                    caches.put(fileName, cache);
                else
                    caches.remove(fileName);
            }
        }
    }

    /**
     * Records a "notfound_" + fileName flag, for example "notfound_old.cache", in the private
     * "AudioCacheService" preferences; apply() writes it asynchronously, and null or empty names
     * write nothing.
     */
    private static void markNotFound(final Context context, final String fileName)
    {
        if(fileName != null && fileName.length()>0)
        {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null)
            {
                final SharedPreferences.Editor ed = prefs.edit();
                if(ed != null)
                {
                    ed.putBoolean("notfound_"+fileName, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * The map is registered under fileName before the saver starts, so getCache(fileName) already
     * returns it when the saver runs; asking to save the name already being saved does nothing.
     */
    private void startSaving(final String fileName, final AudioCacheMap cache)
    {
        if(fileName != null && fileName.length()>0 && cache != null && !fileName.equals(savingFileName))
        {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cache);
            intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Taken before the saver starts; the SAVED handler copies it into lastSaveMillis, so
            // changes made while the save runs still count as unsaved.
            savingStartMillis = System.currentTimeMillis();
            // ContextCompat calls startForegroundService on Android O and later and startService
            // before that.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map was ever put, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(final String fileName)
    {
        return fileName != null && fileName.length()>0 && caches != null
            ? caches.get(fileName)
            : null;
    }

    /**
     * lastSaveMillis is only advanced when the saver reports SAVED.
     */
    private void saveCurrentCache()
    {
        // With an empty currentFileName this still reaches startSaving, which then does nothing,
        // so a map that was never tied to a file name is not saved.
        if(hasChangedSinceSave())
        {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Lets listeners treat a cached file like a finished download: FROM_URI carries the requested
     * URI and TO_PATH the existing local file.
     */
    private void broadcastAlreadyInCache(final String fromUri,
                                         final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave()
    {
        // Example: a change at 100 ms and a save started at 200 ms leave this false; another
        // change at 250 ms before SAVED arrives makes 250 > 200, so the next check saves again.
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Built once and reused, so progress updates only replace the content text and progress bar;
     * the "audio_cache" channel id matches the channel created in onCreate on Android O and later,
     * and setOnlyAlertOnce stops each update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * The set is created on first use; ArraySet keeps one entry per URI, so tracking the same URI
     * twice still needs only one removal.
     */
    private void trackDownload(final String fileUri)
    {
        if(pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(fileUri);
    }

    /**
     * Handles results from AudioCacheLoader; a MERGE_AND_DELETE result folds another cache file
     * into the current map, and an ordinary result installs the loaded map when its name is still
     * the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(fileName != null && fileName.length()>0)
                {
                    // Merge mode never touches loadingFileName, and a file whose name equals
                    // currentFileName is not merged into itself.
                    if(intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false))
                    {
                        // merge the loaded cache with the current one and delete its file
                        if(fileName.length()>0 && !fileName.equals(currentFileName))
                        {
                            final AudioCacheMap cache = getCache(fileName);
                            if(cache != null)
                            {
                                // Attached so status changes and deletions in the adopted map
                                // reach this service's broadcasts once it becomes the current map.
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                // merge is called on the loaded map with the current map as its
                                // argument, skipped when both are the same object or no current
                                // map exists.
                                if(cache != AudioCacheService.this.cache
                                        && AudioCacheService.this.cache != null)
                                    cache.merge(AudioCacheService.this.cache);
                                AudioCacheService.this.cache = cache;
                                // The merged map takes over the current name in the shared table,
                                // so a later save under currentFileName writes the merged content.
                                putCache(currentFileName, AudioCacheService.this.cache);
                                final File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if(file.exists())
                                {
                                    // The merged file is removed from disk only if it still
                                    // exists; CacheSwitchCallback ignores the outcome, so a failed
                                    // delete is not reported.
                                    final FileDeleter deleter = new FileDeleter(
                                            new CacheSwitchCallback(AudioCacheService.this, path));
                                    deleter.execute(path);
                                }
                                // The name is flagged in preferences and removed from the table
                                // whether or not the file was on disk.
                                markNotFound(AudioCacheService.this, fileName);
                                if(caches != null)
                                    caches.remove(fileName);
                                // Stamping the change makes hasChangedSinceSave true, so the next
                                // save persists the merged content.
                                lastChangeMillis = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else if(fileName.equals(currentFileName))
                    {
                        // If the table has no map for fileName, switchCache installs an empty one
                        // and calls startLoader, which does nothing here because loadingFileName
                        // still equals fileName until it is cleared below.
                        switchCache(fileName, true);
                        if(fileName.equals(queuedFileName))
                            queuedFileName = "";
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Results for a name other than the load in flight are ignored, so a late cancel
                // of an older load cannot clear a newer one.
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // In merge mode a missing file is only flagged in preferences and nothing is
                // broadcast, since the current map was never waiting on it.
                if(intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, fileName);
                else if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Merge-mode errors are dropped silently; only a failure of the load in flight is
                // reported.
                if(!intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)
                        && fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Saves the current map under any given name, not just currentFileName; startSaving ignores
     * null or empty names.
     */
    final void saveCache(final String fileName)
    {
        startSaving(fileName, cache);
    }

    /**
     * The three item setters do nothing once onDestroy has set cache to null.
     */
    public final void setItemProgress(final String path, final int progress) {
        if (cache != null)
            cache.setProgress(path, progress);
    }

    public final void setItemProgressState(final String path, final int progress, final CacheItem.Status state) {
        if (cache != null)
            cache.setProgressStatus(path, progress, state);
    }

    public final void setItemState(final String path, final CacheItem.Status state) {
        if (cache != null)
            cache.setStatus(path, state);
    }

    /**
     * Handles results from AudioCacheSaver; all three outcomes release savingFileName and start
     * any load held back in queuedFileName, and only SAVED advances lastSaveMillis, so a cancelled
     * or failed save still counts as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    // Marks the time the save started, so changes made since then make
                    // hasChangedSinceSave() true again.
                    lastSaveMillis = savingStartMillis;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared only after the SAVED broadcast is sent, so a listener that asks to
                    // save again from that broadcast is still skipped as a duplicate.
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length()>0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length()>0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length()>0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    final void broadcastLoaded(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra, so receivers cannot tie this form to a specific file;
     * broadcastErrorMessage sends the same action with the file and a message.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String fileName, final String error)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.audioplayer.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Declared before the cache field below, so the field initializer receives this listener
     * rather than null.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted(String fileName, String path, boolean deleted)
        {
            // A deletion reported by the map becomes a DELETED broadcast on success or an ERROR
            // broadcast with a formatted message naming the path.
            if(deleted)
                broadcastDeleted(fileName, path);
            else
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in textual order: this map gets deleteListener, but statusListener is
     * still null at this point, so onCreate attaches it afterwards.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status)
        {
            // Every status change counts as an unsaved change; the broadcast uses status.name(),
            // so receivers get the enum constant name as a string.
            lastChangeMillis = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
            intent.putExtra("com.example.audioplayer.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            // The optional listener is called after the broadcast and only when one is set.
            if(listener != null)
                listener.onStatusChanged(uri, status);
        }
    };

    final void broadcastDeleted(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An unknown name gets a new empty map registered under it and a load started to fill it; a
     * known name's map is adopted with this service's listeners and, when migrate is true, merged
     * with the map it replaces.
     */
    final void switchCache(final String fileName, final boolean migrate)
    {
        final AudioCacheMap map = getCache(fileName);
        if(map == null)
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            putCache(fileName, cache);
            startLoader(fileName);
        }
        else
        {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if(migrate && cache != null && map != cache)
                map.merge(cache);
            cache = map;
        }
        // Set in both branches, so results that arrive later are matched against the new name.
        currentFileName = fileName;
    }

    /**
     * Returns true when the URI is already tracked, when a cached file already exists and
     * overwrite is false, or when the download is handed to FileDownloader; returns false with no
     * current map, an empty URL, or no connectivity.
     */
    public final boolean download(final String fromUrl, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent)
    {
        // A second request for a URI still tracked returns early, so activeDownloads is raised
        // once per running download.
        if(isQueued(fromUrl))
            return true;
        if(cache != null && fromUrl != null && fromUrl.length()>0)
        {
            // A map entry marked downloaded whose file is gone from disk falls through to a fresh
            // download.
            if(!overwrite && cache.isDownloaded(fromUrl))
            {
                final String path = cache.getFilePath(fromUrl);
                final File file = new File(path);
                if(file.exists())
                {
                    cache.setStatus(fromUrl, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUrl, path);
                    return true;
                }
            }
            if (ConnectivityUtil.isAvailable())
            {
                cache.setStatus(fromUrl, CacheItem.Status.QUEUED);
                // mkdirs is called each time and its result is not checked; the file name is
                // created and stored in the map before the path is read back into the intent.
                final File dir = new File(cache.getDirectory());
                dir.mkdirs();
                final String fileName = cache.createFileName(fromUrl);
                cache.setFileName(fromUrl, fileName);
                Intent downloadServiceIntent = new Intent(this, FileDownloader.class);
                downloadServiceIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUrl);
                downloadServiceIntent.putExtra("com.example.audioplayer.extra.TO_PATH", cache.getFilePath(fromUrl));
                downloadServiceIntent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
                downloadServiceIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download, so FileDownloaderReceiver can
                // tell from it whether the result still belongs to the current map after a
                // switchCache.
                downloadServiceIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadServiceIntent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                if(pendingIntent != null)
                    downloadServiceIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", pendingIntent);
                downloadServiceIntent.putExtra("com.example.audioplayer.extra.OVERWRITE", overwrite);
                final ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                downloadServiceIntent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                // The foreground starts, and activeDownloads rises, only for a download handed
                // to FileDownloader, whose completion broadcast decrements it.
                showForeground(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(downloadServiceIntent);
                // Tracked only after startService, and only on this path, so a download that was
                // never started is never counted.
                trackDownload(fromUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" after onDestroy has set cache to null.
     */
    public final String getCacheDirectory()
    {
        if(cache != null)
            return cache.getDirectory();
        return "";
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Handles results from AudioCacheUpdater, which is started for downloads that finished under a
     * cache file name other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if(fromUri != null && fromUri.length()>0)
                {
                    final String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
                    if(intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false))
                    {
                        // A cancelled PendingIntent is ignored, so an autoplay target that no
                        // longer exists does not stop the bookkeeping below.
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (final PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // Only a URI still tracked lowers the counter; an untracked one is only
                    // rebroadcast as DOWNLOADED.
                    if (isQueued(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        --activeDownloads;
                        // The counter is clamped at 0 so a surplus result cannot drive it
                        // negative; the save runs before stopForeground(true), which also removes
                        // the notification.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(fromUri, path);
                }
            }
            else if("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                // Cancellation and failure of the updater release the counter like a success but
                // send no broadcast.
                if(fromUri != null && fromUri.length()>0 && isQueued(fromUri))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            else if("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if(fromUri != null && fromUri.length()>0 && isQueued(fromUri))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts; isCurrent is true when the download was started under the
     * name that is current now, and events for other names are still applied when the current map
     * contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = fileName != null && fileName.equals(currentFileName);
            if("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                // Tracking here also covers downloads started elsewhere, so they lower the counter
                // when they finish.
                if(fromUri != null && fromUri.length()>0 && (isCurrent || cache.contains(fromUri)))
                {
                    final String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    trackDownload(fromUri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Example: a download started under "a", then switchCache("b"); DOWNLOADED
                    // arrives with "a", so isCurrent is false, the block below runs only if map
                    // "b" contains the URI, and the updater further down is started for "a" either
                    // way.
                    if (isCurrent || cache.contains(fromUri))
                    {
                        final String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false))
                        {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (final PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Computed before the URI is removed from pendingDownloads, because after
                        // the removal isQueued would return false.
                        boolean decrementDownloads = isCurrent || isQueued(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (decrementDownloads) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above already updated the current map, so the other
                    // cache file's record is updated too.
                    if (!isCurrent) {
                        // the download belongs to another cache file: let the updater record it there
                        final String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            final Intent serviceIntent = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied. AUTOPLAY is dropped when the
                                // block above already sent the autoplay intent for the current map.
                                serviceIntent.putExtras(intent.getExtras());
                                if (cache.contains(fromUri))
                                    serviceIntent.removeExtra("com.example.audioplayer.extra.AUTOPLAY");
                            }
                            // These three extras are put after the copied ones, so they take
                            // precedence over any same-named extras from the downloader.
                            serviceIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", fileName);
                            serviceIntent.putExtra("com.example.audioplayer.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.example.audioplayer.extra.PATH", toPath);
                            // Started as a foreground service on Android O and later; its result
                            // comes back to AudioCacheUpdaterReceiver.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            else if("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if(fromUri != null && fromUri.length()>0 && (isCurrent || cache.contains(fromUri)))
                {
                    // Both values default to 0 when missing.
                    final long progress = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                    String fileLabel = "";
                    if(toPath != null)
                    {
                        // show only the file name, without its directory
                        fileLabel = toPath;
                        // Example: "/data/files/song.mp3" gives "song.mp3"; a path with no '/'
                        // such as "dir\\song.mp3" gives "song.mp3" through the backslash check,
                        // and a bare name is kept as is.
                        int index = fileLabel.lastIndexOf('/');
                        if (index < 0)
                            index = fileLabel.lastIndexOf('\\');
                        if (index >= 0)
                            fileLabel = fileLabel.substring(index + 1);
                    }
                    final Notification n = getNotificationBuilder()
                        .setContentText(fileLabel)
                        .setProgress((int)total, (int)progress, false).build();
                    // Posted under the same id as the foreground notification, so it updates that
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            else if("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if(fromUri != null && fromUri.length()>0
                        && (isCurrent || cache.contains(fromUri)))
                {
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // The status is set for any matching URI, but the counter is lowered only for
                    // the current file or a tracked URI, so an untracked download of another file
                    // cannot pull the foreground state down early.
                    if (isCurrent || isQueued(fromUri))
                    {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                    // A non-empty message is sent with the failing URI in FILE; otherwise the
                    // generic form with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.example.audioplayer.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    if (isCurrent || isQueued(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained before any receiver is registered, since registration below and every broadcast
        // method use it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; low importance, hidden on the lock
        // screen, with no badge, lights or vibration, so progress updates stay quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the AudioCacheMap.EMPTY sentinel with a fresh one.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

        // Needed because the field initializer built the map before statusListener was assigned.
        cache.statusListener = statusListener;


        // Each receiver is registered once; the null checks keep a second onCreate on the same
        // instance from registering it twice.
        if(downloaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with "" means no stale in-flight name blocks the first save;
                // loadingFileName is reset the same way below.
                savingFileName = "";
            }
        }

        if(loaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no result broadcast reaches the service while it is
        // being torn down.
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cache is set to null, because saving passes the current map to startSaving,
        // which skips a null map.
        saveCurrentCache();
        if(cache != null)
        {
            // Detached because the map may stay registered in the static table after this service
            // is gone; the map no longer calls back into it.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Plain enqueue: never overwrites an existing file and never autoplays.
     */
    public final boolean enqueueDownload(final String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    public final boolean deleteCache(final String fileName)
    {
        // Returns false, deleting nothing, when there is no map, the name is empty, connectivity
        // is unavailable or the item is not marked downloaded.
        if(cache != null && fileName != null && fileName.length()>0
                && ConnectivityUtil.isAvailable() && cache.isDownloaded(fileName))
        {
            final String path = cache.getFilePath(fileName);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // The result arrives later through the callback: success resets the item to
                    // not downloaded and READY and broadcasts DELETED, failure broadcasts ERROR
                    // with a message naming the path.
                    final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cache.setDownloaded(fileName, false);
                                cache.setStatus(fileName, CacheItem.Status.READY);
                                broadcastDeleted(fileName, path);
                            } else
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleter.execute(path);
                }
                else
                {
                    // A file already missing from disk only resets the entry, with no broadcast.
                    cache.setDownloaded(fileName, false);
                    cache.setStatus(fileName, CacheItem.Status.READY);
                }
            }
            // True means the request was accepted, not that a file was deleted; that outcome is
            // only reported by the callback above.
            return true;
        }
        return false;
    }

    public final CacheItem getItem(final String fileName)
    {
        // Falls back to CacheItem.empty() after onDestroy rather than returning null.
        return cache != null ? cache.getItem(fileName) : CacheItem.empty();
    }

    public final boolean isItemLoaded(final String fileName)
    {
        return cache != null ? cache.contains(fileName) : false;
    }

    public final boolean hasCachedFile(final String fileName)
    {
        return cache != null ? cache.isDownloaded(fileName) : false;
    }

    public final String getFilePath(final String fileName)
    {
        return cache != null ? cache.getFilePath(fileName) : "";
    }

    public final String getFileName(final String fileName)
    {
        return cache != null ? cache.getFileName(fileName) : "";
    }

    public final void setItemPinned(final String fileName, final boolean pinned)
    {
        // Pinning is stored as the item's downloaded flag.
        if(cache != null)
            cache.setDownloaded(fileName, pinned);
    }


    final boolean isQueued(final String fileName)
    {
        // Null-safe on both the set and the name, so it can be called before any download is
        // tracked.
        return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
    }

    final void startLoader(final String fileName)
    {
        // A request for the name already loading is ignored; loadingFileName is cleared by the
        // loader receiver on LOADED for the current file, CANCELLED, FILE_NOT_FOUND and ERROR.
        if(fileName != null && fileName.length()>0 && !fileName.equals(loadingFileName))
        {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // A load started directly also satisfies the same name held in queuedFileName, so the
            // saver receiver does not start it a second time.
            if(fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again.
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        final String action = intent.getAction();
        if(action.equals("com.example.audioplayer.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if(action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE"))
        {
            // Example: with no FILENAME extra and currentFileName "main", the map is saved under
            // "main"; with ONLY_IF_CHANGED set, it is saved only when hasChangedSinceSave is true.
            String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length()>0)
                fileName = currentFileName;
            if(!intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
                saveCache(fileName);
        }
        else if(action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE"))
        {
            // Uses the same fallback to currentFileName; startLoader ignores the request if that
            // name is already loading or still empty.
            String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length()>0)
                fileName = currentFileName;
            startLoader(fileName);
        }
        else if(!action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM"))
        {
            // SET_ITEM and actions not listed here fall through to the return with no work done.
            if(action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD"))
            {
                download(intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"),
                         intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false),
                         intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false),
                         intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT"));
            }
            else if(action.equals("com.example.audioplayer.AudioCache.action.DELETE"))
            {
                deleteCache(intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start intent arrives.
        return START_NOT_STICKY;
    }
}
