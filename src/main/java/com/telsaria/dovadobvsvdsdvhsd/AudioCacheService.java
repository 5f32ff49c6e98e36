/*
 * Runs as an Android service that keeps a map from audio URLs to downloaded local files for the
 * currently selected cache file. It hands downloads, file deletions, loads and saves to other
 * services and follows their results through local broadcasts. Callers reach it through start
 * intents handled by onStartCommand, or through the binder returned by onBind. Each change to the
 * active AudioCacheMap in cache stamps lastUpdated and is rebroadcast, and comparing lastUpdated
 * with lastSaved decides whether a save is due. savingFile and loadingFile hold the file of the
 * save or load in flight, so repeats are dropped and unrelated replies are ignored.
 * activeDownloads and pendingUrls track downloads started here, and the foreground notification
 * stays up until that count falls to zero.
 */
package com.telsaria.dovadobvsvdsdvhsd;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps are handed to and from the saver and loader services through the static cacheMaps registry.
 * startSaver registers the map under its filename before starting the saver with only that name. A
 * loaded map is read back by its filename when LOADED arrives.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Counts downloads started by download() that have not yet reported an end. It rises before
     * startForeground and falls in the receivers. When it reaches zero, the receivers save if
     * needed and drop the foreground notification.
     */
    private int activeDownloads;
    /**
     * lastSaved, saveStarted and lastUpdated are wall-clock milliseconds. Example: a change at
     * 1000, a save started at 1200 and another change at 1300. A confirmed save sets lastSaved to
     * 1200, which is still below 1300, so hasChanged() stays true.
     */
    private long lastSaved;
    private long saveStarted;
    private long lastUpdated;
    /**
     * Filename of the map held in cache. It stays empty until selectFile or switchCache sets it,
     * and downloads are tagged with it so their replies can be matched to this map.
     */
    private String currentFile = "";
    /**
     * Filename whose save is in flight, or "" when none is. startSaver refuses to start that same
     * file again, and every saver reply for another name is ignored.
     */
    private String savingFile;
    /**
     * Filename whose load is in flight, or "" when none is. loadCache will not start that file
     * twice, and cancel and error replies only count when they name it.
     */
    private String loadingFile;
    /**
     * A file whose load is waiting for the current save to finish. Each saver outcome starts
     * loading it if it is non-empty, and loadCache clears it once that file's load is started.
     */
    private String pendingFile = "";
    /**
     * URLs of downloads in flight. The set is created lazily and reset to null whenever it
     * empties, so null means that none are pending.
     */
    private Set<String> pendingUrls;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static, so the maps outlive a single service instance. It is created lazily in putCacheMap
     * as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The active map that every accessor and receiver reads and writes. It is null after
     * onDestroy, which is why the accessors check for null.
     */
    AudioCacheMap cache;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * The callbacks are built before the first map so that the map gets the delete callback. That
     * map gets its status listener only in onCreate, once broadcastManager exists.
     */
    public AudioCacheService() {
        deleteCallback = new AudioCacheMap.Callback() {
            @Override
            public void onFileDeleted(String url, String localPath, boolean success) {
                // A failed deletion is reported as an ERROR broadcast carrying the URL and a
                // message that names the local path.
                if (success) {
                    broadcastDeleted(url, localPath);
                }
                else {
                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, localPath));
                }
            }
        };
        cache = new AudioCacheMap(deleteCallback);
        statusCallback = new AudioCacheApi.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                // Stamping the time here is what makes hasChanged() true, so the next
                // saveIfChanged writes the map out.
                lastUpdated = System.currentTimeMillis();

                Intent i = new Intent();
                i.setAction("com.telsaria.dovadobvsvdsdvhsd.AudioCache.broadcast.STATUS_CHANGE");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.STATUS", status.name());
                i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILE", key);
                // Listeners receive the status as its enum constant name, for example
                // "DOWNLOADING", together with the URL key in the FILE extra.
                broadcastManager.sendBroadcast(i);

                if (listener != null) {
                    listener.onStatusChanged(key, status);
                }
            }
        };
    }

    /**
     * Clients get this service itself as an AudioCacheApi, wrapped in a ServiceBinder.
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<AudioCacheApi>(this); }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * An empty or null filename is ignored. A null map removes the entry for that file, and any
     * other map replaces the existing entry.
     */
    public static void putCacheMap(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(file, cache);
                }
                else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(file);
        }
        return null;
    }

    /** The downloaded file of a URL in the screens' cache ("audio_cache.dat"), or null while it
     * has none.
     */
    public static String getCachedFile(String url) {
        // Reads the registry directly rather than a service instance, so it works without binding.
        // A missing map falls back to CacheItem.empty().
        AudioCacheMap map = getCacheMap("audio_cache.dat");
        CacheItem item = map != null ? map.getItem(url) : CacheItem.empty();
        // Both conditions must hold: the item is pinned, and its file still exists on disk. An
        // entry whose file was removed outside the cache therefore yields null.
        return item.pinned && new File(item.localPath).exists() ? item.localPath : null;
    }

    /**
     * These delegating accessors tolerate cache being null after onDestroy. In that case the
     * queries answer false, "" or CacheItem.empty(), and the setters do nothing.
     */
    public final void setProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    public final void setStatus(String url, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    public final void setPinned(String url, boolean pinned) {
        if (cache != null) {
            cache.setPinned(url, pinned);
        }
    }

    public final boolean isAvailable(String url) {
        if (cache != null) {
            return cache.isAvailable(url);
        }
        else {
            return false;
        }
    }

    public final boolean isInCache(String url) {
        if (cache != null) {
            return cache.isInCache(url);
        }
        else {
            return false;
        }
    }

    public final String getLocalPath(String uri) {
        if (cache != null) {
            return cache.getLocalPath(uri);
        }
        else {
            return "";
        }
    }

    public final CacheItem getCacheItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        }
        else {
            return CacheItem.empty();
        }
    }

    /**
     * Prepares shared state in order. It sets the download directory, creates the notification
     * channel, makes sure a usable map exists, attaches the status listener, then registers the
     * four receivers that follow the helper services.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // The directory is static and is set before any download builds a path under the app's
        // private files folder, in "audio".
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // On Android 8 and later, notifications posted to the "audio_cache" channel need the
        // channel to exist first. It is created with low importance, hidden on the lock screen,
        // with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The map made in the constructor is kept. If cache is null or the shared EMPTY instance,
        // this service gets a fresh map of its own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }
        // From here on, every status change in the map reaches statusCallback, and through it the
        // local broadcasts.
        cache.statusListener = statusCallback;

        // Receives start, progress, finish, cancel and error broadcasts from FileDownloader. An
        // intent matches only if each of its categories is in the filter, so CATEGORY_DEFAULT is
        // added.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.dovadobvsvdsdvhsd.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Listens for the saver's outcomes. savingFile starts as "", meaning idle.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.dovadobvsvdsdvhsd.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        // Listens for the loader's outcomes, including FILE_NOT_FOUND. loadingFile starts as "",
        // meaning idle.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.dovadobvsvdsdvhsd.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // Listens for AudioCacheUpdater replies, which arrive for downloads whose tagged cache
        // file is no longer the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.dovadobvsvdsdvhsd.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no late broadcast touches cache while it is being
     * torn down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before cache is cleared, because startSaver ignores a null map.
        saveIfChanged();

        // The map may still be held in the static registry after this instance is gone. Detaching
        // the callbacks stops it from calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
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
     * Dispatches on the intent's action. START_NOT_STICKY means that if the process is killed, the
     * service is not recreated just to receive a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.START")) {
            // do nothing
        }
        else if (action.equals("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }

            // With ONLY_IF_CHANGED true, the save is skipped while lastUpdated is not later than
            // lastSaved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.telsaria.dovadobvsvdsdvhsd.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME");
            // Uses the same fallback as saving. loadCache does nothing for an empty name or for a
            // file already loading.
            if ((file == null || file.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                file = currentFile;
            }

            loadCache(file);
        }
        else if (action.equals("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.telsaria.dovadobvsvdsdvhsd.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY", false);
            // The PendingIntent is passed through to the downloader and comes back on the
            // DOWNLOADED broadcast.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY_INTENT");

            download(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI");
            deleteEntry(url);
        }
        else if (action.equals("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.SET_ITEM")) {

        }
        return START_NOT_STICKY;
    }

    /**
     * Makes filename the current cache, and expects a non-null name; an empty name is ignored. If
     * the file is already current, nothing happens. If another file is current, its map is
     * registered and saved, then the switch happens without merging. If no file is current yet,
     * the switch merges, so entries gathered before any file was chosen carry over.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                else if (currentFile != null && currentFile.length() > 0) {
                    // Registering the outgoing map keeps it reachable by name, so a later switch
                    // back finds it without reloading it.
                    putCacheMap(currentFile, cache);

                    saveCache(currentFile);
                    switchCache(filename, false);
                }
                else {
                    switchCache(filename, true);
                }
            }
            else {
                // With no map at all there is nothing to merge.
                switchCache(filename, false);
            }
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. When it is LOADED, the
     * loader receiver merges it into the current cache and deletes it. Files flagged "notfound_"
     * plus the name in the "AudioCacheService" preferences are skipped, and so is the current
     * file.
     */
    public final void preload(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notfound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME", filename);
                intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * When no map is registered for filename, a new empty one is registered, becomes current at
     * once, and a load is started to fill it. When a map is registered, the callbacks are
     * reattached, since loaded or left-over maps may lack them. If merge is set and the map
     * differs from the active one, the active map's entries are merged in before cache is
     * replaced.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        AudioCacheMap newcache = null;
        if (map == null) {
            newcache = new AudioCacheMap(deleteCallback);
            newcache.statusListener = statusCallback;

            putCacheMap(filename, newcache);

            loadCache(filename);
        }
        else {
            newcache = map;
            newcache.deleteCallback = deleteCallback;
            newcache.statusListener = statusCallback;

            if (merge && cache != null && newcache != cache) {
                newcache.mergeFrom(cache);
            }
        }

        // cache and currentFile are assigned last, so mergeFrom above still sees the outgoing map.
        cache = newcache;
        currentFile = filename;
    }

    /**
     * Downloads without replacing an existing file, without autoplay and without an autoplay
     * intent.
     */
    public final boolean downloadSimple(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true in three cases: the URL is already pending, its file is already in the cache
     * and present on disk, or a new download was started. Returns false if there is no map, the
     * URL is null or empty, or CacheSettings reports caching disabled.
     */
    public final boolean download(String url, boolean replaceExisting, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }

        if (cache != null && url != null && url.length() > 0) {
            // An entry whose file has vanished from disk falls through and is downloaded again.
            if (!replaceExisting && cache.isInCache(url)) {
                String localPath = cache.getLocalPath(url);
                if (new File(localPath).exists()) {
                    // Setting the status also stamps lastUpdated through the status listener. The
                    // ALREADY_IN_CACHE broadcast then tells callers where the file is.
                    cache.setStatus(url, CacheItem.Status.READY);

                    Intent i = new Intent();
                    i.setAction("com.telsaria.dovadobvsvdsdvhsd.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", url);
                    i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TO_PATH", localPath);

                    broadcastManager.sendBroadcast(i);

                    return true;
                }
            }

            if (CacheSettings.isEnabled()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                // The counter is raised before the service goes to the foreground. Every path that
                // ends this download lowers it, and stopForeground runs when it reaches zero. The
                // same notification id is reused for the progress updates.
                startForeground(R.id.audio_download_notification, notification);

                cache.setStatus(url, CacheItem.Status.QUEUED);

                File directory = new File(cache.getDirectory());
                // Makes sure the download directory exists before the downloader writes into it.
                directory.mkdirs();

                // The path is stored before the intent is built, because TO_PATH is read back
                // through getLocalPath.
                cache.setPath(url, cache.buildPath(url));

                final String mimetype = "audio/*";

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", url);
                intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TO_PATH", cache.getLocalPath(url));
                intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.ACCEPT_HEADER", mimetype);
                intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file. If the file is switched before
                // the reply arrives, the receiver sees isCurrent false and routes the result
                // through AudioCacheUpdater.
                intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.telsaria.dovadobvsvdsdvhsd.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);

                // Once the URL is added here, the isPending check at the top returns early for it
                // until a terminal broadcast removes it.
                addPending(url);

                return true;
            }
        }

        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; other statuses are left alone. The outcome
     * arrives later as the downloader's CANCELLED broadcast, which updates the status and the
     * counters.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.Status status = cache.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", url);
                intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false unless there is a map, a non-empty URL, caching is enabled and the URL is in
     * the cache. Otherwise it returns true, including when the stored path is empty or the file is
     * already gone. Deletion of an existing file runs in a FileDeleteTask, and the map is updated
     * only in its callback.
     */
    public final boolean deleteEntry(final String url) {
        if (cache != null && url != null && url.length() > 0 && CacheSettings.isEnabled() && cache.isInCache(url)) {
            final String localPath = cache.getLocalPath(url);
            if (localPath != null && localPath.length() > 0) {
                if (new File(localPath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                // After a successful deletion the item is unpinned and left READY,
                                // so getCachedFile no longer returns its path.
                                cache.setPinned(url, false);
                                cache.setStatus(url, CacheItem.Status.READY);

                                broadcastDeleted(url, localPath);
                            }
                            else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, localPath));
                            }
                        }
                    }).execute(localPath);

                    return true;
                }
                else {
                    // Already removed
                    cache.setPinned(url, false);
                    cache.setStatus(url, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Using a set means that adding the URL both in download() and on the DOWNLOADING broadcast
     * keeps a single entry.
     */
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Saves under currentFile only when something changed since the last confirmed save. An empty
     * currentFile makes startSaver do nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(this.currentFile, cache);
        }
    }

    /**
     * Example: lastUpdated 1500 and lastSaved 1200 give true, while equal values give false.
     */
    private boolean hasChanged() { return lastUpdated > lastSaved; }

    /**
     * Built once on the "audio_cache" channel and then reused, so progress updates change the same
     * ongoing notification. setOnlyAlertOnce keeps those updates silent.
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

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Skips an empty name or a file that is already loading. loadingFile is set before the loader
     * starts, so repeated requests are dropped until a reply clears it.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Stores a persistent "notfound_" plus filename flag in the "AudioCacheService" preferences,
     * which preload checks. apply() writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under filename before starting the saver with only that name. A second
     * request for the file already being saved is dropped. saveStarted records the start time,
     * which a confirmed save copies into lastSaved. Android 8 and later expects a service started
     * this way to call startForeground promptly.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME", filename);
            savingFile = filename;
            saveStarted = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Generic error with an empty FILE extra, used when no message is available.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.telsaria.dovadobvsvdsdvhsd.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILE", "");

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Error tied to a URL or file, carrying a human-readable message.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent i = new Intent();
        i.setAction("com.telsaria.dovadobvsvdsdvhsd.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.ERROR_MESSAGE", message);
        i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILE", uri);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Announces that the named cache file's entries are now in the active map.
     */
    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.telsaria.dovadobvsvdsdvhsd.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * DOWNLOADED and DELETED both carry the source URL and the local path.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent i = new Intent();
        i.setAction("com.telsaria.dovadobvsvdsdvhsd.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", from);
        i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String from, String to) {
        Intent i = new Intent();
        i.setAction("com.telsaria.dovadobvsvdsdvhsd.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", from);
        i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Announces a cancelled save or load, naming the cache file.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.telsaria.dovadobvsvdsdvhsd.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Assigned once in the constructor, and attached to every map this service creates or adopts.
     */
    private AudioCacheMap.Callback deleteCallback;
    private AudioCacheApi.StatusListener statusCallback;

    /**
     * Replies that name a file other than savingFile are ignored. Each matching outcome clears
     * savingFile so a new save can start, then begins any waiting pendingFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.dovadobvsvdsdvhsd.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFile)) {
                    // Only a confirmed save advances lastSaved, to the time it started; a status
                    // change after that moment makes hasChanged() true again.
                    lastSaved = saveStarted;

                    Intent i = new Intent();
                    i.setAction("com.telsaria.dovadobvsvdsdvhsd.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME", savedFilename);
                    broadcastManager.sendBroadcast(i);

                    savingFile = "";

                    // A load that waited for the save starts only now, once the save's outcome is
                    // known.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.telsaria.dovadobvsvdsdvhsd.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFilename = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME");
                if (cancelledFilename != null && cancelledFilename.equals(savingFile)) {
                    // A cancelled save leaves lastSaved unchanged, so hasChanged() keeps reporting
                    // the unsaved changes.
                    broadcastCancelled(cancelledFilename);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.telsaria.dovadobvsvdsdvhsd.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save also leaves lastSaved unchanged, so the next saveIfChanged
                    // tries again.
                    broadcastError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. A reply is applied to the active map only if its tagged
     * cache file is current, or if the map reports the URL as available.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as not current.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.telsaria.dovadobvsvdsdvhsd.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || cache.isAvailable(from))) {
                    String path = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TO_PATH");

                    cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                    // The URL is added to the pending set again on DOWNLOADING; the set ignores a
                    // second add.
                    addPending(from);

                    Intent i = new Intent();
                    i.setAction("com.telsaria.dovadobvsvdsdvhsd.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", from);
                    i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(i);
                }
            }

            if ("com.telsaria.dovadobvsvdsdvhsd.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI");
                if (from == null || from.length() == 0) {
                    return;
                }

                if (isCurrent || cache.isAvailable(from)) {
                    String path = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TO_PATH");

                    // Pinning makes the file visible through getCachedFile.
                    cache.setPinned(from, true);
                    cache.setStatus(from, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Computed before the URL is removed below, because removing it first would
                    // make isPending false and skip the counter decrement.
                    boolean pending = isCurrent || isPending(from);

                    if (pendingUrls != null && pendingUrls.contains(from)) {
                        pendingUrls.remove(from);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(from, path);

                    if (pending) {
                        activeDownloads--;
                        // Clamping keeps the counter at zero if more end replies arrive than
                        // downloads were counted. Reaching zero saves the changed map and removes
                        // the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Also update the stored cache file this download belongs to
                if (!isCurrent) {
                    String path = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TO_PATH");
                    // A download tagged with another file can pass both checks. The active map is
                    // updated above, and the tagged file is updated here through
                    // AudioCacheUpdater.
                    if (audioCacheFilename != null && audioCacheFilename.length() > 0 && from != null && from.length() > 0 && path != null && path.length() > 0) {

                        Intent i = new Intent("com.telsaria.dovadobvsvdsdvhsd.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every extra from the downloader's broadcast, such as
                            // AUTOPLAY, into the updater request, then sets the file, key and path
                            // explicitly.
                            i.putExtras(intent.getExtras());
                        }
                        i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.KEY", from);
                        i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PATH", path);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            }
            else if ("com.telsaria.dovadobvsvdsdvhsd.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification; the map is not touched.
                String from = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI");
                if (from == null || from.length() == 0 || !(isCurrent || cache.isAvailable(from))) {
                    return;
                }

                long progressBytes = intent.getLongExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TO_PATH");
                String filename = path != null ? path : "";
                // Keeps the text after the last slash, or after the last backslash if there is no
                // slash. Example: ".../audio/track.mp3" shows "track.mp3", and a path with neither
                // shows unchanged.
                int lastSlash = filename.lastIndexOf('/');
                if (lastSlash < 0) {
                    lastSlash = filename.lastIndexOf('\\');
                }
                if (lastSlash >= 0) {
                    filename = filename.substring(lastSlash + 1);
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.telsaria.dovadobvsvdsdvhsd.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI");
                if (from == null || from.length() == 0 || !(isCurrent || cache.isAvailable(from))) {
                    return;
                }

                // The status is set even when the download was not counted here, but the
                // bookkeeping below runs only for current or pending downloads.
                cache.setStatus(from, CacheItem.Status.CANCELLED);

                if (isCurrent || isPending(from)) {
                    if (pendingUrls != null && pendingUrls.contains(from)) {
                        pendingUrls.remove(from);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.telsaria.dovadobvsvdsdvhsd.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI");
                if (from == null || from.length() == 0 || !(isCurrent || cache.isAvailable(from))) {
                    return;
                }

                cache.setStatus(from, CacheItem.Status.ERROR);

                String errorMessage = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.ERROR_MESSAGE");
                // Forwards the downloader's message when there is one, and otherwise sends the
                // generic error.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent i = new Intent();
                    i.setAction("com.telsaria.dovadobvsvdsdvhsd.AudioCache.broadcast.ERROR");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.ERROR_MESSAGE", errorMessage);
                    i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILE", from);
                    broadcastManager.sendBroadcast(i);
                }
                else {
                    broadcastError();
                }

                // Same bookkeeping as for a cancellation: drop the URL from the pending set, lower
                // the count, and save and stop the foreground when it reaches zero.
                if (isCurrent || isPending(from)) {
                    if (pendingUrls != null && pendingUrls.contains(from)) {
                        pendingUrls.remove(from);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies. Those with MERGE_AND_DELETE come from preload, and the others
     * come from loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.dovadobvsvdsdvhsd.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    return;
                }

                // With this flag, the loaded file is folded into the current cache instead of
                // becoming the current file.
                boolean mergeAndDelete = intent.getBooleanExtra("com.telsaria.dovadobvsvdsdvhsd.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // Merge the preloaded cache into the current one, then drop the preloaded file
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        // The map read here is the one registered under the preloaded file's name.
                        AudioCacheMap loaderCache = getCacheMap(filename);

                        if (loaderCache != null) {
                            loaderCache.deleteCallback = deleteCallback;
                            loaderCache.statusListener = statusCallback;

                            // The current entries are merged into the loaded map, which then
                            // becomes the active one.
                            if (loaderCache != cache && cache != null) {
                                loaderCache.mergeFrom(cache);
                            }

                            cache = loaderCache;

                            if (cache != null) {
                                // Registered under currentFile, so the merged map keeps the
                                // current file's name while also holding the preloaded entries.
                                putCacheMap(currentFile, cache);

                                // getFileStreamPath resolves the name in the app's private files
                                // folder. The deletion result is ignored.
                                File file = getFileStreamPath(filename);
                                String fullPath = file.getAbsolutePath();

                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    }).execute(fullPath);
                                }

                                // Flagging the file stops preload from requesting it again.
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Stamping the time makes the merged map count as changed, so the
                                // next saveIfChanged writes it under currentFile.
                                lastUpdated = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                }
                else {
                    // A load result for a file that is no longer current is not applied.
                    if (filename.equals(currentFile)) {
                        // If the loader has registered a new map under this name, it is adopted
                        // and the temporary map made by switchCache is merged into it. If the
                        // registered map is still the temporary one, nothing is merged.
                        switchCache(filename, true);

                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        lastUpdated = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Clearing loadingFile allows this file to be loaded again later.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.telsaria.dovadobvsvdsdvhsd.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME");

                // Only the load in flight is reported as cancelled.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.telsaria.dovadobvsvdsdvhsd.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.telsaria.dovadobvsvdsdvhsd.extra.MERGE_AND_DELETE", false);

                // A preloaded file that is missing is only flagged, so preload skips it from then
                // on; no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.telsaria.dovadobvsvdsdvhsd.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.telsaria.dovadobvsvdsdvhsd.extra.MERGE_AND_DELETE", false);

                // Preload errors are dropped without a broadcast. An error for the load in flight
                // is reported and clears loadingFile.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that were tagged with a cache file other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.dovadobvsvdsdvhsd.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // If the downloader receiver has already removed this URL, the URL is no
                    // longer pending, so only DOWNLOADED is sent and the count is not lowered
                    // twice. Otherwise this reply is what ends the download's bookkeeping.
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(url, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(url, path);
                    }
                }
            }
            else if ("com.telsaria.dovadobvsvdsdvhsd.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.KEY");
                if (url != null && url.length() > 0) {
                    // A cancelled update that is still pending ends the download's bookkeeping,
                    // without any broadcast.
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.telsaria.dovadobvsvdsdvhsd.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.KEY");
                // An update error is handled like a cancellation: the pending entry is dropped and
                // the count lowered, with no error broadcast.
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
