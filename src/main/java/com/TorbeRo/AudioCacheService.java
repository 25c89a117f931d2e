/*
 * Runs an Android service that keeps a map of audio URLs to cached files and hands the work on it
 * to other services. FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and
 * write the map's stored copy, and AudioCacheUpdater records downloads that finish for a map that
 * is no longer current. Requests come in as intents through onStartCommand or as calls through the
 * binder. Each result comes back as a local broadcast to one of four inner receivers, which update
 * the map and send an AudioCache.broadcast action to the app. currentFilename, savingFilename,
 * loadingFilename, pendingUrls with activeDownloads, and a static filename-to-map registry carry
 * the state between these steps.
 */
package com.TorbeRo;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Implements AudioCacheManager. Once onDestroy sets cache to null, the item getters return empty
 * values and the setters do nothing, so late calls through the binder do not fail.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Package-private and set in onCreate. Every send method and receiver registration uses it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Filename of the save in flight, or empty when there is none; onCreate sets it to empty.
     * startSaver skips a second save under the same name, and the saver receiver acts only on
     * replies that name it.
     */
    private String savingFilename;
    /**
     * Field initializers run in textual order, so this listener exists before the cache
     * initializer below passes it to the map. A true result is rebroadcast as DELETED with the key
     * and path. A false result becomes an ERROR carrying the unable_to_delete_file text for the
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void delete(@Nullable String key, @Nullable String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Compared by hasUnsavedChanges. lastSaveTime is stamped when the saver reports SAVED for
     * savingFilename. lastAccessTime is stamped on every item status change and on each successful
     * load.
     */
    private long lastSaveTime;
    private long lastAccessTime;

    /**
     * Filename of the current map's stored copy; empty means there is no current map. It is sent
     * with each download, and the downloader receiver compares the AUDIO_CACHE_FILENAME in each
     * reply with it.
     */
    String currentFilename = "";
    private String loadingFilename;

    /**
     * A filename to load once the save in flight ends. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and loadCache clears it when that name starts loading.
     */
    private String pendingFilename = "";
    /**
     * URLs whose download replies are still expected; an empty set is stored as null.
     * queueDownload adds a URL after starting the downloader, and a DOWNLOADING reply adds one
     * too. Either way, isPending then makes a repeat queueDownload for that URL return true at
     * once.
     */
    private Set<String> pendingUrls;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder downloadNotificationBuilder;
    /**
     * Count of queueDownload calls not yet matched by finishDownload; the foreground notification
     * stays up while it is above zero.
     */
    private int activeDownloads;

    // cache state
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Optional outside listener; internalStatusListener forwards each change to it after
     * broadcasting.
     */
    private StatusListener statusListener;
    /**
     * Declared after cache, so onCreate, switchCache and merge loads attach it to the map, not the
     * field initializer. Each change stamps lastAccessTime, which makes hasUnsavedChanges true
     * until the next finished save. It then broadcasts STATUS_CHANGE with the state's enum name.
     */
    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public final void statusChanged(@NonNull String filename, @NonNull CacheItem.State state) {
            lastAccessTime = System.currentTimeMillis();
            broadcastStatusChange(filename, state);
            if (statusListener != null) {
                statusListener.statusChanged(filename, state);
            }
        }
    };

    /**
     * Static, so it outlives any one service instance in the process. It is keyed by stored-copy
     * filename, created lazily by registerCache and read by getCache.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Creates the set on first use; adding a URL already present changes nothing.
     */
    private void addPending(@NonNull String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Drops the set once it empties, so null stays the only empty form; isPending checks for null
     * first.
     */
    private void removePending(@Nullable String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    // one download less; leaves the foreground state when none is left
    private void finishDownload() {
        activeDownloads--;
        // The clamp absorbs finishes with no matching start. A URL marked pending by a DOWNLOADING
        // reply, not by queueDownload, still calls this when it ends. Example: with a count of 1,
        // two such finishes give 0 and then -1, which is reset to 0. At zero a save starts if
        // anything changed, and stopForeground(true) also removes the notification.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Each call counts one download. startForeground with the same id only replaces the
     * notification already shown, so two queued downloads give one notification and a count of 2.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // hands a finished download of a cache that isn't the current one to the updater service
    private void startUpdater(String cacheFilename, String key, String path, Intent extras) {
        // Does nothing when the map filename, key or path is null or empty. The downloader reply's
        // extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied first and the three named
        // keys set after, so these values replace any copied ones.
        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent("com.TorbeRo.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (extras != null) {
                updaterIntent.putExtras(extras.getExtras());
            }
            updaterIntent.putExtra("com.TorbeRo.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updaterIntent.putExtra("com.TorbeRo.extra.KEY", key);
            updaterIntent.putExtra("com.TorbeRo.extra.PATH", path);
            // ContextCompat uses startForegroundService on API 26 and up and startService below.
            // On the newer path the started service has to call startForeground soon after
            // starting.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Shared by the map's delete callback and deleteCache; listeners read FROM_URI and TO_PATH.
     */
    final void broadcastDeleted(@Nullable String url, @Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction("com.TorbeRo.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.TorbeRo.extra.FROM_URI", url);
        intent.putExtra("com.TorbeRo.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when queueDownload finds the cached file still on disk.
     */
    private void broadcastAlreadyInCache(@NonNull String url, @NonNull String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.TorbeRo.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.TorbeRo.extra.FROM_URI", url);
        intent.putExtra("com.TorbeRo.extra.TO_PATH", cacheFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR with a message text; FILE carries the URL or key it concerns, which may be null.
     */
    final void broadcastErrorFor(@Nullable String url, @NonNull String message) {
        Intent intent = new Intent();
        intent.setAction("com.TorbeRo.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.TorbeRo.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.TorbeRo.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS holds the enum name, so a listener can rebuild the state with
     * CacheItem.State.valueOf.
     */
    private void broadcastStatusChange(@NonNull String url, @NonNull CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction("com.TorbeRo.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.TorbeRo.extra.STATUS", state.name());
        intent.putExtra("com.TorbeRo.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR with no message and FILE set to empty. Used for saver and loader failures and for
     * downloader errors that arrive without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.TorbeRo.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.TorbeRo.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled save or load; FILENAME names the stored copy.
     */
    final void broadcastCancelled(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction("com.TorbeRo.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.TorbeRo.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load has made a map current, or after a merge load has folded the current map
     * into the loaded one.
     */
    final void broadcastLoaded(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction("com.TorbeRo.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.TorbeRo.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @NonNull
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        // Built once and reused, always on the "audio_cache" channel that onCreate creates.
        // Callers set only the content text and progress before build(), and those values stay on
        // the shared builder for later builds.
        if (downloadNotificationBuilder == null) {
            downloadNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotificationBuilder;
    }

    /**
     * Capacity passed to each new AudioCacheMap, from the field initializer, onCreate and
     * switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * True when a status change or load came after the last save that reported SAVED. Example: a
     * save at 900 ms and a change at 1000 ms give true. A new SAVED at 1100 ms makes it false
     * until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastAccessTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtil.init(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one uses the same "audio_cache" id
        // the builder is given. Low importance, with no lights, vibration, badge or lockscreen
        // display, keeps progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a map that is null or the shared EMPTY instance with a fresh one, then attaches
        // the internal listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = internalStatusListener;
        // Registers for the downloader's five reply actions. The same pattern follows for the
        // saver, loader and updater, each with its own actions.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TorbeRo.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.TorbeRo.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.TorbeRo.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.TorbeRo.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.TorbeRo.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TorbeRo.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.TorbeRo.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.TorbeRo.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TorbeRo.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.TorbeRo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.TorbeRo.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.TorbeRo.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        // updaterReceiver is declared further down, after its class. onCreate runs after all field
        // initializers, so the declaration order does not matter here.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TorbeRo.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.TorbeRo.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.TorbeRo.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no reply can reach the map after it is set to null
        // below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cache still holds the map. startSaver registers it under currentFilename,
        // which keeps it reachable through the static registry after this service drops it.
        saveIfChanged();

        // The map may stay in the registry, so its callbacks into this destroyed service are
        // removed.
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
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.TorbeRo.AudioCache.action.START")) {
        } else if (action.equals("com.TorbeRo.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename; if both are empty,
            // startSaver ignores the call.
            String filename = intent.getStringExtra("com.TorbeRo.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true. Without it
            // the save always runs, still subject to startSaver's checks.
            if (!intent.getBooleanExtra("com.TorbeRo.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.TorbeRo.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.TorbeRo.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.TorbeRo.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.TorbeRo.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE skips the already-cached shortcut, and AUTOPLAY_INTENT, if present, is
            // sent when the download finishes.
            String fromUri = intent.getStringExtra("com.TorbeRo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.TorbeRo.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.TorbeRo.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.TorbeRo.extra.AUTOPLAY_INTENT");
            queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.TorbeRo.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.TorbeRo.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    /**
     * A null map removes the entry, and a null or empty filename is ignored. startSaver uses it so
     * the saved name maps to the map being saved, switchCache uses it for a fresh map, and merge
     * loads use it to point currentFilename at the merged map.
     */
    public static void registerCache(@Nullable String filename, @Nullable AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    @Nullable
    public static AudioCacheMap getCache(@Nullable String filename) {
        // Null for a null or empty name, before any registration, or when nothing is registered
        // under the name.
        return (filename != null && filename.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(filename) : null;
    }

    /**
     * Records in private preferences that a stored copy is gone; apply writes in the background.
     * Example: filename "a" stores the key notfound_a as true. Null or empty names are ignored.
     */
    private static void markNotFound(@NonNull Context context, @Nullable String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes; it is false for an empty name or when the flag was
     * never set.
     */
    static boolean isNotFound(@NonNull Context context, @NonNull String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Skips a null map, an empty name, or the name already being saved. A save under another name
     * replaces savingFilename, so replies for the earlier save then no longer match in the saver
     * receiver.
     */
    private void startSaver(@Nullable String filename, @Nullable AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.TorbeRo.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void saveCache(@Nullable String filename) {
        startSaver(filename, cache);
    }
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            // Saves under currentFilename only; if that is empty, startSaver skips the save.
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Sent from the downloader receiver when a finished download touches the current map, and from
     * the updater receiver on SAVED.
     */
    final void broadcastDownloaded(@Nullable String url, @Nullable String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.TorbeRo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.TorbeRo.extra.FROM_URI", url);
        intent.putExtra("com.TorbeRo.extra.TO_PATH", cacheFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A URL already pending returns true without counting another download. Every later path
     * either leaves the URL pending, so a reply calls finishDownload, or calls finishDownload
     * itself, which keeps activeDownloads balanced with showForegroundNotification.
     */
    public final boolean queueDownload(@Nullable String url, boolean overwrite, boolean autoplay, @Nullable PendingIntent autoplayIntent) {
        if (isPending(url)) return true;
        
        // Content text is reset to empty because the builder is shared and PROGRESS replies leave
        // the last file name on it.
        showForegroundNotification(getDownloadNotificationBuilder()
                .setContentText("")
                .build());
        
        if (cache != null && url != null && url.length() > 0) {
            // Unless overwrite is set, a cached entry whose file still exists is marked READY and
            // reported without downloading. If the file is gone, the code falls through to a fresh
            // download.
            if (!overwrite && cache.isCached(url)) {
                String itemPath = cache.getPath(url);
                if (new File(itemPath).exists()) {
                    cache.setState(url, CacheItem.State.READY);
                    broadcastAlreadyInCache(url, itemPath);
                    finishDownload();
                    return true;
                }
            }

            // Offline, or with no map or URL, the count raised above is released at the end and
            // false is returned.
            if (NetworkUtil.isAvailable()) {
                cache.setState(url, CacheItem.State.QUEUED);
    
                // Creates the cache directory if missing, then stores a new filename for the URL
                // so that getPath below yields the target path.
                new File(cache.getDirectory()).mkdirs();
                String filename = cache.createFilename(url);
                cache.setFilename(url, filename);
    
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.TorbeRo.extra.FROM_URI", url);
                intent.putExtra("com.TorbeRo.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.TorbeRo.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.TorbeRo.extra.AUTOPLAY", autoplay);
                // The receiver compares this value with currentFilename when the replies arrive,
                // to tell whether the map that queued the download is still current.
                intent.putExtra("com.TorbeRo.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.TorbeRo.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.TorbeRo.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite choice was already made above; the downloader is always sent
                // OVERWRITE false.
                intent.putExtra("com.TorbeRo.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.TorbeRo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                
                // Marked pending only after the start; from here on a repeat call for this URL
                // returns early.
                addPending(url);
                
                return true;
            }
        }
        
        finishDownload();
        return false;
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * With no registered map, a fresh empty map becomes current, is registered and has a load of
     * its stored copy started. Otherwise the registered map is adopted, and with clone the old
     * current map's entries are merged into it. The old map keeps its listeners; closeCache
     * detaches them. A null name gives a fresh unregistered map and a null currentFilename.
     */
    final void switchCache(@Nullable String filename, boolean clone) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = internalStatusListener;

            registerCache(filename, cache);

            loadCache(filename);
        } else {
            newCache.deleteCallback = deleteListener;
            newCache.statusListener = internalStatusListener;
            if (clone && cache != null && newCache != cache) {
                // merge the current cache into the new one
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set last, after loadCache, whose duplicate check uses loadingFilename and not this
        // field.
        currentFilename = filename;
    }

    /** The map registered under this name stops calling back into this service; it stays registered for its pending save. */
    final void closeCache(@Nullable String filename) {
        AudioCacheMap closed = getCache(filename);
        if (closed != null) {
            closed.statusListener = null;
            closed.deleteCallback = null;
        }
    }

    /**
     * True only while a load of this exact name is in flight; a null name gives false.
     */
    static boolean isCacheLoading(@NonNull AudioCacheService service, @Nullable String filename) {
        return filename != null && filename.equals(service.loadingFilename);
    }

    final void loadCache(@Nullable String filename) {
        // A null or empty name, or the name already loading, is ignored. A new name replaces
        // loadingFilename, so cancel and error replies for the earlier load are then ignored. A
        // waiting pendingFilename for this name is dropped because the load is now running.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.TorbeRo.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }
    
    final boolean isPending(@Nullable String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Shorthand for queueDownload with no overwrite and no autoplay.
     */
    public final boolean download(@Nullable String url) {
        return queueDownload(url, false, false, null);
    }

    /**
     * Returns true whenever the URL is cached in the current map, even when the stored path is
     * empty and nothing is done. Returns false when there is no map, the URL is empty, the network
     * is unavailable or the URL is not cached.
     */
    public final boolean deleteCache(@Nullable final String url) {
        if (cache != null && url != null && url.length() > 0 && NetworkUtil.isAvailable() && cache.isCached(url)) {
            final String filename = cache.getPath(url);
            // the map that holds the entry, even if the cache is switched or closed meanwhile
            final AudioCacheMap itemCache = cache;
            if (filename != null && filename.length() > 0) {
                if (new File(filename).exists()) {
                    // On success the listener marks the entry incomplete and READY and broadcasts
                    // DELETED. On failure it broadcasts ERROR with the path.
                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                itemCache.setComplete(url, false);
                                itemCache.setState(url, CacheItem.State.READY);
                                broadcastDeleted(url, filename);
                                return;
                            }
                            broadcastErrorFor(url, getString(R.string.unable_to_delete_file, filename));
                        }
                    }).execute(filename);
                } else {
                    // A file already gone is only marked incomplete and READY; no DELETED
                    // broadcast is sent.
                    cache.setComplete(url, false);
                    cache.setState(url, CacheItem.State.READY);
                }
            }

            return true;
        }

        return false;
    }

    public final CacheItem getCacheItem(@Nullable String url) {
        // Without a map an empty item is returned rather than null.
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    public final boolean containsItem(@Nullable String url) { return cache != null && cache.contains(url); }

    public final boolean isItemCached(@Nullable String url) { return cache != null && cache.isCached(url); }

    public final String getItemPath(@Nullable String url) { return cache != null ? cache.getPath(url) : ""; }

    public final String getItemFileName(@Nullable String url) { return cache != null ? cache.getFilename(url) : ""; }

    /**
     * This setter and those below do nothing once cache is null after onDestroy.
     */
    public final void setItemState(@Nullable String url, @NonNull CacheItem.State state) {
        if (cache != null) {
            cache.setState(url, state);
        }
    }

    public final void setItemComplete(@Nullable String url, boolean complete) {
        if (cache != null) {
            cache.setComplete(url, complete);
        }
    }

    public final void setItemSize(@Nullable String url, int size) {
        if (cache != null) {
            cache.setSize(url, size);
        }
    }

    public final void setPlaybackPosition(@Nullable String url, int position) {
        if (cache != null) {
            cache.setPlaybackPosition(url, position);
        }
    }

    public final void setItemSizeAndState(@Nullable String url, int size, @NonNull CacheItem.State state) {
        if (cache != null) {
            cache.setSizeAndState(url, size, state);
        }
    }

    /**
     * Handles the downloader's replies. A reply updates the current map when its
     * AUDIO_CACHE_FILENAME equals currentFilename or the map already has the URL. Otherwise only
     * DOWNLOADED has an effect, through the updater. Each intent carries one action, so at most
     * one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.TorbeRo.extra.AUDIO_CACHE_FILENAME");
            // Example: a download queued while currentFilename was "a" replies after a switch to
            // "b". currentCache is false, and the reply updates map "b" only if that map also
            // holds the URL.
            boolean currentCache = filename != null && filename.equals(currentFilename);
            if ("com.TorbeRo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.TorbeRo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.contains(fromUri)) {
                        String toFilename = intent.getStringExtra("com.TorbeRo.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.State.DOWNLOADING);
                        // Marking the URL pending here stops queueDownload from starting a second
                        // download of it; activeDownloads is not raised.
                        addPending(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.TorbeRo.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra("com.TorbeRo.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.TorbeRo.extra.TO_PATH", toFilename);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.TorbeRo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.TorbeRo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.contains(fromUri)) {
                        String toFilename = intent.getStringExtra("com.TorbeRo.extra.TO_PATH");
                        cache.setComplete(fromUri, true);
                        cache.setState(fromUri, CacheItem.State.DOWNLOADED);

                        // Autoplay fires before the DOWNLOADED broadcast; a cancelled
                        // PendingIntent is skipped without effect.
                        final boolean autoplay = intent.getBooleanExtra("com.TorbeRo.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.TorbeRo.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before removePending clears the URL. A reply for the current map
                        // releases the count even if the URL was not pending. A reply for another
                        // map releases it only if the URL was pending here; otherwise the
                        // updater's reply does.
                        boolean pending = currentCache || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toFilename);
                        if (pending) {
                            finishDownload();
                        }
                    }
                    if (!currentCache) {
                        // the download belongs to another cache, so update that cache's stored copy
                        String toFilename = intent.getStringExtra("com.TorbeRo.extra.TO_PATH");
                        // Without the downloader's extras, a URL the current map already autoplayed
                        // is not autoplayed again on the updater's reply.
                        startUpdater(filename, fromUri, toFilename, cache.contains(fromUri) ? null : intent);
                    }
                }
            }
            if ("com.TorbeRo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.TorbeRo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.TorbeRo.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.TorbeRo.extra.TOTAL_BYTES", 0);

                        String toFilename = intent.getStringExtra("com.TorbeRo.extra.TO_PATH");
                        // Only the name after the last slash, or else the last backslash, is
                        // shown. Example: "/x/cache/a1.mp3" gives "a1.mp3", and a path with
                        // neither separator is shown whole.
                        String fileOnly = "";
                        if (toFilename != null) {
                            fileOnly = toFilename;
                            int ix = fileOnly.lastIndexOf('/');
                            if (ix < 0) {
                                ix = fileOnly.lastIndexOf('\\');
                            }
                            if (ix >= 0) {
                                fileOnly = fileOnly.substring(ix + 1);
                            }
                        }
    
                        // Byte counts are cast to int for setProgress. Posting with the
                        // startForeground id replaces the foreground notification in place.
                        Notification notification = getDownloadNotificationBuilder()
                                .setContentText(fileOnly)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
    
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.TorbeRo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.TorbeRo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.State.CANCELLED);

                        // Same release rule as DOWNLOADED; no AudioCache broadcast is sent for a
                        // cancel.
                        if (currentCache || isPending(fromUri)) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
            if ("com.TorbeRo.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.TorbeRo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.State.ERROR);

                        // A non-empty message is rebroadcast with the URL; otherwise the generic
                        // error with an empty FILE is sent.
                        String message = intent.getStringExtra("com.TorbeRo.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.TorbeRo.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.TorbeRo.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.TorbeRo.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        if (currentCache || isPending(fromUri)) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies to startUpdater. SAVED autoplays if asked and always broadcasts DOWNLOADED.
     * Each of the three replies releases the download count only for a URL still pending, which
     * the downloader receiver leaves pending when the current map lacks the URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TorbeRo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.TorbeRo.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.TorbeRo.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.TorbeRo.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.TorbeRo.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore, do nothing
                            }
                        }
                    }
                    
                    // startUpdater passes the download URL as KEY, so it matches pendingUrls.
                    if (isPending(url)) {
                        // Removed before broadcasting, so listeners that call isPending see the
                        // download as finished.
                        removePending(url);
                        broadcastDownloaded(url, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            }
            else if ("com.TorbeRo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.TorbeRo.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    removePending(url);
                    finishDownload();
                }
            }
            else if ("com.TorbeRo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.TorbeRo.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    removePending(url);
                    finishDownload();
                }
            }
        }
    }
    /**
     * Declared after its class; onCreate fills it, which runs after all field initializers.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Acts only on replies for savingFilename, so replies for an older, replaced save are dropped.
     * Each of the three outcomes clears savingFilename and then starts any pendingFilename load,
     * so that load never overlaps the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TorbeRo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.TorbeRo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped at completion; hasUnsavedChanges compares it with lastAccessTime.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.TorbeRo.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.TorbeRo.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadCache clears pendingFilename itself when it starts that load. The
                        // reset below also covers a load that loadCache skipped because it was
                        // already running.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.TorbeRo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.TorbeRo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.TorbeRo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.TorbeRo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A MERGE_AND_DELETE load folds the current map into the loaded one
     * and then removes the loaded stored copy. Other loads either become current or only clear
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TorbeRo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.TorbeRo.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.TorbeRo.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        // Needs a map registered under the name and a name other than the current
                        // one; otherwise nothing changes and no LOADED is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                newCache.deleteCallback = deleteListener;
                                newCache.statusListener = internalStatusListener;
                                if (newCache != cache && cache != null) {
                                    // The current map's entries are merged into the loaded map,
                                    // which then replaces it as current.
                                    newCache.merge(cache);
                                }
                                cache = newCache;
                                // Points the current name at the merged map, so
                                // getCache(currentFilename) and a later switch to that name return
                                // it.
                                registerCache(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; that stored copy is deleted once it has been
                                // merged.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public final void onResult(boolean result) {
                                            // the result of deleting the merged file is ignored
                                        }
                                    }).execute(path);
                                }
                                // Marked not found and dropped from the registry, so isNotFound
                                // reports it as gone and getCache no longer returns it.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                
                                success = true;
                            }
                        }
                        if (success) {
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename) || currentFilename == null || currentFilename.length() == 0) {
                        // With no current cache, the loaded one becomes current. loadingFilename
                        // is cleared only after this call, so if no map is registered under this
                        // name, the loadCache inside switchCache is dropped as a duplicate of the
                        // load still marked in progress.
                        switchCache(filename, true);

                        // A load still waiting under pendingFilename for this name is no longer
                        // needed.
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        
                        lastAccessTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // The map stays registered for a later switch to it.
                        loadingFilename = "";
                    }
                }
            }
            if ("com.TorbeRo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.TorbeRo.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.TorbeRo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.TorbeRo.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.TorbeRo.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is only recorded in preferences, whether or not
                // that load is in flight, and no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            if ("com.TorbeRo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.TorbeRo.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.TorbeRo.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported, and loadingFilename is left unchanged
                // for them.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}
