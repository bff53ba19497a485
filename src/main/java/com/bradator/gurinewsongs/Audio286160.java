/*
 * A screen for one playlist built from the Audio286160 resource arrays. onCreate either builds the
 * playlist straight from those arrays or, when Playlist.isExpandable says so, asks
 * Audio286160_PlaylistManager to load a saved copy. That answer arrives through
 * PlaylistManagerReceiver, which expands the arrays again when nothing could be loaded. onStart
 * binds AudioService and AudioCacheService and registers three local receivers; onStop releases
 * all of them and saves an expandable playlist. Context menu rows carry the track in the item id
 * and the action in the group id, and track info runs through progress dialog 3, a background task
 * and info dialog 2.
 */
package com.bradator.gurinewsongs;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import com.bradator.gurinewsongs.AudioService.PlaybackState;
import com.bradator.gurinewsongs.CacheItem.CacheState;
import com.bradator.gurinewsongs.Playlist.PlaylistBuilder;
import com.bradator.gurinewsongs.Playlist.PlaylistOrder;
import com.bradator.gurinewsongs.Playlist.PlaylistUpdateMode;
import com.bradator.gurinewsongs.Playlist.RepeatMode;
import com.bradator.gurinewsongs.Playlist.TrackAdvanceReason;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows one fixed playlist and drives AudioService, AudioCacheService and the
 * playlist manager service. Playback state lives in the services; this class mirrors it into the
 * controls and the list.
 */
