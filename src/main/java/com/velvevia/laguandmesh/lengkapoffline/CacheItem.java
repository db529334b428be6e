package com.velvevia.laguandmesh.lengkapoffline;

/**
 * One entry of an AudioCacheMap: the name of the source's file in the cache folder and how far
 * its download got.
 */
public final class CacheItem
{
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Not null by default, so callers can test length() without a null check.
     */
    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
