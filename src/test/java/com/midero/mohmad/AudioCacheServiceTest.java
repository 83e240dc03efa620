/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server on a free port that
 * answers any path with the same eight bytes. It sends text/html for .html paths and audio/mpeg
 * otherwise, with status 404 for paths starting /missing. Commands reach the service through its
 * ServiceController, and the Host helper is given the AudioCache broadcast actions. After a
 * command the tests call host.runStartedServices and look up broadcasts through find, await,
 * actions and broadcasts. The tests cover downloads, cache hits, errors, deletes, saving, loading
 * and merging cache files, downloads finishing for another cache, SET_ITEM and the map's own
 * eviction.
 */
package com.midero.mohmad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.example.app.AudioCache.action.";
    private static final String BROADCAST = "com.example.app.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.app.extra.";
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

    private final Host host = new Host(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING",
            BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
            BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is AUDIO.length even for 404, so every reply carries the same
            // body; the downloader rejects a 404 by its code before reading it.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        // create() runs onCreate only; each command is delivered later through start.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        host.close();
        server.stop(0);
    }

    private String uri(String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    private void start(Intent intent) throws Exception {
        // Every command uses startId 1; runStartedServices then lets the services the command
        // started do their work before the assertions.
        controller.withIntent(intent).startCommand(0, 1);
        host.runStartedServices();
    }

    private String cachedFile(String uri) throws Exception {
        // Marks the URI merged at its createPath location and writes the bytes at the path the
        // service reports, so the service sees a cached file with no download.
        service.currentMap.setPath(uri, service.currentMap.createPath(uri));
        service.currentMap.setMerged(uri, true);
        File file = new File(service.getFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        return file.getPath();
    }

    private File savedCache(String name, String uri) throws Exception {
        // An 8-item map with one merged URI, written where AudioCacheLoader reads the app file of
        // that name.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setMerged(uri, true);
        File file = host.app.getFileStreamPath(name);
        map.write(file);
        return file;
    }

    @Test
    public void downloadCachesTheFileAndPlaysIt() throws Exception {
        String uri = uri("song.mp3");
        // The autoplay intent is a broadcast with action play; the test later expects it to be the
        // app's first sent broadcast.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        start(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertEquals("song.mp3", service.getFileName(uri));
        // containsAll checks that the three answers were sent, in any order.
        assertTrue(host.actions(BROADCAST).containsAll(Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED")));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedFileAnswersAlreadyInCacheWithoutDownload() throws Exception {
        String uri = uri("cached.mp3");
        String path = cachedFile(uri);
        // A cached file is answered with its existing path, and no service is started, not even
        // the downloader.
        assertTrue(service.download(uri));

        Intent answer = host.await(BROADCAST + "ALREADY_IN_CACHE");
        assertEquals(path, answer.getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlOrHttpErrorAnswerEndsInError() throws Exception {
        String uri = uri("page.html");
        start(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));

        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
        // The .html reply carries text/html, which the ERROR message names.
        assertTrue(host.find(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));

        String missing = uri("missing.mp3");
        start(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", missing));
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertTrue(host.broadcasts.get(host.broadcasts.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // No file is left for the 404, since the download ended before its target was opened.
        assertFalse(new File(service.getFilePath(missing)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndUnmergesTheItem() throws Exception {
        String uri = uri("old.mp3");
        String path = cachedFile(uri);
        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri));

        assertEquals(path, host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    }

    @Test
    public void failedDeleteReportsTheError() throws Exception {
        String uri = uri("stuck.mp3");
        String path = cachedFile(uri);
        new File(path).delete();
        // Replaces the file with a non-empty directory of the same name so that deleting it fails.
        new File(path, "inside").mkdirs();
        assertTrue(service.deleteCachedFile(uri));

        Intent error = host.await(BROADCAST + "ERROR");
        // The error text is R.string.unable_to_delete_file formatted with the path, and the item
        // stays merged.
        assertEquals(service.getString(R.string.unable_to_delete_file, path), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(uri));
    }

    @Test
    public void saveWritesTheMapToItsFile() throws Exception {
        String uri = uri("saved.mp3");
        service.setItemMerged(uri, true);
        service.setItemStatus(uri, CacheItem.Status.READY);
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));

        assertEquals("saved", host.find(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("saved"), 8).isCached(uri));
    }

    @Test
    public void onlyIfChangedSkipsAnUnchangedMap() throws Exception {
        service.setItemStatus(uri("a.mp3"), CacheItem.Status.READY);
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "unchanged"));
        // The file is deleted after the first save. With ONLY_IF_CHANGED and no change since, the
        // second save must not write it again.
        host.app.getFileStreamPath("unchanged").delete();
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true).putExtra(EXTRA + "FILENAME", "unchanged"));

        assertFalse(host.app.getFileStreamPath("unchanged").exists());
    }

    @Test
    public void loadMergesTheSavedMapIntoTheCurrentOne() throws Exception {
        String saved = uri("from-file.mp3");
        savedCache("loaded", saved);
        // Goes through onBind to call the same instance as a bound client would. The current item
        // is set before the loader runs. The load with merge true must keep that item while making
        // the loaded map current.
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        bound.loadCache("loaded", true);
        String current = uri("current.mp3");
        bound.setItemMerged(current, true);
        host.runStartedServices();

        assertNotNull(host.find(BROADCAST + "LOADED"));
        assertTrue(service.isCached(saved));
        assertTrue(service.isCached(current));
        assertSame(AudioCacheService.getCache("loaded"), service.currentMap);
    }

    @Test
    public void loadCommandMakesTheOtherFileCurrent() throws Exception {
        String saved = uri("other-file.mp3");
        savedCache("other-file", saved);
        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other-file"));

        assertEquals("other-file", host.find(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(saved));
    }

    @Test
    public void missingCacheFileAnswersError() throws Exception {
        // Nothing was saved as missing, so the load is expected to end in ERROR rather than
        // LOADED.
        service.loadCache("missing", false);
        host.runStartedServices();

        assertNotNull(host.find(BROADCAST + "ERROR"));
        assertNull(host.find(BROADCAST + "LOADED"));
    }

    @Test
    public void mergeAndDeleteTakesInTheOtherCacheAndDeletesItsFile() throws Exception {
        String other = uri("other.mp3");
        File file = savedCache("other", other);
        service.loadCache("current", false);
        host.runStartedServices();

        // Starts the loader directly with MERGE_AND_DELETE. The other file's items must join the
        // current map while current stays registered, other is dropped and its file is deleted.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runStartedServices();

        assertEquals("other", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(other));
        assertSame(service.currentMap, AudioCacheService.getCache("current"));
        assertNull(AudioCacheService.getCache("other"));
        // The file is removed in the background, so this polls for up to a second (100 x 10 ms).
        for (int i = 0; i < 100 && file.exists(); i++) Thread.sleep(10);
        assertFalse(file.exists());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedThere() throws Exception {
        String uri = uri("elsewhere.mp3");
        service.loadCache("first", false);
        host.runStartedServices();
        // The download is queued while first is current, and second is loaded before the queued
        // services run. The finished download must be written into first's file and not be tracked
        // by second.
        service.download(uri);
        service.loadCache("second", false);
        host.runStartedServices();

        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("first"), 8).isCached(uri));
        assertNotNull(host.find(BROADCAST + "DOWNLOADED"));
        assertFalse(service.isTracked(uri));
    }

    @Test
    public void setItemSetsStatusProgressAndMerged() throws Exception {
        String uri = uri("item.mp3");
        // STATUS is passed as the enum name string.
        start(new Intent(ACTION + "SET_ITEM").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "STATUS", "DOWNLOADING").putExtra(EXTRA + "PROGRESS", 40)
                .putExtra(EXTRA + "MERGED", true));

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(40, item.progress);
        assertTrue(service.isCached(uri));
        assertEquals("DOWNLOADING", host.find(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Trace with cap 2: first (a real temp file) and second (empty path) are added, then
        // getPath makes first the most recent. third pushes size to 3 and evicts second, whose
        // empty path means no deletion and no callback. fourth evicts first, deleting its file and
        // reporting "first true".
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, success) -> deleted.add(fromUri + " " + success));
        File first = File.createTempFile("first", ".mp3");
        map.setPath("first", first.getPath());
        map.setPath("second", "");
        map.getPath("first");
        map.setPath("third", "");
        map.setPath("fourth", "");

        assertEquals(Arrays.asList("first true"), deleted);
        assertFalse(first.exists());
        assertFalse(map.isTracked("second"));
    }
}
