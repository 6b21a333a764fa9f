/*
 * Runs as an Android service that owns the current AudioCacheMap and keeps a static registry of
 * cache maps keyed by file name. It drives separate loader, saver, updater and downloader services
 * through intents. Requests arrive through onStartCommand or through direct calls on a bound
 * instance. Results come back as local broadcasts, which four inner receivers (registered in
 * onCreate, unregistered in onDestroy) turn into map updates and AudioCache broadcasts. Downloads
 * hold a foreground notification counted by activeDownloads, with pendingDownloads tracking their
 * keys, and the map is saved when that count drops to zero and lastActivityTime is newer than
 * lastSaveTime.
 */
package com.lanmerix.jonymp3.maybika;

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
 * Background service that manages the audio cache maps and their downloads.
 */
public class AudioCacheService extends Service implements AudioCache {

    // Cache maps:
    String currentFile = ""; // currently loaded file (cached map)
    /**
     * Static, so it is shared by every instance of the service. registerCache creates it lazily as
     * a ConcurrentHashMap, so it stays null until the first registration, and getCache returns
     * null until then.
     */
    private static Map<String, AudioCacheMap> caches; // cache maps registered by file name

    // Broadcast manager
    LocalBroadcastManager broadcastManager;

    // Download notification
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused. Each progress update only changes the
     * content text and progress on this builder before building a new Notification from it.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Receivers
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered with the local broadcast manager in onCreate only
     * while its field is null. onDestroy unregisters each one and sets its field back to null, so
     * a second onCreate would register fresh receivers.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Pending downloads for current file
    private Set<String> pendingDownloads;

    // Last time when any activity occurred on cache:
    private long lastActivityTime = 0;
    /**
     * Both times start at 0, so nothing counts as changed until the first activity. lastSaveTime
     * is set only when the save being tracked reports SAVED, to the time that save started.
     */
    private long lastSaveTime = 0;
    private long savingTime = 0; // start time of the save being tracked

