/*
 * Holds a playlist in memory, and PlaylistStore moves it to and from an app-private JSON file.
 * PlaylistExpander builds tracks in place and hands out a plain copy through toPlaylist. Load and
 * expand advance a volatile state from PENDING through RUNNING, and both check for CANCELLED
 * between tracks, so another thread can stop them part way.
 */
package com.velvevia.laguandmesh.lengkapoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A named list of tracks with the player's position in it, its shuffle and repeat modes and the
 * order in which the tracks play.
 */
public class Playlist
{
    /**
     * Immutable once built; playlists and their copies may share the same Track objects.
     */
    static final class Track
    {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(final String file, final String title, final String description, final String type)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    String id;
    String name;
    int position;
    int shuffleMode;
    int repeatMode;
    /**
     * Starts as an empty array, so a playlist with no order set saves an empty trackOrder.
     */
    int[] trackOrder = new int[0];
    final List<Track> tracks = new ArrayList<>();

    Playlist(final String id, final String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * The tracks list is new but holds the same Track objects, and trackOrder is the same array,
     * so writes to its elements show in both playlists.
     */
    private Playlist(final Playlist other)
    {
        this(other.id, other.name);
        position = other.position;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        trackOrder = other.trackOrder;
        tracks.addAll(other.tracks);
    }

    /**
     * The playlist that the store has loaded.
     */
    Playlist(final PlaylistStore store, final Context context)
    {
        // The store must hold a playlist, from load or from its constructor; a new store holds
        // null.
        this(store.playlist);
    }

    /**
     * Reads and writes a playlist as one JSON object in the app's private files; timestamp is
     * when it was saved.
     */
    static final class PlaylistStore
    {
        enum PlaylistStoreState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile so that a CANCELLED written on another thread is seen by load's track loop.
         */
        volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        long timestamp;
        private Playlist playlist;

        PlaylistStore()
        {
        }

        PlaylistStore(final Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return PlaylistStoreState.CANCELLED.equals(state);
        }

        /**
         * Throws FileNotFoundException when there is no such file. A cancel stops it between
         * tracks.
         */
        void load(final Context context, final String filename) throws IOException
        {
            // Only PENDING moves to RUNNING, so a store already marked CANCELLED keeps that state
            // through the load.
            if(PlaylistStoreState.PENDING.equals(state))
                state = PlaylistStoreState.RUNNING;
            try(Scanner in = new Scanner(context.openFileInput(filename), "UTF-8"))
            {
                final JSONObject json = new JSONObject(in.useDelimiter("\\A").hasNext() ? in.next() : "");
                // id, timestamp, trackOrder and tracks are required and throw when absent; name,
                // position, both modes and the track texts default to "" or 0.
                final Playlist loaded = new Playlist(json.getString("id"), json.optString("name"));
                timestamp = json.getLong("timestamp");
                loaded.position = json.optInt("position");
                loaded.shuffleMode = json.optInt("shuffleMode");
                loaded.repeatMode = json.optInt("repeatMode");
                final JSONArray order = json.getJSONArray("trackOrder");
                loaded.trackOrder = new int[order.length()];
                for(int i = 0; i < order.length(); i++)
                    loaded.trackOrder[i] = order.getInt(i);
                final JSONArray tracks = json.getJSONArray("tracks");
                // The cancel check runs before each track, so a cancel stops the loop after the
                // current track.
                for(int i = 0; i < tracks.length() && !isCancelled(); i++)
                {
                    final JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                // This is set even after a cancel, so a cancelled load leaves a playlist holding
                // only the tracks read so far.
                playlist = loaded;
            }
            catch(final IOException | JSONException e)
            {
                state = PlaylistStoreState.FAILED;
                // A JSONException is wrapped, while a FileNotFoundException keeps its type, so
                // callers can still tell a missing file apart.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // A cancelled load stays CANCELLED instead of FINISHED.
            if(!isCancelled())
                state = PlaylistStoreState.FINISHED;
        }

        void save(final Context context, final String filename) throws IOException
        {
            // RUNNING is set unconditionally, even over an earlier CANCELLED or FAILED.
            state = PlaylistStoreState.RUNNING;
            timestamp = System.currentTimeMillis();
            try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                final JSONArray order = new JSONArray();
                for(final int index : playlist.trackOrder)
                    order.put(index);
                final JSONArray tracks = new JSONArray();
                for(final Track track : playlist.tracks)
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                // JSONObject.put removes the key when the value is null, so a null name or track
                // text is left out and loads back as "".
                final JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("timestamp", timestamp).put("position", playlist.position)
                        .put("shuffleMode", playlist.shuffleMode).put("repeatMode", playlist.repeatMode)
                        .put("trackOrder", order).put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
            }
            catch(final IOException | JSONException e)
            {
                state = PlaylistStoreState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            state = PlaylistStoreState.FINISHED;
        }
    }

    /**
     * Builds a playlist's tracks from the given arrays, item by item; a cancel stops it between
     * tracks.
     */
    static final class PlaylistExpander extends Playlist
    {
        enum PlaylistExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile so that cancel from another thread is seen by expand's loop.
         */
        volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;

        PlaylistExpander(final String id, final String name)
        {
            super(id, name);
        }

        void cancel()
        {
            state = PlaylistExpanderState.CANCELLED;
        }

        boolean isCancelled()
        {
            return PlaylistExpanderState.CANCELLED.equals(state);
        }

        /**
         * titles, descriptions and trackTypes must be at least as long as files. A second call
         * appends the tracks again and leaves the state as it was.
         */
        PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes)
        {
            if(PlaylistExpanderState.PENDING.equals(state))
                state = PlaylistExpanderState.RUNNING;
            // For example, a cancel during the third track stops after that track, leaving three
            // tracks and the state CANCELLED.
            for(int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            if(!isCancelled())
                state = PlaylistExpanderState.FINISHED;
            return this;
        }

        /**
         * The copy keeps this expander's tracks, id, name, position and modes.
         */
        Playlist toPlaylist()
        {
            return new Playlist(this);
        }
    }
}
