/*
 * Exercises the playlist manager service through start intents. It checks the playlist held as
 * current, the files written, and the local broadcasts and STATUS values reported. setUp installs
 * a known two-track playlist as current. The tests save it and load it back, expand its tracks
 * from string-array resources, and see failures reported. They also cancel a load, and watch the
 * busy flags while a load blocks on a named pipe. Actions are built from the manager's own prefix,
 * while extras use the fixed EXTRA prefix.
 */
package com.velvevia.laguandmesh.lengkapoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extra keys use this fixed prefix, unlike action names, which come from getActionPrefix.
     */
    private static final String EXTRA = "com.velvevia.laguandmesh.lengkapoffline.PlaylistManager.extra.";

    private AppProcess process;

    @Before
    public void setUp()
    {
        process = new AppProcess();
        Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.setCurrentPlaylist(playlist());
    }

    private static Playlist playlist()
    {
        // Position, shuffle, repeat and order are all set to non-default values, so a round trip
        // that dropped any of them would fail assertSamePlaylist.
        final Playlist playlist = new Playlist("mix-1", "Morning mix");
        playlist.position = 1;
        playlist.shuffleMode = 1;
        playlist.repeatMode = 2;
        playlist.trackOrder = new int[] {1, 0};
        playlist.tracks.add(new Playlist.Track("a.mp3", "A", "First", "audio"));
        playlist.tracks.add(new Playlist.Track("b.mp3", "B", "Second", "speech"));
        return playlist;
    }

    private Intent action(final String action)
    {
        return new Intent(Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.getActionPrefix() + "action." + action,
                null, process.app, Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.class);
    }

    private String status(final String broadcast)
    {
        // STATUS extra of the broadcast that process.broadcast finds for the given name.
        return process.broadcast(broadcast).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Compares the header fields only; each test checks tracks separately.
     */
    private static void assertSamePlaylist(final Playlist expected, final Playlist actual)
    {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.name, actual.name);
        assertEquals(expected.position, actual.position);
        assertEquals(expected.shuffleMode, actual.shuffleMode);
        assertEquals(expected.repeatMode, actual.repeatMode);
        assertArrayEquals(expected.trackOrder, actual.trackOrder);
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception
    {
        process.start(action("SAVE").putExtra(EXTRA + "FILENAME", "mix.json"));
        assertEquals("mix.json", process.broadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Clearing the current playlist means the playlist seen after the load below must have
        // come from the file.
        Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.setCurrentPlaylist(null);

        process.start(Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.newLoadIntent(process.app, "mix.json"));
        assertEquals("mix-1", process.broadcast("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist loaded = Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.getCurrentPlaylist();
        assertSamePlaylist(playlist(), loaded);
        assertEquals(2, loaded.tracks.size());
        final Playlist.Track track = loaded.tracks.get(1);
        assertEquals("b.mp3 B Second speech", track.file + " " + track.title + " " + track.description + " " + track.type);
        // Loading also hands the very same playlist object to AudioService.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadAndSaveReportWhatWentWrong() throws Exception
    {
        process.start(Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.newLoadIntent(process.app, "missing.json"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        // A file with id old and timestamp 1000 is refused with status STALE.
        Files.write(new File(process.app.getFilesDir(), "old.json").toPath(), ("{\"id\": \"old\", \"timestamp\": 1000,"
                + " \"trackOrder\": [], \"tracks\": []}").getBytes(StandardCharsets.UTF_8));
        process.start(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));

        // An empty file name gives ERROR_LOADING on the general error broadcast, and SAVE with no
        // FILENAME gives ERROR_SAVING.
        process.start(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", status("broadcast.ERROR"));

        process.start(action("SAVE"));
        assertEquals("ERROR_SAVING", status("broadcast.ERROR"));
        // None of these attempts sent PLAYLIST_LOADED.
        assertNull(process.broadcast("PLAYLIST_LOADED"));
    }

    @Test
    public void expandBuildsTheTracksFromTheAppsArraysAndSavesThem() throws Exception
    {
        // EXPAND takes the ids of four string arrays as int extras and rebuilds the tracks from
        // them, leaving the header fields as set up. SAVE_AFTER_EXPANDING then writes the result
        // to FILENAME.
        process.start(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.json"));

        assertEquals("mix-1", process.broadcast("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist expanded = Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.getCurrentPlaylist();
        assertSamePlaylist(playlist(), expanded);
        assertSame(expanded, AudioService.playlist);
        final String[] titles = process.app.getResources().getStringArray(R.array.playlist_titles);
        // There is one track per title in the array, in array order.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals("expanded.json", process.broadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(process.app.getFilesDir(), "expanded.json").exists());
    }

    @Test
    public void cancelThatReachesTheServiceStopsItsLoad() throws Exception
    {
        process.start(action("SAVE").putExtra(EXTRA + "FILENAME", "mix.json"));
        // A separate service instance receives CANCEL through startCommand, and then a load runs
        // directly on that same instance through onHandleIntent. The cancel therefore reaches the
        // instance before its load starts.
        final ServiceController<Audioplayer_1586584149_5fe2cea7e2_PlaylistManager> controller =
                Robolectric.buildService(Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.class).create();
        controller.withIntent(action("CANCEL")).startCommand(0, 1);

        controller.get().onHandleIntent(Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.newLoadIntent(process.app, "mix.json"));
        AppProcess.idle();
        // The load ends with CANCELLED_LOADING, and the playlist is never announced.
        assertEquals("CANCELLED_LOADING", status("broadcast.ERROR"));
        assertNull(process.broadcast("PLAYLIST_LOADED"));
    }

    @Test
    public void statusReadersFollowWhatTheServiceWrote() throws Exception
    {
        // A load from a pipe waits until the test writes the playlist into it.
        final File pipe = new File(process.app.getFilesDir(), "pipe.json");
        // mkfifo creates a named pipe, so the load's read blocks until the write below. The test
        // needs the mkfifo command to exist and exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        final Audioplayer_1586584149_5fe2cea7e2_PlaylistManager service =
                Robolectric.buildService(Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.class).create().get();
        final Thread loading = new Thread(() -> service.onHandleIntent(
                Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.newLoadIntent(process.app, "pipe.json")));
        loading.start();
        // Polls up to 500 times, 10 ms apart (about 5 seconds), until the loading flag is set.
        for(int i = 0; i < 500 && !Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.isBusyLoading(process.app); i++)
            Thread.sleep(10);
        assertTrue(Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.isBusyLoading(process.app));
        assertFalse(Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.isBusySaving(process.app));
        assertFalse(Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.isExpanding(process.app));

        Files.write(pipe.toPath(), ("{\"id\": \"p\", \"timestamp\": 0, \"trackOrder\": [], \"tracks\": []}")
                .getBytes(StandardCharsets.UTF_8));
        // join waits at most 10 seconds. After it, the stored status reads FRESH and the loading
        // flag is cleared.
        loading.join(10000);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.readStatus(process.app));
        assertFalse(Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.isBusyLoading(process.app));
    }
}