    /**
     * Cache processing
     */

    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            // Passed to every AudioCacheMap this class constructs and reattached to maps taken
            // from the registry. File deletions that a map reports therefore become DELETED or
            // ERROR broadcasts.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                // On failure the message is built from the unable_to_delete_file string resource
                // with the path filled in, and the key goes into the FILE extra.
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The field initializer runs before onCreate, which replaces this map only if it is null or
     * the shared EMPTY map. onDestroy sets it to null, after which the null checks in the accessor
     * methods return their defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener); // currently loaded cache map

    /**
     * When not null, it receives each status change after serviceListener has sent the
     * STATUS_CHANGE broadcast.
     */
    private StatusListener listener; // listener for currently loading cache

    private StatusListener serviceListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            // Every status change counts as cache activity. Stamping lastActivityTime here is what
            // makes isChanged true, so that saveIfChanged later writes the map.
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lanmerix.jonymp3.maybika.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum constant name, so a receiver can turn it back into a
            // value with CacheItem.Status.valueOf.
            intent.putExtra("com.lanmerix.jonymp3.maybika.extra.STATUS", status.name());
            intent.putExtra("com.lanmerix.jonymp3.maybika.extra.FILE", fileName);
            // The broadcast goes out before the optional listener is called, so broadcast
            // receivers see the change even when no listener is set.
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Caches controlling - loads can be delayed until the currently saved cache is written, and saving
     * can be restricted to caches that changed since the last save.
     */

    private String savingFilename; // file being currently saved
    /**
     * Set by startLoader and cleared by loader broadcasts that carry the same name. While it holds
     * a name, startLoader ignores repeat requests for that name. A request for a different name
     * simply overwrites it.
     */
    private String loadingFilename; // file being currently loaded
    /**
     * The saver receiver starts this load once the running save ends with SAVED, CANCELLED or
     * ERROR, then resets the field to empty. startLoader and a successful own-cache load also
     * clear it when the names match.
     */
    private String pendingLoadFile = ""; // file wanted to load, when current caches will be saved

    // Registers a cache map under the given file name, or removes it when the map is null.
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // A null or empty name is ignored, so no map is ever registered under an empty key.
        // Passing a null map unregisters the name.
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    // Return loaded cache or null:
    public static AudioCacheMap getCache(String fileName) {
        // Returns null for a null or empty name, before any map has been registered, or when the
        // name has no map.
        if (fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        }
        return null;
    }

    // Save cache if changed:
    private void saveIfChanged() {
        // Saves only the current map, under currentFile. startSaver ignores the call when
        // currentFile is empty or when a save for that name is already running.
        if (isChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    // Save file:
    private void startSaver(String filename, AudioCacheMap map) {
        // The saver intent carries only the file name, so the map is put into the static registry
        // under that name before the saver starts. This makes it reachable through getCache by
        // that name.
        if (filename != null && filename.length() > 0 && map != null) {
            // A second request for the name already being saved is dropped, not queued. A
            // different name replaces savingFilename, so only the latest save's result broadcast
            // is matched by the saver receiver.
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, map);
                intent.putExtra("com.lanmerix.jonymp3.maybika.extra.FILENAME", filename);
                savingFilename = filename;
                // Stamp taken before the saver starts. Any activity after this moment keeps
                // lastActivityTime ahead of the lastSaveTime that the SAVED broadcast will set.
                savingTime = System.currentTimeMillis();
                // ContextCompat calls startForegroundService on Android O and newer, and
                // startService on older versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Hands a load of the named cache file to AudioCacheLoader. The results come back to
     * AudioCacheLoaderReceiver, which matches them against loadingFilename. A repeat request for
     * the name already loading is ignored, and starting a load clears pendingLoadFile when it
     * names the same file.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lanmerix.jonymp3.maybika.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingLoadFile)) pendingLoadFile = "";
            }
        }
    }

    // If cache file was marked as "not found"
    static boolean isNotFound(Context context, String fileName) {
        // Reads a per-name flag from the private AudioCacheService preferences, keyed as notfound_
        // plus the file name. An empty name returns false without opening the preferences.
        if (fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                return sp.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Sets the notfound_ flag that isNotFound reads. apply writes to disk asynchronously, but the
     * in-memory preferences see the flag at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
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
     * Checks if last activities time is newer than time of last save
     */
    private boolean isChanged() {
        // Example: a save starts at 1000, so savingTime is 1000. A status change at 1200 sets
        // lastActivityTime to 1200, and then SAVED sets lastSaveTime to 1000. Since 1200 > 1000,
        // this stays true and the later change is saved again. Equal times count as unchanged.
        return lastActivityTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the audio_cache channel that onCreate creates on Android O and newer.
            // setOnlyAlertOnce keeps repeated progress updates silent, and setOngoing stops the
            // user from dismissing the notification while downloads run.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Count of downloads holding the foreground notification. Every finish, cancel or error of a
     * pending download decrements it, clamped at 0. Reaching 0 saves the cache if changed and
     * removes the foreground notification. A request that queues no download only gives its count
     * back, removing the notification at 0.
     */
    private int activeDownloads;

    /**
     * The set is created on first use, and the receivers set it back to null once it is emptied,
     * so isPending has to check for null. Adding a key that is already present changes nothing.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Service special
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this instance, so bound clients call the
        // service's methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any receiver is registered. Every receiver registration and every
        // broadcast in this class goes through this local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set before any download request can run, since download checks
        // ConnectivityChecker.isAvailable before queuing.
        ConnectivityChecker.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Register channels for Oreo+ devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id audio_cache must match the id used in getNotificationBuilder. Low
            // importance, no lights, no vibration, no badge and secret lock-screen visibility keep
            // the download notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one tied to cacheListener,
        // so the service starts with a map of its own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheListener);
        }

        // Attaching serviceListener is what turns status changes reported by the map into
        // STATUS_CHANGE broadcasts and activity stamps.
        cacheMap.statusListener = serviceListener;

        if (downloaderReceiver == null) {
            // Listens for five FileDownloader actions. The filter carries CATEGORY_DEFAULT, the
            // same category this class adds to every broadcast it sends.
            IntentFilter ifd = new IntentFilter("com.lanmerix.jonymp3.maybika.FileDownloader.broadcast.DOWNLOADED");
            ifd.addAction("com.lanmerix.jonymp3.maybika.FileDownloader.broadcast.DOWNLOADING");
            ifd.addAction("com.lanmerix.jonymp3.maybika.FileDownloader.broadcast.PROGRESS");
            ifd.addAction("com.lanmerix.jonymp3.maybika.FileDownloader.broadcast.CANCELLED");
            ifd.addAction("com.lanmerix.jonymp3.maybika.FileDownloader.broadcast.ERROR");
            ifd.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, ifd);
            }
        }

        if (saverReceiver == null) {
            IntentFilter ifd = new IntentFilter("com.lanmerix.jonymp3.maybika.AudioCacheSaver.broadcast.SAVED");
            ifd.addAction("com.lanmerix.jonymp3.maybika.AudioCacheSaver.broadcast.CANCELLED");
            ifd.addAction("com.lanmerix.jonymp3.maybika.AudioCacheSaver.broadcast.ERROR");
            ifd.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, ifd);
                // A fresh registration clears savingFilename, so no save counts as running when
                // the service starts and the first startSaver is not blocked.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter ifd = new IntentFilter("com.lanmerix.jonymp3.maybika.AudioCacheLoader.broadcast.LOADED");
            ifd.addAction("com.lanmerix.jonymp3.maybika.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            ifd.addAction("com.lanmerix.jonymp3.maybika.AudioCacheLoader.broadcast.CANCELLED");
            ifd.addAction("com.lanmerix.jonymp3.maybika.AudioCacheLoader.broadcast.ERROR");
            ifd.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, ifd);
                // A fresh registration clears loadingFilename, so no load counts as running and
                // the first startLoader is not blocked.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Receives the results of DOWNLOADED events that were forwarded to AudioCacheUpdater
            // for other cache files.
            IntentFilter ifd = new IntentFilter("com.lanmerix.jonymp3.maybika.AudioCacheUpdater.broadcast.SAVED");
            ifd.addAction("com.lanmerix.jonymp3.maybika.AudioCacheUpdater.broadcast.CANCELLED");
            ifd.addAction("com.lanmerix.jonymp3.maybika.AudioCacheUpdater.broadcast.ERROR");
            ifd.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, ifd);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so that save still starts but its
        // result broadcast no longer reaches this instance. Clearing savingFilename first means
        // saveIfChanged is not blocked by a save that was already running.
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
        // Force save cache, if needed
        saveIfChanged();
        // Clearing both listeners means a map still held in the static registry no longer reaches
        // this service through them.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reads the action from the intent without a null check. START_NOT_STICKY means the system
        // does not recreate the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.lanmerix.jonymp3.maybika.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.lanmerix.jonymp3.maybika.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, saveFile
            // passes the empty name on and startSaver does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            // With ONLY_IF_CHANGED set, the save runs only when isChanged holds. Without it, the
            // save always starts, subject to startSaver's name checks.
            if (!intent.getBooleanExtra("com.lanmerix.jonymp3.maybika.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                saveFile(fileName);
            }

        } else if (action.equals("com.lanmerix.jonymp3.maybika.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            // Falls back to currentFile the same way. startLoader then ignores an empty name or a
            // name that is already loading.
            startLoader(fileName);

        } else if (action.equals("com.lanmerix.jonymp3.maybika.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.lanmerix.jonymp3.maybika.AudioCache.action.DOWNLOAD")) {
            // The boolean result of download is dropped here. Callers of this action learn the
            // outcome only from the broadcasts.
            download(intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FROM_URI"),
                    intent.getBooleanExtra("com.lanmerix.jonymp3.maybika.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.lanmerix.jonymp3.maybika.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.lanmerix.jonymp3.maybika.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.lanmerix.jonymp3.maybika.AudioCache.action.DELETE")) {
            // Deletes through the current map. The DELETED or ERROR broadcast follows
            // asynchronously when a file exists on disk.
            deleteCachedFile(intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Cache processing
     */

    final void setCurrentFile(String fileName, boolean tryReuseCache) {
        // A name with no registered map gets a new, empty map, which is registered at once and
        // handed to the loader. The own-cache LOADED broadcast for this name then calls back here
        // with tryReuseCache set to true.
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusListener = serviceListener;
            registerCache(fileName, cacheMap);
            startLoader(fileName);
        } else {
            // A map taken from the registry gets this service's delete and status listeners before
            // it becomes current.
            map.deleteListener = cacheListener;
            map.statusListener = serviceListener;
            // Merge the previous map into the registered one
            if (tryReuseCache && cacheMap != null && map != cacheMap) {
                // With tryReuseCache, the outgoing current map is passed to merge on the
                // registered one before the switch. A map is never merged into itself.
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // currentFile changes last. It is the name that download passes to FileDownloader and that
        // the downloader receiver compares against to set ourSender.
        currentFile = fileName;
    }

    /**
     * Request saving of certain file. Asynchronous operation, check callbacks.
     */
    final void saveFile(String fileName) {
        // The map saved is always the current one, whatever name is given, so its contents are
        // written under fileName.
        startSaver(fileName, cacheMap);
    }

    /**
     * Download the file, or check if it is already downloaded
     *
     * @param key       - url
     * @param overwrite - download again even if the file is already cached
     * @return true if file is cached or its download was queued; false otherwise
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent) {

        // A key that is already pending returns true before the counter is touched. A repeat
        // request therefore neither adds a notification count nor queues a second download.
        if (isPending(key)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count is raised and the notification shown before any checks. Each return path below
        // either decrements the count itself or leaves it for a receiver to give back.
        activeDownloads++;
        // The notification id R.id.audio_download_notification is the same id that PROGRESS
        // updates use, so progress replaces this notification in place.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && key != null && key.length() > 0) {
            // If such file exists, just reuse it
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                if (new File(path).exists()) {

                    cacheMap.setStatus(key, CacheItem.Status.READY);

                    Intent intentBR = new Intent();
                    intentBR.setAction("com.lanmerix.jonymp3.maybika.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intentBR.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBR.putExtra("com.lanmerix.jonymp3.maybika.extra.FROM_URI", key);
                    intentBR.putExtra("com.lanmerix.jonymp3.maybika.extra.TO_PATH", path);
                    // ALREADY_IN_CACHE carries the key and the existing path under the same extras
                    // that DOWNLOADED uses.
                    broadcastManager.sendBroadcast(intentBR);
                    // Gives back the count taken above and removes the notification when the count
                    // reaches 0. No save is started on this path.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // .. and if not, queue it for download
            if (ConnectivityChecker.isAvailable()) {
                // Set as "queued for download":
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                // The directory is created before the name is generated. Storing the name in the
                // map makes getPath return the target path that goes into TO_PATH.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String name = cacheMap.generateName(key);
                cacheMap.setName(key, name);
                // Intent for starting audio file downloader (Android Service):
                Intent intentDownloader = new Intent(this, FileDownloader.class);
                intentDownloader.putExtra("com.lanmerix.jonymp3.maybika.extra.FROM_URI", key);
                intentDownloader.putExtra("com.lanmerix.jonymp3.maybika.extra.TO_PATH", cacheMap.getPath(key));
                intentDownloader.putExtra("com.lanmerix.jonymp3.maybika.extra.ACCEPT_HEADER", "audio/*");
                intentDownloader.putExtra("com.lanmerix.jonymp3.maybika.extra.AUTOPLAY", autoplay);
                intentDownloader.putExtra("com.lanmerix.jonymp3.maybika.extra.AUDIO_CACHE_FILENAME", currentFile); // pass name of cache as identifier
                intentDownloader.putExtra("com.lanmerix.jonymp3.maybika.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    intentDownloader.putExtra("com.lanmerix.jonymp3.maybika.extra.AUTOPLAY_INTENT", intent);
                }
                // The downloader always receives OVERWRITE as false. The overwrite argument here
                // only decides whether the cached-file shortcut above is skipped.
                intentDownloader.putExtra("com.lanmerix.jonymp3.maybika.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intentDownloader.putStringArrayListExtra("com.lanmerix.jonymp3.maybika.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intentDownloader);

                // Now we wait for broadcasts about starting download, and when some is sent, we can set status DOWNLOADING properly

                addPending(key);

                // The count taken above stays held until a DOWNLOADED, CANCELLED or ERROR
                // broadcast for this key gives it back.
                return true;
            }
        }
        // Reached when there is no map, the key is empty, or ConnectivityChecker reports no
        // connection. The count is given back and false is returned.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Delete given file
     */

    public final boolean deleteCachedFile(final String key) {
        // Returns true whenever the key is cached, whether deletion was started, the file was
        // already gone, or the path was empty. It returns false only when there is no map, the key
        // is empty or the key is not cached.
        if (cacheMap != null && key != null && key.length() > 0) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The callback runs after the asynchronous FileDeleter finishes. The entry
                        // is unpinned and reset to READY only when success is reported.
                        FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setPinned(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastError(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };
                        FileDeleter deleter = new FileDeleter(callback);
                        deleter.execute(path);
                        return true;
                    } else { // If there is no file, only reset the cache information
                        // When there is no file on disk, only the entry is reset, and no DELETED
                        // broadcast is sent.
                        cacheMap.setPinned(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * We should use these calls in order to modify cache data from service buffers
     */
    public final void setPinned(final String key, boolean pinned) {
        // These write through to the current map and do nothing once onDestroy has cleared it.
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }

    public final void setStatus(final String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setProgress(final String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Reading information
     */

    public final CacheItem getItem(final String key) {
        // Falls back to CacheItem.empty() when there is no current map.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isLoaded(final String fileName) {
        if (cacheMap != null) {
            // Passes the file name to hasKey on the current map, and returns false when there is
            // no map.
            return cacheMap.hasKey(fileName);
        }
        return false;
    }

    public final boolean isCached(final String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getCachePath(final String key) {
        if (cacheMap != null) {
            // Returns an empty string, not null, when there is no current map.
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * An event is applied to the current map when ourSender is true (the download's cache file
     * name equals currentFile) or when the key is already in the map. Events matching neither
     * condition are ignored. DOWNLOADED events from another cache file are also forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.AUDIO_CACHE_FILENAME"); // identify original caller
            // A missing AUDIO_CACHE_FILENAME makes ourSender false, which leaves hasKey as the
            // only way to match.
            boolean ourSender = fileName != null && fileName.equals(currentFile); // Sender is from currently loaded cache map

            if ("com.lanmerix.jonymp3.maybika.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // When download has started, we can set its state to downloading
                final String key = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FROM_URI");
                if (key != null && key.length() > 0 && (ourSender || cacheMap.hasKey(key))) {
                    final String name = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Adding the key here makes isPending true for it. Its later DOWNLOADED,
                    // CANCELLED or ERROR broadcast then decrements activeDownloads even when
                    // ourSender is false.
                    addPending(key);
                    Intent intent2 = new Intent();
                    intent2.setAction("com.lanmerix.jonymp3.maybika.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.lanmerix.jonymp3.maybika.extra.FROM_URI", key);
                    intent2.putExtra("com.lanmerix.jonymp3.maybika.extra.TO_PATH", name);
                    broadcastManager.sendBroadcast(intent2);
                }
            }

            if ("com.lanmerix.jonymp3.maybika.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // When download was fine, we can set here it as downloaded
                String key = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (ourSender || cacheMap.hasKey(key)) {
                        String name = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.TO_PATH");
                        // A finished download is pinned before its status becomes DOWNLOADED.
                        cacheMap.setPinned(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // Autoplay
                        if (intent.getBooleanExtra("com.lanmerix.jonymp3.maybika.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntentAutoplay = intent.getParcelableExtra("com.lanmerix.jonymp3.maybika.extra.AUTOPLAY_INTENT");
                            if (pendingIntentAutoplay != null) {
                                try {
                                    // CanceledException from a PendingIntent that is no longer
                                    // valid is swallowed, so the rest of the handling still runs.
                                    pendingIntentAutoplay.send();
                                } catch (PendingIntent.CanceledException ignoredE) {
                                }
                            }
                        }

                        // isPending is read before the key is removed below. Read afterwards, it
                        // would be false for a non-current cache and the count would stay held.
                        boolean isPending = ourSender || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // An emptied set is dropped to null, matching the lazy creation in
                            // addPending.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, name);

                        // Only downloads from the current cache, or with a pending key, give back
                        // their count. When the count reaches 0, the map is saved if changed and
                        // the foreground notification is removed.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save cache when downloads for it are finished
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                    // Download belongs to another cache map: let the updater service record it there
                    if (!ourSender) {
                        // Forwarding needs both a cache file name and a target path. The original
                        // extras are copied first, then AUDIO_CACHE_FILENAME, KEY and PATH are set
                        // on top of them.
                        String name = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && name != null && name.length() > 0) {
                            Intent intentBR = new Intent("com.lanmerix.jonymp3.maybika.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                intentBR.putExtras(intent.getExtras());
                            }
                            intentBR.putExtra("com.lanmerix.jonymp3.maybika.extra.AUDIO_CACHE_FILENAME", fileName);
                            intentBR.putExtra("com.lanmerix.jonymp3.maybika.extra.KEY", key);
                            intentBR.putExtra("com.lanmerix.jonymp3.maybika.extra.PATH", name);
                            // AudioCacheUpdater's SAVED, CANCELLED or ERROR broadcast comes back
                            // to AudioCacheUpdaterReceiver, which gives back the count if the key
                            // is pending.
                            ContextCompat.startForegroundService(AudioCacheService.this, intentBR);
                        }
                    }
                }
            }

            if ("com.lanmerix.jonymp3.maybika.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FROM_URI");
                if (key != null && key.length() > 0 && (ourSender || cacheMap.hasKey(key))) {
                    // Both byte counts default to 0 when their extra is missing. They are cast to
                    // int for setProgress.
                    long readTotal = intent.getLongExtra("com.lanmerix.jonymp3.maybika.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.lanmerix.jonymp3.maybika.extra.TOTAL_BYTES", 0);
                    String name = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.TO_PATH"); // show name of the target file
                    // Take just last part of file name if we have file path here
                    if (name != null) {
                        // Example: /music/abc.mp3 gives abc.mp3. A backslash is tried only when
                        // there is no forward slash, and a name with neither is kept whole.
                        int lastSlash = name.lastIndexOf('/');
                        if (lastSlash < 0) lastSlash = name.lastIndexOf('\\');
                        if (lastSlash >= 0) name = name.substring(lastSlash + 1);
                    } else {
                        name = "";
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) readTotal, false)
                            .build();
                    // Notifying with the id used by startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.lanmerix.jonymp3.maybika.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (ourSender || cacheMap.hasKey(key)) {
                        // The status becomes CANCELLED for any matching key, but the count is
                        // given back only for the current cache or a pending key.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        boolean isPending = ourSender || isPending(key);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save cache when downloads for it are finished
                                saveIfChanged();
                                stopForeground(true);
                            }

                        }
                    }
                }
            }

            if ("com.lanmerix.jonymp3.maybika.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FROM_URI");
                if (key != null && key.length() > 0 && (ourSender || cacheMap.hasKey(key))) {
                    // The status becomes ERROR for any matching key, and the error is broadcast
                    // before the count is handled.
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    // A non-empty message from the downloader is broadcast with the key;
                    // otherwise a generic error with an empty key.
                    String errorMessage = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.lanmerix.jonymp3.maybika.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.lanmerix.jonymp3.maybika.extra.ERROR_MESSAGE", errorMessage);
                        i.putExtra("com.lanmerix.jonymp3.maybika.extra.FILE", key);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        broadcastGenericError();
                    }
                    // Read before the key is removed from the set, for the same reason as in the
                    // DOWNLOADED branch.
                    boolean isPending = ourSender || isPending(key);

                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache when downloads for it are finished
                            saveIfChanged();
                            stopForeground(true);
                        }

                    }
                }
            }
        }
    }

    /**
     * A LOADED broadcast with MERGE_AND_DELETE folds another cache file into the current one.
     * Without that flag, the load is for the current file itself. CANCELLED, FILE_NOT_FOUND and
     * ERROR broadcast something only when their name matches loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanmerix.jonymp3.maybika.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    // if merge shall be done:
                    if (intent.getBooleanExtra("com.lanmerix.jonymp3.maybika.extra.MERGE_AND_DELETE", false)) {
                        // Merge loads for the current file itself are ignored.
                        if (!fileName.equals(currentFile)) {
                            // The loaded map must already be in the registry under its own file
                            // name. Otherwise the broadcast has no effect, and the file is not
                            // deleted.
                            AudioCacheMap map = getCache(fileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = cacheListener;
                                    map.statusListener = serviceListener;
                                    // Merge the current map into the loaded one
                                    if (map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }
                                    // The merged map becomes current and is also registered under
                                    // currentFile, so getCache(currentFile) now returns the merged
                                    // result.
                                    cacheMap = map;
                                    registerCache(currentFile, cacheMap);
                                }

                                // Delete merged file as it is replaced by result of merge
                                File file = getFileStreamPath(fileName);
                                // The merged file is looked up in the app's private files
                                // directory through getFileStreamPath. It is deleted in the
                                // background, and the outcome is not checked.
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // result is ignored
                                        }
                                    };
                                    FileDeleter deleter = new FileDeleter(callback);
                                    deleter.execute(path); // Async. operation
                                }
                                // Mark as not found
                                markNotFound(AudioCacheService.this, fileName);
                                // Unregister the merged cache map
                                if (fileName != null && fileName.length() > 0 && caches != null) caches.remove(fileName);

                                // Once the merged name is marked not found and removed from the
                                // registry, only currentFile points at the merged map. The
                                // activity stamp makes isChanged true, so the next saveIfChanged
                                // writes that map.
                                lastActivityTime = System.currentTimeMillis();
                                // LOADED is broadcast with the merged file's name, not with
                                // currentFile.
                                broadcastLoaded(fileName);
                            }
                        }
                    } else { // If we are reading our own cache:
                        // An own-cache load is applied only if that file is still current; a load
                        // for a file that is no longer current is ignored, but no longer loading.
                        if (fileName.equals(currentFile)) {
                            // Called with tryReuseCache set to true, so the map used while loading
                            // is merged into the registered map before that map becomes current.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingLoadFile)) pendingLoadFile = "";
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFilename = "";
                        } else if (fileName.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.lanmerix.jonymp3.maybika.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // When loading has been cancelled, we can broadcast it with proper file name
                String fileName = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FILENAME");
                // Broadcast only for the file currently loading. Cancellations for older loads are
                // dropped silently.
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            }

            // when trying to read non-existing file
            if ("com.lanmerix.jonymp3.maybika.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FILENAME");

                // Do not broadcast anything when this is for Merge
                if (intent.getBooleanExtra("com.lanmerix.jonymp3.maybika.extra.MERGE_AND_DELETE", false)) {
                    // For a merge, the missing source file is only marked not found, so isNotFound
                    // reports it afterwards. No error is broadcast.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.lanmerix.jonymp3.maybika.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FILENAME");

                // Do not broadcast anything when this is for Merge
                if (!intent.getBooleanExtra("com.lanmerix.jonymp3.maybika.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFilename)) {
                    broadcastGenericError();
                    loadingFilename = ""; // clear so loading can continue
                }
            }
        }
    }

    /**
     * Each outcome is acted on only for the name held in savingFilename. All three outcomes clear
     * that field and then start pendingLoadFile if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanmerix.jonymp3.maybika.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) { // saved cache is for currently being saved
                    lastSaveTime = savingTime; // changes made since the save started stay unsaved
                    Intent intent2 = new Intent();
                    intent2.setAction("com.lanmerix.jonymp3.maybika.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.lanmerix.jonymp3.maybika.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(intent2);
                    // Clearing savingFilename lets the next startSaver call for this name through.
                    savingFilename = "";
                    // If there was load to a new cache map waiting for save of the previous cache, we can now start new load
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // startLoader clears pendingLoadFile itself when the names match. The
                        // reset below matters only when startLoader ignored the name because that
                        // file is already loading.
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }

            if ("com.lanmerix.jonymp3.maybika.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) { // cancelled save is for currently being saved filename
                    // Save cancellations use the same AudioCache CANCELLED action as load
                    // cancellations. Both carry only FILENAME.
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    // If there was load to a new cache map waiting for save of the previous cache, we can now start new load
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }

            if ("com.lanmerix.jonymp3.maybika.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) { // error in saving is about currently being saved filename
                    // Save errors go out as the generic error, with an empty FILE extra.
                    broadcastGenericError();
                    savingFilename = "";
                    // If there was load to a new cache map waiting for save of the previous cache, we can now start new load
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Unlike FileDownloaderReceiver, this receiver never touches the current map. It gives back a
     * count only for keys that are pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanmerix.jonymp3.maybika.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.KEY");
                if (key != null && key.length() > 0) {
                    String name = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.PATH");
                    // Autoplay
                    if (intent.getBooleanExtra("com.lanmerix.jonymp3.maybika.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntentAutoplay = intent.getParcelableExtra("com.lanmerix.jonymp3.maybika.extra.AUTOPLAY_INTENT");
                        if (pendingIntentAutoplay != null) {
                            try {
                                pendingIntentAutoplay.send();
                            } catch (PendingIntent.CanceledException ignoredE) {
                            }
                        }
                    }

                    // Read before the key is removed, so a pending key still gives back its count.
                    boolean isPending = isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // DOWNLOADED is broadcast even for keys that were not pending. Only the count
                    // handling depends on isPending.
                    broadcastDownloaded(key, name);

                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache when downloads for it are finished
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.lanmerix.jonymp3.maybika.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.KEY");
                // Non-pending keys are ignored entirely, and nothing is broadcast for a forwarded
                // cancellation.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save cache when downloads for it are finished
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.lanmerix.jonymp3.maybika.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lanmerix.jonymp3.maybika.extra.KEY");
                // Non-pending keys are ignored, and no error is broadcast for a forwarded failure.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save cache when downloads for it are finished
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }
    }

    // Check if given key is present in pending items
    final boolean isPending(String key) {
        // A null set or a null key both give false.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     *
     * Broadcasting
     *
     */

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lanmerix.jonymp3.maybika.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // LOADED carries only the file name, under FILENAME.
        intent.putExtra("com.lanmerix.jonymp3.maybika.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lanmerix.jonymp3.maybika.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.jonymp3.maybika.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String name) {
        Intent intent2 = new Intent();
        intent2.setAction("com.lanmerix.jonymp3.maybika.AudioCache.broadcast.DOWNLOADED");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra("com.lanmerix.jonymp3.maybika.extra.FROM_URI", key);
        intent2.putExtra("com.lanmerix.jonymp3.maybika.extra.TO_PATH", name);
        broadcastManager.sendBroadcast(intent2);
    }

    /**
     * Carries the key under FILE. A non-empty key marks an error for a single item, unlike
     * broadcastGenericError.
     */
    final void broadcastError(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lanmerix.jonymp3.maybika.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.jonymp3.maybika.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lanmerix.jonymp3.maybika.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.lanmerix.jonymp3.maybika.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.jonymp3.maybika.extra.FILE", ""); // empty key: error of cache save or load, not of a download
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from both the map's delete listener and deleteCachedFile's callback, using the same
     * FROM_URI and TO_PATH extras as DOWNLOADED.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent2 = new Intent();
        intent2.setAction("com.lanmerix.jonymp3.maybika.AudioCache.broadcast.DELETED");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra("com.lanmerix.jonymp3.maybika.extra.FROM_URI", key);
        intent2.putExtra("com.lanmerix.jonymp3.maybika.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent2);
    }

    /**
     * Never overwrites and never autoplays. Returns true when the file is already cached, already
     * pending or newly queued.
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }
}
