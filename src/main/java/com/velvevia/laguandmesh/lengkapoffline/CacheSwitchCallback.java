package com.velvevia.laguandmesh.lengkapoffline;

/**
 * Deletion callback used after a loaded cache is merged into the current one. Nothing remains to
 * do once the merged file is deleted.
 */
final class CacheSwitchCallback implements FileDeleter.DeleteCallback
{
    final AudioCacheService service;
    final String path;

    CacheSwitchCallback(final AudioCacheService service, final String path)
    {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleted(boolean success)
    {
        // nothing to do once the merged cache file is gone
    }
}
