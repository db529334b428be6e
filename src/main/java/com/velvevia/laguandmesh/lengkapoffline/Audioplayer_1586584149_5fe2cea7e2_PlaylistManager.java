/*
 * An IntentService that loads a playlist from a file, builds an expanded playlist from
 * string-array resources, and saves the current playlist, reporting each outcome as a local
 * broadcast. Work intents are handled one at a time on the worker thread in onHandleIntent. A
 * CANCEL intent is acted on earlier, in onStartCommand on the main thread, which flags
 * cancellation and cancels the active store or expander. Load, expand and save share the static
 * current playlist, so a save writes whatever the last load or expansion produced. Each step
 * records a PlaylistStatus in a field and in shared preferences, where the static isBusy and
 * readStatus helpers read it.
 */
package com.velvevia.laguandmesh.lengkapoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expanding and saving of {@code Playlist}s in a background thread and
 * reports the results through local broadcasts.
 */
public class Audioplayer_1586584149_5fe2cea7e2_PlaylistManager extends IntentService {

    /**
     * The same prefix starts the broadcast names through BROADCAST_PREFIX, so actions and results
     * share one namespace; getActionPrefix exposes it.
     */
    private static final String ACTION_PREFIX =
            "com.velvevia.laguandmesh.lengkapoffline.Audioplayer_1586584149_5fe2cea7e2.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.velvevia.laguandmesh.lengkapoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.velvevia.laguandmesh.lengkapoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velvevia.laguandmesh.lengkapoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = ""
            + "com.velvevia.laguandmesh.lengkapoffline.PlaylistManager."
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = ""
            + "com.velvevia.laguandmesh.lengkapoffline.PlaylistManager."
            + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = ""
            + "com.velvevia.laguandmesh.lengkapoffline.PlaylistManager."
            + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = ""
            + "com.velvevia.laguandmesh.lengkapoffline.PlaylistManager."
            + "extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Sent on loaded and expanded broadcasts, and on error broadcasts whenever the id of the
     * affected playlist is known.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.velvevia.laguandmesh.lengkapoffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds the PlaylistStatus enum name at the time of an error or not-loaded broadcast.
     */
    private static final String EXTRA_STATUS =
            "com.velvevia.laguandmesh.lengkapoffline.PlaylistManager.extra.STATUS";

    /**
     * Shared-preferences file whose PREFS_STATUS key stores the status as an enum name, which
     * readStatus parses back with valueOf.
     */
    private static final String PREFS_FILENAME =
            "com.velvevia.laguandmesh.lengkapoffline.Audioplayer_1586584149_5fe2cea7e2.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with the static getter and
     * setter; load and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Set by a CANCEL intent in onStartCommand, and checked by the load and expand branches around
     * their work.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status written to preferences; error broadcasts send it, and onDestroy uses
     * it to avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1586584149_5fe2cea7e2_PlaylistManager() {
        // The simple class name becomes the name of the worker thread.
        super(Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.class.getSimpleName());
    }

