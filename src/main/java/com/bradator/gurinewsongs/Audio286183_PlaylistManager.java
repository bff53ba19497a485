/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist through a loader,
 * EXPAND rebuilds the current playlist with tracks taken from string-array resources, and SAVE
 * writes the current playlist out. Each step records its PlaylistStatus in private
 * SharedPreferences, so the static query methods can read progress from any context, even when the
 * service is not running. Results and failures go out as local broadcasts carrying the file name,
 * playlist id or status name. The loaded or expanded playlist is kept in a static field that a
 * later EXPAND or SAVE relies on. CANCEL is handled in onStartCommand on the main thread, ahead of
 * the queued work.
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

/**
 * Background service that loads, expands and saves {@link Playlist}s and
 * reports the outcome through local broadcasts.
 */
public class Audio286183_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
	 * the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status set; broadcastError reads it, so setStatus must run before
	 * each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand on the main thread and polled by the worker thread in
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
	 * setCurrentPlaylist; EXPAND and SAVE operate on whatever is stored here.
	 */
	private static Playlist currentPlaylist;

	public Audio286183_PlaylistManager() {
		super("Audio286183_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist, so a playlist of any age is accepted;
	 * when the extra is absent, onHandleIntent falls back to 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(Context context,
			String uriString) {
		Intent loadIntent = new Intent("com.bradator.gurinewsongs.Audio286183.PlaylistManager.action.LOAD",
				null, context, Audio286183_PlaylistManager.class);
		loadIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME", uriString);
		loadIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the file is missing, reading fails, the playlist is too old, or the loader
	 * ends cancelled or failed; in that last case the status is left unchanged.
	 */
	private Playlist loadPlaylist(String uriString,
			long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				long currentTimeMillis = System.currentTimeMillis();
				loader.open(this,
						uriString);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is measured from the loader's timestamp: with a max age of 86400000 and
					// a timestamp two hours old, 7200000 ms falls inside the range and the
					// playlist is read. A timestamp in the future gives a negative age, which
					// counts as STALE.
					long playlistRetrievalTimeMillis = currentTimeMillis
							- loader.timestampMillis;
					if (maxAgeMillisecs <= 0L
							|| (playlistRetrievalTimeMillis >= 0L && playlistRetrievalTimeMillis <= maxAgeMillisecs)) {
						loadedPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}

	/**
	 * Retrieves the current status
	 * 
	 * @return a {@link PlaylistStatus} value
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences playlistPrefs = contextWrapper
				.getSharedPreferences("com.bradator.gurinewsongs.Audio286183.PlaylistManager",
						Context.MODE_PRIVATE);
		if (playlistPrefs != null) {
			if (playlistPrefs.contains("STATUS")) {
				String statusName = playlistPrefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name());
				localStatus = PlaylistStatus.valueOf(statusName);
			}
		}

		return localStatus;
	}

	/**
	 * Prefix shared by every action and broadcast string, such as "action.LOAD" or
	 * "broadcast.ERROR", so callers can build those strings from it.
	 */
	public static String getActionPrefix() {
		return "com.bradator.gurinewsongs.Audio286183.PlaylistManager.";
	}

	/**
	 * @param currentPlaylist
	 *            the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio286183_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty uri skips the save and reports ERROR_SAVING; an
	 * IOException from the loader is reported the same way after its stack trace is printed.
	 */
	private void savePlaylist(Playlist playlistToSave,
			String uriString) {
		boolean failure = false;

		if (playlistToSave == null || uriString == null
				|| "".equals(uriString)) {
			failure = true;
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The loader is also the saving object; storing it in the field exposes it to
			// onDestroy, which leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(
					playlistToSave);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, uriString);
				setStatus(PlaylistStatus.SAVED);
				Intent notSavedIntent = new Intent();
				notSavedIntent
						.setAction("com.bradator.gurinewsongs.Audio286183.PlaylistManager.broadcast.PLAYLIST_SAVED");
				notSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notSavedIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME",
						uriString);
				broadcastManager.sendBroadcast(notSavedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				failure = true;
			}
		}

		if (failure) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(uriString, null);
		}
	}

	/**
	 * Uses commit rather than apply, so the new status is written before this returns and is
	 * visible to getStatus callers right away.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;

		SharedPreferences playlistPrefs = getSharedPreferences(
				"com.bradator.gurinewsongs.Audio286183.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor prefsEditor = playlistPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS",
						playlistStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which operation failed; the uri and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String uriString, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.bradator.gurinewsongs.Audio286183.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.STATUS", status.name());

		if (uriString != null) {
			errorIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME",
					uriString);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so they reflect the last step of any
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus theStatus = getStatus(contextWrapper);
		return theStatus == PlaylistStatus.LOADING
				|| theStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus theStatus = getStatus(contextWrapper);
		return theStatus == PlaylistStatus.SAVING
				|| theStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * The LocalBroadcastManager must exist before any intent is handled, since every outcome is
	 * sent through it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// register broadcast sender
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running or pending loader is cancelled only when no save is under way, so a save is
	 * allowed to finish; a running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// An empty or missing file name is reported as ERROR_LOADING without creating a
			// loader.
			if ("com.bradator.gurinewsongs.Audio286183.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist theRealPlaylist;
				String fileName = intent
						.getStringExtra("com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME");
				long intentMaxAgeMillis = intent
						.getLongExtra(
								"com.bradator.gurinewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					theRealPlaylist = loadPlaylist(fileName,
							intentMaxAgeMillis);
					// Cancellation is checked before the result, so a playlist returned just
					// before a cancel is discarded and reported as CANCELLED_LOADING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loader != null && loader.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						// NOT_LOADED carries the status set by loadPlaylist (for example
						// NOT_FOUND, STALE or ERROR_LOADING) so receivers can tell why.
						if (theRealPlaylist == null) {
							// playlist not loaded
							Intent notLoadedIntent = new Intent();
							notLoadedIntent
									.setAction("com.bradator.gurinewsongs.Audio286183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.STATUS",
									status.name());
							notLoadedIntent.putExtra(
									"com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(notLoadedIntent);
						} else {
							if (theRealPlaylist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent
										.setAction("com.bradator.gurinewsongs.Audio286183.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The new playlist becomes the current one before the broadcast
								// goes out, so receivers that call getCurrentPlaylist see it.
								currentPlaylist = theRealPlaylist;
								loadedIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME",
										fileName);
								loadedIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.PLAYLIST_ID",
										theRealPlaylist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
					}
				}
			} else if ("com.bradator.gurinewsongs.Audio286183.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist theRealPlaylist;
				Playlist oldPlaylist = currentPlaylist;
				// Expanding needs a current playlist, set either by an earlier LOAD or through
				// setCurrentPlaylist.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String realPlaylistId = oldPlaylist.id;

					// resource Ids for the tracks
					int filesResId = intent.getIntExtra(
							"com.bradator.gurinewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.bradator.gurinewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.bradator.gurinewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.bradator.gurinewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String fileName = intent
							.getStringExtra("com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null file name passes this test, so the flag is still read; a later save
					// with it then fails and reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.bradator.gurinewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						theRealPlaylist = null;
					} else {
						Resources mainResources = getResources();
						if (mainResources == null) {
							theRealPlaylist = null;
						} else {
							expander = new Playlist.PlaylistExpander(
									oldPlaylist.id,
									oldPlaylist.name);
							if (expander != null) {
								String[] fileNames;
								String[] titles;
								String[] descriptions;
								String[] trackTypes;

								fileNames = mainResources
										.getStringArray(filesResId);
								titles = mainResources
										.getStringArray(titlesResId);
								descriptions = mainResources
										.getStringArray(descriptionsResId);
								trackTypes = mainResources
										.getStringArray(trackTypesResId);
								// The expander copies the old playlist's metadata before build, so
								// the rebuilt playlist keeps the same description, art, genre and
								// extras, with tracks taken from the four arrays.
								expander.description = oldPlaylist.description;
								expander.coverArt = oldPlaylist.coverArt;
								expander.genre = oldPlaylist.genre;
								expander.extras = oldPlaylist.extras;
								theRealPlaylist = expander.addTracks(
										fileNames, titles, descriptions,
										trackTypes)
										.build();
							} else {
								theRealPlaylist = null;
							}
						}
					}
					// realPlaylistId is read before the expand, so cancel and error broadcasts
					// name the playlist that was being expanded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, realPlaylistId);
					} else {
						if (theRealPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(theRealPlaylist);

							if (theRealPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent
										.setAction("com.bradator.gurinewsongs.Audio286183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = theRealPlaylist;
								expandedIntent
										.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.PLAYLIST_ID",
												theRealPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}

							// The save runs only after the EXPANDED broadcast and writes the new
							// playlist to the file name given in the intent.
							if (saveAfterExpanding) {
								savePlaylist(theRealPlaylist, fileName);
							}
						} else if (!cancelled) {
							// A cancel that came before any expander was made is reported above.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, realPlaylistId);
						}
					}
				}
			} else if ("com.bradator.gurinewsongs.Audio286183.PlaylistManager.action.SAVE".equals(action)) {
				// The status is set to SAVING before savePlaylist so that a concurrent onDestroy
				// does not cancel the loader.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent
						.getStringExtra("com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.bradator.gurinewsongs.Audio286183.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bradator.gurinewsongs.Audio286183.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service once the queue empties, and onDestroy then cancels any
				// loader or expander that is still running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
