/*
 * Keeps the audio cache map for the current cache file in memory, starts separate services to
 * load, save, download and update its entries, and reports each change as a local broadcast.
 * Requests arrive as actions through onStartCommand or as direct calls through the binder from
 * onBind. Results from the downloader, loader, saver and updater services come back through four
 * nested receivers, which are registered in onCreate and removed in onDestroy. The shared state is
 * currentMap with currentFileName, the set of URLs being downloaded, and a counter that holds the
 * service in the foreground while downloads run. The map is saved when lastUpdateTime is newer
 * than lastSaveTime: when the last counted download finishes, and on destroy.
 */
package com.midero.mohmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only one map is current at a time. The static registry keeps maps by cache file name, so a map
 * can be looked up with getCache after this instance has replaced or dropped it.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Static, so it is shared by every instance and outlives onDestroy. It stays null until the
     * first registerCache call creates it as a ConcurrentHashMap, and getCache returns null until
     * then.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Assigned in onCreate. Every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created lazily and reused. Progress updates change this one builder, so the content text and
     * progress bar from one download stay on it until the next setContentText or setProgress.
     */
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file that currentMap belongs to. It is empty until loadCache runs, and
     * FileDownloaderReceiver compares each broadcast's AUDIO_CACHE_FILENAME against it to decide
     * whether the download belongs to this cache.
     */
    String currentFileName = "";
    /**
     * File a saver is running for. startSaver ignores a second request for the same name until the
     * saver reports SAVED, CANCELLED or ERROR, and each of those resets it to "".
     */
    private String savingFileName;
    /**
     * File a loader is running for, reset to "" when the matching loader result is handled.
     * startLoader skips any name equal to it.
     */
    private String loaderFileName;
    /**
     * Load to start once the running save reports back. It is cleared whenever a loader is started
     * for that name.
     */
    private String pendingFileName = "";
    /**
     * Time in milliseconds of the last SAVED result for savingFileName.
     */
    private long lastSaveTime;
    /**
     * Time in milliseconds of the last change to the current map or of the last load; isChanged
     * compares it with lastSaveTime.
     */
    private long lastUpdateTime;
    /**
     * Number of downloads holding the foreground state. It is clamped so it never drops below
     * zero.
     */
    private int foregroundCount;
    private StatusListener listener;
    /**
     * URLs that this service counts as downloading. The set is created on the first add and set
     * back to null whenever the last URL is removed, so every reader checks for null.
     */
    private Set<String> downloadingUrls;

    /**
     * Receives the result of a file deletion done by a map. A success becomes a DELETED broadcast,
     * with the file name sent as FROM_URI; a failure becomes an ERROR broadcast that carries a
     * message.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String fileName, String path, boolean success) {
            if (success)
                broadcastDeleted(fileName, path);
            else
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in textual order before onCreate, so mapListener above is already set
     * when this line runs. The map gets no status listener until onCreate attaches mapCallback.
     */
    AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    /**
     * Attached as each adopted map's status listener. Stamping lastUpdateTime makes isChanged
     * true, so the next saveCurrent writes the map.
     */
    private StatusListener mapCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis(); // cache changed
            // broadcast the status change
            broadcastStatusChanged(fileName, status);
            // now call the listener if we have one
            if (listener != null) listener.onStatusChanged(fileName, status);
        }
    };

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private void startForegroundNotification(Notification notification) {
        // Each call adds one to the count. The receivers decrement it on DOWNLOADED, CANCELLED and
        // ERROR, startDownload does when it returns early, and the foreground state is left only
        // when it reaches zero.
        foregroundCount++;

        // Every call uses the same notification id, so a second download replaces the one ongoing
        // notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void stopForegroundNotification() {
        // Takes back the count of a download that ends before it starts.
        foregroundCount--;
        // The clamp below means an extra decrement still leaves the count at zero, so the next
        // download starts counting from one.
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            stopForeground(true);
        }
    }

    /**
     * A null cache removes the entry for that name, and a null or empty name is ignored. Both
     * guards matter because ConcurrentHashMap rejects null keys and values.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCaches == null) audioCaches = new ConcurrentHashMap<>();
            if (audioCaches != null) {
                if (cache != null)
                    audioCaches.put(fileName, cache);
                else
                    audioCaches.remove(fileName);
            }
        }
    }

    /**
     * Writes the preference key "notfound_" plus the file name as true; for example "b.cache"
     * gives "notfound_b.cache". apply() writes to disk asynchronously.
     */
    private static void storeNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Needs a non-empty name and a map. The name is recorded in savingFileName, so repeated calls
     * for the same file start only one saver until it reports back.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Registers the map under the name before the saver is started, so getCache can
                // already find it by the name passed in FILENAME.
                registerCache(fileName, cache);
                intent.putExtra("com.example.app.extra.FILENAME", fileName);
                savingFileName = fileName;

                // On Android O and later a service started this way has to call startForeground
                // shortly after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves only when a change is newer than the last save. Callers use this when the last
     * download finishes and from onDestroy.
     */
    private void saveCurrent() {
        if (isChanged()) {
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Saves currentMap under the given name whether or not it changed. A name other than
     * currentFileName also registers the current map under that name.
     */
    final void save(String fileName) {
        startSaver(fileName, currentMap);
    }

    /**
     * Returns null for a null or empty name, and before any map has been registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        return fileName != null && fileName.length() > 0 && audioCaches != null ? audioCaches.get(fileName) : null;
    }

    /**
     * Sent by startDownload when the requested file is already on disk, so listeners get the path
     * without a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * For example, lastUpdateTime 1000 and lastSaveTime 900 give true. After a SAVED result stamps
     * 1100 the result is false until the next change.
     */
    private boolean isChanged() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * The setters below are what the SET_ITEM action calls. Each one does nothing once onDestroy
     * has set currentMap to null.
     */
    public void setItemProgress(String fromUri, int progress) {
        if (currentMap != null) currentMap.setProgress(fromUri, progress);
    }

    public void setItemStatusWithProgress(String fromUri, int progress, CacheItem.Status status) {
        if (currentMap != null) currentMap.setProgressAndStatus(fromUri, progress, status);
    }

    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentMap != null) currentMap.setStatus(fromUri, status);
    }

    public void setItemMerged(String fromUri, boolean merged) {
        if (currentMap != null) currentMap.setMerged(fromUri, merged);
    }

    /**
     * The channel id "audio_cache" matches the channel that onCreate creates on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sent when a download has finished, either from FileDownloader for this cache or from
     * AudioCacheUpdater for another one.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after a cached file is deleted, by deleteCachedFile or by a map's mapListener.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent once a load has been applied to the current cache, or merged into it.
     */
    void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * If no map is registered under the name, a fresh empty map becomes current, is registered and
     * a loader is started. When LOADED later arrives for this name, the loader receiver calls
     * loadCache again with copyFromCurrent true; if the map registered under the name is not
     * currentMap by then, currentMap's entries are merged into it before it is adopted.
     */
    void loadCache(String fileName, boolean copyFromCurrent) {
        AudioCacheMap cache = getCache(fileName);

        if (cache == null) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            currentMap.statusListener = mapCallback;
            registerCache(fileName, currentMap);

            startLoader(fileName);
        } else {
            // Rebinding both listeners makes deletions and status changes in the adopted map reach
            // this service.
            cache.mapListener = mapListener;
            cache.statusListener = mapCallback;

            // copy from current map if asked (unless null or same)
            if (copyFromCurrent && currentMap != null && cache != currentMap) {
                cache.mergeFrom(currentMap);
            }
            currentMap = cache;
        }
        // Set in both branches, so FileDownloaderReceiver starts treating downloads for the new
        // file as this cache's own.
        currentFileName = fileName;
    }

    /**
     * ArraySet ignores duplicates, so startDownload and the DOWNLOADING broadcast can both add the
     * same URL.
     */
    private void addDownloading(String fromUri) {
        if (downloadingUrls == null) downloadingUrls = new ArraySet<>();
        downloadingUrls.add(fromUri);
    }

    final boolean isDownloading(String fromUri) {
        return downloadingUrls != null && fromUri != null && downloadingUrls.contains(fromUri);
    }

    /**
     * Used for both loader and saver cancellations; the FILENAME extra tells them apart.
     */
    void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends an ERROR with an empty FILE extra and no message, for failures that have no details.
     */
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.example.app.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The STATUS extra holds the enum constant's name, the same form that the SET_ITEM action
     * turns back into a status with valueOf.
     */
    void broadcastStatusChanged(String fromUri, CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.STATUS", status.name());
        broadcast.putExtra("com.example.app.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Ignores null or empty names and a name whose loader is already running. The loader is
     * started as an ordinary service, not as a foreground service.
     */
    void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loaderFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.app.extra.FILENAME", fileName);
                loaderFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingFileName)) pendingFileName = "";
            }
        }
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URL is already downloading, when its file is already on disk, or when
     * the request was sent. It returns false for a missing map, an empty URL or no connectivity.
     * The foreground count goes up first and is taken back on each early return, so only a sent
     * request keeps its count.
     */
    public boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns before the count is raised, so a URL being downloaded adds one count only once.
        if (isDownloading(fromUri)) return true; // already downloading
        // first show the notification
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (currentMap == null || fromUri == null || fromUri.length() <= 0) {
            stopForegroundNotification();
            return false;
        }
        // if it's already cached, broadcast that instead of downloading
        if (!overwrite && currentMap.isCached(fromUri)) {
            final String toPath = currentMap.getPath(fromUri);
            // if the file is still on disk, return it
            if (new File(toPath).exists()) {
                currentMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                stopForegroundNotification();
                return true;
            }
        }
        // Returns false without changing the item's status.
        if (!NetworkUtil.isConnected()) { // no connectivity
            stopForegroundNotification();
            return false;
        }

        // mark the item as queued
        currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);

        // make sure the directory exists
        new File(currentMap.getDirectory()).mkdirs();
        // now send a download request
        String toPath = currentMap.createPath(fromUri);
        // The path is stored in the map and read back for the request, so the request and the map
        // hold the same path.
        currentMap.setPath(fromUri, toPath);

        Intent downloader = new Intent(this, FileDownloader.class);
        downloader.putExtra("com.example.app.extra.FROM_URI", fromUri);
        downloader.putExtra("com.example.app.extra.TO_PATH", currentMap.getPath(fromUri));
        // accept audio mime types always
        downloader.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
        // The downloader echoes this name in its broadcasts, and FileDownloaderReceiver uses it to
        // decide whether the result belongs to the current cache or has to be passed to
        // AudioCacheUpdater.
        downloader.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloader.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloader.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The overwrite argument only decides whether the cache check above is skipped; the
        // downloader receives false here in every case.
        downloader.putExtra("com.example.app.extra.OVERWRITE", false);
        // we don't want text/html ever
        ArrayList<String> bad = new ArrayList<>();
        bad.add("text/html");
        // Listed as unacceptable so that an HTML page sent in place of audio is not saved as the
        // file.
        downloader.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", bad);

        startService(downloader);
        // Added after the request is sent, so a URL that fails an earlier check is never tracked.
        addDownloading(fromUri);
        return true;
    }

    public String getCacheDirectory() {
        return currentMap != null ? currentMap.getDirectory() : "";
    }

    /**
     * Returns false when there is no map, the URL is empty, the device is offline or the URL isn't
     * cached. It returns true for any cached URL, even when the path is empty and nothing is done,
     * or when the delete later fails and only an ERROR is broadcast.
     */
    public boolean deleteCachedFile(final String fromUri) {
        if (currentMap == null || fromUri == null || fromUri.length() <= 0 || !NetworkUtil.isConnected())
            return false;
        // only delete it if it's in the cache
        if (currentMap.isCached(fromUri)) {
            final String path = currentMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                // If the file exists, FileDeleteTask deletes it; on success the callback clears
                // the merged flag, marks the item READY and broadcasts DELETED.
                if (new File(path).exists()) {
                    // file is there - delete it in the background
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                currentMap.setMerged(fromUri, false);
                                currentMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute( path );
                } else {
                    // just clear the merged flag and mark it ready
                    currentMap.setMerged(fromUri, false);
                    // The file is already gone, so the entry is reset at once and no broadcast is
                    // sent.
                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The getters below return "", false or CacheItem.empty() when there is no current map, as
     * after onDestroy.
     */
    public String getFileName(String fromUri) {
        return currentMap != null ? currentMap.getFileName(fromUri) : "";
    }

    public boolean isTracked(String fromUri) {
        return currentMap != null ? currentMap.isTracked(fromUri) : false;
    }

    public boolean isCached(String fromUri) {
        return currentMap != null ? currentMap.isCached(fromUri) : false;
    }

    public String getFilePath(String fromUri) {
        return currentMap != null ? currentMap.getPath(fromUri) : "";
    }

    public CacheItem getItem(String fromUri) {
        return currentMap != null ? currentMap.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * localBroadcastManager is set first because registering receivers needs it. On Android O and
     * later the channel has to exist before startDownload posts its foreground notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // initialize the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // initialize our notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // new default cache if there's none yet
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        currentMap.statusListener = mapCallback;

        // Each receiver is registered only while its field is null, so a second onCreate does not
        // register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also clears any saver name left from before, so
                // the next startSaver is not skipped.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are removed first, so no result can reach the map after its listeners are
     * detached below. This instance therefore never sees the SAVED result of the save it starts
     * here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Has to run before currentMap is set to null, because it passes currentMap to startSaver,
        // which registers the map in the static registry where it stays after this instance is
        // gone.
        saveCurrent();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the action string. START_NOT_STICKY tells Android not to recreate the service
     * after it is killed unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.example.app.AudioCache.action.START")) {
            // nothing to do on start
        } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            // make sure to save only if needed when in only_if_changed is true
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs even when nothing changed.
            if (!onlyIfChanged || isChanged()) {
                save(fileName);
            }
        } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            // Another file becomes the current one, so its LOADED result is applied.
            if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
                loadCache(fileName, false);
            else
                startLoader(fileName);
        } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
            String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            String status = intent.getStringExtra("com.example.app.extra.STATUS");
            if (fromUri != null && fromUri.length() > 0) {
                if (intent.hasExtra("com.example.app.extra.PROGRESS")) {
                    int progress = intent.getIntExtra("com.example.app.extra.PROGRESS", 0);
                    if (status != null)
                        setItemStatusWithProgress(fromUri, progress, CacheItem.Status.valueOf(status));
                    else
                        setItemProgress(fromUri, progress);
                } else if (status != null) {
                    setItemStatus(fromUri, CacheItem.Status.valueOf(status));
                }
                if (intent.hasExtra("com.example.app.extra.MERGED"))
                    setItemMerged(fromUri, intent.getBooleanExtra("com.example.app.extra.MERGED", false));
            }
        } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            startDownload(
                    intent.getStringExtra("com.example.app.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra(
                    "com.example.app.extra.FROM_URI"
            ));
        }
        // Every action, including START and unknown ones, returns START_NOT_STICKY.
        return START_NOT_STICKY;
    }

    /**
     * Handles results from AudioCacheUpdater and ends the foreground state for downloads we started.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // KEY holds the source URL and PATH the local file; these are the names that
            // FileDownloaderReceiver put on the updater intent.
            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.app.extra.PATH");
                    // Autoplay works from the PendingIntent copied from the original download, and
                    // a cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Only a URL this service counts as downloading releases a foreground count.
                    // An untracked one still produces a DOWNLOADED broadcast so that listeners
                    // hear about it.
                    if (isDownloading(fromUri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) downloadingUrls = null;
                        }
                        // broadcast that we are done
                        broadcastDownloaded(fromUri, toPath);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // The map is saved before the foreground state is dropped, once no
                            // counted downloads remain.
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        // still broadcast that we are done
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) downloadingUrls = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) downloadingUrls = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader; a normal load is only reported for the current cache file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // MERGE_AND_DELETE chooses between a normal load of the current file and merging
            // another file's map into the current one.
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    boolean doUpdateAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                    // broadcast that we're done loading as long as it's the current one
                    if (!doUpdateAndDelete) {
                        // A normal LOADED result is applied only if the file is still current.
                        // Otherwise it is dropped, because another loadCache has changed the
                        // current file since.
                        if (fileName.equals(currentFileName)) {
                            // load the cache merged with the current one
                            loadCache(fileName, true);
                            // clear out pending if we have it
                            if (fileName.equals(pendingFileName)) pendingFileName = "";
                            // set the last update time
                            lastUpdateTime = System.currentTimeMillis();
                            // broadcast it was loaded
                            broadcastLoaded(fileName);
                            // we are done
                            loaderFileName = "";
                        }
                    } else {
                        // Merge mode applies only to a file other than the current one. For
                        // example, with current "a" and loaded "b", b's map takes in a's entries,
                        // becomes currentMap and is registered as "a". The file b is deleted and
                        // "notfound_b" is stored. The key "b" is removed from the registry, and
                        // currentFileName stays "a".
                        boolean loaded = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                cache.mapListener = mapListener;
                                cache.statusListener = mapCallback;

                                if (cache != currentMap && currentMap != null) {
                                    cache.mergeFrom(currentMap);
                                }
                                currentMap = cache;
                                // Registering under currentFileName rather than fileName makes the
                                // merged map the one that later saves of the current file write.
                                registerCache(currentFileName, currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file is deleted if it exists.
                                // The delete result is ignored.
                                File cacheFile = getFileStreamPath(fileName);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {}
                                    }).execute(cacheFilePath);
                                }
                                // now mark it as not found in preferences
                                storeNotFound(AudioCacheService.this, fileName);
                                // and also remove it from our audio cache map
                                if (fileName != null && fileName.length() > 0 && audioCaches != null)
                                    audioCaches.remove(fileName);
                                loaded = true;
                            }
                        }
                        // broadcast that it was loaded
                        if (loaded) {
                            // set the last update time
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                // no updates required
                if (fileName != null && fileName.equals(loaderFileName)) {
                    broadcastCancelled(fileName);
                    loaderFileName = "";
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

                // when merging, just mark it as not found
                if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                    storeNotFound(AudioCacheService.this, fileName);
                } else {
                    // broadcast file not found as long as it's the current one
                    if (fileName != null && fileName.equals(loaderFileName)) {
                        // Sent without a file name, as a generic ERROR.
                        broadcastError();
                        // we are done
                        loaderFileName = "";
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                // don't broadcast an error if we're doing an update and delete
                if (!intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loaderFileName)) {
                        broadcastError();
                        // we are done
                        loaderFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver for the file being saved and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                // broadcast that we're done as long as it's the one we saved
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped when the result arrives rather than when the save started, and
                    // isChanged compares this value against lastUpdateTime.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // check for any pending loads
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // startLoader clears pendingFileName itself when it starts; the explicit
                        // clear below also covers the case where startLoader skips because that
                        // loader is already running.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // check for any pending loads
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // check for any pending loads
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

        /**
         * Tells listeners that the save of this file has finished.
         */
        void broadcastSaved(String fileName) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.app.AudioCache.broadcast.SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.example.app.extra.FILENAME", fileName);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Handles FileDownloader broadcasts: updates the item status, the progress notification
     * and the foreground state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // intent has arrived
            String action = intent.getAction();
            // get the filename to see if we care
            String fileName = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            boolean ourFilename;

            // ourFilename is true only when the download was started for the cache file that is
            // still current.
            if (fileName != null && fileName.equals(currentFileName))
                ourFilename = true;
            else
                ourFilename = false;

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // ensure that if we have a different filename then the item is tracked (or else ignore it)
                    if (ourFilename || currentMap.isTracked(fromUri)) {
                        final String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // track it as downloading
                        addDownloading(fromUri);
                        // broadcast that we are starting it
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (ourFilename || currentMap.isTracked(fromUri)) {
                        final String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // The merged flag is set before the status changes, so a listener reacting
                        // to DOWNLOADED already sees the item as merged.
                        currentMap.setMerged(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // we were in the foreground if it's the current file name or we started the download
                        boolean foreground = ourFilename;
                        // A download counts as holding the foreground if it was started for the
                        // current file or is tracked as downloading.
                        if (!foreground) foreground = isDownloading(fromUri);

                        // The URL is removed before the broadcast, so a listener calling
                        // isDownloading afterwards gets false.
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) downloadingUrls = null;
                        }

                        broadcastDownloaded(fromUri, toPath);
                        // remove the foreground status
                        if (foreground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                // The map is saved before the foreground state ends, once the last
                                // counted download has finished.
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // update the other cache if it's not the current filename
                    if (!ourFilename) {
                        final String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // quickly check args
                        if (fileName == null || fileName.isEmpty()
                                || fromUri == null || fromUri.isEmpty()
                                || toPath == null || toPath.isEmpty())
                            return;
                        Intent updater = new Intent(
                                "com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class
                        );
                        if (intent != null) {
                            // add the auto play and other stuff
                            updater.putExtras(intent.getExtras());
                        }
                        updater.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", fileName);
                        updater.putExtra("com.example.app.extra.KEY", fromUri);
                        updater.putExtra("com.example.app.extra.PATH", toPath);

                        // Started as a foreground service, like the saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (ourFilename || currentMap.isTracked(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    // we want to show the filename string without the path
                    String displayFile = "";
                    if (toPath != null) {
                        // Keeps only the last path segment; a backslash is used only when there is
                        // no '/'. For example "/data/files/song.mp3" gives "song.mp3", and a path
                        // with no separator is shown whole.
                        int lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0) lastSlash = toPath.lastIndexOf('\\');
                        if (lastSlash >= 0)
                            displayFile = toPath.substring(lastSlash + 1);
                        else
                            displayFile = toPath;
                    }

                    // For example, a total of 5000000 bytes with 1250000 received shows a bar one
                    // quarter full. A total of 0 gives a bar with a maximum of 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayFile)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // The same id as the foreground notification, so the progress replaces that
                    // notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (ourFilename || currentMap.isTracked(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // we were in the foreground if it's the current file name or we started the download
                    boolean foreground = ourFilename;
                    if (!foreground) foreground = isDownloading(fromUri);
                    if (foreground) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) downloadingUrls = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (ourFilename || currentMap.isTracked(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(fromUri, errorMessage);
                    else
                        broadcastError();
                    // we were in the foreground if it's the current file name or we started the download
                    boolean foreground = ourFilename;
                    if (!foreground) foreground = isDownloading(fromUri);

                    if (foreground) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) downloadingUrls = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

        /**
         * Tells listeners that a download for this cache has started.
         */
        void broadcastDownloading(String fromUri, String toPath) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.example.app.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.example.app.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }
}