    /*package*/ static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a stored playlist of any age, in place of the
        // one-day default used when the extra is absent.
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or reading
     * throws; for the last three the status records which case it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before loading so that onStartCommand or onDestroy can mark it
        // cancelled while the load is running.
        playlistStore = new Playlist.PlaylistStore();
        Playlist loadedPlaylist = null;
        if(playlistStore != null) {
            try {
                // The current time is taken before the load starts and is compared later with the
                // timestamp saved in the file.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() &&
                        !Playlist.PlaylistStore.PlaylistStoreState.FAILED.equals(playlistStore.state)) {
                    long ageMillis = (currentTimeMillis - playlistStore.timestamp);
                    // With a max age of 86,400,000 ms and a file saved two hours ago, the age is
                    // 7,200,000 ms and the playlist is fresh; a negative age (a timestamp in the
                    // future) counts as stale unless the max age is 0 or less.
                    if(maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        loadedPlaylist = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, separate from other read failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
        // without a playlist id.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the store is created, so onDestroy sees it and leaves a running
            // save alone.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, because as static methods they cannot reach the
     * instance field. isBusySaving also counts EXPANDING, since an expansion may end with an
     * autosave.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING.equals(readStatus(context));
    }

    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus workerStatus = readStatus(context);
        return (PlaylistStatus.LOADING.equals(workerStatus) ||
                PlaylistStatus.EXPANDING.equals(workerStatus));
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus workerStatus = readStatus(context);
        return (PlaylistStatus.SAVING.equals(workerStatus) ||
                PlaylistStatus.EXPANDING.equals(workerStatus));
    }

    /**
     * Gives UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_FILENAME,
                Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Keeps the field and the persisted copy in step, so in-process checks and readStatus agree.
     */
    private void setStatus(PlaylistStatus workerStatus) {
        status = workerStatus;
        saveStatus(PREFS_STATUS, workerStatus);
    }

    private void saveStatus(String prefsKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,
                Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(prefsKey, status.name());
                // commit writes synchronously, so the new status can be read as soon as setStatus
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Includes the current status, so callers set the status before calling this. The filename and
     * id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The store is cancelled only when no save is running and the store is still pending or
        // running; an expander in those states is cancelled too.
        if (!PlaylistStatus.SAVING.equals(status) && playlistStore != null &&
                (Playlist.PlaylistStore.PlaylistStoreState.PENDING.equals(playlistStore.state) ||
                Playlist.PlaylistStore.PlaylistStoreState.RUNNING.equals(playlistStore.state))) {
            playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        if(playlistExpander != null &&
                (Playlist.PlaylistExpander.PlaylistExpanderState.PENDING.equals(playlistExpander.state) ||
                Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING.equals(playlistExpander.state))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Each branch sets its busy status first, so the isBusy helpers report true while
                // the work runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the intent carries no max age.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns: a cancel flag on the service, store or
                    // expander turns even a successful load into CANCELLED_LOADING with no loaded
                    // broadcast.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if(loadedPlaylist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers can read it through getCurrentPlaylist.
                                Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.currentPlaylist = loadedPlaylist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                        } else {
                            // The status extra lets receivers tell a stale playlist from a missing
                            // file or a read error.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = null;
                // Expansion starts from the current playlist; without one, the branch reports
                // ERROR_EXPANDING with no id or filename.
                Playlist prePlaylist = Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.currentPlaylist;
                String preId = null;
                if(prePlaylist != null) {
                    preId = prePlaylist.id;
                    // The four resource ids come from the intent and select the string arrays that
                    // hold files, titles, descriptions and track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Autosave needs the flag and a non-empty filename; a null filename passes
                    // this test, but savePlaylist then reports ERROR_SAVING.
                    boolean autosave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // a CANCEL request may have arrived in the meantime
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prePlaylist.id);
                    } else if (prePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander reuses the id and name of the current playlist, so the
                            // expanded result keeps the same identity.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    prePlaylist.id,
                                    prePlaylist.name);
                            if(playlistExpander != null) {
                                String[] filesArray =
                                        resources.getStringArray(filesResId);
                                String[] titlesArray =
                                        resources.getStringArray(titlesResId);
                                String[] descriptionsArray =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray =
                                        resources.getStringArray(trackTypesResId);
                                // Position, shuffle, repeat and track order are copied across so
                                // that playback state carries over to the expanded playlist.
                                playlistExpander.position = prePlaylist.position;
                                playlistExpander.shuffleMode = prePlaylist.shuffleMode;
                                playlistExpander.repeatMode = prePlaylist.repeatMode;
                                playlistExpander.trackOrder = prePlaylist.trackOrder;
                                loadedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).toPlaylist();
                            }
                        }
                    }
                    // Checked after expansion, so a cancel that arrives mid-expand gives
                    // CANCELLED_EXPANDING instead of a result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prePlaylist.id);
                    } else {
                        if (loadedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before the static playlist is replaced and
                            // the expanded broadcast is sent.
                            AudioService.onPlaylistExpanded(loadedPlaylist);
                            if(loadedPlaylist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.currentPlaylist = loadedPlaylist;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                            // The save runs after the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (autosave) {
                                savePlaylist(loadedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, preId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static current playlist holds; a null playlist ends in
                // ERROR_SAVING.
                Playlist playlist = Audioplayer_1586584149_5fe2cea7e2_PlaylistManager.currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // another intent is still being handled. The CANCEL intent is still passed to super and
        // queued, and onHandleIntent then ignores it.
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
