/*
 * Declares the calls a client bound to AudioCacheService can make on cache items by key: download
 * requests, lookups of an item's file, and updates of pinning, progress and status.
 */
package com.velvevia.laguandmesh.lengkapoffline;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may do with the items of the current cache.
 */
public interface CacheController
{
    /**
     * AudioCacheMap.setStatus calls this after storing the new status, passing the map key as uri.
     */
    interface StatusListener
    {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean enqueueDownload(String fromUri);

    boolean deleteCache(String fileName);

    CacheItem getItem(String fileName);

    boolean isItemLoaded(String fileName);

    boolean hasCachedFile(String fileName);

    String getFilePath(String fileName);

    String getFileName(String fileName);

    void setItemPinned(String fileName, boolean pinned);

    void setItemProgress(String path, int progress);

    void setItemProgressState(String path, int progress, CacheItem.Status state);

    void setItemState(String path, CacheItem.Status state);

    String getCacheDirectory();
}
