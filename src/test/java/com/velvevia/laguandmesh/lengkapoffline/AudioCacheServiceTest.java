/*
 * Runs the audio cache service under Robolectric and checks what it broadcasts, writes to disk and
 * reports to bound clients. Each test builds a fresh AppProcess and points java.io.tmpdir at the
 * app's cache folder. It then drives the service either by start intents or through the object
 * returned by bind. Results are read back from the recorded local broadcasts, the notification
 * manager shadow and the files written. HTTP downloads go to a loopback HttpServer whose content
 * type and body the tests change between requests. tearDown restores the property and stops any
 * server.
 */
package com.velvevia.laguandmesh.lengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Shared prefixes for extra keys and action names. ACTION plus a short name such as DOWNLOAD
     * gives the full action that action() puts on the intent.
     */
    private static final String EXTRA = "com.example.audioplayer.extra.";
    private static final String ACTION = "com.example.audioplayer.AudioCache.action.";

    /**
     * Captured when the test instance is built, before setUp overwrites the property, so tearDown
     * can put the JVM-wide value back. Without this, later tests in the same JVM would keep the
     * app cache folder of a finished test.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    private AppProcess process;
    private NotificationManager notifications;
    private HttpServer server;
    /**
     * Read by the server's handler thread at request time, so a test can change the type or body
     * of the next response between downloads. The volatile modifier makes the test thread's writes
     * visible to that handler thread.
     */
    private volatile String contentType = "audio/mpeg";
    private volatile String body = "0123456789";
    /**
     * Accept header of the last request the server received, written on the handler thread and
     * checked once the download has run.
     */
    private volatile String accept;

    @Before
    public void setUp()
    {
        process = new AppProcess();
        // As on Android, java.io.tmpdir is the app's cache folder.
        System.setProperty("java.io.tmpdir", process.app.getCacheDir().getPath());
        notifications = (NotificationManager) process.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown()
    {
        // The property is restored before the server is stopped, so it is reset even if stopping
        // throws.
        System.setProperty("java.io.tmpdir", tmpdir);
        if(server != null)
            server.stop(0);
    }

    private String serve() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same answer. The handler records Accept, then sends the current body
        // with status 200 and its exact byte length, which is 10 bytes for the default body. This
        // length is what the progress test expects as both progress and maximum.
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
    }

    private String sourceFile() throws IOException
    {
        // Writes the current body into the app's files folder and returns it as a file: URI, which
        // lets DOWNLOAD tests run without the HTTP server.
        final File file = new File(process.app.getFilesDir(), "song.mp3");
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
        return file.toURI().toString();
    }

    private void saveCacheFile(final String fileName, final String key) throws IOException
    {
        // The first argument bounds the item count, as the last test shows with a limit of 2. With
        // no delete callback, this map holds the single READY item so that load and switch tests
        // have a file to read.
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus(key, CacheItem.Status.READY);
        AudioCacheSaver.write(process.app, fileName, map);
    }

    private Intent action(final String action)
    {
        return new Intent(ACTION + action, null, process.app, AudioCacheService.class);
    }

    private static String read(final String path) throws IOException
    {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private List<String> statuses()
    {
        // Keeps the STATUS extra of each status-change broadcast in recorded order, so a test can
        // compare the whole sequence, for example QUEUED, DOWNLOADING, DOWNLOADED.
        final List<String> statuses = new ArrayList<>();
        for(final Intent intent : process.broadcasts)
            if(intent.getAction().endsWith("AudioCache.broadcast.STATUS_CHANGE"))
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        return statuses;
    }

    @Test
    public void downloadIntentCopiesAFileUrlIntoTheCacheFolder() throws Exception
    {
        final String url = sourceFile();
        process.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));

        // The DOWNLOADED broadcast is read straight after start, so the copy must be complete by
        // the time start returns.
        final Intent downloaded = process.broadcast("AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        final String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        // The copy must land directly in the folder that a bound client reports, not in a
        // subfolder of it.
        assertEquals(process.bind().getCacheDirectory(), new File(path).getParent());
        assertEquals(body, read(path));
    }

    @Test
    public void boundDownloadOverHttpShowsProgressAutoplaysAndSavesTheCurrentCache() throws Exception
    {
        final String url = serve();
        final AudioCacheService service = process.bind();
        // c1.json becomes current without being loaded, so the save checked at the end writes this
        // in-memory map into that file.
        service.switchCache("c1.json", false);
        final List<Integer> progress = new ArrayList<>();
        // Each progress broadcast records the notification's progress and maximum at that moment.
        // With a 10-byte body and a single broadcast expected, the list ends as [10, 10].
        final IntentFilter progressFilter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(process.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                final Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
                progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, progressFilter);
        // This broadcast's action, play, is looked for among the app's sent broadcasts after the
        // download, showing that autoplay fired it.
        final PendingIntent play = PendingIntent.getBroadcast(process.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        // The foreground notification exists as soon as download returns, while the transfer
        // itself happens only in runStartedServices.
        assertTrue(service.download(url, false, true, play));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        process.runStartedServices();

        // The request asks for any audio type.
        assertEquals("audio/*", accept);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(Arrays.asList(10, 10), progress);
        assertEquals(url, process.broadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(body, read(service.getFilePath(url)));
        // On completion the service leaves the foreground and cancels its download notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals("play", shadowOf(process.app).getBroadcastIntents().get(0).getAction());
        assertEquals("c1.json", process.broadcast("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Reads c1.json back from disk to prove the save includes the finished item.
        assertTrue(AudioCacheLoader.read(process.app, "c1.json").isDownloaded(url));
    }

    @Test
    public void downloadRefusesHtmlAndKeepsWhatIsCachedUnlessOverwritten() throws Exception
    {
        final String url = serve();
        final AudioCacheService service = process.bind();
        // The handler reads contentType per request, so this HTML type applies only to the first
        // download below.
        contentType = "text/html; charset=utf-8";
        service.download(url, false, false, null);
        process.runStartedServices();
        final Intent error = process.broadcast("AudioCache.broadcast.ERROR");
        assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
        // The error message names the refused type, and the item is left in the ERROR state.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertTrue(shadowOf(service).isForegroundStopped());

        contentType = "audio/mpeg";
        service.download(url, false, false, null);
        process.runStartedServices();
        body = "new content";
        service.download(url, false, false, null);
        process.runStartedServices();
        // With the body now changed and overwrite false, the third download is refused as
        // ALREADY_IN_CACHE. The file keeps the first ten bytes, and no notification is left
        // behind.
        assertEquals(url, process.broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals("0123456789", read(service.getFilePath(url)));

        // With overwrite true, the file is fetched again and replaced with the new body.
        service.download(url, true, false, null);
        process.runStartedServices();
        assertEquals("new content", read(service.getFilePath(url)));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItemOrReportsWhyNot() throws Exception
    {
        final String url = sourceFile();
        process.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        final AudioCacheService service = process.bind();
        final String path = service.getFilePath(url);

        // Deleting removes only the file. The item stays loaded as READY, but hasCachedFile turns
        // false.
        process.start(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        assertEquals(path, process.broadcast("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertTrue(service.isItemLoaded(url));
        assertFalse(service.hasCachedFile(url));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);

        // A folder that holds a file cannot be deleted.
        assertTrue(new File(path, "inside").mkdirs());
        // Pinning alone makes hasCachedFile true, as the bound-client test shows. The check after
        // the failed delete confirms that the pinned state survives it.
        service.setItemPinned(url, true);
        process.start(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        final Intent error = process.broadcast("AudioCache.broadcast.ERROR");
        // The ERROR message is exactly "Unable to delete " followed by the path.
        assertEquals("Unable to delete " + path, error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.hasCachedFile(url));
    }

    @Test
    public void switchCacheRegistersAnEmptyMapThenMergesTheLoadedOne() throws Exception
    {
        saveCacheFile("c3.json", "a");
        final AudioCacheService service = process.bind();
        // With load true, switchCache registers an empty map at once, so a is not yet present
        // while b can already be set. The load runs later and merges the file into that map,
        // keeping b.
        service.switchCache("c3.json", true);
        assertNotNull(AudioCacheService.getCache("c3.json"));
        assertFalse(service.isItemLoaded("a"));
        service.setItemState("b", CacheItem.Status.QUEUED);

        process.runStartedServices();
        assertTrue(service.isItemLoaded("a"));
        assertTrue(service.isItemLoaded("b"));
        assertEquals("c3.json", process.broadcast("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void saveCacheWritesTheMapAndSkipsAnUnchangedOneWhenAsked() throws Exception
    {
        process.bind().setItemState("a", CacheItem.Status.READY);
        process.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c4.json"));
        assertEquals("c4.json", process.broadcast("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheLoader.read(process.app, "c4.json").contains("a"));

        process.broadcasts.clear();
        process.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c4.json")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // With nothing changed since the first save, the ONLY_IF_CHANGED save sends no SAVED.
        assertNull(process.broadcast("SAVED"));

        // A change made while a save runs is still due afterwards.
        final AudioCacheService service = process.bind();
        service.saveCache("c4.json");
        Thread.sleep(5);
        service.setItemState("b", CacheItem.Status.READY);
        process.runStartedServices();
        // Broadcasts are cleared so that the SAVED check below refers only to the next
        // ONLY_IF_CHANGED save.
        process.broadcasts.clear();
        process.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c4.json")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNotNull(process.broadcast("AudioCache.broadcast.SAVED"));
    }

    @Test
    public void loadCacheRefreshesTheCurrentMapHoldsAnotherAndReportsAMissingFile() throws Exception
    {
        // Two files exist: c5.json holds a and is made current, while other.json holds c.
        saveCacheFile("c5.json", "a");
        saveCacheFile("other.json", "c");
        final AudioCacheService service = process.bind();
        service.switchCache("c5.json", true);
        process.runStartedServices();
        final AudioCacheMap before = AudioCacheService.getCache("c5.json");
        // b exists only in memory, so finding it after LOAD_CACHE shows the reload merged the file
        // into the new map rather than discarding unsaved items.
        service.setItemState("b", CacheItem.Status.READY);

        process.broadcasts.clear();
        // LOAD_CACHE without FILENAME reloads the current cache. LOADED names c5.json, and
        // getCache then returns a different map object.
        process.start(action("LOAD_CACHE"));
        assertEquals("c5.json", process.broadcast("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertNotSame(before, AudioCacheService.getCache("c5.json"));
        assertTrue(service.isItemLoaded("a"));
        assertTrue(service.isItemLoaded("b"));

        process.broadcasts.clear();
        // Loading a file that is not current registers its map under that name. It leaves the
        // current map untouched and sends no LOADED.
        process.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.json"));
        assertTrue(AudioCacheService.getCache("other.json").contains("c"));
        assertFalse(service.isItemLoaded("c"));
        assertNull(process.broadcast("AudioCache.broadcast.LOADED"));

        process.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertNotNull(process.broadcast("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void loaderMergesAFileIntoTheCurrentMapAndDeletesIt() throws Exception
    {
        saveCacheFile("old.json", "x");
        final AudioCacheService service = process.bind();
        service.setItemState("y", CacheItem.Status.READY);

        // Started directly with MERGE_AND_DELETE, the loader folds old.json's x into the current
        // map, which already holds y. It then deletes the file and registers no map under its
        // name.
        process.start(new Intent(process.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertTrue(service.isItemLoaded("x"));
        assertTrue(service.isItemLoaded("y"));
        assertFalse(new File(process.app.getFilesDir(), "old.json").exists());
        assertNull(AudioCacheService.getCache("old.json"));
        assertEquals("old.json", process.broadcast("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception
    {
        final String url = sourceFile();
        final AudioCacheService service = process.bind();
        // The download is queued while a.json is current, and b.json becomes current before the
        // queued work runs.
        service.switchCache("a.json", false);
        service.enqueueDownload(url);
        service.switchCache("b.json", false);

        process.runStartedServices();
        // Because a.json is no longer current, the finished item is written into that file,
        // announced by an updater SAVED broadcast keyed by the URL. The current map never receives
        // it.
        assertEquals(url, process.broadcast("AudioCacheUpdater.broadcast.SAVED").getStringExtra(EXTRA + "KEY"));
        assertTrue(AudioCacheLoader.read(process.app, "a.json").isDownloaded(url));
        assertFalse(service.isItemLoaded(url));
        assertNotNull(process.broadcast("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundClientsReadAndSetItems() throws Exception
    {
        // The bound object is used here only through the CacheController type.
        final CacheController cache = process.bind();
        cache.setItemProgressState("u", 40, CacheItem.Status.DOWNLOADING);
        cache.setItemProgress("u", 60);
        cache.setItemState("u", CacheItem.Status.CANCELLED);
        AppProcess.idle();
        assertEquals(60, cache.getItem("u").progress);
        // The progress-only call sends no status change, so three calls give two statuses. The
        // stored progress is the last value set, 60.
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED"), statuses());
        assertTrue(cache.isItemLoaded("u"));
        assertFalse(cache.isItemLoaded("v"));

        assertFalse(cache.hasCachedFile("u"));
        cache.setItemPinned("u", true);
        assertTrue(cache.hasCachedFile("u"));
        // An item with no file name set reports an empty string.
        assertEquals("", cache.getFileName("u"));
        assertEquals(new File(process.app.getCacheDir(), "audio_cache").getPath(), cache.getCacheDirectory());
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception
    {
        final List<String> deleted = new ArrayList<>();
        // Limit of 2 items. The callback logs its first argument and its done flag, so the single
        // expected entry is "a true".
        final AudioCacheMap map = new AudioCacheMap(2, (fileName, path, done) -> deleted.add(fileName + " " + done));
        final File file = new File(map.getDirectory(), "a.mp3");
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        map.setFileName("a", "a.mp3");
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.Status.READY);
        // Reading a marks it as recently used, so adding c evicts b. Adding d then evicts a, whose
        // file is deleted and whose callback entry is logged.
        map.getItem("a");

        map.setStatus("c", CacheItem.Status.READY);
        assertFalse(map.contains("b"));
        map.setStatus("d", CacheItem.Status.READY);
        AppProcess.idle();
        assertFalse(map.contains("a"));
        assertEquals(Arrays.asList("a true"), deleted);
        assertFalse(file.exists());
    }
}
