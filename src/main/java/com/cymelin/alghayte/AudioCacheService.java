/*
 * Keeps an in-memory map from audio URIs to cached local files for one named cache file at a time,
 * and drives separate services that download files, load and save those maps, and record finished
 * downloads into other cache files. Requests arrive as onStartCommand intents or as direct calls
 * through the bound AudioCacheApi methods. A download marks the item QUEUED, picks its path,
 * starts FileDownloader, adds the URI to the pending set and raises the foreground count. Results
 * return as local broadcasts to four receivers registered in onCreate. Those receivers update the
 * current map, rebroadcast outcomes under this service's own actions and lower the count, saving
 * and leaving the foreground when it reaches zero. State shared across these paths is cacheMap
 * with currentFileName, the static sCacheMaps registry keyed by cache file name, the in-progress
 * save and load names, and two timestamps that decide whether the map changed since its last save.
 */
package com.cymelin.alghayte;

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
 * Service that downloads audio files into a cache and keeps a cache map per cache file,
 * loading and saving those maps through helper services.
 */
public class AudioCacheService
        extends Service implements AudioCacheApi {
    /**
     * Android creates services through this no-argument constructor, so all setup that needs a
     * Context is done in onCreate instead.
     */
    public AudioCacheService() {
    }

    /**
     * Set in onCreate and used for every broadcast this service sends and for registering its four
     * receivers, so it must not be touched before onCreate runs.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so text and progress set for one update
     * stay on the builder until a later update overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get a ServiceBinder built around this instance and call the
        // AudioCacheApi methods on it directly, in the same process.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Static settings written here are shared by every NetworkUtils caller and every
        // AudioCacheMap instance, not just this service's own map.
        NetworkUtils.context = getApplicationContext();
        // Points the shared cache directory at an audio_cache folder inside the app's private
        // files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; on older versions NotificationCompat
        // ignores the channel id passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is low importance, hidden on the lock screen, with no badge, lights or
            // vibration, so frequent progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has normally created a map already; a new one is made only when
        // the field is null or holds the shared AudioCacheMap.EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        // The status listener is attached here rather than at construction because that field is
        // declared after cacheMap and is still null when cacheMap's initializer runs.
        cacheMap.statusListener = statusListener;
        // Each receiver is created and registered only while its field is null, and onDestroy
        // nulls the fields again, so one service lifetime registers each receiver once.
        if (downloaderReceiver == null) {
            // All five FileDownloader events go to one receiver, which tells them apart by action.
            IntentFilter filter = new IntentFilter("com.cymelin.alghayte.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cymelin.alghayte.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cymelin.alghayte.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cymelin.alghayte.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cymelin.alghayte.FileDownloader.broadcast.ERROR");
            // An intent that carries CATEGORY_DEFAULT only matches filters that list it, so the
            // category is added to every filter here.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelin.alghayte.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cymelin.alghayte.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cymelin.alghayte.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in progress yet; startSaver skips a request only when its name equals
                // this field.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelin.alghayte.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cymelin.alghayte.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cymelin.alghayte.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cymelin.alghayte.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // No load is in progress yet; startLoader skips a request only when its name
                // equals this field.
                loadingFileName = "";
            }
        }
        // Results of recording a download in another cache file arrive here, separate from the
        // saver's results even though both use SAVED actions.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymelin.alghayte.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cymelin.alghayte.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cymelin.alghayte.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; an action that matches none of the branches does nothing
        // beyond the START_NOT_STICKY return.
        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
            // Starting the service is all this action does.
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            // Save the cached information to file.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to currentFileName; if that is empty too, the
            // name stays empty and startSaver ignores the request.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0))
                    filename = currentFileName;
            }
            // With onlyIfChanged set, the save happens only when the last change is newer than the
            // last completed save, for example a change at 5000 ms and a save at 4000 ms.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChangedSinceSave())
                saveFile(filename);
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0))
                    filename = currentFileName;
            }
            // startLoader ignores an empty name and a name that is already being loaded.
            startLoader(filename);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
            // Nothing to do for this action here.
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            // The overwrite flag, autoplay flag and autoplay PendingIntent come from the command's
            // extras, each with a false or null default.
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra("com.cymelin.alghayte.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.cymelin.alghayte.extra.AUTOPLAY_INTENT"));
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            // The boolean result of deleteCachedFile is not used for a command; outcomes reach
            // listeners only through broadcasts.
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results of the save started below are not handled
        // by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here means the saveIfChanged call below is not skipped as a
            // duplicate of an earlier save of the same file.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is nulled below, because it passes the current map to
        // startSaver.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may still be held in the static registry after this service is gone, so its
            // listeners are cleared to stop it calling back into a destroyed instance.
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
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again later.
        return true;
    }

    /**
     * Fixed value passed as the first constructor argument of every AudioCacheMap this service
     * creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * ACTION_START and ACTION_SET_ITEM are accepted by onStartCommand but do nothing beyond
     * starting the service.
     */
    public static final String ACTION_START = "com.cymelin.alghayte.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.cymelin.alghayte.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.cymelin.alghayte.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.cymelin.alghayte.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.cymelin.alghayte.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.cymelin.alghayte.AudioCache.action.SET_ITEM";
    /**
     * These extras are used both on command intents sent to this service and on intents it sends
     * to its helper services.
     */
    public static final String EXTRA_OVERWRITE = "com.cymelin.alghayte.extra.OVERWRITE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.cymelin.alghayte.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI = "com.cymelin.alghayte.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.cymelin.alghayte.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.cymelin.alghayte.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.cymelin.alghayte.extra.ERROR_MESSAGE";
    /**
     * Broadcasts under these actions are sent through broadcastManager, always with
     * CATEGORY_DEFAULT, so receivers must list that category.
     */
    public static final String BROADCAST_DOWNLOADING_TRANSACTION = "com.cymelin.alghayte.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED_TRANSACTION = "com.cymelin.alghayte.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED_TRANSACTION = "com.cymelin.alghayte.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED_TRANSACTION = "com.cymelin.alghayte.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED_TRANSACTION = "com.cymelin.alghayte.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE_TRANSACTION = "com.cymelin.alghayte.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED_TRANSACTION = "com.cymelin.alghayte.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR_TRANSACTION = "com.cymelin.alghayte.AudioCache.broadcast.ERROR";
    /**
     * A status-change broadcast carries the state's enum name in EXTRA_STATUS and the URI in
     * EXTRA_FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE_TRANSACTION = "com.cymelin.alghayte.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = "com.cymelin.alghayte.extra.STATUS";
    public static final String EXTRA_FILE = "com.cymelin.alghayte.extra.FILE";
    /**
     * Static registry from cache file name to map, created lazily as a ConcurrentHashMap; it
     * outlives any one service instance for as long as the process lives.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;
    /**
     * Name of the cache file that cacheMap belongs to, empty until setCurrentFile picks one; it is
     * also sent with downloads so their results can be matched to the file that started them.
     */
    private String currentFileName = "";
    /**
     * When non-empty, the saver receiver starts loading this file after the current save finishes,
     * fails or is cancelled, then clears it.
     */
    private String nextFileName = "";
    /**
     * The map counts as changed only when lastChangeTime is greater than lastSaveTime; both start
     * at zero, so nothing counts as changed until markChanged runs.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Names of the save and the load in progress, empty when idle; receivers ignore results whose
     * file name does not match.
     */
    private String savingFileName;
    private String loadingFileName;

    /**
     * The set is created lazily and dropped again when it empties, so every reader must allow for
     * null.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Acts only on a URI whose status is QUEUED or DOWNLOADING. It sends a CANCEL command to
     * FileDownloader with the URI, a timestamp and the current cache file name. The status is
     * changed later, when FileDownloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheState state = cacheMap.getStatus(fromUri);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.cymelin.alghayte.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.cymelin.alghayte.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.cymelin.alghayte.extra.AUDIO_CACHE_FILENAME", currentFileName);
                this.startService(intent);
            }
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent when download finds an existing copy on disk; EXTRA_TO_PATH holds that copy's path.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE_TRANSACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED_TRANSACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED_TRANSACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED_TRANSACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message, so listeners learn only that some operation
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_TRANSACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass a URI as the first argument as well as a cache file name; either way it goes
     * out in EXTRA_FILE with the message.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_TRANSACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED_TRANSACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING_TRANSACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Proceeds only with a map, a non-empty URI, network reported available and the item flagged
     * saved, and returns true once those pass. It returns true even when the path is empty or
     * before the background delete finishes, and false otherwise.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (NetworkUtils.isAvailable() &&
                    cacheMap.isSaved(fromUri)) {
                final String filePath = cacheMap.getPath(fromUri);
                if ((filePath != null) && (filePath.length() > 0)) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The delete runs as a FileDeleteTask, and its listener updates the map
                        // and broadcasts the outcome when the task reports back.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onFinished(boolean success) {
                                if (success) {
                                    // On success the item is flagged unsaved and reset to READY
                                    // before DELETED goes out, so listeners see the updated map.
                                    cacheMap.setSaved(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        deleteTask.execute(filePath);
                    } else {
                        // If the file is already gone, the map is updated at once, and no DELETED
                        // broadcast is sent for it.
                        cacheMap.setSaved(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private void markChanged() {
        // Stamped by the status listener and after each load; for example, a change at 7000 ms
        // after a save at 6000 ms makes hasChangedSinceSave true.
        lastChangeTime = System.currentTimeMillis();
    }

    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    private void markSaved() {
        // Called only when the saver reports SAVED for the name in progress, so the stamp is the
        // time the result arrived, not when the save started.
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * targetFilename must be non-null. The call is skipped for an empty name, a name marked not
     * found in preferences, or the current file. Otherwise it starts AudioCacheLoader with the
     * merge flag, and AudioCacheLoaderReceiver then calls finishMerge. loadingFileName is left
     * untouched, so this load neither blocks nor replaces a normal load.
     */
    public final void mergeAndDelete(String targetFilename) {
        if (targetFilename.length() > 0) {
            if (!isMarkedNotFound(this, targetFilename)) {
                if (targetFilename.equals(currentFileName)) return;
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, targetFilename);
                intent.putExtra("com.cymelin.alghayte.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Uses the map registered under targetFilename and returns false, changing nothing, when there
     * is none or the target is empty or current. Otherwise it folds the current entries into that
     * map and adopts it as cacheMap. It then deletes the target's file in the background, marks it
     * not found and drops it from the registry, returning true.
     */
    private boolean finishMerge(String targetFilename) {
        if (targetFilename != null && targetFilename.length() > 0 && !targetFilename.equals(currentFileName)) {
            AudioCacheMap map = getCacheMap(targetFilename);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = deleteListener;
                    map.statusListener = statusListener;
                    if (map != cacheMap && cacheMap != null)
                        map.merge(cacheMap);
                    cacheMap = map;
                    // The merged map is registered under the current name so that later saves of
                    // the current file write the merged contents.
                    registerCacheMap(currentFileName, cacheMap);
                }
                // The merged cache file is no longer needed; remove it.
                File file = getFileStreamPath(targetFilename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onFinished(boolean deleted) {
                        }
                    });
                    task.execute(path);
                }
                // The not-found flag is stored in SharedPreferences and nothing in this class
                // clears it, so mergeAndDelete skips this name from then on.
                markNotFound(this, targetFilename);
                if (targetFilename != null && targetFilename.length() > 0 && sCacheMaps != null)
                    sCacheMaps.remove(targetFilename);
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores an empty name; a null map removes the entry instead of putting it, because
     * ConcurrentHashMap rejects null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (sCacheMaps == null)
                sCacheMaps = new ConcurrentHashMap<>();
            if (sCacheMaps != null) {
                if (cacheMap != null)
                    sCacheMaps.put(filename, cacheMap);
                else
                    sCacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns false for an empty name or when the notfound_ key for that name was never written.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes to disk in the background, but the new value is visible to
                    // isMarkedNotFound at once.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Keeps the text after the last '/', falling back to the last '\' only when there is no '/'.
     * For example "dir\\x.mp3" gives "x.mp3", "a/b\\c.mp3" gives "b\\c.mp3" and null gives "".
     */
    private static String getBaseName(String path) {
        if (path == null)
            return "";
        int ix = path.lastIndexOf('/');
        if (ix < 0)
            ix = path.lastIndexOf('\\');
        if (ix >= 0)
            path = path.substring(ix + 1);
        return path;
    }

    /**
     * Returns true without side effects for a URI already pending, and false when there is no map,
     * the URI is empty or the network is reported unavailable. Without overwrite, a saved item
     * whose file still exists is set READY and reported as already in cache, with no foreground
     * notification. A saved item whose file is gone falls through to a new download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        // Already queued or downloading.
        if (isPending(fromUri)) return true;
        if ((cacheMap == null) || (fromUri == null) || (fromUri.length() == 0)) return false;
        String toPath = "";
        if (!overwrite && cacheMap.isSaved(fromUri)) {
            toPath = cacheMap.getPath(fromUri);
            if (new File(toPath).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        if (NetworkUtils.isAvailable()) {
            // Each download started raises activeDownloadCount by one and puts the service in the
            // foreground. The count falls only in decrementActiveDownloads.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            // The item is QUEUED before FileDownloader starts; FileDownloaderReceiver later moves
            // it to DOWNLOADING and then to a final state.
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            // Creates the cache directory if it does not exist; the result is not checked.
            new File(cacheMap.getDirectory()).mkdirs();
            // The new path is stored in the map first, and the intent then reads it back from the
            // map.
            toPath = cacheMap.createPath(fromUri);
            cacheMap.setPath(fromUri, toPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
            intent.putExtra("com.cymelin.alghayte.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY", autoplay);
            // The cache file name travels with the download so results can be matched to this file
            // even if currentFileName changes before the download finishes.
            intent.putExtra("com.cymelin.alghayte.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.cymelin.alghayte.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.cymelin.alghayte.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The overwrite argument only decides above whether an existing copy is reused;
            // FileDownloader is always told false.
            intent.putExtra(EXTRA_OVERWRITE, false);
            // The Accept header asks for audio, and text/html responses are listed as
            // unacceptable.
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.cymelin.alghayte.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(intent);
            // The URI stays pending until a result removes it, and while pending, further download
            // calls for it return true at once.
            addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    public final boolean downloadFile(String fromUri) {
        // Same as download with no overwrite, no autoplay and no autoplay intent.
        return this.download(fromUri, false, false, null);
    }

    /**
     * Tracks download state and progress reported by the file downloader. */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A result counts as current when its cache file name equals currentFileName;
            // otherwise it is handled only if the current map contains the URI. Each action is
            // checked with a separate if.
            final String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.cymelin.alghayte.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (cacheName != null && cacheName.equals(currentFileName));
            if ("com.cymelin.alghayte.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri,
                                CacheItem.CacheState.DOWNLOADING);
                        // Adds the URI to the pending set in case the download was started
                        // elsewhere, so a later result lowers the count.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.cymelin.alghayte.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is flagged saved before its status becomes DOWNLOADED.
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setStatus(fromUri,
                                CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent is fired only when the autoplay flag is set;
                        // a CanceledException just means its sender has cancelled it.
                        if (intent.getBooleanExtra("com.cymelin.alghayte.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cymelin.alghayte.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }
                        // Must be computed before removePendingDownload, which would make
                        // isPending false.
                        boolean decrement = isCurrent || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement)
                            decrementActiveDownloads();
                    }
                    // A result for another cache file is also forwarded to AudioCacheUpdater to be
                    // recorded in that file. The count for a pending URI falls at most once,
                    // because whichever of this branch and the updater's SAVED result runs first
                    // removes it from the pending set.
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Record the download in the cache file it was started for.
                        requestSetDownloaded(cacheName, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.cymelin.alghayte.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // The byte counts are cast to int for the notification, so sizes above
                        // 2^31-1 wrap. With both counts missing (zero), setProgress(0, 0, false)
                        // shows no progress bar.
                        final long progress = intent.getLongExtra("com.cymelin.alghayte.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.cymelin.alghayte.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        final String fileName = toPath != null ? getBaseName(toPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as the foreground notification, so the progress
                        // replaces that notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.cymelin.alghayte.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // A cancellation sends no broadcast of its own; only the status change
                        // reports it.
                        cacheMap.setStatus(fromUri,
                                CacheItem.CacheState.CANCELLED);
                        // Current-file results always lower the count; others do so only if the
                        // URI is still pending.
                        boolean decrement = isCurrent || isPending(fromUri);
                        if (decrement) {
                            removePendingDownload(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
            if ("com.cymelin.alghayte.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri,
                                CacheItem.CacheState.ERROR);
                        // With a message, the error broadcast is built here with the message but
                        // without EXTRA_FILE; without one, broadcastError sends an empty
                        // EXTRA_FILE.
                        String msg = intent.getStringExtra(
                                EXTRA_ERROR_MESSAGE);
                        if ((msg != null) && (msg.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR_TRANSACTION);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, msg);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean decrement = isCurrent || isPending(fromUri);
                        if (decrement) {
                            removePendingDownload(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires non-empty target, URI and path. All extras from the downloader's intent are copied,
     * so the autoplay flag and PendingIntent travel with the request. Target, key and path are
     * then set explicitly, over any copied values. On Android O and later, a service started with
     * startForegroundService must itself call startForeground promptly.
     */
    private void requestSetDownloaded(String targetFilename, String fromUri, String toPath, Intent fromIntent) {
        if (targetFilename != null && !targetFilename.isEmpty() &&
                fromUri != null && !fromUri.isEmpty() &&
                toPath != null && !toPath.isEmpty()) {
            Intent intent = new Intent("com.cymelin.alghayte.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (fromIntent != null)
                intent.putExtras(fromIntent.getExtras());
            intent.putExtra("com.cymelin.alghayte.extra.AUDIO_CACHE_FILENAME", targetFilename);
            intent.putExtra("com.cymelin.alghayte.extra.KEY", fromUri);
            intent.putExtra("com.cymelin.alghayte.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * After onDestroy cacheMap is null, so these getters return "" or an empty CacheItem rather
     * than failing.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Returns null for an empty name, for a name never registered, or before any map has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String mapFilename) {
        if (mapFilename != null && mapFilename.length() > 0) {
            if (sCacheMaps != null) {
                return sCacheMaps.get(mapFilename);
            }
        }
        return null;
    }

    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final String getItemName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getName(fromUri);
        }
        return "";
    }

    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    private void removePendingDownload(String fromUri) {
        // Dropping the emptied set returns pendingDownloads to null, which isPending treats as
        // nothing pending.
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * True when the current map has an entry for the URI, whether or not its file has been
     * downloaded.
     */
    public final boolean isAvailable(String fromUri) {
        return ((cacheMap != null) && cacheMap.contains(fromUri));
    }

    public final boolean isSaved(String fromUri) {
        return ((cacheMap != null) && cacheMap.isSaved(fromUri));
    }

    /**
     * filename must be non-null, and an empty name is ignored. With a map and the same name this
     * does nothing. The first file chosen is switched to with merging, so entries gathered before
     * any file was picked are kept. Otherwise the current map is saved first and the switch
     * happens without merging.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) return;
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    switchToFile(filename, true);
                    return;
                }
                saveCurrentCache();
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Must run before switchToFile replaces cacheMap, because saveFile hands the field's current
     * map to the saver.
     */
    private void saveCurrentCache() {
        registerCacheMap(currentFileName, cacheMap);
        saveFile(currentFileName);
    }

    /**
     * With no registered map, a new one (holding the current entries when merging) is created and
     * registered before the loader starts. The loaded contents arrive later through
     * AudioCacheLoaderReceiver. currentFileName is updated last.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // Holds the previous map so its entries can be merged into the fresh one.
            AudioCacheMap gathered = cacheMap;
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            if (merge && (gathered != null))
                cacheMap.merge(gathered);
            registerCacheMap(filename, cacheMap);
            // Load the new map file.
            startLoader(filename);
        } else {
            // A map from the registry may have had its listeners cleared by an earlier onDestroy,
            // so they are attached again before it becomes current.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // Merges only into a different map, so a map is never merged into itself.
            if (merge && (cacheMap != null) && (map != cacheMap))
                map.merge(cacheMap);
            cacheMap = map;
        }
        currentFileName = filename;
    }

    private void saveFile(String filename) {
        // Always saves the map that is current at call time, under whatever name is given.
        startSaver(filename, cacheMap);
    }

    /**
     * These setters pass straight to the current map and do nothing when there is none.
     */
    public final void setItemFlag(String key, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(key, saved);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Registers the map under the target name before starting AudioCacheSaver and records the name
     * as in progress. A request for the same name is skipped while that save runs. A request for a
     * different name replaces savingFileName, and the receiver then handles only the newer save's
     * results.
     */
    private void startSaver(String targetFilename, AudioCacheMap map) {
        // Skip if this file is already being saved.
        if ((targetFilename != null) && (targetFilename.length() > 0) &&
                (map != null) && !targetFilename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(targetFilename, map);
            intent.putExtra(EXTRA_FILENAME, targetFilename);
            savingFileName = targetFilename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Handles results only for the name in savingFileName. Every outcome clears it and starts the
     * queued nextFileName load. Only SAVED stamps lastSaveTime, so after a cancel or error the map
     * still counts as changed and saveIfChanged will try again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cymelin.alghayte.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (targetFilename != null && targetFilename.equals(savingFileName)) {
                    markSaved();
                    Intent saveIntent = new Intent();
                    saveIntent.setAction(BROADCAST_SAVED_TRANSACTION);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, targetFilename);
                    broadcastManager.sendBroadcast(saveIntent);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        // startLoader clears nextFileName only when it actually starts a load, so
                        // it is cleared here as well for the case where that file was already
                        // loading.
                        nextFileName = "";
                    }
                }
            }
            if ("com.cymelin.alghayte.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (targetFilename != null && targetFilename.equals(savingFileName)) {
                    broadcastCancelled(targetFilename);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            if ("com.cymelin.alghayte.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (targetFilename != null && targetFilename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of loading cache files, including merge-and-delete loads. */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * A LOADED result with the merge flag goes to finishMerge. A plain LOADED result is
         * handled only for the current file, and without checking loadingFileName. The loaded map
         * is marked changed in both cases, so it will be saved by a later save-if-changed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cymelin.alghayte.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (targetFilename != null && targetFilename.length() > 0) {
                    if (intent.getBooleanExtra("com.cymelin.alghayte.extra.MERGE_AND_DELETE", false)) {
                        if (finishMerge(targetFilename)) {
                            markChanged();
                            broadcastLoaded(targetFilename);
                        }
                    } else if (targetFilename.equals(currentFileName)) {
                        // The map is registered under this name by now, so switchToFile takes its
                        // registered branch and mainly reattaches the listeners.
                        switchToFile(targetFilename, true);
                        if (targetFilename.equals(nextFileName))
                            nextFileName = "";
                        markChanged();
                        broadcastLoaded(targetFilename);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.cymelin.alghayte.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (targetFilename != null && targetFilename.equals(loadingFileName)) {
                    broadcastCancelled(targetFilename);
                    loadingFileName = "";
                }
            }
            // For a merge, the file is marked not found so mergeAndDelete skips it from then on;
            // otherwise an error is reported only if it was the file being loaded.
            if ("com.cymelin.alghayte.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.cymelin.alghayte.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, targetFilename);
                } else {
                    if (targetFilename != null && targetFilename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.cymelin.alghayte.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are ignored, leaving the file unmarked so a later
                // mergeAndDelete may try it again.
                if (!intent.getBooleanExtra("com.cymelin.alghayte.extra.MERGE_AND_DELETE", false)) {
                    if (targetFilename != null && targetFilename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of recording downloads in other cache files. */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * A SAVED result fires the autoplay intent if flagged and always broadcasts DOWNLOADED. A
         * pending URI is also released and the count lowered. CANCELLED and ERROR only release a
         * pending URI; they broadcast nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cymelin.alghayte.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cymelin.alghayte.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.cymelin.alghayte.extra.PATH");
                    if (intent.getBooleanExtra("com.cymelin.alghayte.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cymelin.alghayte.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            if ("com.cymelin.alghayte.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cymelin.alghayte.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
            if ("com.cymelin.alghayte.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cymelin.alghayte.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Each receiver field is non-null exactly while that receiver is registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Raised once per download started and lowered by decrementActiveDownloads, which never lets
     * it go below zero.
     */
    private int activeDownloadCount;
    private Set<String> pendingDownloads;

    private void showForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        // Every call uses the same notification id, so extra downloads update the one foreground
        // notification instead of adding more.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The service leaves the foreground only when the count reaches zero. For example, two
     * downloads give 2, the first result gives 1 and stays foreground, and the second gives 0. At
     * zero the map is saved if changed and the notification removed.
     */
    private void decrementActiveDownloads() {
        --activeDownloadCount;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Uses the audio_cache channel created in onCreate. The notification is ongoing and alerts
     * only once, so repeated progress updates do not alert again.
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
     * Declared before cacheMap, so it is already set when cacheMap's initializer passes it in. It
     * turns a map's deletion outcome into DELETED or an error broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Skips an empty name or the name already loading, and sets loadingFileName before starting
     * the loader. A different name replaces loadingFileName, so later cancel and error results are
     * matched only against the newer load.
     */
    final void startLoader(String targetFilename) {
        if ((targetFilename != null) && (targetFilename.length() > 0) && !targetFilename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, targetFilename);
            loadingFileName = targetFilename;
            startService(intent);
            if (targetFilename.equals(nextFileName))
                nextFileName = "";
        }
    }

    /**
     * Saves to currentFileName, so nothing is written while no current file has been chosen,
     * because startSaver ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Created at construction, before onCreate runs; its status listener is attached in onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);

    /**
     * Every status change marks the map changed, broadcasts the new state and then forwards it to
     * externalListener when one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            markChanged();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE_TRANSACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, fromUri);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, state);
            }
        }
    };
    /**
     * Optional second listener; it is called after the local broadcast, and only when non-null.
     */
    private AudioCacheApi.StatusListener externalListener;
}
