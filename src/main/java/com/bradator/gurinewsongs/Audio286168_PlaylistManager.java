/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so static helpers such as getStatus and
 * isExpanding can answer from any component. A load reads a cached file through
 * Playlist.PlaylistLoader and may reject it as stale. An expand builds a new Playlist from the
 * current one plus string-array resources, and a save writes the current playlist. Load and expand
 * results go into the static currentPlaylist, which later expand and save requests read, so a load
 * or setPlaylist must come first.
 */
package com.bradator.gurinewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio286168_PlaylistManager extends IntentService {
    /**
     * These volatile fields are read by onStartCommand and onDestroy on the main thread while
     * onHandleIntent changes them on the worker thread, so cancellation sees the loader or
     * expander that is currently in use.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * This static field is shared across service instances and callers; it is replaced after a
     * successful load or expand and is read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    static final String ACTION_PREFIX = "com.bradator.gurinewsongs.Audio286168.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The broadcasts below go through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers inside this app get them.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /** The base time before which a cached playlist will be ignored (24 hours in milliseconds). */
    static final long BASE_STALE_TIME_MILLIS = 24 * 3600 * 1000L;

    static final String EXTRA_FILES_RES_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradator.gurinewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.bradator.gurinewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.bradator.gurinewsongs.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.PLAYLIST_ID";

    static final String PLAYLIST_MANAGER_PREFERENCES = "com.bradator.gurinewsongs.Audio286168.PlaylistManager";
    private static final String PROPERTY_STATUS = "STATUS";

    public Audio286168_PlaylistManager() {
        super("Audio286168_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a cache of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio286168_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file opens, is neither cancelled nor failed, and passes
     * the age check; it returns null in every other case. If the loader reports cancelled or
     * failed after open, no status is set here, so the status stays LOADING as onHandleIntent set
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) try {
            // The time is taken before open, so the age is measured from the moment the request
            // started.
            final long curTimeMillis = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                return playlist;
            }
            final long timeDiffMillis = curTimeMillis - playlistLoader.timestampMillis;
            // A timestamp in the future also counts as stale. For example, with a 24 h limit, a
            // timestamp one minute ahead gives timeDiffMillis of -60000, and a timestamp 30 h old
            // gives 108000000; both are STALE, and STALE returns null without reading.
            if (maxAgeMilliseconds > 0 && (timeDiffMillis < 0 || timeDiffMillis > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                playlist = playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent sends the LOADED
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status from shared preferences rather than from a service instance, so it works
     * while the service is not running. It returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PROPERTY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PROPERTY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
     * status moves from SAVING to SAVED and a SAVED broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        IOException ioException = null;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (final IOException e) {
                // The exception is kept and handled after the branch, so both failure paths end
                // with ERROR_SAVING and the same error broadcast.
                ioException = e;
            }
        }
        if (ioException != null) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a component that gets a broadcast sent right after this call
     * reads the new status through getStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences sharedPreferences = getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PROPERTY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers must call setStatus before this
     * to report the right failure kind. The filename and playlist id are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running loader is told to cancel unless a save is in progress, so a save that has started
     * is left to finish its write. A pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so anyone polling
                // isLoadingOrExpanding sees the request as soon as the worker takes it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the 24 hour default applies; createLoadIntent sets 0,
                // which skips the age check.
                final long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, BASE_STALE_TIME_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the null result, so a load stopped by
                    // ACTION_CANCEL is reported as CANCELLED_LOADING and not as NOT_LOADED.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // The status extra tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed without an
                        // exception.
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        if (playlist != null) {
                            final Intent launchIntent = new Intent();
                            launchIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new playlist is stored before the broadcast is sent, so a
                            // receiver calling getPlaylist gets it.
                            currentPlaylist = playlist;
                            launchIntent.putExtra(EXTRA_FILENAME, filename);
                            launchIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(launchIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on whatever playlist was last loaded, expanded or set. Without
                // one, it fails with ERROR_EXPANDING and a null playlist id.
                final Playlist playlist = currentPlaylist;
                final String playlistId = playlist != null ? playlist.id : null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    Playlist expandedPlaylist = null;
                    final Resources resources = getResources();
                    // Each of the four ids must name a string-array resource, because all four are
                    // passed to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string. A null
                    // filename passes this test and then makes savePlaylist report ERROR_SAVING.
                    final boolean saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
                    // This catches a cancel that arrived before the expander was built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null && resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Only the id and name go through the constructor; these four fields
                            // are copied so the expanded playlist keeps the source playlist's
                            // settings.
                            playlistExpander.baseUrl = playlist.baseUrl;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.description = playlist.description;
                            playlistExpander.sortOrder = playlist.sortOrder;
                            expandedPlaylist = playlistExpander.
                                    addTracks(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }
                    // A cancel that hits the expander while it runs takes priority over any result
                    // it built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    // A cancel that came before any expander was made is reported above.
                    else if (expandedPlaylist == null && !cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        // The status is set to EXPANDED, AudioService is notified, and
                        // currentPlaylist is replaced before the broadcast. A later save therefore
                        // writes the expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent launchIntent = new Intent();
                            launchIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            launchIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(launchIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get the
                        // expansion first and a separate SAVED or ERROR broadcast later.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // The status is set to SAVING here as well as inside savePlaylist, so the status
                // is already SAVING when it saves the current playlist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
