package com.velvevia.laguandmesh.lengkapoffline;

import android.net.Uri;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items by source URL, least recently used first. Past its size the least recently
 * used item is dropped and its downloaded file deleted.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem>
{
    public interface DeleteListener
    {
        void onDeleted(String fileName, String path, boolean deleted);
    }

    /**
     * Holds nothing: with a size of 0 every item put in is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int size;
    DeleteListener deleteListener;
    CacheController.StatusListener statusListener;

    public AudioCacheMap(final int size, final DeleteListener deleteListener)
    {
        // Access order: get and put, and so isDownloaded and getItem, move an item to the newest
        // end. containsKey does not.
        super(16, 0.75f, true);
        this.size = size;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest)
    {
        // Each put drops at most one item, which keeps the map at size because size never changes.
        if(size() <= size)
            return false;
        final CacheItem item = eldest.getValue();
        // An item never downloaded, or one without a file name, is dropped without touching the
        // disk.
        if(item.downloaded && item.fileName.length()>0)
        {
            final String key = eldest.getKey();
            final String path = new File(getDirectory(), item.fileName).getPath();
            new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override
                public void onDeleted(boolean success)
                {
                    // The listener is read when the deletion ends, not when the item is dropped.
                    // Its first argument is the source URL key, not the file name.
                    if(deleteListener != null)
                        deleteListener.onDeleted(key, path, success);
                }
            }).execute(path);
        }
        return true;
    }

    private CacheItem item(final String key)
    {
        // A missing key gets a fresh item, and putting it may evict the eldest. On EMPTY the new
        // item is dropped at once, so the write is lost.
        CacheItem item = get(key);
        if(item == null)
        {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Takes in the other map's items; where both hold a key, the other's item wins.
     */
    public final void merge(final AudioCacheMap other)
    {
        putAll(other);
    }

    public final void setProgress(final String key, final int progress)
    {
        item(key).progress = progress;
    }

    public final void setProgressStatus(final String key, final int progress, final CacheItem.Status status)
    {
        // Progress is set first, so the status listener already sees it.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public final void setStatus(final String key, final CacheItem.Status status)
    {
        item(key).status = status;
        // Only status changes reach the listener; progress, file name and downloaded changes do
        // not.
        if(statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public final boolean isDownloaded(final String key)
    {
        final CacheItem item = get(key);
        return item != null && item.downloaded;
    }

    public final void setDownloaded(final String key, final boolean downloaded)
    {
        item(key).downloaded = downloaded;
    }

    public final boolean contains(final String key)
    {
        return containsKey(key);
    }

    public final CacheItem getItem(final String key)
    {
        final CacheItem item = get(key);
        // A missing key yields a new item that is not stored, so writes to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    public final String getFileName(final String key)
    {
        return getItem(key).fileName;
    }

    public final void setFileName(final String key, final String fileName)
    {
        item(key).fileName = fileName;
    }

    /**
     * The cache folder plus the item's file name, or "" when the item has no file.
     */
    public final String getFilePath(final String key)
    {
        final String fileName = getFileName(key);
        return fileName.length()>0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * A folder in java.io.tmpdir, which Android points at the app's cache folder.
     */
    public final String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A name that stands for the URL alone, keeping the extension of its last path segment.
     */
    public final String createFileName(final String url)
    {
        final String segment = Uri.parse(url).getLastPathSegment();
        final int dot = segment != null ? segment.lastIndexOf('.') : -1;
        return UUID.nameUUIDFromBytes(url.getBytes()) + (dot >= 0 ? segment.substring(dot) : "");
    }
}
