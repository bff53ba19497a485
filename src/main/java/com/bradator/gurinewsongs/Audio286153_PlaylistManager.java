/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. ACTION_CANCEL is handled at once in
 * onStartCommand, which sets the volatile cancelled flag and cancels the live loader or expander.
 * Every step records a PlaylistStatus both in a field and in private SharedPreferences, and the
 * static helpers read it from there from any context. The static currentPlaylist is shared state:
 * load and expand replace it with their result, while expand and save use it as input, so those
 * need a playlist already loaded or set.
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

public class Audio286153_PlaylistManager extends IntentService {
	
	/**
	 * Prefix of every action and broadcast name below, returned by actionPrefix().
	 */
	private static final String ACTION_PREFIX = "com.bradator.gurinewsongs.Audio286153.PlaylistManager.";
	/**
	 * Private preferences file that holds the last status under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.bradator.gurinewsongs.Audio286153.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Age limit for a load; 0 or less turns the age check off in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bradator.gurinewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Has no effect when EXTRA_FILENAME is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradator.gurinewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.bradator.gurinewsongs.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.bradator.gurinewsongs.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Static, so it outlives each service instance; setCurrentPlaylist lets callers set it without
	 * a load.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class clears it once set.
	 */
	private volatile boolean cancelled;
	/**
	 * Most recent expander and loader, kept so that a cancel or onDestroy can reach the one in
	 * progress.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Mirrors the value setStatus last stored; broadcastError and the NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio286153_PlaylistManager() {
		super("Audio286153_PlaylistManager");
	}
	
	/**
	 * Max age 0 skips the staleness check, so a file of any age is read.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio286153_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Opens the file first to learn its timestamp, and reads it only if it is fresh enough.
	 * Returns null when the file is stale, missing or unreadable, each with its own status. A
	 * cancelled or failed open also returns null but leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			PlaylistStatus failure;
			try {
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					if (maxAgeInMilliseconds > 0) {
						// Example: a max age of 86400000 and a file stamped two days ago give an
						// age of 172800000, so the load sets STALE and returns null. A negative
						// age, from a timestamp in the future, also counts as stale.
						long ageInMilliseconds = now - playlistLoader.timestampMillis;
						if (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				failure = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failure);
		}
		return playlist;
	}

	/**
	 * Reads the stored value rather than a service field, so it works with no running instance;
	 * returns UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String actionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * plus an error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the stored status is in place before any broadcast that
	 * follows, and the static readers see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name is always sent; the filename and playlist id are added only when non-null,
	 * so receivers must treat them as optional.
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
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like the helpers below, this reflects the last status any instance stored, even after that
	 * instance has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because the handlers' sendBroadcast calls depend on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running. A pending or running load is only marked CANCEL,
		// while a pending or running expander is cancelled directly.
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (playlistExpander != null && 
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time in arrival order; an ACTION_CANCEL
	 * intent also arrives here but matches no branch.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Stored first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					// A cancel from any source turns even a successful load into
					// CANCELLED_LOADING, with no LOADED broadcast.
					if (!cancelled && 
						(playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
							// still LOADING when the open failed without an exception.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// A local copy keeps one source for the whole expand, even if currentPlaylist is
				// replaced meanwhile.
				Playlist source = currentPlaylist;
				
				if (source != null) {
					String sourcePlaylistId = source.id;
					// Missing ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must pass all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string turns saving off; a null filename leaves the flag set,
					// and savePlaylist then records ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							// Copies the source's id, name and metadata; the tracks come from the
							// four parallel resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.title = source.title;
								playlistExpander.author = source.author;
								playlistExpander.description = source.description;
								playlistExpander.version = source.version;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					} 
					
					// Checked even when a playlist was built, so a cancel during the build reports
					// CANCELLED_EXPANDING instead of EXPANDED.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first; then currentPlaylist is replaced and
							// PLAYLIST_EXPANDED is sent, and only after that does the optional
							// save run.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else if (!cancelled) {
							// A cancel that came before any expander was made is reported above.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					// With no source playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist stores SAVING again itself; a null currentPlaylist makes it fail
				// with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// Handled here on the main thread, before queueing, so a cancel takes effect while a
			// long job is still inside onHandleIntent instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which also cancels a loader or expander that is
				// still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