public class Audio286160 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // LayoutManager. Menguruskan/mengawal susunatur elemen2 dlm adapter dan coordinates perubahan dalam views
    // vertical list memaparkan dan mengawal vertical scrolling
    protected LinearLayoutManager layoutManager;

    // Resource ID used for the app name. If it is not set, AppInfo.getAppIconResId obtains it

    int appIconResId = -1;

    // whether to show Ringtone context menu item

    private boolean showRingtoneMenuItem = true;

    // whether to show Notification Sound context menu item

    private boolean showNotificationSoundMenuItem = true;

    // whether to show Alarm Sound context menu item

    private boolean showAlarmSoundMenuItem = true;

    // whether to show Share context menu item

    private boolean showShareMenuItem = true;

    // whether to show the share toolbar button

    private boolean showShareButton = true;

    private static boolean defaultEnabled = true;

    /**
     * One stateless checker is shared by every instance. isParentReachable passes it this screen,
     * whose parent list comes from the activity_000_classes array.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    /**
     * Created on first use by showToast and reused afterwards, so only one toast object ever
     * exists per screen.
     */
    private Toast toast = null;
    /**
     * The last text given to setTrackTitle. It is saved under "StatusText" and compared with the
     * no_track string to decide when bindPlaybackControls and the receivers may replace or blank
     * the title.
     */
    private String statusText;

    // color used for the player controls

    private int enabledColor = 0xdfffffff;

    // color used for inactive indicators

    private int disabledColor = 0xdfffffff;

    // track info last retrieved, or being retrieved

    int trackInfoScrollY;
    /**
     * The trackInfo fields are filled by fillTrackInfo for streams or by the metadata listener in
     * onPrepareDialog for files. onPrepareDialog reads them when dialog 2 is shown, and they are
     * saved in the bundle so a recreated screen can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set before showDialog(3), read by onPrepareDialog(3) to start the lookup, and cleared once a
     * result is posted. A non-null value is saved as a parcelable, and onCreate then treats a
     * track info lookup as pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Kept so that cancelling the progress dialog or destroying the screen can stop the running
     * lookup with cancel(true).
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last live stream whose stats came back null. It is kept across recreation.
     */
    volatile String lastBadHtml;

    // toolbar color

    private int toolbarColor;

    /**
     * Cached view. onStop clears it; bindPlaybackControls always looks it up again, and
     * resetSeekBar does so only when it is still null.
     */
    private SeekBar seekBar;

    private View trackInfoView;
    /**
     * Both services are taken from ServiceBinder in the connections below. The bound flags turn
     * false on disconnect and in onStop.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * True from the moment onStart requests a bind. onServiceConnected leaves it set, so it stays
     * true until onStop, which keeps onStart from binding a second time meanwhile.
     */
    private boolean audioServiceBindPending = false;
    /**
     * True when the track list comes from the playlist manager rather than being built directly
     * from resources. It decides loading, refresh and saving.
     */
    private boolean playlistIsExpandable;
    /**
     * Cleared in onCreate and after each autoplay check in onServiceConnected and refreshAdapter.
     * While it is true, the first track starts once both the service and the playlist exist.
     */
    private boolean autoPlayFirstTrack;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent, -1 for none. It is used once by onServiceConnected or
     * refreshAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Started on every cache service connection and cancelled in onStop. Its onPostExecute redraws
     * the list only if it wasn't cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean retainingInstance;
    /**
     * Obtained in onCreate. All three receivers are registered on it, so they see only broadcasts
     * sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly between registration in onStart and unregistration
     * in onStop, and that null check is what keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Found lazily and kept. updatePlayPauseButtons makes exactly one of the pair visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cleared by playTrack and onStop. bindPlaybackControls treats a null titleView as permission
     * to take the title from the service again.
     */
    private TextView titleView;
    /**
     * -1 means no permission flow is pending. Otherwise it holds the menu type 1 to 3, and
     * pendingTrackIndex holds its row.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Looked up in onCreate. Later code calls getAdapter on it without a null check, so audio_main
     * must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    private CacheUpdater playlistLoadedHandler;
    /**
     * Built in onCreate, taken from the manager's static slot by PlaylistManagerReceiver, or
     * replaced with the service's own instance in onServiceConnected. In that last case, changes
     * here to order, repeat mode or current index also change the service's playlist.
     */
    private Playlist playlist;
    /**
     * The refresh item whose action view is expanded to show progress. It is null when the menu
     * has no refresh action or hasn't been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed. It is saved in the bundle so it
     * survives recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists, either in onCreate or from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing. Its OK button and cancel clear it, and it is saved in the
     * bundle.
     */
    boolean showingTrackInfo;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Toggled on each blink run. Its value at the start of a run decides whether that run shows or
     * hides the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Runs each time the bind completes, including after every onStart. It reconciles this
     * activity's playlist with the one the service holds and then consumes any pending autoplay
     * request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {

            // The binder holds a reference to the service, and get() may return null. That is why
            // the code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();

            // audioServiceBindPending isn't cleared here. It stays true until onStop, which keeps
            // onStart from binding again while this connection lives.
            audioServiceBound = true;

            // This runs before the playlists are reconciled. If the service is still on another
            // playlist, the controls reset to no track, the seek bar is disabled and the list is
            // redrawn.
            bindPlaybackControls();

            if (audioService != null) {
                if (isServicePlayingPlaylist()) {

                    // onStop reset the blink, so reconnecting to a service that is paused on this
                    // playlist starts it again.
                    if (audioService.getState() == PlaybackState.Paused && Audio286160.this.blinkHelper != null) {
                        Audio286160.this.blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist with no tracks is handled like no playlist at all and is
                // replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same playlist, adopt the service's
                    // instance so both sides share one object. Otherwise current index and player
                    // state would drift apart between them.
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        playlist = servicePlaylist;

                        audioService.startPosition = 0;

                        audioService.setResuming(false);

                        // The adapter gets the service's instance too, so the highlighted row
                        // follows the service's current index. If the playlists differ, nothing
                        // changes here and the service keeps playing its own.
                        PlaylistAdapter playListAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (playListAdapter != null)
                            playListAdapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist, or an empty one, so hand it ours. Resume
                    // position and continue-playing are reset so the next play starts fresh.
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    audioService.setResuming(false);
                }

                // autoPlayTrack comes from the launching intent and is reset to -1 after use, so a
                // later rebind doesn't start the track again. autoPlayFirstTrack is cleared on
                // either path for the same reason.
                if (autoPlayTrack >= 0) {

                    // The bound flag is already true here, so playTrack starts the service and
                    // refreshes the controls without binding again. For example, an intent with
                    // AutoPlayTrack 2 plays index 2 on the first connection and leaves
                    // autoPlayTrack at -1, so a later rebind plays nothing.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else {
                    if (autoPlayFirstTrack) {
                        playTrack(0);
                        autoPlayFirstTrack = false;
                    }
                }
            }

            // The indicators are drawn from the saved preferences, not from either playlist, so
            // they match what the menus show.
            updateShuffleIndicator(getSavedPlaylistMode());

            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the flag changes. audioService still points at the old service object.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {

            // Same binder pattern as the audio service, but here the result is used at once
            // without a null check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();

            audioCacheBound = true;

            // The cache file names are set on every connection, before any cache call from this
            // screen.
            audioCacheService.switchTo("audio_cache.dat");

            audioCacheService.loadAndMerge("Audio286160_cache.dat");

            // Bring the rows' cache states up to date
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio286160.this;
            // The task reads the playlist and both services through the activity reference from a
            // background thread, and reports back on the main thread.
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            audioCacheBound = false;
            playlistLoadedHandler = null;
        }
    };

    // toggles the current time view to make it blink while paused
    private RepeatingTask blinkHelper = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {

            if (currentTimeView != null) {

                // Each run flips the view. Starting from blinkVisible false, the first run hides
                // the current time, the next shows it, and so on until resetBlink forces it
                // visible.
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
     * Reschedules itself every 1000 ms only while the service is playing, so it stops by itself
     * once playback pauses or ends. A position of -1 is shown as 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    // Positions use the same units as getDuration, which sets the bar's max in
                    // bindPlaybackControls. TimeFormatter turns them into the time text.
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {

                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // ProgressBar clamps a progress of -1 to its lowest value, 0, so the bar
                        // sits at the start.
                        seekBar.setProgress(position);

                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {

                        // Posting through the seek bar keeps the callback on the UI thread. A
                        // pause or stop ends the chain, and bindPlaybackControls, including its
                        // call from a Playing broadcast, starts it again.
                        seekBar.postDelayed(Audio286160.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * For title "Song", artist "Ann" and album "Live", this gives "Song (Ann, Live)". With only an
     * album it gives "Song (Live)". Remote items append their uri after a space, and an empty
     * title falls back to the uri. The result always passes through listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;

                // Parts are joined by ", " inside one pair of parentheses. Artist "Ann" and year
                // "1999" with no album give "Song (Ann, 1999)", and a year alone gives "Song
                // (1999)". With no artist, album or year the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    } else
                        if (!hasAlbum) {
                        if (hasYear)
                            text += year;
                    } else {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    }

                    text += ")";
                }
                // A remote item gets its uri even with no metadata, so a bare title "Song" gives
                // "Song", a space, then the uri.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                nowPlaying = text;
            } else {
                // With neither title nor uri, nowPlaying stays empty and only the listening_to
                // wording remains.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * type is the menu group: 1 ringtone, 2 notification sound, 3 alarm sound. It is passed on as
     * ringtone type 1, 2 or 4, the codes getRingtoneTypeName accepts. Type and track go into the
     * pending fields first because the permission answer arrives later in
     * onRequestPermissionsResult.
     */
    private void setAsRingtoneWithPermission(int type, int trackIndex) {

        pendingPermissionType = type;

        pendingTrackIndex = trackIndex;

        // The storage permission is checked on every call, so a grant given earlier goes straight
        // to the switch below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            // True when the user has already declined once without choosing not to be asked again.
            // In that case the reason is shown before asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String message = getString(R.string.file_save_permission_request);

                // showConfirmDialog attaches this same listener to both OK and Cancel, so which
                // tells the two apart.
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // The request code is the menu type, so onRequestPermissionsResult
                                // can tell which sound to set.
                                ActivityCompat.requestPermissions(Audio286160.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                // cancel or no

                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;

                                // Any button other than OK clears the pending request, so a later
                                // permission result can't act on an old row.
                                return;
                        }
                    }
                };

                // A cancel by back press or outside touch ends the flow in the same way as the
                // Cancel button.
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // The dialog returns at once. The request, if any, starts from its OK button.
                showConfirmDialog(message, onClick, onCancel);

            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {

            // Permission has already been granted
            switch (type) {
                // Menu type 3 is passed on as ringtone type 4. A type outside 1 to 3 does nothing
                // here, but the pending fields below are still cleared.
                case 1:

                    setAsRingtone(trackIndex, 1);

                    break;
                case 2:

                    setAsRingtone(trackIndex, 2);

                    break;
                case 3:

                    setAsRingtone(trackIndex, 4);

                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // An explicit intent to Audio286160_PlaylistManager. onCreate passes 24 hours or 0 as the
        // max age, and onRestart passes 24 hours.
        Intent intent = new Intent("com.bradator.gurinewsongs.Audio286160.PlaylistManager.action.LOAD", null, this, Audio286160_PlaylistManager.class);

        // Save, expand and the load intent built for downloads use the same file name, so all of
        // them work on one stored playlist.
        intent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME", "Audio286160_playlist.json");

        intent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * StreamStats.empty() is compared by reference and treated like null. For a title "Radio" and
     * current song "Tune", the title becomes "Radio", a blank line, then "Tune". Artist, album and
     * year are cleared because streams carry none here.
     */
    private void fillTrackInfo(AudioItem track, StreamStats streamStats) {
        String shoutcast = "";

        if (streamStats != null && streamStats != StreamStats.empty()) {

            // On Android this is "\n", so the example title becomes "Radio\n\nTune".
            String line = System.getProperty("line.separator");

            // getTitle is called without a null check. An empty stream title leaves just the track
            // title.
            trackInfoTitle = streamStats.getTitle().length() > 0 ? ((track.title + line) + line) + streamStats.getTitle() : track.title;

            // A nonzero status reads as online and zero as offline. The listener, peak, max and
            // bitrate lines follow, each ending in a separator except the last, the bitrate.
            shoutcast = getString(streamStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line;

            shoutcast = (shoutcast + getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners) + line + getString(R.string.metadata_peak_listeners, streamStats.peakListeners) + line + getString(R.string.metadata_max_listeners, streamStats.maxListeners) + line) + getString(R.string.metadata_bitrate, streamStats.bitrate);
        } else {
            trackInfoTitle = track.title;
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = shoutcast;
        // The description always comes from the item, even when stats are absent.
        trackInfoDescription = track.description;
    }

    /**
     * May be called from a task listener, so the dialog work is posted to the handler. The handler
     * was created with the activity, on the main thread. Dialog 3 is removed before dialog 2 is
     * shown so the two never stack.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // These are cleared on the calling thread before the post. A save that runs before the
        // runnable then no longer records a pending lookup.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Runs on the main thread. removeDialog also drops the managed dialog 3, so
                    // the next showDialog(3) builds a new one through onCreateDialog.
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    // A new result starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }

            });
    }

    private void updateShuffleIndicator(PlaylistOrder playlistOrder) {

        // Looked up on every call rather than cached.
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorButton != null) {

            switch (playlistOrder) {

                case SEQUENTIAL:

                    // SEQUENTIAL and any unlisted order get the plain shuffle icon in the disabled
                    // tint. SHUFFLE keeps whatever drawable is set and changes only the tint.
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    // if not shuffle, use disabled icon color

                    shuffleIndicatorButton.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);

                    return;

                case SHUFFLE:

                    shuffleIndicatorButton.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);

                    return;

                default:

                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleIndicatorButton.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);

                    return;
            }
        }
    }

    /**
     * Sets the order on our playlist and on the service's. When both hold the same tracks the
     * service copy isn't shuffled again; with a shared instance that would shuffle it twice. The
     * toast shows only when a message is given, and the menu paths pass null.
     */
    private void setPlaylistMode(PlaylistOrder playlistOrder, String message) {
        if (playlist != null) {
            // Our copy is shuffled at once, so the list shows the new order.
            playlist.order = playlistOrder;
            if (playlistOrder == PlaylistOrder.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null) {

            servicePlaylist.order = playlistOrder;

            if (playlistOrder == PlaylistOrder.SHUFFLE) {
                // The service copy is shuffled only when it has tracks different from ours, or
                // when we have no playlist. When both hold the same tracks, for example after
                // onServiceConnected made them one object, the shuffle above has already done the
                // work.
                boolean shuffleService = false;
                if (playlist != null) {
                    if (!servicePlaylist.hasSameTracks(playlist))
                        shuffleService = true;
                } else {
                    shuffleService = true;
                }
                if (shuffleService)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistOrder);

        // Saving the name makes getSavedPlaylistMode return the new order. The shuffle button and
        // onPrepareOptionsMenu both read it.
        SharedPreferences sharedpreferences = getAppPreferences();

        if (sharedpreferences != null) {

            SharedPreferences.Editor editor = sharedpreferences.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                // commit writes synchronously, before the toast is shown.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {

        ImageView repeatindicatorimageview = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatindicatorimageview != null) {

            // The default label comes first but still matches only modes without their own case,
            // and those are drawn like OFF.
            switch (repeatMode) {
                default:

                    repeatindicatorimageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatindicatorimageview.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);

                    return;

                case OFF:

                    repeatindicatorimageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    // if off, use disabled icon color

                    repeatindicatorimageview.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);

                    return;

                case ONE_TRACK:

                    // Only ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain
                    // repeat icon and differ by tint.
                    repeatindicatorimageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatindicatorimageview.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);

                    return;

                case ALL_TRACKS:
                    repeatindicatorimageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatindicatorimageview.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));

                    repeatindicatorimageview.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);

                    return;
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The service is told first, then our playlist. When both hold the same object, the second
        // assignment repeats the same value.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedpreferences = getAppPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                // Stored as the enum name, which getSavedRepeatMode reads back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one click listener. The cancel listener covers a back press or a touch
     * outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        (new AlertDialog.Builder(this)).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel).create().show();
    }

    /**
     * The pause button shows only when playing is reported and the service is on this playlist.
     * Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        // playing alone is not enough: a service on another playlist still leaves the play button
        // showing.
        if (playing && isServicePlayingPlaylist())
            showPause = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {

            if (showPause)
                playButton.setVisibility(View.GONE);

            else
                playButton.setVisibility(View.VISIBLE);

        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {

            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);

            else
                pauseButton.setVisibility(View.GONE);

        }
    }

    /**
     * Empty names or no bound cache service count as not cached.
     */
    private boolean hasCachedFile(String s) {
        if (audioCacheService == null || s == null || s.length() <= 0)
            return false;
        // The cache service turns the record's file name into a full path. Only existence is
        // checked, not size or content.
        File file = new File(audioCacheService.getFilePath(s));
        return file.exists();
    }

    /**
     * True when the uri differs from the last stream whose stats failed. A null uri gives false.
     */
    private boolean isDifferentHtml(String uri) {
        boolean different = false;
        // With no failed stream recorded, lastBadHtml is null and every non-null uri counts as
        // different.
        if (uri != null && !uri.equals(lastBadHtml))
            different = true;
        return different;
    }

    /**
     * One Toast is reused, so fast toggles replace its text instead of queuing several toasts.
     */
    private void showToast(String s) {
        if (s == null)
            return;
        if (s.length() <= 0)
            return;
        // The toast is built once with empty text and a short duration. Later calls only swap the
        // text and show it again.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(s);
            toast.show();
        }
    }

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        // The same pending fields as the storage step are used, so onActivityResult can hand the
        // row on to setAsRingtoneWithPermission.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user lets this app modify system
                        // settings. The package uri selects this app.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bradator.gurinewsongs"));
                        // Request code 50 is matched in onActivityResult, which checks
                        // canWriteSettings again instead of relying on the result code.
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining clears the pending request, so onActivityResult has nothing to
                        // continue.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClick, onCancel);
    }

    /**
     * Hands a freshly loaded playlist to the service without losing the track it is playing. If
     * the service is on a different playlist, it keeps that playlist and nothing is handed over.
     */
    private void syncPlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a playlist that doesn't match ours, the loaded copy goes
                // to it only if isSamePlaylist says it is the same playlist. Any other playlist
                // returns here, and the service keeps what it plays.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded))
                        return;
                    else {
                        // The service's own index is used only while it still points at the
                        // service's current item. Otherwise the current item is looked up in the
                        // new playlist, first as an item and then by uri. If neither lookup finds
                        // it, the index stays unset.
                        int index = servicePlaylist.getCurrentIndex();
                        // Example: the service plays item X and its index still points at X, so
                        // that index is kept. If its index points elsewhere and X sits at index 5
                        // in the loaded list, index 5 is used. A uri match is the last resort.
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem audioitem = audioService.getCurrentItem();
                            if (audioitem != null) {
                                index = loaded.indexOfItem(audioitem);
                                if (index == -1)
                                    index = loaded.indexOfUri(audioitem.uri);
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1 or one out of range is never set, so the loaded playlist
                        // then keeps its own current index.
                        if (loaded.isValidIndex(index))
                            loaded.setCurrentIndex(index);
                    }
                }
                // The loaded copy takes over the service's playback state, so its rows show
                // playing or paused correctly.
                loaded.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist; the loaded one is then handed over
            // directly. The service's start position goes back to 0 either way.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * -1 means take the toolbar theme's text color. The disabled color is derived from the enabled
     * one. Shuffle and repeat start out disabled until their indicators are updated.
     */
    private void applyThemeColors(int color) {
        // With -1 and no toolbar_theme, enabledColor keeps its previous value, 0xdfffffff at
        // first.
        if (color == -1) {
            int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeAttributes.getActiveColor(ThemeAttributes.getThemedContext(this, themeResId));
                enabledColor = color;
            }
        } else {
            enabledColor = color;
        }
        // Without a toolbar theme the disabled color equals the enabled one, so the shuffle and
        // repeat indicators look the same on and off.
        disabledColor = enabledColor;
        int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The inactive color is derived from the enabled color inside the toolbar theme's
            // context.
            disabledColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, themeResId), enabledColor);
        }

        ImageView view;
        // Every lookup is null-checked, because the control bar comes from a ViewStub whose layout
        // may lack a view.
        view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(enabledColor, android.graphics.PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(enabledColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(enabledColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(enabledColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(enabledColor, android.graphics.PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(enabledColor, android.graphics.PorterDuff.Mode.SRC_IN);

        // The indicators start in the disabled tint. updateShuffleIndicator and
        // updateRepeatIndicator repaint them with the real state.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(disabledColor, android.graphics.PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(disabledColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(enabledColor);

    }

    /**
     * ringtoneType is 1, 2 or 4. The checks run in order: external storage mounted, valid
     * item, not a live stream, then a phone only for ringtone type 1.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Any other storage state stops here
        // with a toast that names the sound type.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            String message = getRingtoneTypeName(ringtoneType);

            message = getString(R.string.unable_to_set_no_external_storage, message);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem audioitem = null;
        if (playlist != null) {
            // An index outside the playlist leaves audioitem null and ends with the same error
            // toast as an empty row.
            boolean valid = false;
            if (playlist.isValidIndex(trackIndex))
                valid = true;

            if (valid)
                audioitem = playlist.getItem(trackIndex);

            if (audioitem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // Live streams have no file to set, so they are refused for all three sound types.
            if (audioitem.type.isLiveStream()) {

                String typeName = getRingtoneTypeName(ringtoneType);

                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();

                return;
            }

            // The phone check applies only to ringtones. Notification and alarm sounds are set
            // even on devices without a phone.
            if (!hasPhoneService() && ringtoneType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // The item, the playlist folder and the ringtone type go to SetRingtoneService. The
            // receiver registered in onStart listens for its RINGTONE_SET and ERROR broadcasts.
            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.bradator.gurinewsongs.SetRingtoneService.AUDIO_ITEM", audioitem);

            intent.putExtra("com.bradator.gurinewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

            intent.putExtra("com.bradator.gurinewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(intent);

        } else {
            // Without a playlist no service is started; only the toast shows.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String s) {

        // The view is looked up once and then kept for later updates.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTime(String s) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * The current index is set before the service starts, so the list highlights the right row.
     * Clearing titleView makes bindPlaybackControls read the title from the service again.
     */
    private void playTrack(int index) {
        PlaylistAdapter adapter;
        AudioItem audioitem;
        Intent intent;
        // The index is set even when the service isn't connected.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The item comes from the adapter, which shows the playlist that was just updated.
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioitem = null;
        if (adapter != null)
            audioitem = (AudioItem) adapter.getItem(index);
        // Without a connected service, nothing starts here and no request is queued.
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;

            audioService.setResuming(false);

            // The service supplies its own play action, and the intent carries the row as
            // TRACK_INDEX.
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.bradator.gurinewsongs.extra.TRACK_INDEX", index);

            startService(intent);

            titleView = null;

            if (!audioServiceBound) {
                audioServiceBindPending = true;
                // The controls are then bound in onServiceConnected instead of here.
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }

            // With the service already bound, the controls are refreshed at once for the new
            // track.
            bindPlaybackControls();
        }
    }

    private void resetSeekBar() {
        // onStop clears seekBar, so another lookup may be needed here.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        // The time text resets even when the seek bar view isn't found.
        setCurrentTime("0:00");
    }

    /**
     * Yields "audio_event".
     */
    private String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only 1, 2 and 4, and any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * statusText is kept even when the view is missing, so the title survives recreation through
     * the bundle.
     */
    private void setTrackTitle(String s){
        statusText = s;
        // statusText is stored before the lookup, so a screen without a title view still keeps the
        // text for the bundle.
        if (titleView == null){
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if(titleView != null)
            titleView.setText(s);
    }


    /**
     * The builder is handed to the manager statically before the service starts. The intent only
     * names the resource arrays and the file name. The refresh progress stays on until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.bradator.gurinewsongs.Audio286160.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio286160_PlaylistManager.class);

        // The builder gets no tracks here. The manager reads them from the resource arrays named
        // in the extras.
        PlaylistBuilder playlistbuilder = new PlaylistBuilder(this);

        playlistbuilder.folder = "Audio286160/" + "playlist_772088_679314_286160";

        playlistbuilder.updateMode = PlaylistUpdateMode.AUTOMATIC;

        // The saved shuffle and repeat modes go into the new playlist, so a refresh doesn't reset
        // them.
        playlistbuilder.order = getSavedPlaylistMode();

        playlistbuilder.repeatMode = getSavedRepeatMode();

        // The class name is the same id the direct build in onCreate uses, and it is what the
        // download play intent sends as PLAYLIST_ID.
        playlistbuilder.id = getClass().getName();

        // The playlist is handed over through the manager's static slot rather than through the
        // intent.
        Audio286160_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());

        intent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio286160_track_files);
        intent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio286160_track_titles);
        intent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio286160_track_descriptions);
        intent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio286160_track_types);
        intent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME", "Audio286160_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to store the result in the same JSON file that
        // loadPlaylist reads.
        intent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenuItem();
    }

    /**
     * The list position is restored from "listIndex" in the activity's own preferences. That file
     * is separate from getAppPreferences.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The adapter is created once, with this activity as click and context menu listener
            // and this screen's row layout. Later calls only swap in the new playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio286160));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        // getPreferences gives a file private to this activity class, separate from the shared
        // audio preferences.
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null){
            // The saved row defaults to 0, the top of the list.
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Without a connected service, the autoplay fields stay set for onServiceConnected to use.
        if (playlist != null && audioService != null) {
            // Example: launched with AutoPlayTrack 2 and a stopped service, track 2 starts. If the
            // service is playing anything, or is paused on this playlist, it is left alone and the
            // request is dropped.
            if (autoPlayTrack >= 0) {
                // && binds tighter than ||: a stopped service always starts the track, and a
                // paused one only when it is on another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // start unless the service is already busy with this playlist
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);

                // The request is used up even when nothing started, so a later reload doesn't play
                // it.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirstTrack)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            // Reached only when autoplay was checked, so the first-track request is used up even
            // when nothing started.
            autoPlayFirstTrack = false;
        }

    }

    /**
     * Shared by the audio screens for PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        // A file shared by name, so shuffle and repeat choices carry over between screens that
        // open it.
        return getSharedPreferences("com.bradator.gurinewsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored name that isn't a RepeatMode constant makes valueOf throw. The fallbacks apply only
     * when the preferences can't be opened.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            // A missing key defaults to OFF.
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        }

        // repeatMode is null here only when the preferences couldn't be opened.
        if (repeatMode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same rule as getSavedRepeatMode: PLAYLIST_MODE must hold a PlaylistOrder name, and
     * SEQUENTIAL is the default.
     */
    private PlaylistOrder getSavedPlaylistMode() {
        PlaylistOrder order = null;
        SharedPreferences sharedpreferences = getAppPreferences();
        if (sharedpreferences != null) {
            String name = sharedpreferences.getString("PLAYLIST_MODE", PlaylistOrder.SEQUENTIAL.name());
            order = PlaylistOrder.valueOf(name);
        }
        // Without preferences, the playlist's order wins over the service's, and SEQUENTIAL comes
        // last.
        if (order == null)
            if (playlist != null) {
                order = playlist.order;
            } else {
                if (audioService != null) {
                    order = audioService.getPlaylistOrder();
                    return order;
                }
                order = PlaylistOrder.SEQUENTIAL;
            }
        return order;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0.
     */
    private void savePlaybackState(){
        if(layoutManager != null){
            // Only the list position needs the layout manager, but without one nothing is saved at
            // all, the playback state included.
            int indexVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(indexVisibleItem == -1){indexVisibleItem = 0;}
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null){
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null){
                    editor.putInt("listIndex", indexVisibleItem);

                    if(playlist != null){
                        // The playback state is stored by enum name together with the current
                        // index, which may be -1 when no track is selected.
                        editor.putString("playerState", playlist.playbackState.name());

                        int currentTrack = playlist.getCurrentIndex();

                        editor.putInt("currentTrack", currentTrack);
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean isServicePlayingPlaylist() {
        // True whenever the service holds the same playlist, whatever its state. A paused or
        // stopped service on this playlist counts too.
        boolean playing;
        if (audioService == null || playlist == null)
            playing = false;
        else
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, and
     * Settings.System.canWrite exists only from API 23.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * A device without a TelephonyManager is treated as having a phone. Only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasPhoneService() {

        boolean hasPhone = true;

        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Devices where getSystemService gives no TelephonyManager keep hasPhone true.
        if (telephonymanager != null)
            if(telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasPhone = false;

        return hasPhone;
    }


    /**
     * If the menu doesn't exist yet, startProgressWhenActionReady stays true and
     * onCreateOptionsMenu repeats this call once the refresh item is found.
     */
    private void showRefreshMenuItem() {
        startProgressWhenActionReady = true;
        if (refreshMenuItem != null) {
            // Expanding the action view is what shows the progress in place of the refresh button.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
    }

    private void hideRefreshMenuItem(){
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        // The flag is cleared even with no item, so a later menu creation won't start the progress
        // again.
        startProgressWhenActionReady = false;
    }

    /**
     * When the service isn't playing this playlist, everything is reset to no track and the seek
     * bar is disabled. Otherwise position, duration and title are taken from the service.
     */
    private void bindPlaybackControls() {
        // Looked up fresh on each call, because onStop drops the cached view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null){
            // Example: a service playing another screen's playlist leaves this screen showing
            // 0:00, 0:00 and no_track, with the play button visible.
            if(audioService == null || !isServicePlayingPlaylist()){
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // The list is redrawn so no row keeps a playing mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);
            // Before the player is prepared, only the progress is reset. The time texts and title
            // keep what they show.
            if(audioService.isPrepared()){
                // The bar's max is the duration, so progress and duration share units.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only if none is shown yet. That way a newer text from a
                // NOW_PLAYING_TEXT_CHANGED broadcast isn't overwritten.
                if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();

                if(position != -1){
                    // A known position moves both the bar and the current time text. -1 shows as
                    // the start.
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }else{
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if(duration != -1)
                    setTotalTime(TimeFormatter.format(duration));
                else
                    setTotalTime("0:00");
                // The updater starts only during playback, so a paused track shows a fixed
                // position.
                if(audioService.isPlaying())
                    seekBar.postDelayed(seekBarUpdater, 1000L);
            }else{
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
              @Override
              public final void onProgressChanged(SeekBar seekbar, int position, boolean fromUser) {
                  // Only user drags seek, and only while the service plays this playlist. Progress
                  // set by code or broadcasts is ignored.
                  if(!fromUser || audioService == null)
                      return;
                  if(isServicePlayingPlaylist())
                      audioService.seekTo(position);
                  // The time text follows a drag even when the service is on another playlist and
                  // no seek is sent.
                  setCurrentTime(TimeFormatter.format(position));
              }

              @Override
              public final void onStartTrackingTouch(SeekBar seekbar) {
              }

              @Override
              public final void onStopTrackingTouch(SeekBar seekbar) {
              }
            });

            // The button pair follows isPlaying, checked after the times and title are set.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is filled before the intent
     * is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bradator.gurinewsongs.Audio286160.PlaylistManager.action.SAVE", null, this, Audio286160_PlaylistManager.class);

        intent.putExtra("com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME", "Audio286160_playlist.json");

        Audio286160_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blink is stopped with the view forced visible, so it can't be left hidden halfway
     * through.
     */
    private void resetBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            // Stopping alone could leave the text hidden halfway through a blink.
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        // The row position is the playlist index, so the tapped row plays directly.
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id is the track position and the group id the action, matching
     * onContextItemSelected. Track info (group 6) is offered only when the item exists.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {

        // Positions outside the playlist get no menu items at all.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioitem = playlist.getItem(position);

            if (audioitem != null) {
                menu.setHeaderTitle(audioitem.title);
                // The track info row uses group 6 and carries the position as its item id.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone row is also hidden on devices without a phone, matching setAsRingtone's
            // own check.
            if (showRingtoneMenuItem && hasPhoneService())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (showNotificationSoundMenuItem)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (showAlarmSoundMenuItem)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (showShareMenuItem)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);

            // The cache and player rows; the cache ones only for tracks that can be downloaded.
            boolean downloadable = audioitem != null && audioitem.isDownloadable();
            if (downloadable) {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_cache_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            // Play, play next, pause, stop and purge are offered for every row. Pause and stop act
            // only on the service's current track of this playlist.
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play_next);
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_purge_cache);
            if (downloadable)
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio286160_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent list comes from a string array resource, and only its first entry is used for Up.
     */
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
        // The style argument is fixed as "material". The check also needs getParentClassNamesArray
        // to return a non-empty array.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the grant now holds, the flow continues with the storage
     * permission step for the saved track.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending fields must still be set. A cleared field means the flow was
                // cancelled meanwhile.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    setAsRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
            } else {
                // Without the grant, the request is dropped and the storage step never runs.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Prev and next only move the local cursor when the service isn't on this playlist. Otherwise
     * the service is asked to skip.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null)
                return;
            // Play always hands this playlist to the service, taking it over from any other
            // playlist it held.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex;
            // The current index is sent as it is, -1 when nothing was chosen. With no playlist,
            // index 0 is sent.
            if (playlist != null)
                trackIndex = playlist.getCurrentIndex();
            else
                trackIndex = 0;
            intent.putExtra("com.bradator.gurinewsongs.extra.TRACK_INDEX", trackIndex);
            // Player type 0 matches the value used when binding in onStart.
            intent.putExtra("com.bradator.gurinewsongs.extra.PLAYER_TYPE", 0);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null)
                return;
            // Pause and stop go out as command intents. The new state comes back as STATE_CHANGED
            // broadcasts to AudioServiceReceiver.
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService == null)
                return;
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            if (!isServicePlayingPlaylist()) {
                if (playlist != null) {
                    // Only the local cursor moves. The list is redrawn so the highlight follows
                    // it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                // isServicePlayingPlaylist returned true, which guarantees audioService is
                // non-null here.
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.next) {
            if (!isServicePlayingPlaylist()) {
                if (playlist != null) {
                    // MANUAL marks the step as a user skip, as opposed to a track ending.
                    playlist.next(TrackAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
        } else {
            PlaylistOrder playlistorder;
            String message;
            if (id == R.id.indicator_shuffle) {
                playlistorder = getSavedPlaylistMode();
                message = null;
                // Each tap toggles between SEQUENTIAL and SHUFFLE, based on the saved mode.
                if (playlistorder == PlaylistOrder.SEQUENTIAL) {
                    playlistorder = PlaylistOrder.SHUFFLE;
                    // The toast text says which way the toggle went, and setPlaylistMode shows it.
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    playlistorder = PlaylistOrder.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(playlistorder, message);
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                RepeatMode repeatmode = getSavedRepeatMode();
                switch (repeatmode) {
                    case OFF:
                        // Each step shows a toast naming the new mode.
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {

        int position;

        position = menuitem.getItemId();

        // An item id of -1 isn't one of the track rows, so it goes to the superclass.
        if (position == -1)
            return super.onContextItemSelected(menuitem);

        int groupId = menuitem.getGroupId();

        // The item id carries the track position and the group id picks the action. Groups 1 to 3
        // need both the write-settings grant and storage permission, and the write-settings grant
        // is asked for first.
        switch (groupId) {
            case 1:
                if (showRingtoneMenuItem) {
                    // The write-settings grant is checked first; when it holds, the flow goes
                    // straight on to the storage permission.
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(1, position);
                        return true;
                    }
                    // Otherwise the system settings screen is offered, and onActivityResult
                    // continues from there.
                    requestWriteSettingsPermission(1, position);
                    return true;
                }
                // A hidden menu type leads to break and is still reported handled at the end.
                break;
            case 2:
                if (showNotificationSoundMenuItem) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(2, position);
                        return true;
                    }
                    requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;
            case 3:
                if (showAlarmSoundMenuItem) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(3, position);
                        return true;
                    }
                    requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;
            case 4:
                if (showShareMenuItem) {

                    Intent intent = null;

                    if (playlist != null) {

                        AudioItem audioitem = playlist.getItem(position);

                        if (audioitem != null) {

                            // The share text is built like the now playing text. An empty result
                            // falls back to the app name.
                            String text = buildNowPlayingText(audioitem);

                            if (text.length() == 0) {
                                // appIconResId holds the app label's string resource, set in
                                // onCreate from AppInfo.getAppNameId.
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appIconResId));
                            }
                            // A plain-text ACTION_SEND intent; the system picks the app that
                            // receives it.
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);

                        } else {
                            // No intent is built for an empty row, so nothing is started.
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            default:
                switch (groupId) {
                    case 6:
                        if (playlist != null) {
                            AudioItem audioitem = playlist.getItem(position);
                            // Only dialog 3 is requested here. Its onPrepareDialog starts the
                            // lookup for gettingTrackInfoItem.
                            if (audioitem != null) {
                                audioitem.type.isLiveStream();
                                gettingTrackInfoItem = audioitem;
                                showDialog(3);
                            }
                        }
                        // Group 6 is reported handled even when there was no item.
                        return true;
                    case 11:
                        if (playlist != null) {

                            AudioItem audioitem = playlist.getItem(position);

                            // Cache-and-play is offered only for downloadable, non-stream items.
                            // Others fall through to the handled return at the end.
                            if (audioitem != null && audioitem.isDownloadable()) {
                                boolean notLiveStream;
                                if (!audioitem.type.isLiveStream())
                                    notLiveStream = true;
                                else
                                    notLiveStream = false;

                                if (notLiveStream) {

                                    // Each PendingIntent gets its own request code from
                                    // IdGenerator. PendingIntent.getService returns an existing
                                    // PendingIntent when the request code and intent match, so a
                                    // shared code could make one download start another request's
                                    // track.
                                    int requestCode = IdGenerator.next();

                                    Playlist currentPlaylist = playlist;

                                    String title = audioitem.title;

                                    Intent downloadIntent = null;

                                    // The play intent is fired by the cache service once the
                                    // download completes. It carries the playlist id, the manager
                                    // prefix and a load intent, so playback can start even if this
                                    // activity is gone by then.
                                    Intent playIntent = new Intent("com.bradator.gurinewsongs.audio.action.PLAY", null, this, AudioService.class);

                                    // The play intent targets this row's index in the playlist.
                                    playIntent.putExtra("com.bradator.gurinewsongs.extra.TRACK_INDEX", position);

                                    playIntent.putExtra("com.bradator.gurinewsongs.extra.PLAYER_TYPE", 0);

                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.bradator.gurinewsongs.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.bradator.gurinewsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio286160_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.bradator.gurinewsongs.extra.TITLE", title);
                                    }

                                    // A load intent for the same JSON file is wrapped in its own
                                    // PendingIntent, with a second fresh request code.
                                    Intent loadIntent = Audio286160_PlaylistManager.createLoadIntent(this, "Audio286160_playlist.json");
                                    playIntent.putExtra("com.bradator.gurinewsongs.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingIntent != null) {

                                        // With the cache service bound, the PendingIntent is
                                        // passed straight to download. Otherwise a DOWNLOAD intent
                                        // carries the uri, AUTOPLAY true and the PendingIntent as
                                        // AUTOPLAY_INTENT.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioitem.uri, false, true, pendingIntent);
                                        } else {
                                            downloadIntent = new Intent("com.bradator.gurinewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                            downloadIntent.putExtra("com.bradator.gurinewsongs.extra.FROM_URI", audioitem.uri);

                                            downloadIntent.putExtra("com.bradator.gurinewsongs.extra.AUTOPLAY", true);

                                            downloadIntent.putExtra("com.bradator.gurinewsongs.extra.AUTOPLAY_INTENT", pendingIntent);

                                            startService(downloadIntent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                    return true;
                                }
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            // Group 12 downloads without autoplay. The unbound path says so with
                            // AUTOPLAY false.
                            AudioItem audioitem = playlist.getItem(position);
                            if (audioitem != null && audioitem.isDownloadable()) {
                                boolean notLiveStream;
                                if (!audioitem.type.isLiveStream())
                                    notLiveStream = true;
                                else
                                    notLiveStream = false;

                                if (notLiveStream) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioitem.uri);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent("com.bradator.gurinewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.bradator.gurinewsongs.extra.FROM_URI", audioitem.uri);
                                    downloadIntent.putExtra("com.bradator.gurinewsongs.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    return true;
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service. Without it, nothing is sent
                        // and the event still counts as handled.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioitem = playlist.getItem(position);
                            if (audioitem != null) {
                                audioCacheService.cancelDownload(audioitem.uri);
                                return true;
                            }
                        }
                        break;
                    case 16:
                        if (audioService != null && playlist != null) {

                            boolean isCurrentTrack = false;

                            // Pause and stop from the menu act only on the track the service is
                            // currently playing from this playlist. Any other row leaves playback
                            // untouched.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
                                isCurrentTrack = true;

                            if (isCurrentTrack) {
                                audioService.startPosition = 0;
                                audioService.setResuming(false);
                                // The pause goes out only after the resume position is zeroed.
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                                return true;
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null) {

                            boolean isCurrentTrack = false;

                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
                                isCurrentTrack = true;

                            if (isCurrentTrack) {
                                audioService.startPosition = 0;
                                audioService.setResuming(false);
                                // Stop follows the same current-track rule as pause.
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Play and play next both start the chosen track at once.
                        playTrack(position);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean reset = false;

                            // Restart of the current track seeks the player to 0. For any other
                            // track only the saved resume position is cleared, and that needs the
                            // cache service to be bound.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                                reset = true;
                                audioService.startPosition = 0;
                                audioService.setResuming(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                    audioCacheService.setItemSize(playlist.getTrackUri(position), 0);
                            } else {
                                if (audioCacheService != null) {
                                    // Without a bound cache service a row that isn't current is
                                    // left alone and the list isn't redrawn.
                                    audioCacheService.setItemSize(playlist.getTrackUri(position), 0);
                                    reset = true;
                                }
                            }

                            // The list is redrawn only when something was reset.
                            if (reset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem audioitem = playlist.getItem(position);
                            if (audioitem != null) {
                                // Delete goes to the bound cache service directly, or as a DELETE
                                // intent when it isn't bound.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(audioitem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.bradator.gurinewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.bradator.gurinewsongs.extra.FROM_URI", audioitem.uri);
                                    startService(deleteIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuitem);
                }
                break;
        }
        // Groups that break out of the switch, including ones that did nothing, are reported as
        // handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Obtained before anything here can register or send local broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The base onCreate has already set the layout through setContentView(), so views can be
        // looked up from here on.
        setToolbarTitle(R.string.Audio286160_activity_title);

        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);

        if (viewstub != null) {

            // The stub is replaced by the music_controls layout. A ViewStub inflates only once per
            // activity instance.
            viewstub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id from their own layout.
            // onToolbarSwatchReady relies on that id.
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // This activity handles every control tap in onClick, by view id.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Adapter updates can't change the list view's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet set. The label resource from the application info then serves for the
        // share fallback text.
        if (appIconResId == -1)
            appIconResId = AppInfo.getAppNameId(this);

        // true when a track info dialog was showing or being prepared
        boolean trackInfoPending;

        // The restored flag is also set when a track info lookup was in progress. That also
        // changes the max age passed to loadPlaylist below.
        if (savedInstanceState != null) {

            // The key names match those written in onSaveInstanceState.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A lookup that was running when the screen went away comes back here, and
            // onPrepareDialog(3) can restart it for the same item.
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // The scroll offset defaults to the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown again at once, before any service is connected.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restored so onStop and onRestart still treat the playlist as expandable, even when
            // onCreate skips the check below.
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent targetIntent = getIntent();

        // A recreated screen has played its AutoPlayTrack already.
        if (targetIntent != null && savedInstanceState == null) {

            // Read only on a fresh start; -1 when the extra is absent.
            autoPlayTrack = targetIntent.getIntExtra("AutoPlayTrack", -1);
            targetIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // While the manager is busy, no second request is sent. The running one answers through
        // PlaylistManagerReceiver once onStart has registered it.
        if (!Audio286160_PlaylistManager.isLoadingOrExpanding(this)) {

            // Decided from the track types and files arrays.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio286160_track_types, R.array.Audio286160_track_files);

            if (playlistIsExpandable) {
                // The refresh item is offered because the playlist can be expanded.
                needRefreshAction = true;
                // Max age is 86400000 ms, which is 24 hours. It is 0 when the activity is rebuilt
                // with a track info dialog showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);

            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once. Any autoplay waits for the service connection.
                PlaylistBuilder playlistbuilder = new PlaylistBuilder(this);
                playlistbuilder.folder = "Audio286160/" + "playlist_772088_679314_286160";
                PlaylistBuilder trackBuilder = playlistbuilder.addTracks(this, R.array.Audio286160_track_files, R.array.Audio286160_track_titles, R.array.Audio286160_track_descriptions, R.array.Audio286160_track_types);


                trackBuilder.updateMode = PlaylistUpdateMode.AUTOMATIC;
                trackBuilder.order = getSavedPlaylistMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                // The id is the class name, the same one expandPlaylist uses.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }


        } else {

            // After a restore these flags already came from the bundle. Only a fresh start works
            // them out again.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio286160_track_types, R.array.Audio286160_track_files);

                needRefreshAction = playlistIsExpandable;

            }
            // A running expansion shows the refresh progress. Its result arrives as
            // PLAYLIST_EXPANDED.
            if (Audio286160_PlaylistManager.isExpanding(this))
                showRefreshMenuItem();
        }


        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the toolbar theme's text color. onPostCreate later repaints through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view and 3 the indeterminate progress dialog. Cancelling the
     * progress dialog also cancels the running lookup task.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {

            case 2:
                // Inflated without a parent, because the dialog supplies its own frame. The view
                // is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        // The dialog itself stays managed. Only the flag tells onPrepareDialog and
                        // the bundle that it is no longer showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the lookup reports no progress.
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // If no task is running, cancelling only dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressdialog;
        }

        return super.onCreateDialog(dialogId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        android.view.MenuInflater menuinflater = getMenuInflater();

        menuinflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareButton) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {

                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Without the share button, the item is removed from the menu instead of shown as an
            // action.
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for expandable playlists. refreshMenuItem is kept so the
        // progress can be started or stopped later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                showRefreshMenuItem();
        } else {
            refreshMenuItem = null;
            // Non-expandable playlists lose the refresh item entirely.
            menu.removeItem(R.id.refresh);
        }

        // The base returns true, so the menu is always shown.
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad container is looked up again on each call.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the task's thread. The field is cleared so nothing tries to
        // cancel it again.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // Dropping the reference keeps later callbacks from reaching the service through this
        // instance.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        switch (menuitem.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the list is rebuilt, so refreshAdapter can
                // scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.share:

                String text = "";

                // While the service has a prepared track, the share text comes from the service,
                // whatever playlist it is on.
                if (audioService != null && audioService.isPrepared()) {

                    String nowPlaying = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a song.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);

                    AudioItem audioitem = audioService.getCurrentItem();

                    // A remote item adds its uri even when there was no now playing text.
                    if (audioitem != null && audioitem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioitem.uri;
                    }
                } else {
                    // Otherwise the text is built from this playlist's current item, if one is
                    // selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text;
                // If nothing gives text, the share says the user is listening to the app.
                if (text.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appIconResId));
                Intent intent = new Intent("android.intent.action.SEND");

                intent.setType("text/plain");

                intent.putExtra("android.intent.extra.TEXT", shareText);

                startActivity(intent);

                return true;

            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.repeat_mode_off:

                // Repeat choices need a playlist. Without one, they fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);

                    return true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;

            case R.id.shuffle_mode_off:
                // Shuffle choices work without a playlist. They then fall through to the
                // superclass, whose result is returned.
                setPlaylistMode(PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop is reported handled even when no service is connected.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
        }

        if (super.onOptionsItemSelected(menuitem))
            return true;
        else
            return false;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, for refreshAdapter to restore.
        savePlaybackState();
        // Reset here, so the flag marks only a retain that happens after the last pause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            default:
                break;
            case 2: {
                // Runs on every showDialog(2). The fields must already be filled, which
                // fillTrackInfo and the metadata listener do before calling showDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    int visibility = View.VISIBLE;
                    String text;
                    // A missing or empty title shows the track_has_no_title text instead.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        text = trackInfoTitle;
                    else
                        text = getString(R.string.track_has_no_title);
                    if(textView != null)
                        textView.setText(text);
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section hides its heading, line and text together when empty. For
                    // streams, fillTrackInfo blanks artist, album and year, so only the title,
                    // stream stats and description can show.
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0){
                        if(heading != null)
                            heading.setVisibility(visibility);
                        if(line != null)
                            line.setVisibility(visibility);

                        if(textView != null){
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(visibility);
                        }
                    }else{
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading =  trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0){
                        if(heading != null)
                            heading.setVisibility(visibility);
                        if(line != null)
                            line.setVisibility(visibility);
                        if(textView != null){
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(visibility);
                        }
                    }else{
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0){
                        if(heading != null)
                            heading.setVisibility(visibility);
                        if(line != null)
                            line.setVisibility(visibility);
                        if(textView != null){
                            textView.setText(trackInfoYear);
                            textView.setVisibility(visibility);
                        }
                    }else{
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // The shoutcast section has text only for a live stream with stats.
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
                        if(heading != null)
                            heading.setVisibility(visibility);
                        if(line != null)
                            line.setVisibility(visibility);
                        if(textView != null){
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(visibility);
                        }
                    }else{
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    // Only the description section restores the saved scroll offset, since it is
                    // the part that scrolls.
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0){
                        if(heading != null)
                            heading.setVisibility(visibility);
                        if(line != null)
                            line.setVisibility(visibility);
                        if(textView != null){
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(visibility);
                            // The scroll is posted so it runs after the dialog is laid out. Before
                            // layout, scrollTo would be limited by a zero-height content.
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollview != null)
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }else{
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: {
                // Dialog 3 is the progress dialog. Preparing it starts the lookup whose listener
                // later swaps it for dialog 2.
                final AudioItem audioitem = gettingTrackInfoItem;

                if (audioitem != null){
                    // Streams go to RemoteTrackInfoTask unless the same uri failed before.
                    if (audioitem.type.isLiveStream()){
                        if(isDifferentHtml(audioitem.uri)){
                            gettingTrackInfoItem = audioitem;
                            // A stream whose statistics can't be had is recorded in lastBadHtml.
                            // Later requests for that uri then skip the network and show empty
                            // stats.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio286160TrackInfoListener(this, audioitem));
                            // The task is stored before execute, so a cancel of dialog 3 can reach
                            // it.
                            trackInfoTask = task;
                            task.execute(new String[] { audioitem.uri });
                            return;
                        }else{
                            // The same stream failed before, so only its title and description are
                            // shown.
                            showTrackInfo(audioitem, StreamStats.empty());
                            return;
                        }
                    }else{
                        gettingTrackInfoItem = audioitem;

                        // The task calls this listener, and the UI work is posted to the handler.
                        MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataRetrieved(final String title, final String artist, final String album, final String year) {
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            // A tag title wins, and an empty or absent one falls
                                            // back to the item's title. The stream stats section
                                            // is blanked.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : audioitem.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioitem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                            }
                        };

                        // Packaged assets are read through a file descriptor. Every other track is
                        // read by RemoteMetadataTask from its uri.
                        if(audioitem.isAsset()){
                            AssetInfoTask assetinfotask = new AssetInfoTask(metadataListener);
                            trackInfoTask = assetinfotask;

                            // Asset tracks are opened from the playlist folder in the assets. With
                            // folder "songs" and uri "a.mp3" the path is "songs/a.mp3". An empty
                            // folder, or no playlist yet while it loads, uses the uri alone.
                            try{
                                String uri = audioitem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // AssetInfoTask closes the descriptor when it is done with it.
                                assetinfotask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                                return;
                            }catch(IOException ioexception){
                                // openFd throws when the path can't be opened as a descriptor, for
                                // example when it doesn't exist.
                                ioexception.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                // The info is shown from the item alone.
                                if(handler != null)
                                    handler.post(new Audio286160FallbackRunnable(this, audioitem));
                                return;
                            }
                        }
                        // Reached only for tracks that aren't assets.
                        RemoteMetadataTask metadataTask = new RemoteMetadataTask(metadataListener);
                        trackInfoTask = metadataTask;

                        metadataTask.execute(new String[] { audioitem.uri });
                        return;
                    }
                }else{
                    // No track: the user is told that no track info could be had.
                    if(handler != null){
                        handler.post(new Audio286160ToastRunnable(this));
                        return;
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);

        if (menuitem != null) {

            SubMenu submenu = menuitem.getSubMenu();

            if (submenu != null) {

                // The shuffle submenu shows "on" checked unless the saved order is SEQUENTIAL.
                int checkedId = R.id.shuffle_mode_on;

                if (getSavedPlaylistMode() == PlaylistOrder.SEQUENTIAL)
                    checkedId = R.id.shuffle_mode_off;

                MenuItem orderItem = submenu.findItem(checkedId);

                if (orderItem != null)
                    orderItem.setChecked(true);
            }
        }
        menuitem = menu.findItem(R.id.repeat_mode);
        if (menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();

            if (submenu != null) {
                // Any mode other than ONE_TRACK or ALL_TRACKS checks "off".
                int checkedId = R.id.repeat_mode_off;
                RepeatMode repeatmode = getSavedRepeatMode();
                switch (repeatmode) {
                    case OFF:
                    default:
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = submenu.findItem(checkedId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the menu types from setAsRingtoneWithPermission and map to
        // ringtone types 1, 2 and 4. Index 0 of the results is the single storage permission that
        // was asked for. Pending values are cleared whether or not it was granted.
        switch (requestCode) {

            case 1:
                // An empty grantResults, which happens when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists return early, before AdHelper.onRestart.
        if (!playlistIsExpandable)
                return;
        AdHelper.onRestart();
        // The status comes from the manager. Any status other than EXPANDED or SAVED changes
        // nothing.
        PlaylistStatus playliststatus = Audio286160_PlaylistManager.readStatus(this);


        // Only expandable playlists are refreshed on restart. EXPANDED expands again, and SAVED
        // reloads with a 24 hour max age.
        if(playliststatus == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        } else
        {

            if (playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * retainingInstance is set only for a configuration change and is reset in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog here. A dialog that isn't showing keeps the
     * last stored value.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Left out when no lookup is pending, so the restore reads null.
        if (gettingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        // The same key as the read in onCreate.
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        // Restored with setTrackTitle in onCreate.
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The pending flag blocks a second bind while the first hasn't connected yet. onStop
        // clears it together with the bound flag.
        if (!audioServiceBound && !audioServiceBindPending) {
            audioServiceBindPending = true;
            // The START action with player type 0. BIND_AUTO_CREATE creates the service if it
            // isn't running.
            Intent intent = new Intent("com.bradator.gurinewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradator.gurinewsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            // The cache bind is guarded only by audioCacheBound, which turns true when the
            // connection completes.
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered only when their field is null. onStop unregisters them and
        // nulls the fields, so every start pairs with one stop.
        if (audioServiceReceiver == null) {
            // The filter for the playback broadcasts that AudioServiceReceiver handles.
            IntentFilter audioFilter = new IntentFilter("com.bradator.gurinewsongs.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.bradator.gurinewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.bradator.gurinewsongs.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.bradator.gurinewsongs.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.bradator.gurinewsongs.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.bradator.gurinewsongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bradator.gurinewsongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            // The load, save, expand and error answers of the manager all go to one receiver.
            IntentFilter managerFilter = new IntentFilter("com.bradator.gurinewsongs.Audio286160.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.bradator.gurinewsongs.Audio286160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.bradator.gurinewsongs.Audio286160.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.bradator.gurinewsongs.Audio286160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.bradator.gurinewsongs.Audio286160.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
        }
        // Runs before the connections complete. With no service yet, the controls show the
        // no-track state.
        bindPlaybackControls();
    }

    @Override
    protected void onStop() {

        // Unbinding here means the service connection is rebuilt on every onStart. The cached
        // title and seek bar views are cleared so they are looked up again.
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistIsExpandable && !Audio286160_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // A sync that hasn't finished is cancelled, so its onPostExecute won't touch the list.
        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that hasn't connected yet is released too.
        if (audioServiceBound || audioServiceBindPending) {
            // Unbinding covers a pending bind as well, so both flags go false together.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindPending = false;
        }
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // The refresh progress is collapsed, and a pending progress request is dropped.
        hideRefreshMenuItem();
        // The blink starts again when the service reconnects.
        resetBlink();
    }

    /**
     * backgroundColor is -1 when there is no swatch color, which keeps the control bar background.
     * foregroundColor goes on to applyThemeColors, where -1 means use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            // The toolbar color is kept in toolbarColor and painted onto the control bar.
            toolbarColor = backgroundColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must hold the recycler, the music_controls stub and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback state. Returns TRUE when any record changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute. The task works on this activity's fields from its background thread.
         */
        Audio286160 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            boolean cachingAllowed;
            int len;
            boolean autoDownload;
            AudioItem nowPlayingTrack;
            changed = false;
            // With no playlist or no cache service there is nothing to reconcile, and the list
            // isn't redrawn.
            if (activity.playlist == null || activity.audioCacheService == null)
                return new Boolean(changed);
            // Both cache settings are read once per run.
            cachingAllowed = CacheSettings.isAllowed();
            autoDownload = CacheSettings.isAutoDownloadAllowed();
            nowPlayingTrack = null;

            if (activity.audioService != null) {

                // Decides which row, if any, is the service's current track. For another playlist,
                // every row is compared against AudioItem.empty().
                boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                if (playingThisPlaylist)
                    nowPlayingTrack = activity.audioService.getCurrentItem();
                else
                    nowPlayingTrack = AudioItem.empty();

                len = activity.playlist.size();

                // The loop stops before the next row once the task is cancelled.
                for (int i = 0; i < len && !isCancelled(); i++) {
                    AudioItem audioitem = activity.playlist.getItem(i);
                    if (audioitem == null)
                        continue;

                    String from_uri = audioitem.uri;

                    boolean nowPlayingTrackSelected = false;

                    nowPlayingTrackSelected = audioitem.isSameItem(nowPlayingTrack);

                    if (activity.audioCacheService.isTracked(from_uri)) {
                        CacheItem cacheitem = activity.audioCacheService.getItem(from_uri);

                        if (cacheitem.cached) {
                            // A record marked downloaded loses that mark when caching is off or
                            // its file no longer exists.
                            if (!cachingAllowed || !activity.hasCachedFile(cacheitem.fileName)) {

                                // Example: with caching turned off in CacheSettings, every record
                                // marked downloaded loses the mark on the next sync.
                                activity.audioCacheService.setItemFlag(from_uri, false);
                                changed = true;
                            }
                        } else {
                            // A record in state DOWNLOADED whose downloaded flag is off is settled
                            // either way: back to NONE if the file is unusable, or flagged
                            // downloaded if the file is there.
                            if (cacheitem.state == CacheState.DOWNLOADED) {

                                if (!cachingAllowed || !activity.hasCachedFile(cacheitem.fileName)) {
                                    activity.audioCacheService.setItemStatus(from_uri, CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setItemFlag(from_uri, true);
                                }
                                changed = true;
                            }
                        }

                        CacheState cachestate = cacheitem.state;

                        {
                            // Queued items are queued again only when auto download is allowed,
                            // and never for live streams.
                            if (autoDownload && cachestate == CacheState.QUEUED) {
                                // Only downloadable items that aren't live streams are queued
                                // again.
                                if (audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(audioitem.uri);
                            } else {
                                // A leftover PLAYING or STREAMING state on a row the service isn't
                                // playing is turned into STOPPED.
                                if (cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) {
                                    if (!playingThisPlaylist|| !nowPlayingTrackSelected) {
                                        // The row then shows as stopped instead of playing.
                                        activity.audioCacheService.setItemStatus(from_uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }

                    // Example: if this row is the service's current track and the service is
                    // streaming it, the record becomes STREAMING. A paused service gives PAUSED,
                    // and a stopped one leaves the record as it is.
                    if (playingThisPlaylist && nowPlayingTrackSelected) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(from_uri, CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(from_uri, CacheState.PLAYING);
                            }
                            changed = true;
                        } else {
                            if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(from_uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {

                // Without a bound audio service only the download records are reconciled. Playback
                // states are left as they are.
                len = activity.playlist.size();

                for (int i = 0; i < len && !isCancelled(); i++) {

                    AudioItem audioitem = activity.playlist.getItem(i);

                    if (audioitem != null) {

                        String from_uri = audioitem.uri;

                        if (activity.audioCacheService.isTracked(from_uri)) {

                            CacheItem cacheitem = activity.audioCacheService.getItem(from_uri);

                            if (cacheitem.cached) {

                                if (!cachingAllowed || !activity.hasCachedFile(cacheitem.fileName)) {

                                    activity.audioCacheService.setItemFlag(from_uri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheitem.state == CacheState.DOWNLOADED) {

                                    if (!cachingAllowed || !activity.hasCachedFile(cacheitem.fileName)) {
                                        activity.audioCacheService.setItemStatus(from_uri, CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(from_uri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag drives onPostExecute's redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean changed = (Boolean) result;
            // A cancelled task never touches the adapter, since onStop may already have dropped
            // the views.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bradator.gurinewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bradator.gurinewsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Result of the load, save and expand requests sent to the playlist manager service. The new
     * playlist is read from the manager's static slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bradator.gurinewsongs.Audio286160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playingThisPlaylist = true;

                // Worked out before the playlist field is replaced, so the check compares against
                // the playlist the service was given earlier. A service with no playlist also
                // counts as playing this one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingThisPlaylist = false;
                }

                // The saved modes override whatever the loaded playlist carried.
                RepeatMode repeatMode = getSavedRepeatMode();
                PlaylistOrder playlistorder = getSavedPlaylistMode();
                Playlist loaded = Audio286160_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistorder;
                    // syncPlaylist runs before refreshAdapter, so the list is drawn with the
                    // current index taken from the service.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded playlist is saved back at once. The expanded branch below skips
                    // this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    // playingThisPlaylist is false when audioService is null, so audioService is
                    // non-null here.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The controls are rebound against the new playlist.
                    bindPlaybackControls();

                    // A service paused on this playlist gets the blink back, as in
                    // onServiceConnected.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == PlaybackState.Paused && blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
                return;
            }

            if ("com.bradator.gurinewsongs.Audio286160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                // The answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

                return;
            }

            if ("com.bradator.gurinewsongs.Audio286160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playingThisPlaylist = false;
                // The same test as for PLAYLIST_LOADED, taken before the playlist field changes.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {

                    playingThisPlaylist = false;
                } else {
                    playingThisPlaylist = true;
                }

                {
                    RepeatMode repeatMode = getSavedRepeatMode();
                    PlaylistOrder playlistorder = getSavedPlaylistMode();
                    Playlist loaded = Audio286160_PlaylistManager.getCurrentPlaylist();
                    if (loaded != null) {
                        playlist = loaded;
                        playlist.repeatMode = repeatMode;
                        playlist.order = playlistorder;
                        syncPlaylist(playlist);
                        refreshAdapter();
                        updateShuffleIndicator(getSavedPlaylistMode());
                        updateRepeatIndicator(getSavedRepeatMode());
                        if (playingThisPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    // The progress stops even when the manager's slot held no playlist.
                    hideRefreshMenuItem();
                }

            } else {
                if (!"com.bradator.gurinewsongs.Audio286160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    if ("com.bradator.gurinewsongs.Audio286160.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusName = intent.getStringExtra("com.bradator.gurinewsongs.PlaylistManager.extra.STATUS");
                        if (statusName != null) {
                            // valueOf throws if STATUS isn't a PlaylistStatus name.
                            PlaylistStatus playliststatus = PlaylistStatus.valueOf(statusName);
                            switch (playliststatus) {
                                default:
                                    return;
                                // Only an expand error stops the refresh progress. Load and save
                                // errors are ignored here.
                                case ERROR_EXPANDING:
                                    hideRefreshMenuItem();
                                    return;
                                case ERROR_SAVING:
                                case ERROR_LOADING:
                                    return;
                            }
                        }
                    }
                }
                return;
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this playlist, so another screen's
     * playback never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.bradator.gurinewsongs.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.bradator.gurinewsongs.extra.STATE");

                intent.getIntExtra("com.bradator.gurinewsongs.extra.PLAYER_TYPE", 0);

                // STATE must be a PlaybackState name, or valueOf throws.
                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state) {

                    case Preparing:
                        // Preparing already shows the pause button and resets the position to
                        // 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    case Stopped:
                        // resetSeekBar looks the bar up again if onStop cleared it.
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        resetBlink();

                        // On stop the title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // Playing rebinds the controls, which reads the duration and restarts the
                        // seek bar updater.
                        bindPlaybackControls();

                        updatePlayPauseButtons(true);

                        resetBlink();

                        break;

                    case Paused:

                        // Paused shows the play button and starts the blink. The seek bar updater
                        // has already stopped by itself.
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change, so row indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.bradator.gurinewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION reads as 0.
                    int position = intent.getIntExtra("com.bradator.gurinewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.bradator.gurinewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bradator.gurinewsongs.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // A text arriving while the service is stopped is replaced by an empty title,
                    // unless no_track is already shown.
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is registered in the filter, but nothing is done with it here.
            if ("com.bradator.gurinewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.bradator.gurinewsongs.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.bradator.gurinewsongs.extra.ERROR_MESSAGE");
                // An error message replaces the title. Without one, the title stays unchanged.
                if (message != null)
                    setTrackTitle(message);
            }

        }

    }
}
