/*
 * Tests the playlist service by calling its intent handler directly with load, expand, save and
 * cancel intents. After each call it checks three things: the local broadcasts that Host recorded,
 * the static current playlist shared with AudioService, and the stored status. JUnit builds a new
 * instance for every test, so each test gets its own Host receiver and service. setUp clears the
 * two static playlist fields, which would otherwise carry over between tests. The last test writes
 * the status straight to shared preferences to check the query helpers without running any work.
 */
package com.midero.mohmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names are this prefix followed by the verb the service switches on, such as LOAD,
     * EXPAND, SAVE or CANCEL.
     */
    private static final String ACTION = PlaylistManager.getActionPrefix() + "action.";
    private static final String BROADCAST = "com.example.player.Audioplayer_1606422392_297ac6b305.PlaylistManager.broadcast.";
    /**
     * Extra keys are this prefix followed by the key name, both in the intents sent and in the
     * broadcasts read back.
     */
    private static final String EXTRA = "com.example.player.PlaylistManager.extra.";

    /**
     * Host records only these five actions, so host.actions and host.broadcasts see no other
     * broadcast when a test checks their order or index.
     */
    private final Host host = new Host(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
            BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    /**
     * The service is created but never started, so onHandleIntent runs synchronously on the test
     * thread.
     */
    private final PlaylistManager service =
            Robolectric.buildService(PlaylistManager.class).create().get();

    @Before
    public void setUp() {
        // Both fields are static and outlive a test; a playlist left by an earlier test would make
        // the expand-without-playlist test succeed wrongly.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static Playlist playlist(String... files) {
        Playlist playlist = new Playlist();
        playlist.id = "p1";
        playlist.name = "Favourites";
        for (String file : files) playlist.tracks.add(new Playlist.Track(file, file, "", "music"));
        return playlist;
    }

    /**
     * Idling the main looper delivers the broadcasts that LocalBroadcastManager posted, so
     * host.find can see them right after the call.
     */
    private void handle(Intent intent) {
        service.onHandleIntent(intent);
        Host.idle();
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(host.app);
    }

    @Test
    public void loadReadsTheSavedPlaylist() throws Exception {
        new Playlist.PlaylistLoader(playlist("a.mp3")).save(host.app, "saved");
        handle(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", "saved"));

        Intent loaded = host.find(BROADCAST + "PLAYLIST_LOADED");
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("saved", loaded.getStringExtra(EXTRA + "FILENAME"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("a.mp3", current.tracks.get(0).file);
        assertSame(current, AudioService.playlist);
        // A successful load leaves the stored status at FRESH, and the load also shares the same
        // object with AudioService.
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadAnswersStaleByMaxAgeUnlessTheCheckIsOff() throws Exception {
        new Playlist.PlaylistLoader(playlist("a.mp3")).save(host.app, "old");
        // Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS limit, so the
        // load is refused as STALE instead of racing the clock.
        Thread.sleep(20);
        handle(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));

        assertEquals("STALE", host.find(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(PlaylistManager.getCurrentPlaylist());

        // An intent built by createLoadIntent carries no maximum age, so the same old file loads
        // and the status becomes FRESH.
        handle(PlaylistManager.createLoadIntent(host.app, "old"));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadOfAMissingFileAnswersNotFound() {
        handle(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", "nothing"));

        assertEquals("NOT_FOUND", host.find(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAddsTheBundledTracksAndSaves() throws Exception {
        Playlist original = playlist("morning_walk.mp3");
        PlaylistManager.setCurrentPlaylist(original);
        // The four resource ids name parallel bundled arrays, and the test expects two tracks
        // afterwards with the second titled Evening Rain. SAVE_AFTER_EXPANDING also writes the
        // result to the file "expanded".
        handle(new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // PLAYLIST_EXPANDED must come before PLAYLIST_SAVED, because saving follows expanding.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions(BROADCAST));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.tracks.size());
        assertEquals("Evening Rain", expanded.tracks.get(1).title);
        assertEquals(1, original.tracks.size());
        assertSame(expanded, AudioService.playlist);
        // The saved file is read back through a fresh loader, which confirms that the expanded
        // tracks and not only the in-memory copy were written.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "expanded");
        assertEquals(2, new Playlist(loader, host.app).tracks.size());
    }

    @Test
    public void expandWithoutACurrentPlaylistFails() {
        // setUp left no current playlist, so the service has nothing to expand and answers with
        // ERROR_EXPANDING.
        handle(new Intent(ACTION + "EXPAND"));

        assertEquals("ERROR_EXPANDING", host.find(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("a.mp3", "b.mp3"));
        handle(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", "mine"));

        assertEquals("mine", host.find(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "mine");
        assertEquals("b.mp3", new Playlist(loader, host.app).tracks.get(1).file);
    }

    @Test
    public void saveWithoutANameFails() {
        PlaylistManager.setCurrentPlaylist(playlist("a.mp3"));
        // Without a FILENAME extra the save has no target and is answered with ERROR_SAVING.
        handle(new Intent(ACTION + "SAVE"));

        assertEquals("ERROR_SAVING", host.find(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        new Playlist.PlaylistLoader(playlist("a.mp3")).save(host.app, "saved");
        // CANCEL goes through onStartCommand rather than handle. The test expects both the LOAD
        // and the EXPAND after it to end as cancelled, so cancellation holds across two handled
        // intents.
        service.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        handle(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals("CANCELLED_LOADING", host.find(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));

        PlaylistManager.setCurrentPlaylist(playlist("a.mp3"));
        handle(new Intent(ACTION + "EXPAND"));
        // Index 1 is used because the first recorded broadcast is the CANCELLED_LOADING error
        // checked above.
        assertEquals("CANCELLED_EXPANDING", host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusIsReadFromAnotherComponent() {
        // With nothing stored yet, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        store(PlaylistStatus.EXPANDING);
        assertTrue(PlaylistManager.isExpanding(host.app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(PlaylistManager.isSavingOrExpanding(host.app));
        // SAVING counts only for isSavingOrExpanding, while EXPANDING counted for all three
        // queries.
        store(PlaylistStatus.SAVING);
        assertFalse(PlaylistManager.isExpanding(host.app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(PlaylistManager.isSavingOrExpanding(host.app));
    }

    /**
     * Stores a status as the service does while it works.
     */
    private void store(PlaylistStatus status) {
        // The status is stored under the preference file and key that readStatus is expected to
        // use, as the enum name. commit writes it synchronously, so the very next query sees it.
        host.app.getSharedPreferences("com.example.player.Audioplayer_1606422392_297ac6b305.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", status.name()).commit();
    }
}
