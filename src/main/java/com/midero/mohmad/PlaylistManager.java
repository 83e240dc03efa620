/*
 * A background service that loads, expands and saves playlists one request at a time and reports
 * each outcome through local broadcasts. The intent's action selects the work. onStartCommand acts
 * on a cancel at once on the main thread, while onHandleIntent runs load, expand and save on the
 * worker thread in arrival order. The status is held in a volatile field and also written to
 * shared preferences, so static helpers such as readStatus and isLoadingOrExpanding can query it
 * from any context. The static currentPlaylist links the steps: a successful load or expand sets
 * it, and expand and save read it.
 */
package com.midero.mohmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Names the shared-preferences file that holds the status. It is also the prefix returned by
     * getActionPrefix, which every ACTION_ name below starts with; the extra keys use a different
     * prefix.
     */
    private static final String PREFS_NAME = "com.example.player.Audioplayer_1606422392_297ac6b305.PlaylistManager";
    private static final String KEY_PLAYLIST_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.example.player.Audioplayer_1606422392_297ac6b305.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.player.Audioplayer_1606422392_297ac6b305.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.player.Audioplayer_1606422392_297ac6b305.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.player.Audioplayer_1606422392_297ac6b305.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.example.player.Audioplayer_1606422392_297ac6b305.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.player.Audioplayer_1606422392_297ac6b305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.example.player.Audioplayer_1606422392_297ac6b305.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.example.player.Audioplayer_1606422392_297ac6b305.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.example.player.Audioplayer_1606422392_297ac6b305.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Mirrors the persisted status for this instance. It is volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
     * broadcastError and the not-loaded broadcast send its current name, so it must be set before
     * those calls.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Sends local broadcasts with the results of each action
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent on the main thread and checked by load and expand. Nothing in this
     * class clears it, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives each service instance. Load and expand set it on success, other
     * classes in the package can replace it through setCurrentPlaylist, and expand and save read
     * it.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist. A load intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Runs the loader synchronously on the worker thread. It returns a playlist only when the
     * loader is neither cancelled nor DONE and the data is fresh enough. Otherwise it returns
     * null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left as LOADING on the
     * cancelled or DONE path.
     */
    private Playlist loadPlaylist(String musicFileName, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Stored in the field rather than a local, so onStartCommand and onDestroy can mark it
        // CANCELLED while the load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Get current time to compare it with the times at which the playlist was loaded and saved (for
                // calculating age of the playlist)
                long now = System.currentTimeMillis();

                // Load the stored playlist from file
                playlistLoader.load(this, musicFileName);

                if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistLoader.State.DONE) {
                    // If loader has been canceled or has finished, do nothing
                } else {
                    // Age is measured against the time captured before the load. With the default
                    // max age of 86400000, a loadedAt two days earlier gives 172800000, which
                    // exceeds the limit and yields STALE. A negative age, with loadedAt after now,
                    // is also STALE. A max age of 0 or less skips both checks.
                    long playlistAge = now - playlistLoader.loadedAt;
                    if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                        // Playlist is too old; it may be stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch builds a Playlist and sets FRESH. The AudioService is
                        // told before onHandleIntent publishes the playlist and broadcasts it.
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notify the Audio Service of the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, distinct from ERROR_LOADING for other read
                // failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets other components see the service's state without a reference to it; with no stored
     * value the result is UNKNOWN. The stored string must name a PlaylistStatus constant, since
     * valueOf throws IllegalArgumentException for any other.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_PLAYLIST_STATUS)) {
            String status = prefs.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(status);
        }
        return playlistStatus;
    }

    /**
     * Each ACTION_ constant here, including the broadcast ones, starts with this prefix, so
     * receivers can match this service's intents by it.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a loader and written on the calling thread, ending in
     * SAVED with a saved broadcast or in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While the status is SAVING, onDestroy leaves this loader alone so the write can
            // finish.
            setStatus(PlaylistStatus.SAVING);
            // Save the playlist synchronously
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated before the value is persisted, so a broadcastError call right after
     * sees the new status. status must not be null, because persistStatus calls name() on it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_PLAYLIST_STATUS, status);
    }

    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        // Sets the filter category to DEFAULT
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the value
                // as soon as setStatus returns. Every caller runs on the worker thread, not the
                // main thread.
                edit.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR carrying the current status name, so a receiver can tell which step
     * failed. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        // Sets the filter category to DEFAULT
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value rather than the field, so they answer from any
     * context even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left running. Otherwise a loader still STARTED or RUNNING is
        // marked CANCELLED, which onHandleIntent checks after loadPlaylist returns.
        if (status != PlaylistStatus.SAVING) {
            // Stop a load that is still in progress
            if (playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.State.STARTED
                    || playlistLoader.state == Playlist.PlaylistLoader.State.RUNNING)) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, but only while it is STARTED or
        // EXPANDING.
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.State.STARTED
                || playlistExpander.state == Playlist.PlaylistExpander.State.EXPANDING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request. The cancel intent is still passed
        // to super and queued, and onHandleIntent then does nothing with it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The flags set above are what make work already running on the worker thread stop
                // early; stopSelf does not interrupt that thread.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports true from
                // this point on.
                setStatus(PlaylistStatus.LOADING);

                final String musicFileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // If the musicFileName is missing
                if (musicFileName == null || "".equals(musicFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(musicFileName, null);
                } else {
                    // Load the playlist from the saved file
                    playlist = loadPlaylist(musicFileName, maxAgeMilliSecs);

                    // Cancellation takes priority over any result: a playlist loaded just before a
                    // cancel is dropped, and CANCELLED_LOADING is broadcast instead.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(musicFileName, null);
                    } else if (playlist != null) {
                        // Broadcast result of loading
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(ACTION_PLAYLIST_LOADED);
                        // Sets the filter category to DEFAULT
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        loadIntent.putExtra(EXTRA_FILENAME, musicFileName);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadIntent);
                    } else {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        // Sets the filter category to DEFAULT
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
                        // or still LOADING when the loader finished as DONE. This tells the
                        // receiver why nothing was loaded.
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, musicFileName);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist held in the static field. With none, it ends in
                // ERROR_EXPANDING and an error broadcast that carries no id.
                Playlist playlistToExpand = currentPlaylist;
                // Read the playlist generation parameters from the intent
                if (playlistToExpand != null) {
                    String id = playlistToExpand.id;
                    Playlist playlist = null;
                    // All four array ids must be supplied; a missing extra reads as 0, which
                    // getStringArray cannot resolve.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs the extra set to true and a filename that is
                    // not empty. A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        // Retrieve resources needed for expanding playlist
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a cancel or onDestroy can stop it. The expander
                            // starts from the current playlist's id and name and takes over its
                            // tracks, description, type and extra before the resource arrays are
                            // added.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // Copy metadata from the existing playlist
                                playlistExpander.tracks = playlistToExpand.tracks;
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.type = playlistToExpand.type;
                                playlistExpander.extra = playlistToExpand.extra;
                                // expand runs synchronously on the worker thread, and its result
                                // decides the branch below.
                                playlist = playlistExpander.setTracks(files, titles, descriptions, types).expand();
                            }
                        }
                    }

                    // A cancel during expansion takes priority. Otherwise a result gives EXPANDED,
                    // and a null result, including the case where getResources returned null,
                    // gives ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the Audio Service of the expanded playlist
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast result of expanding
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        // Sets the filter category to DEFAULT
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast and before any save, so receivers and the
                        // follow-up save both see the expanded playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        if (saveAfterExpanding) {
                            // The save runs after the expanded broadcast, so one request can
                            // produce EXPANDED followed by either SAVED or an error broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
                // becomes ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // This is handled in onStartCommand()
            }
        }
    }
}
