/*
 * Shows one playlist of audio tracks with player controls and keeps it in step with a bound
 * AudioService and AudioCacheService. The playlist is either built directly from resource arrays
 * or requested from Audio286168_PlaylistManager by load, expand and save intents, whose answers
 * come back as local broadcasts that PlaylistManagerReceiver routes into onLoadPlaylist or
 * onPlaylistExpanded. onStart binds both services and registers three local receivers, and onStop
 * undoes all of it. playerConnection settles which Playlist object the activity and the service
 * share before running any pending autoplay. Row context menus set ringtones through a
 * write-settings step and a storage-permission step, manage cached downloads, and fetch track info
 * into managed dialogs, while shuffle and repeat modes persist in SharedPreferences.
 */
package com.bradator.gurinewsongs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and serves PlaylistAdapter as both
 * row click listener and context menu listener, so every row action ends up in onItemClick,
 * buildContextMenuItems or onContextItemSelected.
 */
public class Audio286168 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Set in onCreate. onStart and onStop use it to register and unregister the three local
	 * receivers, so it must be assigned before the first onStart.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
	
	private static boolean enabled = true;
	
	/**
	 * Both are set in onCreate. Several paths, including onClick, updatePlaybackUi and playTrack,
	 * call recyclerView.getAdapter() without a null check, so they rely on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private Audio286168.AudioServiceReceiver audioServiceReceiver;
	/**
	 * Taken from the binder in onServiceConnected and nulled only in onDestroy;
	 * onServiceDisconnected clears serviceBound but leaves this reference. It is null until the
	 * first connection, which is why nearly every use checks it.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding goes true when bindService is called and stays true after connecting, while
	 * serviceBound goes true in onServiceConnected. onStop clears both, and onStart binds only
	 * when both are false.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;

	/**
	 * Created each time the cache service connects and cancelled in onStop, so at most one sync is
	 * referenced at a time.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Assigned on cache connection and not cleared on disconnect. Callers check it for null to
	 * choose between a direct call and an intent to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	/**
	 * Set on connect and cleared on disconnect or in onStop; onStart binds the cache service only
	 * while it is false.
	 */
	private boolean cacheBound;
	private CacheUpdater cacheUpdater;
	
	private Audio286168.SetRingtoneReceiver ringtoneReceiver;

	private Audio286168.PlaylistManagerReceiver playlistReceiver;
	private boolean retainingInstance;
	/**
	 * Keys in the activity's own getPreferences store. saveListPosition writes all three, and
	 * refreshList reads the list index back as the row to scroll to.
	 */
	private static final String PARAM_LIST_INDEX = "listIndex";
	private static final String PARAM_CURRENT_TRACK_INDEX = "currentTrack";
	private static final String PARAM_PLAYER_STATE = "playerState";
	/**
	 * Keys in the PREFS_FILE store that hold enum names. getShuffleMode and getRepeatMode read
	 * them back with valueOf, so only names written by name() may be stored there.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_FILE = "com.bradator.gurinewsongs.AudioActivity";
	/**
	 * Actions that AudioServiceReceiver listens for. They arrive through LocalBroadcastManager, so
	 * only senders in this process reach the receiver.
	 */
	static final String BROADCAST_POSITION_CHANGED = "com.bradator.gurinewsongs.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.bradator.gurinewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_PLAY_STATE_CHANGED = "com.bradator.gurinewsongs.broadcast.STATE_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.bradator.gurinewsongs.broadcast.TRACK_CHANGED";
	static final String BROADCAST_SERVICE_ERROR = "com.bradator.gurinewsongs.broadcast.ERROR";
	/**
	 * Actions from SetRingtoneService that SetRingtoneReceiver is registered for in onStart.
	 */
	private static final String BROADCAST_SET_STARTED = "com.bradator.gurinewsongs.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_SET_ERROR = "com.bradator.gurinewsongs.SetRingtoneService.ERROR";
	
	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Replaced in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Toggles the current-time label while playback is paused.
	private RepeatingTask blinkTicker = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until setCurrentTimeText has looked up the label, so ticks before that
			// leave no trace.
			if (currentTimeView != null) {
				// With the initial false value, the first tick hides the label, the next one shows
				// it again, and so on.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Found in onCreate, or again by updatePlayButtons while still null; only updatePlayButtons
	 * changes their visibility.
	 */
	private ImageButton playButton, pauseButton;
	/**
	 * Holds the visibility that the next blink tick will apply, not the current one.
	 */
	private boolean blinkVisible = false;
	/**
	 * Cached by setCurrentTimeText and setTotalTimeText on first use. Unlike seekBar and
	 * trackTitleView, they are not nulled in onStop.
	 */
	private TextView currentTimeView, totalTimeView;
	/**
	 * Looked up again on every updatePlaybackUi call and nulled in onStop; positionUpdater and the
	 * position broadcast skip their seek work while it is null.
	 */
	private SeekBar seekBar;
	/**
	 * Nulled by playTrack and onStop so the next setTrackTitle finds the view again;
	 * updatePlaybackUi also treats null as a reason to refresh the title.
	 */
	private TextView trackTitleView;
	/**
	 * Decides in onCreate whether the playlist goes through the manager or is built directly. It
	 * is saved across restores and also gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or onServiceConnected starts track 0 once, whichever first finds both
	 * a playlist and a service.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Feature switches. The first four gate their context menu rows and the matching actions;
	 * shareMenuEnabled keeps or removes the toolbar share item.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;
	/**
	 * -1 until onCreate asks AppInfo for the app name resource. The id is the fallback when share
	 * text has to be built from the app name.
	 */
	int fallbackNameId = -1;
	/**
	 * The activity's list. After the player connects it may become the service's own instance, and
	 * then changes made through either reference act on the same object.
	 */
	private Playlist playlist;
	/**
	 * Dialog changes from task callbacks and from the asset IOException path are posted here.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row from the start intent's AutoPlayTrack extra, read only on a fresh start; -1 means none.
	 * refreshList or onServiceConnected plays it once, whichever first has both a playlist and a
	 * service, and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * -1 means no pending request. When set, this holds a menu group id, 1 to 3.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Row that pendingRequestCode applies to, or -1. The two are set together and cleared together
	 * on every exit from the permission flow.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for an expandable playlist.
	 */
	private boolean refreshNeeded;
	/**
	 * True while a refresh spinner was asked for before refreshMenuItem existed;
	 * onCreateOptionsMenu starts it then. Saved across restores.
	 */
	private boolean refreshAnimating;
	/**
	 * Null until the options menu is created, and stays null for a non-expandable playlist.
	 */
	private MenuItem refreshMenuItem;
	private int toolbarColor;
	/**
	 * One Toast is kept, so each message reuses it through setText instead of creating a new one.
	 */
	private Toast toast = null;
	/**
	 * Tints used by applyColorTheme, updateShuffleIcon and updateRepeatIcon; inactiveColor marks
	 * shuffle and repeat when they are off. Both hold the same value until applyColorTheme runs.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Last text given to setTrackTitle, kept even while the view is gone. Comparisons with the
	 * no_track string decide whether a title may be replaced, and it is saved across restores.
	 */
	private String statusText;

	/**
	 * Contents of the track info dialog. setTrackInfo or the metadata listener fills them,
	 * onPrepareDialog shows them, and onSaveInstanceState keeps them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from the moment the info dialog is shown until OK or cancel. onSaveInstanceState saves
	 * it, and onCreate uses it to ask for a load with maximum age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState and
	 * reapplied by onPrepareDialog, and each new dialog starts at 0.
	 */
	int trackInfoScrollY;
	/**
	 * Root view of the last inflated info dialog; null before the first DIALOG_ID_TRACK_INFO is
	 * created.
	 */
	private View trackInfoView;
	/**
	 * Fetch behind the waiting dialog. While it is non-null, cancelling that dialog or onDestroy
	 * cancels it; completion, failure or cancel set it back to null.
	 */
	MetadataTask metadataTask;
	/**
	 * Track whose info is being fetched. It is parcelled into saved state, so a recreated activity
	 * starts the fetch again when the waiting dialog is shown once more.
	 */
	AudioItem pendingTrackItem;
	/**
	 * URI that isNewHtml compares against; a live stream with this URI gets empty stats without a
	 * network fetch. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	
	/**
	 * False for a null or empty URI, or while the cache service is not bound.
	 */
	private boolean isCachedFile(String uri) {
		if (cacheService != null && uri != null && uri.length() > 0) {
			// getFilePath maps the key to a path in the cache, and only the file's existence on
			// disk decides the result. CacheSyncTask passes a cache item's fileName here.
			String filePath = cacheService.getFilePath(uri);
			File file = new File(filePath);
			return file.exists();
		} else {
			return false;
		}
	}
	
	/**
	 * A swatch colour of -1 means none, and the toolbar theme's active colour is used instead.
	 * Without a toolbar theme, activeColor keeps its previous value.
	 */
	private void applyColorTheme(final int themeSwatchColor) {
		if (themeSwatchColor == -1) {
			// 0 means the theme has no toolbar_theme attribute, so there is no themed context to
			// read a colour from.
			final int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				final int toolbarActiveColor = ThemeAttributes.getActiveColor(ThemeAttributes.getThemedContext(this, toolbarThemeResId));
				activeColor = toolbarActiveColor;
			}
		} else {
			activeColor = themeSwatchColor;
		}
		// The inactive colour starts equal to the active one and is replaced when a toolbar theme
		// is present. Only shuffle and repeat use it.
		inactiveColor = activeColor;
		// Looked up a second time because the first lookup only happens for a -1 swatch.
		final int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, toolbarThemeResId), activeColor);
		}
		// Each control is optional because the controls stub may fail to inflate. SRC_IN keeps
		// each icon's shape from its own alpha and paints it entirely in the tint colour.
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}
	
	/**
	 * The position goes into each item id so onContextItemSelected can find the row. The ringtone
	 * entry also needs telephony.
	 */
	private void buildContextMenuItems(final ContextMenu menu, final int position) {
		// An invalid position or a missing playlist adds nothing, which leaves the menu empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				// Track info needs the item itself, so it is offered only when the row has one;
				// otherwise a generic header is used.
				menu.setHeaderTitle(trackItem.title);
				menu.add(CONTEXT_MENU_ITEM_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// hasTelephony keeps the ringtone row off devices that report no phone type.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_ITEM_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_ITEM_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ITEM_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_ITEM_GROUP_TRACK_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			// The cache and player rows; the cache ones only for tracks that can be downloaded.
			final boolean downloadable = trackItem != null && trackItem.isDownloadable();
			// Cache-and-play, download and cancel are offered only for downloadable items;
			// onContextItemSelected checks again and also rules out live streams.
			if (downloadable) {
				menu.add(CONTEXT_MENU_ITEM_GROUP_CACHE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cache_and_play);
				menu.add(CONTEXT_MENU_ITEM_GROUP_CACHE_ENQUEUE, position, Menu.NONE, R.string.audio_context_menu_download);
				menu.add(CONTEXT_MENU_ITEM_GROUP_CACHE_CANCEL, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
			}
			// Play, play next, pause, stop and purge appear for every valid row; pause and stop
			// act only when the row is the current one in the playing list.
			menu.add(CONTEXT_MENU_ITEM_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
			menu.add(CONTEXT_MENU_ITEM_GROUP_STREAM, position, Menu.NONE, R.string.audio_context_menu_play_next);
			menu.add(CONTEXT_MENU_ITEM_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
			menu.add(CONTEXT_MENU_ITEM_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
			menu.add(CONTEXT_MENU_ITEM_GROUP_RESET, position, Menu.NONE, R.string.audio_context_menu_purge_cache);
			if (downloadable) {
				menu.add(CONTEXT_MENU_ITEM_GROUP_CACHE_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Runs the storage-permission step for a ringtone, notification or alarm sound. The menu group
	 * id (1, 2 or 3) is reused as the permission request code, so onRequestPermissionsResult can
	 * tell which sound type was asked for. The pending fields hold the request until a result
	 * arrives.
	 */
	private void requestAndSetRingtone(final int type, final int trackIndex) {
		// These pending fields are cleared on every way out except the positive dialog button and
		// the direct request below. In those two cases they must survive until
		// onRequestPermissionsResult reads them.
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		// Anything other than PERMISSION_GRANTED takes the request path, with or without an
		// explanation first.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
			// True when the user has denied the permission before without choosing not to be asked
			// again; a confirm dialog then explains the request first.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								final String[] permissions = { "android.permission.WRITE_EXTERNAL_STORAGE" };
								// Uses the field's current value as the request code.
								// onRequestPermissionsResult maps it back to the sound type and
								// reads pendingTrackIndex for the row.
								ActivityCompat.requestPermissions(Audio286168.this, permissions, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				// Back or an outside touch dismisses without a button, so this clears the pending
				// request the same way as the negative button.
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				final String[] permissions = { "android.permission.WRITE_EXTERNAL_STORAGE" };
				// No explanation is needed, so the system dialog is requested at once with the
				// menu group id as the request code.
				ActivityCompat.requestPermissions(this, permissions, type);
			}
		} else {
			// Permission is already held, so this acts at once. It switches on pendingRequestCode,
			// which the line above just set to type.
			switch (pendingRequestCode) {
				case CONTEXT_MENU_ITEM_GROUP_RINGTONE: {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case CONTEXT_MENU_ITEM_GROUP_NOTIFICATION: {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case CONTEXT_MENU_ITEM_GROUP_ALARM: {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// Cleared right after acting, since no callback will follow on this path.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Hands a freshly loaded playlist to the player service without losing its place. If the
	 * service holds a different playlist, it is left alone. If it holds an equal playlist as a
	 * separate object, its current track is carried over into the loaded copy before the swap.
	 */
	private void mergeLoadedPlaylist(final Playlist loadedPlaylist) {
		// With no bound service nothing is handed over here; onServiceConnected later decides
		// which list the service uses.
		if (audioService != null && loadedPlaylist != null) {
			// Both callers assign the loaded list to the playlist field just before calling, so
			// playlist and loadedPlaylist are the same object in the matches check below.
			final Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service already holds this very object, there is no index to copy. Only
				// the playback state and the hand-over below apply.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// Example: the service list's index is 4, but the service is playing the item
					// that sits at 2 in the loaded list. areSame fails, the search finds 2, and 2
					// becomes the loaded list's current index.
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The service's list index can point at a different item from the one actually
					// playing. In that case the loaded list is searched for the playing item,
					// first by item equality, then by URI. A miss leaves -1, and no index is set.
					if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedPlaylist.indexOfItem(currentItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// isValidIndex rejects the -1 left by a failed search, so the loaded list then
					// keeps its own current index.
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the state onto the loaded list so that saving it or drawing rows shows
				// the service's real state.
				loadedPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service has no playlist yet; the loaded one is then given to
			// it as is. startPosition is reset to 0 on every hand-over.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Reads the stored order; SEQUENTIAL is the default when nothing was stored.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder mode = null;
		final SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			// The stored value is the enum's name(), and the default is passed as a name too, so
			// nothing stored yields SEQUENTIAL.
			mode = Playlist.PlaylistOrder.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name()));
		}
		// valueOf never returns null and throws on an unknown stored name. These fallbacks apply
		// only when no preferences object is returned.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.order;
			} else if (audioService != null) {
				mode = audioService.getPlaylistOrder();
			} else {
				mode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Binds the playlist to the adapter, restores the saved scroll row, and plays a requested
	 * track once the service is known.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once, and later calls only swap the playlist into it. The
		// activity is passed for three parameters, as it implements both PlaylistAdapter listener
		// interfaces.
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio286168);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// List position lives in the activity's own preferences (getPreferences), not in
		// PREFS_FILE.
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt(PARAM_LIST_INDEX, 0);
			if (layoutManager != null) {
				// Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// Consumed here when the service is already bound at the time the list arrives;
			// otherwise onServiceConnected consumes it.
			if (autoPlayTrack >= 0) {
				boolean sameAs = false;
				sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts the requested track only when the service is stopped, or paused on
				// another playlist. A track already playing is never restarted.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameAs)) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when the service's state blocked playback, so the request never
				// fires later.
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean sameAs = false;
				sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameAs)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Same rules as getShuffleMode; the stored default is OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences sharedPreferences = getAudioPrefs();
		if (sharedPreferences != null) {
			mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * ONE_TRACK and ALL_TRACKS are tinted activeColor and OFF is tinted inactiveColor. The default
	 * branch returns early with its own tint.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// Starts as the inactive tint; only the two repeating modes switch it to activeColor.
			int colorFilter = inactiveColor;
			switch (repeatMode) {
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = activeColor;
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The setColorFilter after the switch replaces this colorPrimary filter, so
					// the icon ends up tinted activeColor like ONE_TRACK.
					final int colorPrimary = ThemeAttributes.getColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(colorPrimary);
					colorFilter = activeColor;
					break;
				}
				case OFF: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = inactiveColor;
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Settings.System.canWrite exists only from API 23; below that, writing settings is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Saves the first fully visible row, plus the playback state and current index. commit writes
	 * it synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// Uses the first fully visible row rather than a partly visible one, so a restore
			// scrolls to a row that was wholly on screen.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PARAM_LIST_INDEX, listIndex);
					if (playlist != null) {
						// The playback state is stored by enum name next to the current index.
						editor.putString(PARAM_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PARAM_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the json playlist. Results come back as PlaylistManagerReceiver
	 * broadcasts.
	 */
	private void loadPlaylist(final long maxLoadTimeMs) {
		// An explicit component intent with this activity's own action. The file name matches the
		// one savePlaylist and expandPlaylist use, so loads read what they wrote.
		final Intent loadPlaylistIntent = new Intent("com.bradator.gurinewsongs.Audio286168.PlaylistManager.action.LOAD", null, this, Audio286168_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME", "Audio286168_playlist.json");
		// onCreate passes 0 while track info is showing and a day otherwise; onRestart always
		// passes a day.
		loadPlaylistIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadTimeMs);
		startService(loadPlaylistIntent);
	}

	private boolean isPlayingPlaylist() {
		boolean result = false;
		// False when either the service or the list is missing. Most UI updates and every service
		// broadcast are gated on this result.
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Controls send intents to the player service. Prev and next fall back to moving the list's
	 * own cursor when the service is not playing this list.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			// Without a bound service the button does nothing, and no bind is attempted from here.
			if (audioService == null) {
				return;
			}
			// Play always hands the activity's playlist to the service first. It then starts at
			// the list's current index, or at 0 without a list.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			final String playAction = audioService.getPlayAction();
			final Intent playIntent = new Intent(playAction, null, this, audioService.getClass());
			// The list's current index chooses the track. With no list, index 0 is sent, and the
			// service was just given a null playlist.
			playIntent.putExtra("com.bradator.gurinewsongs.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
			playIntent.putExtra("com.bradator.gurinewsongs.extra.PLAYER_TYPE", 0);
			startService(playIntent);
			getEventName();
			getActivityTitleForAnalytics();
			return;
		}
		// Pause and stop are sent whatever list the service is playing; only prev and next check
		// isPlayingPlaylist.
		if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}
			final String pauseAction = audioService.getPauseAction();
			final Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());
			startService(pauseIntent);
			return;
		}
		if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}
			final String stopAction = audioService.getStopAction();
			final Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
			startService(stopIntent);
			return;
		}
		if (id == R.id.prev) {
			// The service moves tracks only when it plays this list. Otherwise only the
			// highlighted row moves and nothing starts playing.
			if (isPlayingPlaylist()) {
				final String prevAction = audioService.getPreviousAction();
				final Intent prevIntent = new Intent(prevAction, null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				// Moves the list's cursor only; notifyDataSetChanged redraws so the highlighted
				// row follows.
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				final String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				final String nextAction = audioService.getNextAction();
				final Intent nextIntent = new Intent(nextAction, null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.TrackAdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				final String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (id == R.id.indicator_shuffle) {
			// Any order other than SEQUENTIAL switches back to SEQUENTIAL.
			if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
				final String message = getString(R.string.audio_shuffle_is_on);
				// SHUFFLE is applied to the activity list at once and stored, and the toast
				// reports it.
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, message);
			} else {
				final String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, message);
			}
			return;
		}
		if (id == R.id.indicator_repeat) {
			final Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
			switch (mode) {
				case OFF: {
					final String message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				}
				case ONE_TRACK: {
					final String message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				}
				case ALL_TRACKS: {
					final String message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
				}
				default: {
					break;
				}
			}
			return;
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		// playTrack sets the list's current index first, so the tapped row is highlighted even
		// when no service is bound yet.
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onItemContextMenu(final ContextMenu menu, final int position) {
		// The adapter reports a long-pressed row here, and each menu item built for it carries
		// that row as its item id.
		buildContextMenuItems(menu, position);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio286168_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return Audio286168.parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Handles PLAYLIST_LOADED: applies the stored shuffle and repeat modes, gives the list to the
	 * service, redraws, and saves it again.
	 */
	private void onLoadPlaylist(final Context context, final Intent intent) {
		// Computed before playlist is replaced, because afterwards the comparison would use the
		// new list. A service with no playlist counts as the same.
		boolean playerPlaylistIsSame = false;
		if (audioService != null) {
			final Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist == null || playerPlaylist.isSamePlaylist(playlist)) {
				playerPlaylistIsSame = true;
			}
		}
		// The stored modes are read before the new list is taken, and then they override whatever
		// modes the loaded file held.
		final Playlist.RepeatMode repeatMode = getRepeatMode();
		final Playlist.PlaylistOrder playlistOrder = getShuffleMode();
		// The manager hands the list over through a static getter rather than through the
		// broadcast intent; a null result leaves everything as it was.
		final Playlist p = Audio286168_PlaylistManager.getPlaylist();
		if (p != null) {
			playlist = p;
			playlist.repeatMode = repeatMode;
			playlist.order = playlistOrder;
			// mergeLoadedPlaylist copies the service's current track and state into the new list
			// before the UI draws it.
			mergeLoadedPlaylist(playlist);
			Audio286168.this.refreshList();
			Audio286168.this.updateShuffleIcon(getShuffleMode());
			Audio286168.this.updateRepeatIcon(getRepeatMode());
			// Saving right after loading writes the list back with the stored modes and the
			// service's state applied.
			savePlaylist();
			// playerPlaylistIsSame can only be true with a bound service, so audioService is
			// non-null here.
			if (playerPlaylistIsSame) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
			}
			Audio286168.this.updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist()) {
				final AudioService.PlaybackState playbackState = audioService.getState();
				// A list that loads while the service is paused on it starts the blinking time
				// label again.
				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinkTicker != null) {
						blinkTicker.start();
					}
				}
			}
		}
	}
	
	/**
	 * With no saved playlist, it is rebuilt by expanding from resources.
	 */
	private void onPlaylistNotLoaded(final Context context, final Intent intent) {
		// expandPlaylist also starts the refresh spinner.
		expandPlaylist();
	}
	
	/**
	 * Like onLoadPlaylist but without saving; the expand intent asks the manager to save. It also
	 * ends the refresh spinner.
	 */
	private void onPlaylistExpanded(final Context context, final Intent intent) {
		boolean playerPlaylistIsSame = false;
		if (audioService != null) {
			final Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist == null || playerPlaylist.isSamePlaylist(playlist)) {
				playerPlaylistIsSame = true;
			}
		}
		final Playlist.RepeatMode repeatMode = getRepeatMode();
		final Playlist.PlaylistOrder playlistOrder = getShuffleMode();
		// Unlike onLoadPlaylist, this path neither calls updatePlaybackUi nor restarts the blink.
		final Playlist p = Audio286168_PlaylistManager.getPlaylist();
		if (p != null) {
			playlist = p;
			playlist.repeatMode = repeatMode;
			playlist.order = playlistOrder;
			mergeLoadedPlaylist(playlist);
			Audio286168.this.refreshList();
			Audio286168.this.updateShuffleIcon(getShuffleMode());
			Audio286168.this.updateRepeatIcon(getRepeatMode());
			if (playerPlaylistIsSame) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
			}
		}
		// Runs even when the manager had no playlist, so a failed expand still ends the spinner.
		stopRefreshAnimation();
	}

	/**
	 * The item id carries the playlist position and the group id carries the action, as set up in
	 * buildContextMenuItems. An item id of -1 is passed straight to super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Items built by buildContextMenuItems use the row position as their item id.
		final int position = item.getItemId();
		if (position != -1) {
			final int menuItemGroup = item.getGroupId();
			// Group 6 (track info) is handled in the else branch. It shows the waiting dialog,
			// whose onPrepareDialog starts the metadata fetch.
			if (menuItemGroup != CONTEXT_MENU_ITEM_TRACK_INFO) {
				boolean trackAction = false;
				switch (menuItemGroup) {
					case CONTEXT_MENU_ITEM_GROUP_RINGTONE: {
						// A disabled feature breaks out of the switch, and the method still
						// returns true at the end, so the item is consumed without any action.
						if (ringtoneEnabled) {
							// Write-settings permission comes first; the storage permission step
							// follows either here or after returning from the settings screen.
							if (canWriteSettings()) {
								requestAndSetRingtone(CONTEXT_MENU_ITEM_GROUP_RINGTONE, position);
							} else {
								requestSettingsPermission(CONTEXT_MENU_ITEM_GROUP_RINGTONE, position);
							}
							return true;
						}
						break;
					}
					case CONTEXT_MENU_ITEM_GROUP_NOTIFICATION: {
						if (notificationEnabled) {
							if (canWriteSettings()) {
								requestAndSetRingtone(CONTEXT_MENU_ITEM_GROUP_NOTIFICATION, position);
							} else {
								requestSettingsPermission(CONTEXT_MENU_ITEM_GROUP_NOTIFICATION, position);
							}
							return true;
						}
						break;
					}
					case CONTEXT_MENU_ITEM_GROUP_ALARM: {
						if (alarmEnabled) {
							if (canWriteSettings()) {
								requestAndSetRingtone(CONTEXT_MENU_ITEM_GROUP_ALARM, position);
							} else {
								requestSettingsPermission(CONTEXT_MENU_ITEM_GROUP_ALARM, position);
							}
							return true;
						}
						break;
					}
					case CONTEXT_MENU_ITEM_GROUP_TRACK_SHARE: {
						if (shareEnabled) {
							Intent shareIntent = null;
							if (playlist != null) {
								final AudioItem trackItem = playlist.getItem(position);
								if (trackItem != null) {
									// buildListeningText already wraps the text in listening_to;
									// the app-name fallback below applies only when that result is
									// empty.
									String message = buildListeningText(trackItem);
									if (message.length() == 0) {
										final String appName = AppInfo.getAppName(this, fallbackNameId);
										message = getString(R.string.listening_to, appName);
									}
									// An implicit ACTION_SEND with plain text, so any app that
									// accepts shared text can handle it.
									shareIntent = new Intent("android.intent.action.SEND");
									shareIntent.setType("text/plain");
									shareIntent.putExtra("android.intent.extra.TEXT", message);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null) {
								startActivity(shareIntent);
								return true;
							}
						}
						break;
					}
					case CONTEXT_MENU_ITEM_GROUP_CACHE_DOWNLOAD: {
						// Any failed precondition breaks out of the switch, and the item is still
						// consumed by the return true at the end.
						if (playlist == null) {
							break;
						}
						final AudioItem audioItem = playlist.getItem(position);
						// Live streams and non-downloadable items are never cached.
						if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
							break;
						}
						// PendingIntent.getService with flags 0 returns an existing PendingIntent,
						// old extras included, when an equal intent and request code are already
						// registered. The request code taken from IdGenerator keeps this
						// download's autoplay intent apart from others.
						final int requestCode = IdGenerator.next();
						final Playlist reloadedPlaylist = playlist;
						final String notificationMessage = audioItem.title;
						final Intent autoPlayIntent = new Intent("com.bradator.gurinewsongs.audio.action.PLAY", null, this, AudioService.class);
						// The intent names the row, the playlist id and the manager's action
						// prefix, so whoever fires it can identify both the list and the track.
						autoPlayIntent.putExtra("com.bradator.gurinewsongs.extra.TRACK_INDEX", position);
						autoPlayIntent.putExtra("com.bradator.gurinewsongs.extra.PLAYER_TYPE", 0);
						if (reloadedPlaylist != null) {
							autoPlayIntent.putExtra("com.bradator.gurinewsongs.extra.PLAYLIST_ID", reloadedPlaylist.id);
						}
						autoPlayIntent.putExtra("com.bradator.gurinewsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio286168_PlaylistManager.getActionPrefix());
						if (notificationMessage != null && !notificationMessage.isEmpty()) {
							autoPlayIntent.putExtra("com.bradator.gurinewsongs.extra.TITLE", notificationMessage);
						}
						// Built by the manager for the same json file that savePlaylist writes.
						final Intent loadPlaylistIntent = Audio286168_PlaylistManager.createLoadIntent(this, "Audio286168_playlist.json");
						// The reload intent travels inside the autoplay intent, so the receiver
						// can reload the saved playlist file before playing the given index.
						autoPlayIntent.putExtra("com.bradator.gurinewsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						final PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
						if (autoPlayPendingIntent != null) {
							// With the cache service bound, the download is started directly;
							// otherwise an intent carries the same URI and autoplay PendingIntent
							// to AudioCacheService.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
							} else {
								final Intent downloadIntent = new Intent("com.bradator.gurinewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.bradator.gurinewsongs.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.bradator.gurinewsongs.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.bradator.gurinewsongs.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
								startService(downloadIntent);
							}
							trackAction = true;
							break;
						}
						// Reached only when no PendingIntent could be made; the item is still
						// consumed.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					case CONTEXT_MENU_ITEM_GROUP_CACHE_ENQUEUE: {
						if (playlist == null) {
							break;
						}
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
							break;
						}
						// Queues the file without autoplay; the intent fallback sends AUTOPLAY
						// false to match.
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
						} else {
							final Intent downloadIntent = new Intent("com.bradator.gurinewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.bradator.gurinewsongs.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.bradator.gurinewsongs.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
					case CONTEXT_MENU_ITEM_GROUP_CACHE_CANCEL: {
						// Cancelling needs the bound service. There is no intent fallback, so with
						// no service the item is only consumed.
						if (playlist == null || cacheService == null) {
							break;
						}
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem == null) {
							break;
						}
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
					// Play and play next both start the row at once through playTrack.
					case CONTEXT_MENU_ITEM_GROUP_PLAY:
					case CONTEXT_MENU_ITEM_GROUP_STREAM: {
						playTrack(position);
						trackAction = true;
						break;
					}
					case CONTEXT_MENU_ITEM_GROUP_PAUSE: {
						if (audioService == null || playlist == null) {
							break;
						}
						final boolean playerPlaylistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
						// Acts only when the service plays this list and the row is the list's
						// current one; any other row is ignored.
						if (!playerPlaylistIsSame || !playlist.isCurrentTrack(position)) {
							break;
						}
						audioService.startPosition = 0;
						audioService.setResuming(false);
						final String pauseAction = audioService.getPauseAction();
						final Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
					case CONTEXT_MENU_ITEM_GROUP_STOP: {
						if (audioService == null || playlist == null) {
							break;
						}
						final boolean playerPlaylistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
						if (!playerPlaylistIsSame || !playlist.isCurrentTrack(position)) {
							break;
						}
						audioService.startPosition = 0;
						audioService.setResuming(false);
						final String stopAction = audioService.getStopAction();
						final Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
					case CONTEXT_MENU_ITEM_GROUP_RESET: {
						if (audioService == null || playlist == null) {
							break;
						}
						boolean dataChanged = false;
						boolean playerPlaylistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
						// Seeking to 0 happens only when the service is playing this list and the
						// row can play. The cached size is reset whenever the cache service is
						// bound, whether or not the list is playing.
						if (playerPlaylistIsSame && playlist.isCurrentTrack(position)) {
							audioService.startPosition = 0;
							audioService.setResuming(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getTrackUri(position), 0);
							}
							dataChanged = true;
						} else if (cacheService != null) {
							cacheService.setItemSize(playlist.getTrackUri(position), 0);
							dataChanged = true;
						}
						// The rows are redrawn so the reset size shows at once.
						if (dataChanged) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						return true;
					}
					case CONTEXT_MENU_ITEM_GROUP_CACHE_DELETE: {
						if (playlist == null) {
							break;
						}
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem == null) {
							break;
						}
						// Deletion goes through the bound service when there is one, and otherwise
						// through a DELETE intent to AudioCacheService with the same URI.
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							final Intent deleteIntent = new Intent("com.bradator.gurinewsongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.bradator.gurinewsongs.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						return true;
					}
					// Unknown groups are left to the base class.
					default: {
						return super.onContextItemSelected(item);
					}
				}
				if (trackAction) {
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (playlist != null) {
				final AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					trackItem.type.isLiveStream();
					// pendingTrackItem must be set before showDialog, because onPrepareDialog
					// reads it to choose which fetch to start.
					this.pendingTrackItem = trackItem;
					this.showDialog(DIALOG_ID_WAITING_FOR_TRACK_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Checks in order: mounted storage, a playlist, a valid item, not a live stream, and telephony
	 * for ringtones. The first failure shows a toast.
	 */
	private void setTrackAsSound(final int trackIndex, final int ringtoneType) {
		final String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			final String message = getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		// An out-of-range index leaves audioItem null and ends with the could-not-get toast.
		if (playlist.isValidIndex(trackIndex)) {
			audioItem = playlist.getItem(trackIndex);
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			final String soundTypeLabel = this.getSoundTypeLabel(ringtoneType);
			final String message = getString(R.string.unable_to_set_live_stream, soundTypeLabel);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The item, the playlist folder and the RingtoneManager type go to SetRingtoneService.
		final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		// The whole AudioItem travels as an extra; it is Parcelable, as its use with putParcelable
		// in onSaveInstanceState shows.
		serviceIntent.putExtra("com.bradator.gurinewsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
		// playlist.folder is the same folder string that onPrepareDialog joins with asset URIs.
		serviceIntent.putExtra("com.bradator.gurinewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.bradator.gurinewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(serviceIntent);
	}

	/**
	 * Request code 50 returns from the system write-settings screen opened by
	 * requestSettingsPermission. If the user granted it, the ringtone request is replayed, which
	 * may still ask for storage permission. Otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_CODE: {
				if (canWriteSettings()) {
					// Both pending values must still be set. A cancelled confirm dialog resets
					// them to -1, and then nothing is replayed.
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestAndSetRingtone(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		// Every result, code 50 included, still goes to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Sets up controls and the list, restores dialog and refresh state, then obtains the playlist.
	 * It either loads or expands it through the playlist manager, or builds it directly from
	 * resources when it cannot be expanded.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		boolean showingTrackInfo = false;
		super.onCreate(savedInstanceState);
		// Must be set before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio286168_activity_title);
		final ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
		if (playerControls != null) {
			playerControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout. onToolbarSwatchReady
			// looks that id up later.
			playerControls.setInflatedId(View.NO_ID);
			// inflate replaces the stub with the music_controls layout, which holds the buttons
			// looked up below.
			final View controlsView = playerControls.inflate();
			if (controlsView == null) {
				playerControls.setVisibility(View.GONE);
			}
		}
		// On a first create both fields are null, so these lookups fill them.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler; it is used below without a null check.
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip laying itself out again when only the adapter's
		// contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (fallbackNameId == -1) {
			fallbackNameId = AppInfo.getAppNameId(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;
			// lastBadHtml is restored so a stream already known to lack statistics is not fetched
			// again.
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			// A restored item means a fetch was in progress; when the waiting dialog is shown
			// again, onPrepareDialog starts the fetch once more.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A restored pending item counts as showing track info for the max-age choice below.
			// The field itself keeps the saved flag.
			if (pendingTrackItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			// The saved title is put back on the view at once; later service broadcasts may
			// replace it.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				Audio286168.this.setTrackTitle(statusText);
			}
			// These three restore the refresh state, and refreshAnimating takes effect once the
			// options menu exists.
			refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		final Intent startIntent = getIntent();
		// A recreated screen has played its AutoPlayTrack already.
		if (startIntent != null && savedInstanceState == null) {
			// -1 when the extra is absent, which means no autoplay.
			final int trackIndex = startIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			startIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
			this.autoPlayTrack = trackIndex;
		}
		this.pendingAutoPlay = false;
		// While the playlist manager is busy, no second load is started. The running one reports
		// through PlaylistManagerReceiver once onStart registers it.
		if (!Audio286168_PlaylistManager.isLoadingOrExpanding(this)) {
			// The track type and file arrays decide whether the manager must expand the list, and
			// the result also decides whether refresh is offered.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio286168_track_types, R.array.Audio286168_track_files);
			if (playlistExpandable) {
				// An expandable list gets the refresh menu item.
				refreshNeeded = true;
				// 86400000 ms is 24 hours; the value is passed as the MAX_AGE_MILLISECS extra.
				long maxAge = 86400000L;
				// With a track info dialog open or pending, the load is started with a maximum age
				// of 0 instead of a day.
				if (this.showingTrackInfo || showingTrackInfo) {
					maxAge = 0L;
				}
				// The outcome comes back as a broadcast to PlaylistManagerReceiver.
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays, so
				// the list can be filled right away.
				final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// Asset paths are resolved relative to this folder, and expandPlaylist uses the
				// same string.
				playlistBuilder.folder = "Audio286168/playlist_772088_679314_286168";
				final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio286168_track_files, R.array.Audio286168_track_titles, R.array.Audio286168_track_descriptions, R.array.Audio286168_track_types);
				resourceBuilder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
				resourceBuilder.order = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				// The class name is the playlist id, shared with expandPlaylist, so lists from
				// either path carry the same id.
				resourceBuilder.id = this.getClass().getName();
				playlist = resourceBuilder.build();
				// No service can be bound yet in onCreate, so refreshList only fills the adapter
				// and scroll position here; autoplay waits for onServiceConnected.
				refreshList();
			}
		} else {
			// After a restore these values came from the bundle. They are recomputed only on a
			// fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio286168_track_types, R.array.Audio286168_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Only an expand shows the spinner; a plain load in progress does not.
			if (Audio286168_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys then change the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			final int rotation = display.getRotation();
			displayRotation = rotation;
		}
		// Applied now with the toolbar theme's colours; onToolbarSwatchReady applies it again with
		// the swatch colour.
		applyColorTheme(-1);
	}

	/**
	 * The track info view is kept in trackInfoView, because onPrepareDialog and
	 * onSaveInstanceState look up its children later.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_ID_TRACK_INFO: {
				// Inflated without a parent because the AlertDialog supplies the container.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Activity keeps created dialogs by id, so this builder runs once per id until
				// removeDialog is called.
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						// Clearing the flag keeps the dialog from being treated as open when state
						// is saved.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			case DIALOG_ID_WAITING_FOR_TRACK_INFO: {
				// Indeterminate, because there is no progress to report while metadata is fetched.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling acts only while a fetch is running. removeDialog drops the cached
				// dialog, so the next showDialog builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_ID_WAITING_FOR_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing on, the item is pinned to the action bar with the share icon; otherwise it
		// is removed.
		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for an expandable playlist. A start that was deferred
		// before the menu existed takes effect here.
		if (refreshNeeded) {
			// The item is kept so startRefreshAnimation and stopRefreshAnimation can expand and
			// collapse its action view.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any metadata fetch, so its callback does not post dialogs after the activity is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		// Cleared so that later null checks treat the service as gone after destruction.
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// handled decides between returning true at once and asking the base class.
		boolean handled = false;
		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.refresh: {
				// The scroll row is saved before the list is rebuilt, so refreshList can scroll
				// back to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// This item always shows the no-current-track toast.
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			// The shuffle items leave handled false, so the base class is also asked and its
			// answer is returned.
			case R.id.shuffle_mode_off: {
				final Playlist.PlaylistOrder mode = Playlist.PlaylistOrder.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				final Playlist.PlaylistOrder mode = Playlist.PlaylistOrder.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}
			// Repeat items need a playlist; without one they also fall through to the base class.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				break;
			}
			// Share text comes from the service's now-playing text, with a remote item's URI
			// appended. Without a track it comes from the list's current item, and last from the
			// app name.
			case R.id.share: {
				String listeningText = "";
				// A prepared service supplies the text; an unprepared one falls back to the list's
				// current item.
				if (audioService != null && audioService.isPrepared()) {
					String playingText = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, new Object[] { playingText });
					}
					final AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = buildListeningText(playlist.getCurrentItem());
				}
				// With no prepared service and no current index the text is still empty here, so
				// the app name is used.
				if (listeningText.length() == 0) {
					final String appName = AppInfo.getAppName(this, fallbackNameId);
					listeningText = getString(R.string.listening_to, appName);
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", listeningText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				// Stop is sent only with a bound service, but the item counts as handled either
				// way.
				if (audioService != null) {
					final String stopAction = audioService.getStopAction();
					final Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		else {
			return true;
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause, so the next refreshList scrolls back to where the user left the
		// list.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Each field's heading, divider and text are shown only for a non-empty value and set
			// to GONE otherwise. The title falls back to track_has_no_title.
			case DIALOG_ID_TRACK_INFO: {
				// Both must hold; a dialog prepared after its info was dismissed, or before its
				// view was inflated, is left as it is.
				if (showingTrackInfo && trackInfoView != null) {
					final TextView titleLineView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleLineView != null) {
						String infoTitle = trackInfoTitle;
						if (infoTitle == null || infoTitle.length() <= 0) {
							infoTitle = getString(R.string.track_has_no_title);
						}
						titleLineView.setText(infoTitle);
					}
					// The same show-or-hide pattern repeats for artist, album, year, stream stats
					// and description. setTrackInfo blanks artist, album and year, so those rows
					// vanish for stream info.
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoArtist);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoAlbum);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoYear);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoShoutcast);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoDescription);
							infoTextView.setVisibility(View.VISIBLE);
							final ScrollView infoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (infoScrollView != null) {
								// Posted so the saved scroll offset is applied after the
								// description has been laid out.
								infoScrollView.post(new Runnable() {
									@Override
									public final void run() {
										infoScrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
					break;
				}
				break;
			}
			// onPrepareDialog runs on every showDialog call, so a fresh metadata fetch starts each
			// time the waiting dialog is shown. That includes re-showing it after a restore.
			case DIALOG_ID_WAITING_FOR_TRACK_INFO: {
				// A local copy, so the listener below keeps this item even after pendingTrackItem
				// is cleared.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					// Live streams take the stream-statistics path and never read tags.
					if (trackItem.type.isLiveStream()) {
						// A live stream whose URI equals lastBadHtml skips the network fetch and
						// shows empty stats. A null URI counts as not new.
						if (isNewHtml(trackItem.uri)) {
							pendingTrackItem = trackItem;
							// A stream whose statistics can't be had is remembered in lastBadHtml.
							final RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(new Audio286168TrackInfoListener(this, trackItem));
							metadataTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] { trackItem.uri });
						} else {
							// showTrackInfo posts the swap, so the waiting dialog prepared now is
							// removed right after.
							showTrackInfo(trackItem, StreamStats.empty());
						}
						break;
					}
					pendingTrackItem = trackItem;
					// Shared by the asset task and the remote task, so both finish the same way.
					final MetadataTask.Listener tagListener = new MetadataTask.Listener() {
						@Override
						public final void onMetadataRetrieved(final String title, final String artist,
								final String album, final String year) {
							// Clearing these first means a later cancel of the waiting dialog does
							// nothing.
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_ID_WAITING_FOR_TRACK_INFO);
							// The file's own title, else the playlist's.
							trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							// Tag results carry no stream statistics, so that row is hidden.
							trackInfoShoutcast = "";
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_ID_TRACK_INFO);
						}
					};
					// Asset tracks are read from the app's assets through a file descriptor; every
					// other track is fetched by URI.
					if (trackItem.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(tagListener);
						metadataTask = assetInfoTask;
						try {
							final String assetPath = trackItem.uri;
							// A dialog restored while the playlist still loads has no playlist yet.
							final String folder = playlist != null ? playlist.folder : null;
							String relativePath;
							// Asset URIs are relative to the playlist folder. For example, folder
							// "a" and URI "b.mp3" open "a/b.mp3"; an empty or null folder opens
							// "b.mp3" alone.
							if (folder != null && !"".equals(folder)) {
								relativePath = folder + "/" + assetPath;
							} else {
								relativePath = assetPath;
							}
							final AssetFileDescriptor afd = getAssets().openFd(relativePath);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// On failure the info dialog still opens, with only the playlist's
							// title and description.
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								// Posted so the waiting dialog finishes preparing before it is
								// removed and the info dialog is shown.
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_ID_WAITING_FOR_TRACK_INFO);
										setTrackInfo(trackItem, StreamStats.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_ID_TRACK_INFO);
									}
								});
							}
						}
					} else {
						final RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(tagListener);
						metadataTask = remoteMetadataTask;
						// The remote task gets the item's URI as its only argument.
						remoteMetadataTask.execute(new String[] { trackItem.uri });
					}
				} else if (handler != null) {
					// No track: the user is told that no track info could be had.
					handler.post(new Audio286168ToastRunnable(this));
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			final SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null) {
				// Checks the submenu entry that matches the stored shuffle mode each time the menu
				// opens.
				final MenuItem modeItem = submenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				// OFF is the default, so any other mode falls back to the off item.
				int modeItemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: {
						modeItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						modeItemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				final MenuItem repeatModeItem = repeatSubMenu.findItem(modeItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Completes a storage-permission request started by requestAndSetRingtone. The request code is
	 * the context menu group, which maps 1 to ringtone, 2 to notification and 3 to alarm.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_ITEM_GROUP_RINGTONE: {
				// grantResults can be empty when the request is interrupted, so the length check
				// comes before reading index 0. A denial does nothing except clear the pending
				// fields below.
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					// The row comes from pendingTrackIndex, since the permission result carries
					// only the request code.
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				break;
			}
			case CONTEXT_MENU_ITEM_GROUP_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				break;
			}
			case CONTEXT_MENU_ITEM_GROUP_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared on every path, including unrelated request codes handed to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Applies only to expandable playlists. EXPANDED re-expands, and SAVED reloads with a one-day
	 * maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onRestart();
			// Any other status leaves the list alone.
			final PlaylistStatus status = Audio286168_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retainingInstance is set here during a configuration change and set back to false in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves dialog and refresh state for onCreate. The scroll offset is saved only while the info
	 * dialog is visible.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a fetch in progress is saved; onCreate then treats the dialog as showing when it
		// chooses the load's maximum age.
		if (pendingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				final int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}
	
	/**
	 * Binds the player service and registers the three local receivers. All of this is undone in
	 * onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding stops a second bindService while a bind is still waiting for
		// onServiceConnected.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
			// creates the service when it is not running.
			final Intent startIntent = new Intent("com.bradator.gurinewsongs.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.bradator.gurinewsongs.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start while unbound, and each connection starts a
		// new CacheSyncTask.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field is null only while unregistered. onStop nulls it after
		// unregistering, so each start registers exactly once.
		if (audioServiceReceiver == null) {
			// One receiver takes all five service actions, and onReceive tells them apart by
			// action.
			final IntentFilter serviceFilter = new IntentFilter(Audio286168.BROADCAST_PLAY_STATE_CHANGED);
			serviceFilter.addAction(Audio286168.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			serviceFilter.addAction(Audio286168.BROADCAST_POSITION_CHANGED);
			serviceFilter.addAction(Audio286168.BROADCAST_TRACK_CHANGED);
			serviceFilter.addAction(Audio286168.BROADCAST_SERVICE_ERROR);
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio286168.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(Audio286168.BROADCAST_SET_STARTED);
			intentFilter.addAction(Audio286168.BROADCAST_SET_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio286168.SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			// Five manager actions are filtered; the receiver dispatches on the action string.
			final IntentFilter playlistFilter = new IntentFilter("com.bradator.gurinewsongs.Audio286168.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.bradator.gurinewsongs.Audio286168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.bradator.gurinewsongs.Audio286168.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.bradator.gurinewsongs.Audio286168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.bradator.gurinewsongs.Audio286168.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio286168.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Brings the controls up to date with whatever service reference is held;
		// onServiceConnected runs it again once bound.
		updatePlaybackUi();
	}
	
	/**
	 * Mirrors onStart: saves an expandable playlist unless a save is already running, stops cache
	 * syncing, unbinds and unregisters.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// A save is skipped while the manager is already saving or expanding; an expand started by
		// expandPlaylist saves by itself.
		if (playlistExpandable && !Audio286168_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling stops the row loop at its next isCancelled check and keeps onPostExecute from
		// redrawing.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds a connected service and a bind still waiting to connect. Both flags are cleared
		// together, so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulled so the next setTrackTitle or updatePlaybackUi looks the views up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		// The blink starts again when the service reconnects.
		stopBlinking();
	}
	
	/**
	 * A toolbar colour of -1 means none and leaves the controls' background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int themeSwatchColor) {
		final int color = toolbarSwatchColor;
		if (color != -1) {
			toolbarColor = toolbarSwatchColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// Theme colours are applied whether or not a toolbar colour was given.
		applyColorTheme(themeSwatchColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * On connect, the activity and the service settle on one playlist object. Then any pending
	 * autoplay runs, and the shuffle and repeat icons are refreshed.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder is this app's ServiceBinder, so the service object is reached directly
			// rather than through IPC.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// The UI is synced first, before the playlist hand-over below changes what the service
			// holds.
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist()) {
				final AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinkTicker != null) {
						blinkTicker.start();
					}
				}
			}
			// Needs both sides; with no playlist yet, onLoadPlaylist or onPlaylistExpanded does
			// the hand-over when the list arrives.
			if (playlist != null && audioService != null) {
				final Playlist playerPlaylist = audioService.getPlaylist();
				// A service playlist that is null or has no tracks counts as none, and the
				// activity's list is handed over without autoplay.
				if (playerPlaylist != null && playerPlaylist.size() != 0) {
					// When the service holds an equal playlist, its instance is adopted so the
					// rows show the service's current index and state.
					if (playlist.isSamePlaylist(playerPlaylist)) {
						final int listIndex = 0;
						// From here on the activity and the service share one Playlist object, so
						// a change of current index in the service shows in the rows.
						playlist = playerPlaylist;
						audioService.startPosition = listIndex;
						audioService.setResuming(false);
						// recyclerView is used without a null check; onCreate sets it before
						// onStart can bind.
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playerPlaylist);
						}
					}
				} else {
					// An empty or missing service list is replaced by the activity's list without
					// starting playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResuming(false);
				}
				// autoPlayTrack is consumed once; -1 means no track was requested by the start
				// intent.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// The icons are refreshed from the stored modes, which may differ from the service's
			// list.
			final Playlist.PlaylistOrder playlistOrder = getShuffleMode();
			Audio286168.this.updateShuffleIcon(playlistOrder);
			final Playlist.RepeatMode repeatMode = Audio286168.this.getRepeatMode();
			Audio286168.this.updateRepeatIcon(repeatMode);
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// Used at once without a null check, so the binder must hold a live service here.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// switchTo runs before loadAndMerge; the two calls take different cache files.
			cacheService.switchTo("audio_cache.dat");
			cacheService.loadAndMerge("Audio286168_cache.dat");
			// Bring the rows' cache states up to date
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio286168.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheUpdater = null;
		}
	};

	// Advances the seek bar and the current time once a second while playing.
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Position and progress share the unit of getDuration, which updatePlaybackUi
					// set as the bar's maximum.
					final int position = audioService.getCurrentPosition();
					// -1 means the position is unknown; the label shows 0:00 and ProgressBar
					// clamps -1 to 0.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reschedules itself only while playing, so pausing ends the one-second loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Reconciles cache flags and states with the playlist on a background thread. The activity
	 * field must be set before execute, and cancellation is checked on each row.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * A plain field holding the activity for the task's life; the cancel in onStop ends the
		 * row loops early.
		 */
		Audio286168 activity;
		
		@Override
		protected final Boolean doInBackground(final Object[] params) {
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked, and false is
			// returned.
			if (activity.playlist != null && activity.cacheService != null) {
				// Read once per run, so a setting change during a run applies only to the next
				// sync.
				final boolean keepDownloads = CacheSettings.isAllowed();
				final boolean manageDownloadQueue = CacheSettings.isAutoDownloadAllowed();
				if (activity.audioService != null) {
					// Whether the service plays this list decides whether rows can take a playback
					// state.
					final boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					// When another list is playing, AudioItem.empty() stands in for the current
					// item, so no row matches.
					if (isPlaying) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String uri = item.uri;
						final boolean isCurrent = item.isSameItem(currentItem);
						// Rows the cache does not track skip the flag and queue checks, but may
						// still get a playback state below.
						if (activity.cacheService.isTracked(uri)) {
							final CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A cached row stays flagged only while keepDownloads is on and its
							// file exists.
							if (cacheItem.cached) {
								if (!(keepDownloads && activity.isCachedFile(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Example: a DOWNLOADED row whose file exists while keepDownloads
								// is on gets flagged as cached; if the file is gone, it drops to
								// NONE.
								if (keepDownloads && activity.isCachedFile(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							final CacheItem.CacheState cacheState = cacheItem.state;
							// Queued rows are restarted only when auto-downloading is on, and
							// never for live or non-downloadable items.
							if (manageDownloadQueue && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
								// Example: a row left PLAYING after the service moved to another
								// row becomes STOPPED.
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						if (isPlaying && isCurrent) {
							// The current row's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else {
								// A current row that is neither playing nor paused keeps its
								// state.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// With no player service, only the flag and download checks run; no row gets a
					// playback state.
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String uri = item.uri;
						if (!activity.cacheService.isTracked(uri)) {
							continue;
						}
						final CacheItem cacheItem = activity.cacheService.getItem(uri);
						if (cacheItem.cached) {
							if (keepDownloads && activity.isCachedFile(cacheItem.fileName)) {
								continue;
							}
							activity.cacheService.setItemFlag(uri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (keepDownloads && activity.isCachedFile(cacheItem.fileName)) {
								activity.cacheService.setItemFlag(uri, true);
							} else {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
						}
						// changed is set for every tracked row that reached a flag or status
						// change.
						changed = true;
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(final Object result) {
			// onPostExecute runs on the main thread, so touching the adapter here is allowed.
			final Boolean changed = (Boolean)result;
			// The list is redrawn only for a finished, uncancelled run that changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Routes the manager's broadcasts to the activity's handlers. It is registered only between
	 * onStart and onStop, so results sent while stopped are not received.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.bradator.gurinewsongs.Audio286168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				onLoadPlaylist(context, intent);
			} else if ("com.bradator.gurinewsongs.Audio286168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				onPlaylistNotLoaded(context, intent);
			} else if ("com.bradator.gurinewsongs.Audio286168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				onPlaylistExpanded(context, intent);
			} else if (!"com.bradator.gurinewsongs.Audio286168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.bradator.gurinewsongs.Audio286168.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED is ignored. For ERROR, only ERROR_EXPANDING has an effect, which
				// is stopping the spinner. valueOf throws on a status name that is not a
				// PlaylistStatus.
				final String statusName = intent.getStringExtra("com.bradator.gurinewsongs.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Service broadcasts are local to the process. Every one is ignored unless the service is
	 * playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final boolean isPlayingPlaylist = Audio286168.this.isPlayingPlaylist();
			if (!isPlayingPlaylist) {
				return;
			}
			if (Audio286168.BROADCAST_PLAY_STATE_CHANGED.equals(action)) {
				// The extras are read only for a state change; the other actions carry their own
				// extras.
				final String playbackStateName = intent.getStringExtra("com.bradator.gurinewsongs.extra.STATE");
				intent.getIntExtra("com.bradator.gurinewsongs.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; valueOf throws on null or an
				// unknown name.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
				switch (playbackState) {
					// Preparing shows the pause button at once and rewinds the bar and the label
					// to zero.
					case Preparing: {
						if (Audio286168.this.audioService != null) {
							final String nowPlayingText = Audio286168.this.audioService.getNowPlayingText();
							Audio286168.this.setTrackTitle(nowPlayingText);
						}
						Audio286168.this.updatePlayButtons(true);
						Audio286168.this.stopBlinking();
						if (Audio286168.this.seekBar != null) {
							Audio286168.this.seekBar.setProgress(0);
						}
						Audio286168.this.setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						// resetSeekBar also looks the bar up again if onStop cleared it.
						Audio286168.this.resetSeekBar();
						Audio286168.this.updatePlayButtons(false);
						Audio286168.this.stopBlinking();
						// A stopped track blanks the title, unless it already reads no_track.
						if (Audio286168.this.statusText != null && !Audio286168.this.statusText.equals(Audio286168.this.getString(R.string.no_track))) {
							Audio286168.this.setTrackTitle("");
						}
						break;
					}
					case Playing: {
						// updatePlaybackUi restarts the one-second position loop while playing.
						Audio286168.this.updatePlaybackUi();
						Audio286168.this.updatePlayButtons(true);
						Audio286168.this.stopBlinking();
						break;
					}
					case Paused: {
						Audio286168.this.updatePlayButtons(false);
						if (blinkTicker != null) {
							blinkTicker.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				// Rows are redrawn after every state change so each row's indicator matches the
				// service.
				final RecyclerView.Adapter adapter = Audio286168.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (Audio286168.BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION reads as 0.
					final int progress = intent.getIntExtra("com.bradator.gurinewsongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if (Audio286168.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// Empty text becomes no_track. While stopped, a title other than no_track is
				// blanked instead.
				String nowPlayingText = intent.getStringExtra("com.bradator.gurinewsongs.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (Audio286168.this.audioService != null && Audio286168.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio286168.this.statusText != null && !Audio286168.this.statusText.equals(Audio286168.this.getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				Audio286168.this.setTrackTitle(nowPlayingText);
			} else if (!Audio286168.BROADCAST_TRACK_CHANGED.equals(action) && Audio286168.BROADCAST_SERVICE_ERROR.equals(action)) {
				// An error without a message leaves the title as it was.
				final String errorMessage = intent.getStringExtra("com.bradator.gurinewsongs.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio286168.this.setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio286168.BROADCAST_SET_STARTED.equals(action)) {
				Audio286168.BROADCAST_SET_ERROR.equals(action);
			}
		}
	}

	private boolean isNewHtml(final String uri) {
		boolean result = false;
		// Example: with lastBadHtml "u", isNewHtml("u") is false and isNewHtml("v") is true; with
		// lastBadHtml null, any non-null URI is new.
		if (uri != null && !uri.equals(lastBadHtml)) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Assumes telephony when there is no TelephonyManager. Only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			final int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}
	
	/**
	 * The settings screen result returns to onActivityResult with code 50. Declining or cancelling
	 * clears the pending request.
	 */
	private void requestSettingsPermission(final int type, final int position) {
		pendingRequestCode = type;
		pendingTrackIndex = position;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// The package URI opens this app's own write-settings page rather than the
						// list of all apps.
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.bradator.gurinewsongs"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers dismissal without a button.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATUS_TEXT = "StatusText";
	
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	/**
	 * Extras read from the start intent in onCreate.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	/**
	 * Request code for the write-settings screen; kept apart from the permission codes 1 to 3.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Track info has its own group, 6, kept apart from the action groups.
	 */
	private static final int CONTEXT_MENU_ITEM_TRACK_INFO = 6;
	/**
	 * Dialog ids form their own namespace from menu group ids; 2 here is not the notification
	 * group.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_WAITING_FOR_TRACK_INFO = 3;
	/**
	 * Groups 1 to 3 double as permission request codes, so they must stay distinct from each other
	 * and from WRITE_SETTINGS_REQUEST_CODE.
	 */
	private static final int CONTEXT_MENU_ITEM_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_ITEM_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ITEM_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_ITEM_GROUP_TRACK_SHARE = 4;

	/**
	 * The cache and playback groups run from 11 to 19, and each maps to one case in
	 * onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_ITEM_GROUP_CACHE_DOWNLOAD = 11;

	private static final int CONTEXT_MENU_ITEM_GROUP_CACHE_ENQUEUE = 12;

	private static final int CONTEXT_MENU_ITEM_GROUP_CACHE_CANCEL = 13;

	private static final int CONTEXT_MENU_ITEM_GROUP_PLAY = 14;

	private static final int CONTEXT_MENU_ITEM_GROUP_STREAM = 15;

	private static final int CONTEXT_MENU_ITEM_GROUP_PAUSE = 16;

	private static final int CONTEXT_MENU_ITEM_GROUP_STOP = 17;

	private static final int CONTEXT_MENU_ITEM_GROUP_RESET = 18;

	private static final int CONTEXT_MENU_ITEM_GROUP_CACHE_DELETE = 19;

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws.
	 */
	private String getSoundTypeLabel(final int ringtoneType) {
		String ringtoneTypeLabel = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				ringtoneTypeLabel = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				ringtoneTypeLabel = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				ringtoneTypeLabel = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return ringtoneTypeLabel;
	}
	
	/**
	 * Fills the fields shown by the track info dialog from a stream's statistics. Artist, album and
	 * year are always blanked, so onPrepareDialog hides those rows.
	 */
	private void setTrackInfo(final AudioItem trackItem, final StreamStats streamStats) {
		// status stays empty without stats, which hides the stream-stats row.
		String status = "";
		// Compared by reference with StreamStats.empty(), so only that shared instance counts as
		// having no stats.
		if (streamStats != null && streamStats != StreamStats.empty()) {
			String newline = null;

			// The platform line separator joins the lines of the stats text.
			newline = System.getProperty("line.separator");

			// A stream description is appended after a blank line. For example, title "T" and
			// description "D" give "T", newline, newline, "D".
			if (streamStats.getTitle().length() > 0) {
				trackInfoTitle = trackItem.title + newline + newline + streamStats.getTitle();
			} else {
				trackInfoTitle = trackItem.title;
			}
			String statusLine = null;
			String listenersLine = null;
			String peakLine = null;
			String maxLine = null;
			String bitrateLine = null;

			// Any non-zero status counts as online.
			if (streamStats.status != 0) {
				statusLine = getString(R.string.metadata_status_online);
			} else {
				statusLine = getString(R.string.metadata_status_offline);
			}
			// Current listeners and unique listeners fill one line through a two-argument format.
			listenersLine = getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners);
			peakLine = getString(R.string.metadata_peak_listeners, streamStats.peakListeners);
			maxLine = getString(R.string.metadata_max_listeners, streamStats.maxListeners);
			bitrateLine = getString(R.string.metadata_bitrate, streamStats.bitrate);
			// Five lines result: status, listeners, peak, maximum and bitrate.
			status = statusLine + newline + listenersLine + newline + peakLine + newline + maxLine + newline + bitrateLine;
		} else {
			trackInfoTitle = trackItem.title;
		}
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description always comes from the playlist item.
		trackInfoDescription = trackItem.description;
	}

	/**
	 * Called from metadata task callbacks. The task references are cleared at once. The dialog
	 * swap is posted to the activity's Handler, which was created with the activity, so it runs on
	 * the main thread.
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamStats streamStats) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_ID_WAITING_FOR_TRACK_INFO);
					setTrackInfo(trackItem, streamStats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					isNewHtml(trackItem.uri);
				}
			});
		}
	}
	
	/**
	 * Tints the shuffle button for the given order; SEQUENTIAL also resets its drawable.
	 */
	private void updateShuffleIcon(final Playlist.PlaylistOrder playlistOrder) {
		final ImageButton orderIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (orderIcon != null) {
			int colorFilter = inactiveColor;
			switch (playlistOrder) {
				case SEQUENTIAL: {
					orderIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = inactiveColor;
					break;
				}
				// Shuffle keeps the current drawable; only the tint changes.
				case SHUFFLE: {
					colorFilter = activeColor;
					break;
				}
				default: {
					orderIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					orderIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			orderIcon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Menu callers pass a null message, so the change happens without a toast. The mode is written
	 * with commit, so it is on disk before this returns.
	 */
	private void setShuffleMode(final Playlist.PlaylistOrder playlistOrder, final String message) {
		// The activity list is reshuffled every time SHUFFLE is chosen, even when it was already
		// shuffled.
		if (playlist != null) {
			playlist.order = playlistOrder;
			if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			// The service's own list gets the order too, which matters when it is a different
			// object from the activity's.
			p.order = playlistOrder;
			if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE) {
				// The service's list is reshuffled only when its tracks differ from the activity
				// list, or when there is no activity list.
				boolean shouldShuffle = false;
				if (playlist != null) {
					shouldShuffle = !p.hasSameTracks(playlist);
				} else {
					shouldShuffle = true;
				}
				if (shouldShuffle) {
					p.shuffle();
				}
			}
		}
		Audio286168.this.updateShuffleIcon(playlistOrder);
		final SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored by enum name, so getShuffleMode can read it back with valueOf.
				editor.putString(Audio286168.PREF_PLAYLIST_MODE, playlistOrder.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Order: service, then list, icon and stored preference. The toast appears only for a
	 * non-empty message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		Audio286168.this.updateRepeatIcon(repeatMode);
		final SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(Audio286168.PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void showToast(final String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}
	
	private SharedPreferences getAudioPrefs() {
		// MODE_PRIVATE keeps the file readable only by this app.
		final SharedPreferences preferences = this.getSharedPreferences(Audio286168.PREFS_FILE, MODE_PRIVATE);
		return preferences;
	}
	
	/**
	 * The playlist travels to the manager through setCurrentPlaylist rather than the intent. It
	 * must be set before startService.
	 */
	private void savePlaylist() {
		final Intent savePlaylistIntent = new Intent("com.bradator.gurinewsongs.Audio286168.PlaylistManager.action.SAVE", null, this, Audio286168_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME", "Audio286168_playlist.json");
		Audio286168_PlaylistManager.setPlaylist(playlist);
		startService(savePlaylistIntent);
	}
	
	/**
	 * Puts a fresh builder-made playlist into the manager. The manager then expands it from the
	 * four resource arrays given by id, and saves the result to the json file.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent("com.bradator.gurinewsongs.Audio286168.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio286168_PlaylistManager.class);
		// The builder gets no tracks here; the manager fills them in from the resource arrays
		// named below.
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Audio286168/playlist_772088_679314_286168";
		playlistBuilder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
		playlistBuilder.order = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = this.getClass().getName();
		// The empty list must be set before startService, so the manager finds it when the intent
		// arrives.
		Audio286168_PlaylistManager.setPlaylist(playlistBuilder.build());
		// Only resource ids are sent; the manager reads the arrays itself.
		expandIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio286168_track_files);
		expandIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio286168_track_titles);
		expandIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio286168_track_descriptions);
		expandIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio286168_track_types);
		final String filename = "Audio286168_playlist.json";
		expandIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME", filename);
		expandIntent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner stops on a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
		startRefreshAnimation();
	}
	
	/**
	 * Clears refreshAnimating even without a menu item, so a deferred start is also cancelled.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}
	
	// Without a menu item yet, the animation is deferred until the options menu is created.
	private void startRefreshAnimation() {
		boolean animationPending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			animationPending = false;
		} else {
			animationPending = true;
		}
		refreshAnimating = animationPending;
	}
	
	/**
	 * Builds share text as title plus available details. For example, title "Song", artist "A" and
	 * year "1999" give "Song (A, 1999)".
	 */
	private String buildListeningText(final AudioItem audioItem) {
		String itemDescription = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				String detail = title;
				// More examples: album "B" and year "2000" without an artist give "Song (B,
				// 2000)"; a year alone gives "Song (2000)"; no details give just "Song".
				if (hasArtist || hasAlbum || hasYear) {
					detail += " (";
					if (hasArtist) {
						detail += artist;
						if (hasAlbum) {
							detail += ", " + album;
						}
						if (hasYear) {
							detail += ", " + year;
						}
					} else if (hasAlbum) {
						detail += album;
						if (hasYear) {
							detail += ", " + year;
						}
					} else if (hasYear) {
						detail += year;
					}
					detail += ")";
				}
				// Remote items append the URI after a space. A title-less item uses the URI alone.
				if (!audioItem.isRemote()) {
					itemDescription = detail;
				} else {
					if (detail.length() > 0) {
						detail += " ";
					}
					itemDescription = detail + audioItem.uri;
				}
			} else {
				// A null item, or one with neither title nor URI, leaves the description empty.
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					itemDescription = audioItem.uri;
				}
			}
		}
		// The result is always passed through R.string.listening_to, even when the description is
		// empty.
		final String playingText = itemDescription;
		itemDescription = getString(R.string.listening_to, playingText);
		return itemDescription;
	}
	
	/**
	 * Used when playback stops; the bar is looked up again if onStop cleared it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Resets everything when there is no service or it plays another list. Otherwise it syncs the
	 * seek bar, times and title with the service.
	 */
	private void updatePlaybackUi() {
		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// This path is also taken while a different list plays, so another list's position
			// never shows here.
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				// The duration becomes the bar's maximum, so progress values from the service map
				// directly onto it.
				seekBar.setMax(audioService.getDuration());
				// The title is refreshed only when it is missing or reads no_track, so an error
				// message shown there survives.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					final String nowPlayingText = audioService.getNowPlayingText();
					setTrackTitle(nowPlayingText);
				}
				// -1 means the position is unknown, and it shows as 0:00.
				final int determinateCurrentPos = audioService.getCurrentPosition();
				String timeText = "";
				if (determinateCurrentPos != -1) {
					seekBar.setProgress(determinateCurrentPos);
					timeText = TimeFormatter.format(determinateCurrentPos);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);
				// The total time follows the same -1 rule.
				final int determinateTotalTime = audioService.getDuration();
				if (determinateTotalTime != -1) {
					timeText = TimeFormatter.format(determinateTotalTime);
				} else {
					timeText = "0:00";
				}
				setTotalTimeText(timeText);
				// Starts the one-second loop; positionUpdater stops rescheduling itself once
				// playback ends.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000L);
				}
			} else {
				// An unprepared service offers no duration, so only the progress is reset.
				seekBar.setProgress(0);
			}
			// A new listener replaces the previous one on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					// Only user drags seek, and only when the service is playing this list. The
					// time label follows the drag in either case.
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				
				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar) {
				}
				
				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar) {
				}
				
			});
			final boolean isPlaying = audioService.isPlaying();
			updatePlayButtons(isPlaying);
		}
	}
	
	/**
	 * Pause shows only while playing this activity's list, and exactly one of the two buttons is
	 * visible.
	 */
	private void updatePlayButtons(final boolean isPlaying) {
		final boolean showPause = (isPlaying && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Stops the pause blink and leaves the time label visible.
	 */
	private void stopBlinking() {
		if (blinkTicker != null) {
			if (currentTimeView != null) {
				blinkTicker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void setCurrentTimeText(final String timeString) {
		// Looked up once and kept; blinkTicker and stopBlinking act only after this has happened.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}
	
	private void setTotalTimeText(final String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so later checks see the last title.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * The current index is set before the item is read, so the list highlights the chosen row.
	 * Nothing is sent when the adapter has no item at that index.
	 */
	private void playTrack(final int index) {
		// A null playlist skips the index change, but the adapter is still asked for the row.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		// Without a service nothing is sent, though the index change above still stands.
		if (audioItem != null && audioService != null) {
			// The service gets this list before the play intent names a row in it.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResuming(false);
			final String playAction = audioService.getPlayAction();
			final Intent playIntent = new Intent(playAction, null, this, audioService.getClass());
			playIntent.putExtra("com.bradator.gurinewsongs.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Cleared so the next setTrackTitle finds the view again.
			trackTitleView = null;
			// Without a bound service, the play intent is also used to bind. The UI refresh then
			// waits for onServiceConnected.
			if (!serviceBound) {
				this.serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// With a bound service the controls are refreshed right away.
			this.updatePlaybackUi();
		}
	}

}
