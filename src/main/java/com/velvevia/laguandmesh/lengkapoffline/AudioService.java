package com.velvevia.laguandmesh.lengkapoffline;

/**
 * Stand-in for the app's player, which is not part of this code: the playlist manager hands it
 * each playlist that it loads or expands, and it keeps the last one for the player.
 */
final class AudioService
{
    /**
     * volatile, so the player sees the last playlist set from another thread.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded)
    {
        playlist = expanded;
    }
}
