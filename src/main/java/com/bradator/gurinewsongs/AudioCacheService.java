/*
 * Keeps the in-memory map of audio cache entries for one named cache file and runs the loader,
 * saver, updater and downloader services around it, turning their replies into local AudioCache
 * broadcasts. A download goes through download(), which counts it and enters the foreground, then
 * FileDownloaderReceiver or AudioCacheUpdaterReceiver, which update item status and the pending
 * set, and finally finishDownload(), which saves changed data and leaves the foreground once the
 * count reaches zero. Switching files goes through switchTo(), switchFile() and loadFile(), and
 * the loader and saver receivers clear loadingFile and savingFile when their replies arrive. Maps
 * are shared through a static registry keyed by cache file name that outlives each service
 * instance. onCreate must run before anything that broadcasts, because it sets broadcastManager
 * and registers all four receivers.
 */
package com.bradator.gurinewsongs;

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
 * Clients reach the public methods either by binding, where onBind hands out a ServiceBinder
 * around this instance, or through intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheUpdater {

    /**
     * Assigned in onCreate and used by every broadcast method, so none of them can run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file whose entries cacheMap holds; downloader replies compare their
     * AUDIO_CACHE_FILENAME extra with it to decide whether they belong here.
     */
    private String currentFile;
    /**
     * Name last handed to AudioCacheLoader and not yet answered; loadFile refuses to request it
     * again, and loader replies act only when their name matches it.
     */
    private String loadingFile;
    /**
     * Name of the save in flight; a saver reply whose name differs is ignored, so starting a save
     * for another name makes the earlier save's reply count for nothing.
     */
    private String savingFile;
    /**
     * Load queued behind a save, started by any saver reply; cleared as soon as that name is
     * loaded.
     */
    private String nextFile;

    /**
     * Both names start as empty strings so the equals and length checks on them never meet null;
     * loadingFile and savingFile get "" only when onCreate registers their receivers.
     */
    public AudioCacheService() {
        currentFile = "";
        nextFile = "";
    }

    /**
     * Stamped by statusListener and by each accepted LOADED reply; hasChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when startSave sends the saver intent, and copied into lastSaveTime only when that
     * save reports SAVED.
     */
    private long saveStartTime;

    /**
     * Relays the outcome of a deletion made by a map: success becomes a DELETED broadcast, failure
     * an ERROR broadcast carrying the formatted message with the file path. Each map this service
     * adopts gets this callback, and onDestroy clears it again.
     */
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String uri, String filepath, boolean success) {
            if (success) {
                broadcastDeleted(uri, filepath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    /**
     * Declared after mapCallback, so the field initializers run in that order and this first map
     * gets a non-null callback. It is replaced by switchFile and mergeAndDelete and set to null in
     * onDestroy, which is why the public methods check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When non-null, receives each status change after statusListener has broadcast it.
     */
    private CacheUpdater.StatusListener listener;

    /**
     * URIs whose download was started by download() or reported as DOWNLOADING; null whenever
     * empty. A finish event for a URI in this set calls finishDownload even if the current map no
     * longer tracks it.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download() calls not yet finished; finishDownload lowers it and never lets it go
     * below 0.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static registry keyed by cache file name, created lazily as a ConcurrentHashMap. The saver
     * intent carries only the name, so startSave puts the map here before starting it.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Forwards a finished download that belongs to a cache file other than the current one to
     * AudioCacheUpdater as a foreground start. Any empty argument drops the request silently. The
     * downloader intent's extras are copied first, so the three extras set afterwards replace any
     * copies with the same keys.
     */
    private void sendSetDownloaded(String cacheFileName, String fromUri, String toPath, Intent downloadIntent) {
        if (cacheFileName == null || cacheFileName.isEmpty()) {
            return;
        }
        if (fromUri == null || fromUri.isEmpty()) {
            return;
        }
        if (toPath == null || toPath.isEmpty()) {
            return;
        }
        Intent setIntent = new Intent("com.bradator.gurinewsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (downloadIntent != null) {
            setIntent.putExtras(downloadIntent.getExtras());
        }
        setIntent.putExtra("com.bradator.gurinewsongs.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        setIntent.putExtra("com.bradator.gurinewsongs.extra.KEY", fromUri);
        setIntent.putExtra("com.bradator.gurinewsongs.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, setIntent);
    }

    /**
     * A null cache removes the name's entry and a non-null one replaces it; an empty or null name
     * is ignored.
     */
    public static void registerCache(String cacheFileName, AudioCacheMap cache) {
        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return;
        }
        if (audioCaches == null) {
            audioCaches = new ConcurrentHashMap<>();
        }
        if (audioCaches != null) {
            if (cache != null) {
                audioCaches.put(cacheFileName, cache);
            } else {
                audioCaches.remove(cacheFileName);
            }
        }
    }

    /**
     * Returns null for an empty or null name and before anything has been registered.
     */
    public static AudioCacheMap getCache(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return null;
        }
        if (audioCaches != null) {
            return audioCaches.get(cacheFileName);
        }
        return null;
    }

    /**
     * Saves the current map under currentFile, but only when a status change is newer than the
     * last confirmed save; with no current file, startSave rejects the empty name and nothing
     * happens.
     */
    private void saveCurrent() {
        if (!hasChanges()) {
            return;
        }
        System.currentTimeMillis();
        startSave(currentFile, cacheMap);
    }

    /**
     * Writes true under "notfound_" plus the name in the private "AudioCacheService" preferences,
     * the same key loadAndMerge reads to skip the file. apply writes to disk asynchronously, but
     * later reads in this process already see the value.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        String nofileKey = "notfound_" + cacheFileName;
        boolean markedNotFound = true;
        editor.putBoolean(nofileKey, markedNotFound);
        editor.apply();
    }

    /**
     * Refuses a save for a name already being saved, so repeated requests while one runs do not
     * queue up. A different name takes over savingFile: saving "a" and then "b" leaves savingFile
     * at "b", and the later SAVED for "a" is ignored by the receiver.
     */
    private void startSave(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName == null || cacheFileName.length() <= 0 ||
                cacheMap == null || cacheFileName.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(cacheFileName, cacheMap);
        intent.putExtra("com.bradator.gurinewsongs.extra.FILENAME", cacheFileName);
        savingFile = cacheFileName;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes cacheFileName current, reusing its registered map if there is one and otherwise
     * creating, registering and loading a new one. Callbacks are reattached in both branches
     * because onDestroy of an earlier instance clears them on every registered map.
     */
    private void switchFile(String cacheFileName, boolean isStartup) {
        // With no registered map, a new one is registered and filled later. Its LOADED reply
        // calls back here with isStartup set while the name is still current.
        AudioCacheMap newCache = getCache(cacheFileName);
        if (newCache == null) {
            newCache = new AudioCacheMap(mapCallback);
            // At startup it starts with the entries gathered in the map in use.
            if (isStartup && cacheMap != null) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
            cacheMap.statusListener = statusListener;
            registerCache(cacheFileName, cacheMap);
            loadFile(cacheFileName);
        } else {
            // A registered map may come from an earlier service instance whose onDestroy set these
            // to null.
            newCache.deleteCallback = mapCallback;
            newCache.statusListener = statusListener;
            if (isStartup && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set even while the load is still running, so the LOADED reply for this name passes the
        // currentFile check in the loader receiver.
        currentFile = cacheFileName;
    }

    /**
     * True when a status change was stamped after the last confirmed save. Both times start at 0,
     * so a fresh service reports no changes. lastSaveTime moves only on a SAVED reply for
     * savingFile, to the time that save started.
     */
    private boolean hasChanges() {
        if (lastChangeTime > lastSaveTime) {
            return true;
        }
        return false;
    }

    /**
     * Handles a LOADED reply sent for loadAndMerge: the other file's map is handed the current map
     * through mergeFrom, becomes the current map under currentFile, and the other file is deleted
     * from disk, marked not found and dropped from the registry. Returns false when the name is
     * current or no map was registered for it, in which case nothing changes.
     */
    private boolean mergeAndDelete(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return false;
        }
        if (cacheFileName.equals(currentFile)) {
            return false;
        }
        final String filename = cacheFileName;

        AudioCacheMap other = getCache(filename);
        if (other == null) {
            return false;
        }

        if (other != null) {
            other.deleteCallback = mapCallback;
            other.statusListener = statusListener;
            if (other != cacheMap && cacheMap != null) {
                other.mergeFrom(cacheMap);
            }
            cacheMap = other;
            // Registers the merged map under the current name, because the other name's entry is
            // removed a few lines below.
            registerCache(currentFile, cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(filename);
        String filepath = file.getAbsolutePath();
        if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public final void onDeleteResult(final boolean ignored) {}
            }).execute(filepath);
        }
        // Marked even when the delete fails or no file existed, so loadAndMerge will not ask for
        // this file again.
        markNotFound(this, filename);

        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (audioCaches != null) {
                audioCaches.remove(cacheFileName);
            }
        }

        return true;
    }

    /**
     * Builds the notification once and reuses it for both the foreground notice in download() and
     * the PROGRESS updates; the "audio_cache" channel id matches the channel created in onCreate
     * on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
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
     * Handles replies from AudioCacheUpdater for downloads that sendSetDownloaded passed on. All
     * three outcomes call finishDownload only when the key is pending here, so activeDownloads
     * drops only for downloads that were counted.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bradator.gurinewsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bradator.gurinewsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bradator.gurinewsongs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.bradator.gurinewsongs.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent runs before DOWNLOADED is broadcast; a cancelled
                    // PendingIntent just skips autoplay.
                    if (autoplay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.bradator.gurinewsongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else
            if ("com.bradator.gurinewsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bradator.gurinewsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            } else
            if ("com.bradator.gurinewsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bradator.gurinewsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and results. isCurrent is true when the reply names the
     * current cache file; otherwise a branch acts on the current map only if that map tracks the
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String cacheFileName = intent.getStringExtra("com.bradator.gurinewsongs.extra.AUDIO_CACHE_FILENAME");
            // A reply without AUDIO_CACHE_FILENAME is never current.
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFile);

            if ("com.bradator.gurinewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.gurinewsongs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Ignore when file not waiting to be downloaded
                if (isCurrent || cacheMap.isTracked(fromUri)) {
                    String toPath = intent.getStringExtra("com.bradator.gurinewsongs.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Marks the URI pending without touching activeDownloads, so a later
                    // DOWNLOADED, CANCELLED or ERROR for it calls finishDownload.
                    addPending(fromUri);
                    Intent answer = new Intent();
                    answer.setAction("com.bradator.gurinewsongs.AudioCache.broadcast.DOWNLOADING");
                    answer.addCategory(Intent.CATEGORY_DEFAULT);
                    answer.putExtra("com.bradator.gurinewsongs.extra.FROM_URI", fromUri);
                    answer.putExtra("com.bradator.gurinewsongs.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(answer);
                }
            } else
            if ("com.bradator.gurinewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.gurinewsongs.extra.FROM_URI");
                boolean hasUri = fromUri != null && fromUri.length() > 0;
                if (hasUri) {
                    // Ignore when file not waiting to be downloaded
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        final String toPath = intent.getStringExtra("com.bradator.gurinewsongs.extra.TO_PATH");
                        // The cached flag is set before the status moves to DOWNLOADED.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.bradator.gurinewsongs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.bradator.gurinewsongs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Worked out before removePending on the next line, because that call drops
                        // the key and isPending would then always be false.
                        boolean finish = isCurrent || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (finish) {
                            finishDownload();
                        }
                    }
                    // Runs for every download of another file, also after the branch above updated
                    // a map that tracks the URI, so the updater can record it against the file it
                    // belongs to. sendSetDownloaded drops it when the filename extra is missing.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.bradator.gurinewsongs.extra.TO_PATH");
                        sendSetDownloaded(cacheFileName, fromUri, toPath, intent);
                    }
                }
            } else
            if ("com.bradator.gurinewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.gurinewsongs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Ignore when file not waiting to be downloaded
                if (isCurrent || cacheMap.isTracked(fromUri)) {
                    // Missing byte counts read as 0, which gives a progress bar with a maximum of
                    // 0.
                    long progressBytes = intent.getLongExtra("com.bradator.gurinewsongs.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.bradator.gurinewsongs.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.bradator.gurinewsongs.extra.TO_PATH");
                    String filename = toPath != null ? getFileName(toPath) : "";
                    // Example: TO_PATH "/data/songs/a.mp3" with 1000000 of 5000000 bytes shows
                    // "a.mp3" and a bar at one fifth. The builder is shared, so this content text
                    // stays until download() resets it.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else
            if ("com.bradator.gurinewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.gurinewsongs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Ignore when file not waiting to be downloaded
                if (isCurrent || cacheMap.isTracked(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
                // A download is counted as finished only if it belongs to the current file or is
                // pending here, also after a switch to a file that doesn't track it. This keeps
                // activeDownloads matched to the downloads that were counted.
                if (isCurrent || isPending(fromUri)) {
                    removePending(fromUri);
                    finishDownload();
                }
            } else
            if ("com.bradator.gurinewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.gurinewsongs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Ignore when file not waiting to be downloaded
                if (isCurrent || cacheMap.isTracked(fromUri)) {
                    // A message from the downloader goes out with the URI; without one,
                    // broadcastError sends an error with an empty FILE.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.bradator.gurinewsongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                }
                // The same rule as for CANCELLED: finish only downloads that are current or were
                // counted as pending here.
                if (isCurrent || isPending(fromUri)) {
                    removePending(fromUri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * When the last key leaves, the set becomes null again and addPending recreates it; a key that
     * is not in the set changes nothing.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads started make the count 2; the first finish lowers it to 1 and the
     * service stays in the foreground; the second lowers it to 0, saves any changes and calls
     * stopForeground(true), which also removes the notification.
     */
    private void finishDownload() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Save changes, if any
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\\' when there is no '/'. The
     * post-increment compares the old index and then moves past the separator: for "/a/b.mp3" the
     * index 2 becomes 3 and substring(3) gives "b.mp3". With no separator the path is returned
     * whole, and a trailing separator gives "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int separatorIndex = path.lastIndexOf('/');
        if (separatorIndex < 0) {
            separatorIndex = path.lastIndexOf('\\');
        }
        if (separatorIndex >= 0 && separatorIndex++ < path.length()) {
            return path.substring(separatorIndex);
        }
        return path;
    }

    /**
     * Attached to every map this service adopts. It stamps lastChangeTime, which makes hasChanges
     * true and lets the next finishDownload or SAVE_CACHE with ONLY_IF_CHANGED write the file,
     * broadcasts STATUS_CHANGE with the enum's name and then tells listener.
     */
    private final CacheUpdater.StatusListener statusListener =
    new CacheUpdater.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent answer = new Intent();
            answer.setAction("com.bradator.gurinewsongs.AudioCache.broadcast.STATUS_CHANGE");
            answer.addCategory(Intent.CATEGORY_DEFAULT);
            answer.putExtra("com.bradator.gurinewsongs.extra.STATUS", status.name());
            answer.putExtra("com.bradator.gurinewsongs.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(answer);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Handles AudioCacheLoader replies. A reply with MERGE_AND_DELETE belongs to loadAndMerge and
     * leaves loadingFile untouched; any other reply acts only when its name matches currentFile or
     * loadingFile, so replies for a file already switched away from are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bradator.gurinewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.bradator.gurinewsongs.extra.FILENAME");
                if (cacheFileName == null || cacheFileName.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.bradator.gurinewsongs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    if (mergeAndDelete(cacheFileName)) {
                        // The merged entries are not on disk yet, so the change stamp makes the
                        // next save write them.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                    }
                } else if (cacheFileName.equals(currentFile)) {
                    // The name is already current here, so switchFile finds the map registered
                    // before the load and only reattaches callbacks and sets currentFile again.
                    switchFile(cacheFileName, true);
                    if (cacheFileName.equals(nextFile)) {
                        nextFile = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(cacheFileName);
                    // Cleared last, so loadFile accepts this name again after the reply.
                    loadingFile = "";
                }
            } else
            if ("com.bradator.gurinewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.bradator.gurinewsongs.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loadingFile)) {
                    broadcastCancelled(cacheFileName);
                    loadingFile = "";
                }
            } else
            if ("com.bradator.gurinewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.bradator.gurinewsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bradator.gurinewsongs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // markNotFound ignores a null name, so a reply without FILENAME is dropped
                    // here.
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else if (cacheFileName != null && cacheFileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else
            if ("com.bradator.gurinewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.bradator.gurinewsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bradator.gurinewsongs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    //do nothing
                } else if (cacheFileName != null && cacheFileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for savingFile. Each of the three outcomes clears savingFile
     * and then starts a queued load, but only SAVED moves lastSaveTime, so after a cancelled or
     * failed save hasChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bradator.gurinewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.bradator.gurinewsongs.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFile)) {
                    // A change made while the save ran may be missing from the file, so it
                    // counts as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent answer = new Intent();
                    answer.setAction("com.bradator.gurinewsongs.AudioCache.broadcast.SAVED");
                    answer.addCategory(Intent.CATEGORY_DEFAULT);
                    answer.putExtra("com.bradator.gurinewsongs.extra.FILENAME", cacheFileName);
                    broadcastManager.sendBroadcast(answer);
                    savingFile = "";
                    // Load next file if one is queued
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else
            if ("com.bradator.gurinewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.bradator.gurinewsongs.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFile)) {
                    broadcastCancelled(cacheFileName);
                    savingFile = "";
                    // Load next file if one is queued
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else
            if ("com.bradator.gurinewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.bradator.gurinewsongs.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // Load next file if one is queued
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh ServiceBinder wrapping this instance is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any receiver is registered, because the receivers' handlers broadcast through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Created only on API 26 and later, where notifications need a channel; its id
        // "audio_cache" is the one getNotificationBuilder uses, and low importance keeps the
        // ongoing notice silent.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            // Set lockscreen notification visibility to secret
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Do not set a notification badge
            notificationChannel.setShowBadge(false);
            // Do not blink a LED
            notificationChannel.enableLights(false);
            // Don't use vibration
            notificationChannel.enableVibration(false);
            // Create the channel
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Reuse existing cache
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(mapCallback);
        }
        // Attached here because the map built by the field initializer has no status listener;
        // without it, status changes would neither be broadcast nor stamped for saving.
        cacheMap.statusListener = statusListener;

        // Subscribe to Downloader broadcasts
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.bradator.gurinewsongs.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.bradator.gurinewsongs.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.bradator.gurinewsongs.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.bradator.gurinewsongs.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.bradator.gurinewsongs.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Subscribe to Saver broadcasts
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.bradator.gurinewsongs.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.bradator.gurinewsongs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.bradator.gurinewsongs.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFile and loadingFile get their empty starting values together with their
                // receivers.
                savingFile = "";
            }
        }

        // Subscribe to Loader broadcasts
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.bradator.gurinewsongs.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.bradator.gurinewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.bradator.gurinewsongs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.bradator.gurinewsongs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        // Subscribe to Updater broadcasts
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.bradator.gurinewsongs.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.bradator.gurinewsongs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.bradator.gurinewsongs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unsubscribe from broadcasts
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
        // Save changes, if any
        saveCurrent();

        // The maps stay in the static registry after this service is gone. Clearing their
        // callbacks stops them from calling into this instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        if (audioCaches != null) {
            for (AudioCacheMap map : audioCaches.values()) {
                map.statusListener = null;
                map.deleteCallback = null;
            }
        }
        // After this the public methods that check cacheMap fall back to their empty results.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only brings the service up; onCreate has already done the setup.
        if (action.equals("com.bradator.gurinewsongs.AudioCache.action.START")) {
        } else
        if (action.equals("com.bradator.gurinewsongs.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFile; the current map is saved
            // under whichever name results.
            String cacheFileName = intent.getStringExtra("com.bradator.gurinewsongs.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                cacheFileName = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when no status change is newer than
            // the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.bradator.gurinewsongs.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(cacheFileName);
            }
        } else
        if (action.equals("com.bradator.gurinewsongs.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.bradator.gurinewsongs.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                cacheFileName = currentFile;
            }
            loadFile(cacheFileName);
        } else
        if (action.equals("com.bradator.gurinewsongs.AudioCache.action.SET_ITEM")) {
        } else
        if (action.equals("com.bradator.gurinewsongs.AudioCache.action.DOWNLOAD")) {
            final String fromUriExtra = intent.getStringExtra("com.bradator.gurinewsongs.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.bradator.gurinewsongs.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.bradator.gurinewsongs.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent = intent.getParcelableExtra("com.bradator.gurinewsongs.extra.AUTOPLAY_INTENT");
            download(fromUriExtra, overwrite, autoplay, pendingIntent);
        } else
        if (action.equals("com.bradator.gurinewsongs.AudioCache.action.DELETE")) {
            final String fromUriExtra = intent.getStringExtra("com.bradator.gurinewsongs.extra.FROM_URI");
            deleteItem(fromUriExtra);
        }

        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Continue using this service (and rebind later)
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Ignores an empty name and the name already awaited, and records loadingFile before starting
     * the loader. Clearing a matching nextFile stops a saver reply from requesting the same load
     * again. The loader's reply arrives through AudioCacheLoaderReceiver.
     */
    final void loadFile(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return;
        }
        if (cacheFileName.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.bradator.gurinewsongs.extra.FILENAME", cacheFileName);
        loadingFile = cacheFileName;
        startService(intent);

        if (cacheFileName.equals(nextFile)) {
            nextFile = "";
        }
    }

    /**
     * Each broadcast helper below sends one local AudioCache action with CATEGORY_DEFAULT, the
     * category every receiver registered in onCreate requires.
     */
    final void broadcastLoaded(String cacheFileName) {
        Intent answer = new Intent();
        answer.setAction("com.bradator.gurinewsongs.AudioCache.broadcast.LOADED");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.bradator.gurinewsongs.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(answer);
    }

    /**
     * FILE is empty, so receivers cannot tell which item failed; broadcastErrorMessage uses the
     * same action and names the URI.
     */
    final void broadcastError() {
        Intent answer = new Intent();
        answer.setAction("com.bradator.gurinewsongs.AudioCache.broadcast.ERROR");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.bradator.gurinewsongs.extra.FILE", "");
        broadcastManager.sendBroadcast(answer);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent answer = new Intent();
        answer.setAction("com.bradator.gurinewsongs.AudioCache.broadcast.ERROR");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.bradator.gurinewsongs.extra.ERROR_MESSAGE", message);
        answer.putExtra("com.bradator.gurinewsongs.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(answer);
    }

    final void broadcastCancelled(String cacheFileName) {
        Intent answer = new Intent();
        answer.setAction("com.bradator.gurinewsongs.AudioCache.broadcast.CANCELLED");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.bradator.gurinewsongs.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(answer);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent answer = new Intent();
        answer.setAction("com.bradator.gurinewsongs.AudioCache.broadcast.DOWNLOADED");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.bradator.gurinewsongs.extra.FROM_URI", fromUri);
        answer.putExtra("com.bradator.gurinewsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(answer);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent answer = new Intent();
        answer.setAction("com.bradator.gurinewsongs.AudioCache.broadcast.DELETED");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.bradator.gurinewsongs.extra.FROM_URI", fromUri);
        answer.putExtra("com.bradator.gurinewsongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(answer);
    }

    /**
     * Always saves the current map, whatever name is passed.
     */
    private void saveCache(String cacheFileName) {
        startSave(cacheFileName, cacheMap);
    }

    /**
     * ArraySet ignores a URI that is already present.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Example: with "a" current, switchTo("b") registers the "a" map, saves it and switches to
     * "b", loading it if it has no registered map. A later switchTo("a") finds the registered map
     * through getCache and skips the load. With no current file yet, the switch is a startup
     * switch that keeps the entries already gathered.
     */
    public final void switchTo(String cacheFileName) {
        if (cacheFileName.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (cacheFileName.equals(currentFile)) {
                // Already switched
                return;
            }
            if (currentFile == null || currentFile.length() <= 0) {
                switchFile(cacheFileName, true);
                return;
            }
            registerCache(currentFile, cacheMap);
            saveCache(currentFile);
        }
        // Also reached when cacheMap is null, in which case nothing is saved and no entries are
        // kept.
        switchFile(cacheFileName, false);
    }

    /**
     * Asks the loader for a non-current file with MERGE_AND_DELETE, unless an earlier reply marked
     * it not found; the LOADED reply is handled by mergeAndDelete.
     */
    public final void loadAndMerge(String cacheFileName) {
        if (cacheFileName.length() <= 0) {
            return;
        }
        // Check if marked as nonexistent file
        boolean markedNotFound = false;
        if (cacheFileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", 0);
            if (prefs != null) {
                String nofileKey = "notfound_" + cacheFileName;
                markedNotFound = prefs.getBoolean(nofileKey, false);
            }
        }
        // Load and merge a non-active cache file
        if (!markedNotFound && !cacheFileName.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bradator.gurinewsongs.extra.FILENAME", cacheFileName);
            intent.putExtra("com.bradator.gurinewsongs.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * These item methods delegate to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setItemSize(String fromUri, int length) {
        if (cacheMap != null) {
            cacheMap.setSize(fromUri, length);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemFlag(String fromUri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, cached);
        }
    }

    /**
     * After onDestroy this returns false and getFilePath returns "".
     */
    public final boolean isCached(String fromUri) {
        if (cacheMap == null) {
            return false;
        }
        return cacheMap.isCached(fromUri);
    }

    public final String getFilePath(String fromUri) {
        if (cacheMap == null) {
            return "";
        }
        return cacheMap.getFilePath(fromUri);
    }

    /**
     * False for a null URI and whenever no download is pending.
     */
    final boolean isPending(String fromUri) {
        if (pendingDownloads == null || fromUri == null) {
            return false;
        }
        return pendingDownloads.contains(fromUri);
    }

    /**
     * A URI already pending returns true at once and is not counted again. Returns false when the
     * arguments are unusable, cacheMap is null or CacheSettings forbids downloads, and true when
     * the file is already cached or the download has been started.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
            PendingIntent pendingIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter and foreground state are set before the argument checks and the cache check
        // below, so each path that starts no download finishes it again.
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            finishDownload();
            return false;
        }
        // A URI flagged as cached whose file is gone from disk falls through and is downloaded
        // again.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String toPath = cacheMap.getFilePath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                Intent answer = new Intent();
                answer.setAction("com.bradator.gurinewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                answer.addCategory(Intent.CATEGORY_DEFAULT);
                answer.putExtra("com.bradator.gurinewsongs.extra.FROM_URI", fromUri);
                answer.putExtra("com.bradator.gurinewsongs.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(answer);
                finishDownload();
                return true;
            }
        }
        // Start download service
        if (CacheSettings.isAllowed()) {
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            // The directory is created before the file path inside it is made; the result of
            // mkdirs is not checked.
            new File(cacheMap.getDirectory()).mkdirs();
            String toPath = cacheMap.createFilePath(fromUri);
            // The path is stored first, so getFilePath below returns the path just created.
            cacheMap.setPath(fromUri, toPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.bradator.gurinewsongs.extra.FROM_URI", fromUri);
            intent.putExtra("com.bradator.gurinewsongs.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            intent.putExtra("com.bradator.gurinewsongs.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.bradator.gurinewsongs.extra.AUTOPLAY", autoplay);
            // Replies carry this name back, which is how FileDownloaderReceiver decides isCurrent
            // after a switch.
            intent.putExtra("com.bradator.gurinewsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.bradator.gurinewsongs.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                intent.putExtra("com.bradator.gurinewsongs.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            intent.putExtra("com.bradator.gurinewsongs.extra.OVERWRITE", false);
            final ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.bradator.gurinewsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);
            // The download stays counted in activeDownloads until a DOWNLOADED, CANCELLED or ERROR
            // reply finishes it.
            addPending(fromUri);
            return true;
        } else {
            finishDownload();
            return false;
        }
    }

    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends a cancel request only for items QUEUED or DOWNLOADING; the downloader's CANCELLED
     * reply then updates status, the pending set and the count. It does nothing when cacheMap is
     * null or the URI is empty.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = cacheMap.getStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING) {
            final Intent intent = new Intent("com.bradator.gurinewsongs.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.bradator.gurinewsongs.extra.FROM_URI", fromUri);
            intent.putExtra("com.bradator.gurinewsongs.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.bradator.gurinewsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Returns true for any item the map holds as cached while CacheSettings allows it, also when
     * its path is empty and nothing changes. An existing file is deleted in the background and the
     * item is reset only when the delete succeeds; a file already gone resets the item at once.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (CacheSettings.isAllowed() && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File itemfile = new File(path);
                if (itemfile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onDeleteResult(boolean success) {
                            if (success) {
                                // The callback reads the cacheMap field when the delete finishes,
                                // not the map that was current when it started.
                                cacheMap.setFlag(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                cacheMap.setFlag(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * After onDestroy this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap == null) {
            return CacheItem.empty();
        }
        return cacheMap.getItem(fromUri);
    }

    /**
     * False after onDestroy has cleared the map.
     */
    public final boolean isTracked(String fromUri) {
        if (cacheMap == null) {
            return false;
        }
        return cacheMap.isTracked(fromUri);
    }
}
