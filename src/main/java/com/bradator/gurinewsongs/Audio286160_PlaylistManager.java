/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, with
 * the intent's action picking the job. Each job records its progress as a status held both in a
 * field and in a private preferences file, so the static helpers can check from any context
 * whether a load, expansion or save is under way. A loaded or expanded playlist becomes the static
 * current playlist, which later expand and save jobs read. Results go out as local broadcasts, and
 * a cancel intent is acted on in onStartCommand before it is queued.
 */
package com.bradator.gurinewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio286160_PlaylistManager extends IntentService {

	// Actions and broadcasts share this prefix
	private static final String ACTION_PREFIX = "com.bradator.gurinewsongs.Audio286160.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Broadcast suffixes are appended to ACTION_PREFIX when sent, so receivers match on the full
	 * prefixed action.
	 */
	private static final String ACTION_SUFFIX_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_SUFFIX_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_SUFFIX_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SUFFIX_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_SUFFIX_ERROR = "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bradator.gurinewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.bradator.gurinewsongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradator.gurinewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * This preferences file holds only the status name under PREF_ID_STATUS, written by setStatus
	 * and read by readStatus.
	 */
	private static final String SHARED_PREFS_NAME = "com.bradator.gurinewsongs.Audio286160.PlaylistManager";
	private static final String PREF_ID_STATUS = "STATUS";

	/**
	 * Static so the playlist survives between jobs and service instances; expand and save read it,
	 * and load and expand replace it on success.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a saved
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context ctx, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, (Uri) null, ctx,
				Audio286160_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null without changing status when open is cancelled or fails, so the caller's
	 * LOADING status stays and is what the not-loaded broadcast reports.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Taken before open so the age is measured from when loading began.
				final long currentMillis = System.currentTimeMillis();

				playlistLoader.open(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) return playlist;

				final long playlistAge = currentMillis
						- playlistLoader.timestampMillis;

				// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age
				// exceeds the limit and the result is STALE. A negative age, from a timestamp in
				// the future, is stale too.
				if (maxAgeMillis > 0L
						&& (playlistAge < 0L || playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Stored names come only from setStatus via name(), so valueOf maps them back to the same
	 * constant. With no stored entry the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = ctxWrapper.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (sp != null && sp.contains(PREF_ID_STATUS)) {
			readStatus = PlaylistStatus.valueOf(sp.getString(PREF_ID_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return readStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audio286160_PlaylistManager() {
		super("Audio286160_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException during save all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(ACTION_PREFIX + ACTION_SUFFIX_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);

				// Returning here skips the error path below, which only failures reach.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus pStatus) {
		status = pStatus;
		SharedPreferences sp = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();

			if (ed != null) {
				ed.putString(PREF_ID_STATUS, status.name());
				// commit writes synchronously, so the static readers see the new status as soon as
				// this returns.
				ed.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + ACTION_SUFFIX_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, which tells receivers which step failed or was
		// cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save under way can finish. A running or
		// pending load is cancelled.
		if ((status != PlaylistStatus.SAVING) && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist loadedPlaylist;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Any cancel wins over a result. Even a playlist that was read is dropped and
				// reported as CANCELLED_LOADING.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_PREFIX + ACTION_SUFFIX_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					Intent resultIntent = new Intent();
					resultIntent.setAction(ACTION_PREFIX + ACTION_SUFFIX_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when open was
					// cancelled or failed.
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandablePlaylist = currentPlaylist;

				if (expandablePlaylist != null) {
					final String playlistId = expandablePlaylist.id;
					// Missing resource ids default to 0 and go to getStringArray as given.
					final int namesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a filename other than "". A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveExpandedPlaylist = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandablePlaylist.id);
					} else if (expandablePlaylist != null) {
						final Resources res = this.getResources();

						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									expandablePlaylist.id, expandablePlaylist.name);

							if (playlistExpander != null) {

								final String[] fileNames = res
										.getStringArray(namesId);
								final String[] trackNames = res
										.getStringArray(titlesId);
								final String[] descriptions = res
										.getStringArray(descriptionsId);
								final String[] trackTypes = res
										.getStringArray(trackTypesId);

								// Metadata is copied from the current playlist, and addTracks then
								// receives the four parallel string arrays read from resources.
								final Playlist.PlaylistExpander builder = playlistExpander;
								builder.author = expandablePlaylist.author;
								builder.artwork = expandablePlaylist.artwork;
								builder.description = expandablePlaylist.description;
								builder.genre = expandablePlaylist.genre;
								expandedPlaylist = builder
										.addTracks(fileNames, trackNames,
												descriptions, trackTypes).build();
							}
						}
					}

					// Checked after building so a cancel sent during expansion overrides any built
					// playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the expanded broadcast, and currentPlaylist
						// is replaced before the optional save.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_PREFIX + ACTION_SUFFIX_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}

						if (saveExpandedPlaylist) {
							// The save runs in this same job, moving the status from EXPANDED to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						// A cancel that came before any expander was made is reported above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					// There is no current playlist to expand, so nothing is broadcast beyond a
					// bare error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
							  final int startId) {
		// This runs on the main thread before the intent is queued, so it can reach a job already
		// running on the worker thread.
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// The cancel intent is still passed to super and queued, but onHandleIntent has no
			// branch for ACTION_CANCEL, so it does nothing there.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
