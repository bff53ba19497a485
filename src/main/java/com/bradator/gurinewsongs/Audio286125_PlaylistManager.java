/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported through LocalBroadcastManager broadcasts carrying filename, playlist id
 * or status extras. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences under the key STATUS, so other components can poll progress through the
 * static helpers. The static currentPlaylist links the actions: a successful load or expand
 * replaces it, while expand and save work on whatever a load, an expand or setCurrentPlaylist left
 * there. Cancel requests are acted on in onStartCommand on the main thread, which sets volatile
 * flags that the worker thread checks after loading or expanding.
 */
package com.bradator.gurinewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.bradator.gurinewsongs.Playlist.PlaylistExpander;
import com.bradator.gurinewsongs.Playlist.PlaylistLoader;
import com.bradator.gurinewsongs.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio286125_PlaylistManager extends IntentService {

	public static final String ACTION_CANCEL = "com.bradator.gurinewsongs.Audio286125.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.bradator.gurinewsongs.Audio286125.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.bradator.gurinewsongs.Audio286125.PlaylistManager.action.SAVE";

	public static final String ACTION_EXPAND = "com.bradator.gurinewsongs.Audio286125.PlaylistManager.action.EXPAND";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.bradator.gurinewsongs.Audio286125.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bradator.gurinewsongs.Audio286125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bradator.gurinewsongs.Audio286125.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.bradator.gurinewsongs.Audio286125.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Used when a load intent carries no max-age extra: one day in milliseconds; a value of 0
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	public static final String BROADCAST_ERROR = "com.bradator.gurinewsongs.Audio286125.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bradator.gurinewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradator.gurinewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = "com.bradator.gurinewsongs.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Replaced on the worker thread after a successful load or expand, and by callers through
	 * setCurrentPlaylist; expand and save read it when they start.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistExpander playlistExpander;

	/**
	 * Its name is sent as EXTRA_STATUS in error and not-loaded broadcasts, so it must be set
	 * before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio286125_PlaylistManager() {
		super("Audio286125_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist.
	 * 
	 * @param filename
	 *            the file to load
	 * @return an intent to load a playlist
	 */
	static Intent newLoadIntent(Context context, String filename) {
		// An explicit intent naming this service, so starting it queues the request for
		// onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio286125_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Set DEFAULT_MAX_AGE_MILLISECS to zero so that the playlist file is
		// always loaded
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Gets the playlist status from the shared preferences
	 * ("com.bradator.gurinewsongs.Audio286125.PlaylistManager")
	 * 
	 * @param act
	 *            the context whose preferences hold the status
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper act) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = act.getSharedPreferences("com.bradator.gurinewsongs.Audio286125.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// With no STATUS key the result is UNKNOWN; valueOf throws IllegalArgumentException if
			// the stored string is not a PlaylistStatus constant name.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Gets a string to use as a prefix for actions broadcast by this class.<br>
	 * For example: com.bradator.gurinewsongs.Audio286125.PlaylistManager.
	 * 
	 * @return the prefix for broadcast actions
	 */
	public static String getActionPrefix() {
		return "com.bradator.gurinewsongs.Audio286125.PlaylistManager.";
	}

	/**
	 * Gets the current playlist.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the static reference to the current playlist. Safe to call from an
	 * activity or service.
	 * 
	 * @param pl
	 *            the new playlist
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Check if the playlist manager is expanding.
	 * 
	 * @return true if the playlist manager is expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

	/**
	 * Check if the playlist manager is loading or expanding.
	 * 
	 * @return true if the playlist manager is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
		PlaylistStatus playlistStatus = getStatus(context);
		if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	/**
	 * Check if the playlist manager is saving or expanding.
	 * 
	 * @return true if the playlist manager is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;
		PlaylistStatus playlistStatus = getStatus(context);
		if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	/**
	 * Receivers learn the cause only from the status extra, so every caller sets the status first;
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {

		// First check to see if we have an older saved version of the playlist.
		playlistLoader = new PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// now is taken before open, so the age measures the file's timestamp against the
				// start of this request.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);

				// Return interrupted loading
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					return null;
				}

				long age = now - playlistLoader.timestampMillis;

				// A negative age (timestamp later than now) also counts as stale. E.g. with the
				// one-day default, a file saved 90,000,000 ms ago has age > 86,400,000, so the
				// result is STALE and null.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.read(com.bradator.gurinewsongs.Audio286125_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent stores the playlist and broadcasts
				// it.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Volatile: replaced on the worker thread by each load or save and read on the main thread by
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistLoader playlistLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent sends through broadcaster, and IntentService runs onCreate before
		// delivering any intent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader's cancel mode is not set here; otherwise a running
		// or pending loader is switched to CANCEL.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.cancelMode = CancelMode.CANCEL;
			}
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
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// newLoadIntent always sets 0 here, so only intents built elsewhere get the
				// one-day default.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

					// Any cancel flag wins over a result: even a non-null playlist is dropped and
					// reported as CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = pl;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A snapshot, so a setCurrentPlaylist call during expansion does not change which
				// playlist is expanded.
				final Playlist playlistToExpand = currentPlaylist;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				Playlist playlist = null;

				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				String filename = null;

				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;

					// Each id defaults to 0; the four arrays are fetched with getStringArray and
					// handed to addTracks together.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both a non-empty filename and the extra set to true; a null
					// filename passes this test, but savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Resources resources;
					// This cancel check comes before any expander is built, so playlist stays null
					// and the outcome checks below send no second error.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						playlist = null;
					} else if (playlistToExpand != null && (resources = getResources()) != null) {

						// Stored in the volatile field so onStartCommand or onDestroy can cancel
						// it while addTracks and build run.
						playlistExpander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Metadata is copied from the source playlist before build so the
							// expanded playlist keeps it.
							playlistExpander.description = playlistToExpand.description;
							playlistExpander.category = playlistToExpand.category;
							playlistExpander.author = playlistToExpand.author;
							playlistExpander.language = playlistToExpand.language;
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}

				// Outcomes are checked in order: no playlist to expand gives ERROR_EXPANDING, a
				// cancelled expander gives CANCELLED_EXPANDING, a built playlist gives EXPANDED,
				// and any other failure gives ERROR_EXPANDING unless a cancel flag is set.
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {

					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told before currentPlaylist is replaced and the expanded
					// broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Runs on the same worker thread after the expanded broadcast; its SAVING and
					// SAVED or ERROR_SAVING statuses overwrite EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}

				} else if (!cancelled) {
					// A cancel that came before any expander was made is reported above.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Intents are handled in arrival order, so this saves whatever playlist any
				// earlier queued load or expand left here.
				final Playlist p = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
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
					playlistLoader.cancelMode = CancelMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist p, String filename) {

		// A null playlist, null filename or empty filename fails without touching storage,
		// reporting ERROR_SAVING.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader wraps p and replaces the field, and onDestroy skips cancelling it
			// while the status is SAVING.
			playlistLoader = new PlaylistLoader(p);
			if (playlistLoader != null) {
				try {
					// On success the status becomes SAVED before the broadcast; an IOException
					// sets ERROR_SAVING and sends an error broadcast instead.
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the playlist status and stores it in the shared preferences
	 * ("com.bradator.gurinewsongs.Audio286125.PlaylistManager")
	 * 
	 * @param playlistStatus
	 *            the status
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		final SharedPreferences preferences = this.getSharedPreferences("com.bradator.gurinewsongs.Audio286125.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// commit writes synchronously, so the stored STATUS is already updated when the
				// following broadcast is sent and a receiver calls getStatus.
				editor.commit();
			}
		}
	}
}
