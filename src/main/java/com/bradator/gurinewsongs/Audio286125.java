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

import java.io.File;
import java.io.IOException;

public class Audio286125 extends AndromoActivity implements View.OnClickListener,
                                                        PlaylistAdapter.ItemClickListener,
                                                        PlaylistAdapter.ContextMenuListener {

    // Request codes for requesting external storage permission
    private static final int REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * Request codes 1 to 3 are used both for the storage permission request and as
     * pendingRequestCode. 50 identifies the write-settings screen result. All must stay distinct.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_ALARM = 3;
    private static final int REQUEST_SET_WRITE_SETTINGS = 50;

    private static final boolean enabled = true;
    private static final AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();

    int appIcon = -1;
    /**
     * -1 means nothing is pending. Both are set before a permission prompt and cleared once it is
     * answered.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    // The recycler view we use for the list of Tracks
    protected RecyclerView recyclerView;

    // The RecyclerView layout manager
    protected LinearLayoutManager layoutManager;

    // A toast that we use when showing messages to the user
    private Toast toast = null;

    // Colors and themes
    private int toolbarColor;

    // The active color is used for the play and pause button, and also for any active indicators
    // for the repeat and shuffle modes.
    private int activeColor = 0xdfffffff;

    // The inactive color is used for any inactive indicators for the repeat and shuffle modes.
    private int inactiveColor = 0xdfffffff;

    // Playlist (null if we don't have one loaded)
    private Playlist playlist;

    /**
     * Decides whether the playlist comes from the manager (load or expand) or is built directly
     * from resources.
     */
    private boolean playlistExpandable;         // True if we are using a playlist we can expand

    private boolean autoPlay;                   // Whether to start playing the first track once connected

    // Cache service connection
    private AudioCacheService cacheService;                     // Cache service object (valid if cacheBound is true)
    private boolean cacheBound;
    private CacheUpdater cacheUpdater;

    // Used by our options menu
    private boolean needRefreshAction;          // Whether we need to show a refresh action item on the option menu
    private MenuItem refreshMenuItem;           // Saved menu item from the options menu if we are showing a refresh action item on the option menu
    private boolean progressWhenReady;          // Whether to start showing progress for this activity when the menu is all set up

    // Display rotation
    private int displayRotation = -1;

    // Audio player service connection
    private AudioService audioService;      // Audio player service object (valid if serviceBound is true)
    private boolean serviceBound = false;   // True if we're currently bound to the audio player service
    private boolean serviceBinding = false; // True if the service is in the process of binding

    // Whether to support setting as a ringtone (only if device has a phone)
    private boolean ringtoneEnabled = true;

    // Whether to support setting as a notification sound
    private boolean notificationEnabled = true;

    // Whether to support setting as an alarm sound
    private boolean alarmEnabled = true;

    // Whether sharing a track from the context menu is supported
    private boolean shareEnabled = true;

    // Whether the share option should be displayed in the options menu for this app/screen
    private boolean shareOptionEnabled = true;

    // A local broadcast manager we use to subscribe to broadcasts
    private LocalBroadcastManager localBroadcastManager;

    // Broadcast receiver to receive broadcasts from the audio service
    private AudioServiceReceiver audioServiceReceiver;

    // Broadcast receiver to receive broadcasts from the set ringtone service
    private SetRingtoneReceiver ringtoneReceiver;

    // Broadcast receiver to receive broadcasts from the playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Task that synchronizes the cache status of the tracks
    private CacheSyncTask cacheSyncTask;

    /**
     * Audio service receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts from the audio service update the controls only while the service plays this
         * screen's playlist.
         */
        @Override
        public void onReceive( final Context context, final Intent intent ) {

            // Get the action
            final String action = intent.getAction();

            // Ignore any broadcasts while the service is not playing our playlist
            if ( isPlayingThisPlaylist() == false ) {
                return;
            }

            if ( "com.bradator.gurinewsongs.broadcast.STATE_CHANGED".equals( action )) {
                final String stateString = intent.getStringExtra( "com.bradator.gurinewsongs.extra.STATE" );
                intent.getIntExtra( "com.bradator.gurinewsongs.extra.PLAYER_TYPE", 0 );
                // The STATE extra must name a PlaybackState constant. valueOf throws on null or an
                // unknown name.
                switch ( AudioService.PlaybackState.valueOf( stateString )) {
                    case Preparing: {

                        // Get the title from the audio service
                        if ( audioService != null ) {
                            setTrackTitle( audioService.getNowPlayingText());
                        }

                        // Make sure we indicate the current playing/pause status
                        updatePlayPauseButtons( true );

                        // Stop blinking until we actually start playing
                        stopBlinking();

                        // Clear the seek bar and current time
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;
                    }
                    case Stopped: {
                        // Clear the seek bar and the current time
                        if ( seekBar == null ) {
                            // The seek bar may have been cleared in onStop, so it is looked up
                            // again here.
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                        }
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        updatePlayPauseButtons( false );
                        stopBlinking();
                        // A "no track" placeholder is kept. Any other title is blanked when
                        // playback stops.
                        if ( statusText != null && statusText.equals( getString( R.string.no_track )) == false ) {
                            setTrackTitle( "" );
                        }
                        break;
                    }
                    case Playing: {
                        // Make sure we indicate the current playing/pause status
                        updatePlaybackUi();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        // Make sure we indicate the current playing/pause status
                        updatePlayPauseButtons( false );
                        if ( blinkTask != null ) {
                            blinkTask.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The rows are redrawn so the playing indicator follows the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.bradator.gurinewsongs.broadcast.POSITION_CHANGED".equals( action )) {
                // If the position changes make sure we update the seek bar
                if ( seekBar != null ) {
                    final int newPosition = intent.getIntExtra( "com.bradator.gurinewsongs.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( newPosition );
                    setCurrentTime( TimeFormatter.format( newPosition ));
                }
            } else if ( "com.bradator.gurinewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {
                // When the now playing text changes we need to display it to the user. If the
                // player is stopped we keep the display empty.
                String newText = intent.getStringExtra( "com.bradator.gurinewsongs.extra.NOW_PLAYING_TEXT" );
                // An empty text shows the "no track" placeholder. While stopped, any other current
                // title is blanked, as in the Stopped case above.
                if ( newText == null || newText.length() == 0 ) {
                    newText = getString( R.string.no_track );
                } else if ( audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && statusText.equals( getString( R.string.no_track )) == false ) {
                    newText = "";
                }
                setTrackTitle( newText );
            } else if ( "com.bradator.gurinewsongs.broadcast.TRACK_CHANGED".equals( action )) {
                // Nothing to do
            } else if ( "com.bradator.gurinewsongs.broadcast.ERROR".equals( action )) {
                // If the audio service broadcasts an error then we should display it to the user
                final String errorMessage = intent.getStringExtra( "com.bradator.gurinewsongs.extra.ERROR_MESSAGE" );
                if ( errorMessage != null ) {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    /**
     * Set ringtone service receiver.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( final Context context, final Intent intent ) {

            // Get the action
            final String action = intent.getAction();

            if ( "com.bradator.gurinewsongs.SetRingtoneService.RINGTONE_SET".equals( action )) {
                // Nothing to do
            } else if ( "com.bradator.gurinewsongs.SetRingtoneService.ERROR".equals( action )) {
                // Nothing to do
            }
        }
    }

    /**
     * Playlist manager receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( final Context context, final Intent intent ) {

            // Get the action
            final String action = intent.getAction();

            if ( "com.bradator.gurinewsongs.Audio286125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {

                // Check to see if the audio service is playing the same playlist
                boolean samePlaylist = true;
                // This must be worked out before "playlist" is replaced below, because it compares
                // against the old list. && binds tighter than ||, so the result is false only when
                // there is no service, or when the service has a playlist that differs from ours.
                // A bound service with no playlist counts as the same.
                if ( audioService == null ||
                        audioService.getPlaylist() != null &&
                        audioService.getPlaylist().isSamePlaylist( playlist ) == false ) {
                    samePlaylist = false;
                }

                // We save the current repeat and shuffle modes and then restore them to the new
                // playlist once it has been loaded
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getPlaylistOrder();

                // Get the playlist from the manager
                Playlist newPlaylist = Audio286125_PlaylistManager.getCurrentPlaylist();
                // If the manager returns no playlist, the current one and the UI are left as they
                // are.
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    // Figure out a new mapping for the now playing track by trying to find its new
                    // position in the new playlist.
                    updateServicePlaylist( playlist );

                    // Update the UI
                    refreshAdapter();
                    updateShuffleIndicator( getPlaylistOrder() );
                    updateRepeatIndicator( getRepeatMode() );

                    // Save the state of this new playlist
                    savePlaylistState();

                    // If the service was playing this same playlist give it the updated playlist
                    if ( samePlaylist == true ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    // Make sure we are kept up to date with the audio service
                    updatePlaybackUi();
                    // Restart the blink of the current time if the service is paused on this
                    // playlist. The UI update above has just stopped it.
                    if ( audioService != null &&
                            isPlayingThisPlaylist() == true &&
                            audioService.getState() == AudioService.PlaybackState.Paused ) {
                        if ( blinkTask != null ){
                            blinkTask.start();
                        }
                    }
                }
            } else if ( "com.bradator.gurinewsongs.Audio286125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {

                // If the playlist failed to load then expand it again
                expandPlaylist();

            } else if ( "com.bradator.gurinewsongs.Audio286125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {

                // Check to see if the audio service is playing the same playlist
                boolean samePlaylist = true;
                if ( audioService == null ||
                        audioService.getPlaylist() != null &&
                        audioService.getPlaylist().isSamePlaylist( playlist ) == false ) {
                    samePlaylist = false;
                }

                // We save the current repeat and shuffle modes and then restore them to the new
                // playlist once it has been loaded
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getPlaylistOrder();

                // The playlist has been expanded so update the UI
                Playlist newPlaylist = Audio286125_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    // Figure out a new mapping for the now playing track by trying to find its new
                    // position in the new playlist.
                    updateServicePlaylist( playlist );

                    // Update the UI
                    refreshAdapter();
                    updateShuffleIndicator( getPlaylistOrder() );
                    updateRepeatIndicator( getRepeatMode() );

                    // If the service was playing this same playlist give it the updated playlist
                    if ( samePlaylist == true ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh indicator never stays
                // on after an expand.
                stopRefreshProgress();

            } else if ( "com.bradator.gurinewsongs.Audio286125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )) {

                // Nothing to do

            } else if ( "com.bradator.gurinewsongs.Audio286125.PlaylistManager.broadcast.ERROR".equals( action )) {

                final String statusString = intent.getStringExtra( "com.bradator.gurinewsongs.PlaylistManager.extra.STATUS" );
                if ( statusString != null ) {

                    // Get the status
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString );
                    switch ( status ) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Audio cache service broadcast receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( final Context context, final Intent intent ) {
        }
    }

    // Status text for the text view for the current track
    private String statusText;

    // Current time TextView we use to display the elapsed time
    private TextView currentTimeView;

    // A repeating task that we use to blink the current time View while paused.
    private boolean blinkOn = false;
    /**
     * Each run flips the current time between visible and hidden. stopBlinking leaves it visible.
     */
    private RepeatingTask blinkTask = new RepeatingTask( new Runnable() {
        @Override
        public void run(){
            if ( currentTimeView != null ){
                currentTimeView.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
                blinkOn = ! blinkOn;
            }
        }
    });

    // Total time TextView we use to display the total length of the current playing item
    private TextView totalTimeView;

    // TextView for the track title
    private TextView trackTitleView;

    // Seek bar for the current track
    private SeekBar seekBar;

    // Play and pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Handler to perform tasks on the UI thread
    private final Handler handler = new Handler();

    // Whether we are currently showing the track info.
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    View trackInfoView;
    MetadataTask metadataTask;
    /**
     * Written and read on different threads, hence volatile. It holds one stream uri whose
     * statistics are not requested again.
     */
    volatile String lastBadHtml;

    /**
     * -1 means no track was asked for.
     */
    private int pendingAutoPlayTrack = -1;

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Do one time initialization of members.
     * @param savedInstanceState    Saved instance state (may be null if nothing saved).
     */
    @SuppressWarnings( "ConstantConditions" )
    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Get a local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio286125_activity_title );

        // Replace the ViewStub with the audio control layout
        final ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            // With NO_ID, the inflated layout keeps the id of its own root view instead of taking
            // one from the stub.
            stub.setInflatedId( View.NO_ID );
            View inflated = stub.inflate();
            if ( inflated == null ) {
                stub.setVisibility( View.GONE );
            }
        }

        // Listen to the play/pause buttons
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        // Listen to the prev/next buttons
        final ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if ( prevButton != null ) {
            prevButton.setOnClickListener( this );
        }
        final ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if ( nextButton != null ) {
            nextButton.setOnClickListener( this );
        }

        // Add a listener for the shuffle mode indicator
        final ImageButton shuffleModeIndicator =
                (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleModeIndicator != null ) {
            shuffleModeIndicator.setOnClickListener( this );
        }

        // Add a listener for the repeat mode indicator
        final ImageButton repeatModeIndicator =
                (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatModeIndicator != null ) {
            repeatModeIndicator.setOnClickListener( this );
        }

        // Get the recycler view
        recyclerView = (RecyclerView) findViewById( R.id.recycler );

        // Specifying a fixed size for the layout can improve performance if you know it won't
        // change.
        recyclerView.setHasFixedSize( true );

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( appIcon == -1 ) {
            appIcon = AppInfo.getAppNameId( this );
        }

        // Restore any saved state.
        boolean gettingTrackInfo;
        // gettingTrackInfo ends up true when the info dialog was showing or a fetch was still
        // running. Either way the saved playlist is then loaded with no maximum age, so the
        // dialog's data isn't replaced by a fresh expand.
        if ( savedInstanceState != null ) {

            // If we are showing the track info then restore it
            gettingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = gettingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            // Track info task information
            trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( trackInfoItem != null ) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            // The player state
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {
                // Restores the title shown before the restart, and with it the statusText checks
                // that tell the "no track" placeholder from real titles.
                setTrackTitle( statusText );
            }

            progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );

            // Whether this is an expandable playlist
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        } else {
            gettingTrackInfo = false;
        }

        // Get the track to play automatically (if any) from the intent that started us; a
        // recreated screen has played it already
        final Intent intent = getIntent();
        if ( intent != null && savedInstanceState == null ) {
            // -1 means no track was asked for. Any other value is played once both the service and
            // the playlist are ready.
            pendingAutoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        // Only an explicit AutoPlayTrack starts playback from this screen. The play-first-track
        // path stays off.
        autoPlay = false;

        // If the playlist manager is loading or expanding the playlist don't initialize the
        // playlist here; we get a broadcast when the manager is done.
        if ( Audio286125_PlaylistManager.isLoadingOrExpanding( this ) == false ) {

            playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio286125_track_types, R.array.Audio286125_track_files);

            // An expandable playlist is loaded by the playlist manager; the saved copy expires
            // after a day unless we are restoring the track info.
            if ( playlistExpandable == true ) {
                needRefreshAction = true;
                // 86400000 ms = 24 × 60 × 60 × 1000, one day.
                loadPlaylist( !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L );
            } else {
                // The folder and id here must stay the same as in expandPlaylist, so both ways of
                // building produce the same playlist.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.folder = "Audio286125/playlist_772088_679314_286125";
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks( this,
                        R.array.Audio286125_track_files,
                        R.array.Audio286125_track_titles,
                        R.array.Audio286125_track_descriptions,
                        R.array.Audio286125_track_types );
                resourceBuilder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
                resourceBuilder.order = getPlaylistOrder();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Refresh the UI
                refreshAdapter();
            }
        } else {
            // After a restore, the saved flags are already set. Only a fresh start needs the
            // expandable check.
            if ( savedInstanceState == null ) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio286125_track_types, R.array.Audio286125_track_files);
            }
            // If the options menu doesn't exist yet, this only records progressWhenReady, and
            // onCreateOptionsMenu starts the indicator later.
            if ( Audio286125_PlaylistManager.isExpanding( this )) {
                startRefreshProgress();
            }
        }

        // Use the music stream
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Load the ad
        AdHelper.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ));

        // Remember the display rotation
        final Display display = ( (WindowManager)getSystemService(
                Context.WINDOW_SERVICE )).getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors( -1 );
    }

    /**
     * Create the dialogs.
     * @param id                    Dialog id.
     * @return Dialog object for this dialog.
     */
    @SuppressWarnings( "deprecation" )
    @Override
    protected Dialog onCreateDialog( final int id ) {
        switch ( id ) {
            case 2: {

                final LayoutInflater inflater = LayoutInflater.from( this );
                // Kept in a field so onPrepareDialog can fill it, and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

                // Build the dialog
                final AlertDialog.Builder builder =
                        new AlertDialog.Builder( this )
                        .setCancelable( true )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so a dismissed dialog
                                // isn't shown again after a configuration change.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            case 3: {

                // This is a progress dialog which we display when getting the track info for a
                // selected item.
                final ProgressDialog dialog = new ProgressDialog( this );
                dialog.setMessage( getString( R.string.getting_track_info ));
                dialog.setIndeterminate( true );
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                // Cancelling also drops trackInfoItem. Otherwise
                                // onSaveInstanceState would save it, and the fetch would restart
                                // after a restore.
                                if ( metadataTask != null ) {
                                    metadataTask.cancel( true );
                                    metadataTask = null;
                                    trackInfoItem = null;

                                    // Remove the dialog
                                    removeDialog( 3 );
                                }
                            }
                        });
                return dialog;
            }
            default:
                return super.onCreateDialog( id );
        }
    }

    /**
     * Fill the dialogs before they are shown.
     * @param id        Dialog id.
     * @param dialog    Dialog.
     */
    @SuppressWarnings( "deprecation" )
    @Override
    protected void onPrepareDialog( final int id, final Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        if ( id == 2 ) {
            // Dialog 2 only fills its fields while showingTrackInfo is set. Each section (heading,
            // line and text) is hidden as a whole when its value is null or empty.
            if ( showingTrackInfo && trackInfoView != null ) {
                final TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( titleText != null ) {
                    titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString( R.string.track_has_no_title ));
                }

                // Artist
                final View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                final View artistLine = trackInfoView.findViewById( R.id.artist_line );
                final TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility( View.VISIBLE );
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility( View.VISIBLE );
                    }
                    if ( artistText != null ) {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility( View.GONE );
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility( View.GONE );
                    }
                    if ( artistText != null ) {
                        artistText.setVisibility( View.GONE );
                    }
                }

                // Album
                final View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                final View albumLine = trackInfoView.findViewById( R.id.album_line );
                final TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility( View.VISIBLE );
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility( View.VISIBLE );
                    }
                    if ( albumText != null ) {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility( View.GONE );
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility( View.GONE );
                    }
                    if ( albumText != null ) {
                        albumText.setVisibility( View.GONE );
                    }
                }

                // Year
                final View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                final View yearLine = trackInfoView.findViewById( R.id.year_line );
                final TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility( View.VISIBLE );
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility( View.VISIBLE );
                    }
                    if ( yearText != null ) {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility( View.GONE );
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility( View.GONE );
                    }
                    if ( yearText != null ) {
                        yearText.setVisibility( View.GONE );
                    }
                }

                // Stream statistics
                final View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                final View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                final TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility( View.VISIBLE );
                    }
                    if ( shoutcastText != null ) {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility( View.GONE );
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility( View.GONE );
                    }
                    if ( shoutcastText != null ) {
                        shoutcastText.setVisibility( View.GONE );
                    }
                }

                // Description
                final View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                final View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                final TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( descriptionHeading != null ) {
                        descriptionHeading.setVisibility( View.VISIBLE );
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility( View.VISIBLE );
                    }
                    if ( descriptionText != null ) {
                        descriptionText.setText( trackInfoDescription );
                        descriptionText.setVisibility( View.VISIBLE );

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null ) {
                            // Posted so the scroll runs after the dialog's layout pass. Before
                            // layout, the scroll view has no content height to move within.
                            scrollView.post( new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            });
                        }
                    }
                } else {
                    if ( descriptionHeading != null ) {
                        descriptionHeading.setVisibility( View.GONE );
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility( View.GONE );
                    }
                    if ( descriptionText != null ) {
                        descriptionText.setVisibility( View.GONE );
                    }
                }
            }
        } else if ( id == 3 ) {
            // Showing dialog 3 is what starts the track info fetch. Each fetch ends by removing
            // dialog 3, so the next showDialog(3) creates and prepares it again.
            final AudioItem item = trackInfoItem;
            if ( item != null ) {
                if ( item.type.isLiveStream()) {

                    // Get the statistics of the stream
                    if ( isNewHtml( item.uri )) {
                        // Set again so that onSaveInstanceState keeps the item while the task
                        // runs, and onCreate can resume the fetch after a restart.
                        trackInfoItem = item;
                        // A stream whose statistics can't be had is remembered in lastBadHtml.
                        final RemoteTrackInfoTask task = new RemoteTrackInfoTask( new Audio286125TrackInfoListener( this, item ));
                        metadataTask = task;
                        task.execute( new String[]{ item.uri });
                        return;
                    }
                    showTrackInfo( item, StreamStats.empty());
                    return;
                }
                trackInfoItem = item;
                final MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataRetrieved( final String title, final String artist,
                                                     final String album, final String year ) {
                        metadataTask = null;
                        trackInfoItem = null;
                        removeDialog( 3 );
                        // Falls back to the playlist title when the file carries no title of its
                        // own.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog( 2 );
                    }
                };
                if ( item.isAsset()) {

                    // Read the metadata from the packaged asset
                    final AssetInfoTask task = new AssetInfoTask( listener );
                    metadataTask = task;
                    try {
                        final String uri = item.uri;
                        // A dialog restored while the playlist still loads has no playlist yet.
                        final String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when it has one. For example, uri
                        // "song.mp3" in folder "Audio286125/x" opens "Audio286125/x/song.mp3". An
                        // empty or null folder opens the uri as it is.
                        final String path = folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;
                        task.execute( new AssetFileDescriptor[]{ getAssets().openFd( path )});
                        return;
                    } catch ( IOException e ) {
                        e.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;
                        if ( handler != null ) {
                            // Posted rather than done inline, because this code is still inside
                            // the preparation of dialog 3, which is being removed here.
                            handler.post( new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog( 3 );
                                    setTrackInfo( item, null );
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog( 2 );
                                }
                            });
                        }
                        return;
                    }
                }

                // Read the metadata from the remote file
                final RemoteMetadataTask task = new RemoteMetadataTask( listener );
                metadataTask = task;
                task.execute( new String[]{ item.uri });
                return;
            }
            // With no item to inspect, the progress dialog is dismissed again on the next pass of
            // the UI thread, and the user is told that no track info could be had.
            if ( handler != null ) {
                handler.post( new Audio286125ToastRunnable( this ));
            }
        }
    }

    /**
     * Get the title of this Activity for reporting to analytics.
     * @return Title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio286125_activity_title );
    }

    /**
     * Get the type of this Activity for reporting to analytics.
     * @return Type string.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Indicate whether this activity supports a toolbar.
     * @return True for a toolbar, false to not.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Indicate whether this is a detail (sub-activity) or not.
     * @return True for a detail activity, false for a regular activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The the layout for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    /**
     * Check whether the parent activity is reachable.
     * @return True if the parent is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable( this, "material" );
    }

    /**
     * Return list of this activity's parent class names.
     * @return Array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Play a track that was clicked in the list.
     * @param trackIndex            Index of the clicked track.
     */
    @Override
    public final void onItemClick( final int trackIndex ) {
        // Negative indices come from rows that aren't tracks, and are ignored.
        if ( trackIndex < 0 ) {
            return;
        }
        playTrack( trackIndex );
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu.
     * @param menu                  Context menu.
     * @param trackIndex            Index of track for which we're choosing the context menu.
     */
    @Override
    public final void onItemContextMenu( final ContextMenu menu, final int trackIndex ) {

        // If this is a track then add our menu items
        if ( playlist != null && playlist.isValidIndex( trackIndex )) {
            final AudioItem audioItem = playlist.getItem( trackIndex );
            if ( audioItem != null ) {
                menu.setHeaderTitle( audioItem.title );
                // Group 6 shows the track info
                menu.add( 6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title);
            }
            // Ringtone is only offered on devices with a phone.
            if ( ringtoneEnabled && hasPhone()) {
                menu.add( 1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if ( notificationEnabled ) {
                menu.add( 2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmEnabled ) {
                menu.add( 3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareEnabled ) {
                menu.add( 4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The cache and player rows; the cache ones only for tracks that can be downloaded.
            final boolean downloadable = audioItem != null && audioItem.isDownloadable();
            if ( downloadable ) {
                menu.add( 11, trackIndex, Menu.NONE, R.string.audio_context_menu_cache_and_play );
                menu.add( 12, trackIndex, Menu.NONE, R.string.audio_context_menu_download );
                menu.add( 13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download );
            }
            menu.add( 14, trackIndex, Menu.NONE, R.string.audio_context_menu_play );
            menu.add( 15, trackIndex, Menu.NONE, R.string.audio_context_menu_play_next );
            menu.add( 16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause );
            menu.add( 17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop );
            menu.add( 18, trackIndex, Menu.NONE, R.string.audio_context_menu_purge_cache );
            if ( downloadable ) {
                menu.add( 19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete );
            }
        }
    }

    /**
     * Context menu item selection.
     * @param item      Item selected.
     * @return True if we processed the selection.
     */
    @SuppressWarnings( "deprecation" )
    @Override
    public boolean onContextItemSelected( final MenuItem item ) {

        // Get the selected track index
        final int groupId = item.getGroupId();
        // The item id is the track index. -1 means the item isn't one of ours, and it is passed to
        // the superclass.
        final int trackIndex = item.getItemId();
        if ( trackIndex == -1 ) { // No index?
            return super.onContextItemSelected( item );
        } else if ( groupId == 6 ) { // track info
            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem( trackIndex );
                if ( audioItem != null ) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;

                    showDialog( 3 );
                }
            }
        } else {

            switch ( groupId ) {
                case 1: { // set as ringtone
                    if ( ringtoneEnabled == true ) {
                        // On API 23 and later, changing system sounds needs the write-settings
                        // permission first. The request code and track are kept until
                        // onActivityResult continues the action.
                        if ( canWriteSettings() == true ) {
                            setRingtoneOrSound( REQUEST_EXTERNAL_STORAGE_RINGTONE, trackIndex );
                        } else {
                            requestWriteSettingsPermission( REQUEST_EXTERNAL_STORAGE_RINGTONE, trackIndex );
                        }
                        return true;
                    }
                    break;
                }
                case 2: { // set as notification sound
                    if ( notificationEnabled == true ) {
                        if ( canWriteSettings() == true ) {
                            setRingtoneOrSound( REQUEST_EXTERNAL_STORAGE_NOTIFICATION, trackIndex );
                        } else {
                            requestWriteSettingsPermission( REQUEST_EXTERNAL_STORAGE_NOTIFICATION, trackIndex );
                        }
                        return true;
                    }
                    break;
                }
                case 3: { // set as alarm sound
                    if ( alarmEnabled == true ) {
                        if ( canWriteSettings() == true ) {
                            setRingtoneOrSound( REQUEST_EXTERNAL_STORAGE_ALARM, trackIndex );
                        } else {
                            requestWriteSettingsPermission( REQUEST_EXTERNAL_STORAGE_ALARM, trackIndex );
                        }
                        return true;
                    }
                    break;
                }
                case 4: { // share
                    if ( shareEnabled == true ) {
                        Intent intent = null;
                        if ( playlist != null ) {
                            AudioItem audioItem = playlist.getItem( trackIndex );
                            if ( audioItem != null ) {
                                String nowPlaying = buildNowPlayingText( audioItem );
                                // Falls back to the app label when no now playing text could be
                                // built.
                                if ( nowPlaying.length() == 0) { // Text empty?
                                    nowPlaying = getString( R.string.listening_to, AppInfo.getAppName( this, appIcon ));
                                }
                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                            } else {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if ( intent != null ) {
                            startActivity( intent );
                            return true;
                        }
                    }
                    break;
                }
                case 11: { // cache and play
                    if ( playlist != null ) {
                        final AudioItem audioItem = playlist.getItem( trackIndex );
                        if ( audioItem != null &&
                                audioItem.isDownloadable() == true &&
                                audioItem.type.isLiveStream() == false ) {

                            // Get an id for the pending intent that plays the item once downloaded
                            final int id = IdGenerator.next();
                            final Playlist listPlaying = playlist;
                            final String title = audioItem.title;

                            // Create an intent to play the audio item
                            Intent intent = new Intent( "com.bradator.gurinewsongs.audio.action.PLAY", null,
                                    this, AudioService.class );

                            // Put the track index and the player type to use to play the audio
                            intent.putExtra( "com.bradator.gurinewsongs.extra.TRACK_INDEX", trackIndex );
                            intent.putExtra( "com.bradator.gurinewsongs.extra.PLAYER_TYPE", 0 );
                            if ( listPlaying != null ) {
                                intent.putExtra( "com.bradator.gurinewsongs.extra.PLAYLIST_ID", listPlaying.id );
                            }

                            // Pass along the playlist manager prefix in the extra data
                            intent.putExtra( "com.bradator.gurinewsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio286125_PlaylistManager.getActionPrefix());

                            // Put the title in the intent if it is not empty
                            if ( ( title != null ) && ( title.isEmpty() == false )) {
                                intent.putExtra( "com.bradator.gurinewsongs.extra.TITLE", title );
                            }

                            // Create an intent the audio service can use to reload the playlist
                            final Intent loadIntent = Audio286125_PlaylistManager.newLoadIntent( this, "Audio286125_playlist.json" );
                            intent.putExtra( "com.bradator.gurinewsongs.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0 ));

                            // Create a pending intent from this
                            PendingIntent resultPendingIntent =
                                    PendingIntent.getService(
                                            this,
                                            id,
                                            intent,
                                            0 );

                            // If we have a pending intent then set up to download the item.
                            // The pending intent is set to play it as soon as it is downloaded.
                            if ( resultPendingIntent != null ) {

                                // If we have a cache service then we can start the download immediately
                                if ( cacheService != null ) {
                                    cacheService.download(
                                            audioItem.uri,
                                            false,
                                            true,
                                            resultPendingIntent );
                                } else { // No cache service

                                    // Ask the cache service to download the item
                                    Intent downloadIntent = new Intent(
                                            "com.bradator.gurinewsongs.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra( "com.bradator.gurinewsongs.extra.FROM_URI", audioItem.uri );

                                    // Indicate the pending intent to use to send a play command to
                                    // the audio service.
                                    downloadIntent.putExtra( "com.bradator.gurinewsongs.extra.AUTOPLAY", true );
                                    downloadIntent.putExtra( "com.bradator.gurinewsongs.extra.AUTOPLAY_INTENT", resultPendingIntent );

                                    startService( downloadIntent );
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // Only reached when no pending intent could be created.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                case 12: { // download
                    if ( playlist != null ) {
                        final AudioItem audioItem = playlist.getItem( trackIndex );
                        if ( audioItem != null &&
                                audioItem.isDownloadable() == true &&
                                audioItem.type.isLiveStream() == false ) {

                            // If we have a cache service then we can start the download immediately
                            if ( cacheService != null ) {
                                cacheService.downloadFile( audioItem.uri );
                                return true;
                            }

                            // Ask the cache service to download the item
                            final Intent intent = new Intent(
                                    "com.bradator.gurinewsongs.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra( "com.bradator.gurinewsongs.extra.FROM_URI", audioItem.uri );
                            intent.putExtra( "com.bradator.gurinewsongs.extra.AUTOPLAY", false );
                            startService( intent );
                            return true;
                        }
                    }
                    break;
                }
                case 13: { // cancel
                    if ( playlist != null && cacheService != null ) {
                        final AudioItem audioItem = playlist.getItem( trackIndex );
                        if ( audioItem != null ) {

                            // Use the cache service to cancel the download
                            cacheService.cancelDownload( audioItem.uri );
                            return true;
                        }
                    }
                    break;
                }
                // Play and play next both start the chosen track immediately.
                case 14:  // play
                case 15: { // play next
                    playTrack( trackIndex );
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                case 16: { // pause
                    if ( audioService != null && playlist != null &&
                            playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                            playlist.isCurrentTrack( trackIndex )) {
                        audioService.startPosition = 0;
                        audioService.setResuming( false );
                        final Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass() );
                        startService( intent ); // AudioService
                        return true;
                    }
                    break;
                }
                case 17: { // stop
                    if ( audioService != null && playlist != null &&
                            playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                            playlist.isCurrentTrack( trackIndex )) {
                        audioService.startPosition = 0;
                        audioService.setResuming( false );
                        final Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass() );
                        startService( intent ); // AudioService
                        return true;
                    }
                    break;
                }
                case 18: { // purge cache
                    if ( audioService != null && playlist != null ) {
                        boolean cleanUpList = false;
                        // For the current track, playback first returns to 0 and then the cached
                        // size is cleared. Any other track only has its size cleared, which needs
                        // the cache service.
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                                playlist.isCurrentTrack( trackIndex )) {
                            audioService.startPosition = 0;
                            audioService.setResuming( false );
                            audioService.seekTo( 0 );
                            if ( cacheService != null ) {
                                cacheService.setItemSize( playlist.getTrackUri( trackIndex ), 0 );
                            }
                            cleanUpList = true;
                        } else if ( cacheService != null ) {
                            cacheService.setItemSize( playlist.getTrackUri( trackIndex ), 0 );
                            cleanUpList = true;
                        }
                        if ( cleanUpList ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ){
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19: { // delete
                    if ( playlist != null ) {
                        final AudioItem audioItem = playlist.getItem( trackIndex );
                        if ( audioItem != null ) {
                            if ( cacheService != null ) {

                                // Use the cache service to delete the file
                                cacheService.deleteItem( audioItem.uri );
                                return true;
                            }
                            final Intent intent = new Intent(
                                    "com.bradator.gurinewsongs.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra( "com.bradator.gurinewsongs.extra.FROM_URI", audioItem.uri );
                            startService( intent );
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected( item );
                }
            }
        }
        // Groups that end with break still report the selection as handled.
        return true;
    }

    /**
     * False for null, and false for the one stream uri saved in lastBadHtml. Only other uris are
     * worth a statistics request.
     */
    private boolean isNewHtml( final String html ) {
        return ( html != null && html.equals( lastBadHtml ) == false );
    }

    /**
     * Fill the track info fields from an audio item and its stream statistics.
     *
     * @param audioItem The audio item that is being inspected.
     * @param stats The stream statistics (may be null or empty).
     */
    private void setTrackInfo( final AudioItem audioItem, final StreamStats stats ) {
        String shoutcast;
        // This compares by reference, so only the instance returned by empty() counts as having no
        // statistics. With statistics, the stream title is added after a blank line: item "Radio"
        // and stream title "Song" give "Radio", an empty line, then "Song". The status line reads
        // online for any non-zero status.
        if ( stats != null && stats != StreamStats.empty() ) {
            final String systemLineSeparator = System.getProperty( "line.separator" );
            trackInfoTitle = stats.getTitle().length() > 0
                    ? audioItem.title + systemLineSeparator + systemLineSeparator + stats.getTitle()
                    : audioItem.title;
            shoutcast = getString( stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + systemLineSeparator +
                    getString( R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners ) + systemLineSeparator +
                    getString( R.string.metadata_peak_listeners, stats.peakListeners ) + systemLineSeparator +
                    getString( R.string.metadata_max_listeners, stats.maxListeners ) + systemLineSeparator +
                    getString( R.string.metadata_bitrate, stats.bitrate );
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so values from a previously shown track never appear
        // in this dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Show the track info dialog.
     *
     * @param trackInfoItem The audio item that is being inspected.
     * @param stats The current stream statistics (or an empty set if none could be found).
     */
    void showTrackInfo(
            final AudioItem trackInfoItem,
            final StreamStats stats ) {

        // We no longer need this
        metadataTask = null;
        this.trackInfoItem = null;

        // Update the dialog on the UI thread
        if ( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public void run() {

                    // We reuse the same dialog each time we show it so remove the old one
                    // (if any).
                    removeDialog( 3 );

                    setTrackInfo( trackInfoItem, stats );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    isNewHtml( trackInfoItem.uri );
                }
            });
        }
    }

    /**
     * Update the shuffle indicator.
     *
     * @param shuffleMode The shuffle mode.
     */
    private void updateShuffleIndicator( final Playlist.PlaylistOrder shuffleMode ) {

        // Make sure we show the correct state for the shuffle indicator
        final ImageButton indicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( indicator != null ) {
            switch ( shuffleMode ) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Set the shuffle mode. Can set for the activity playlist and the now playing
     * playlist. The playlists can be different so will set them separately.
     *
     * @param shuffleMode The shuffle mode to set.
     * @param message string to display as a toast after change.
     */
    private void setShuffleMode( final Playlist.PlaylistOrder shuffleMode, final String message ) {

        // Set the activity playlist shuffle mode
        if ( playlist != null ) {
            playlist.order = shuffleMode;
            // Shuffling reorders the activity's playlist.
            if ( shuffleMode == Playlist.PlaylistOrder.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        // Get the now playing playlist
        Playlist nowPlayingList = null;
        if ( audioService != null ) {
            nowPlayingList = audioService.getPlaylist();
        }

        // Set the now playing playlist shuffle mode
        if ( nowPlayingList != null ) {
            nowPlayingList.order = shuffleMode;
            if ( shuffleMode == Playlist.PlaylistOrder.SHUFFLE ) {
                // The service's list is shuffled separately only when it is a different object. If
                // it is the same instance, the shuffle above already reordered it, and a second
                // shuffle would reorder it twice.
                if ( playlist == null || nowPlayingList.matches( playlist ) == false ) {
                    nowPlayingList.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIndicator( shuffleMode );

        // Persist the shuffle mode in shared preferences
        SharedPreferences settings = getAppPreferences();
        if ( settings != null ) {
            SharedPreferences.Editor PlaylistModeEditor = settings.edit();
            if ( PlaylistModeEditor != null ) {
                PlaylistModeEditor.putString( "PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getPlaylistOrder reads the new value right away.
                PlaylistModeEditor.commit();
            }
        }

        // Let the user know, if we were given something to say.
        if ( message != null && message.length() > 0 )  {
            showToast( message );
        }
    }

    /**
     * Update the repeat indicator based on the specified mode.
     *
     * @param repeatMode    Repeat mode.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
        final ImageView indicator = (ImageView) findViewById( R.id.indicator_repeat );
        if ( indicator != null ) {
            switch ( repeatMode ) {
                case OFF:    {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: { // Display repeat one icon in the repeat indicator
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:    {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:{
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Set the repeat mode. Can set for the activity playlist and the now playing
     * playlist. The playlists can be different so will set them separately.
     *
     * @param repeatMode The repeat mode to set.
     * @param message string to display as a toast after change.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, final String message ) {

        // Set the now playing playlist repeat mode
        if ( audioService != null ) {
            audioService.setRepeatMode( repeatMode );
        }

        // Set the activity playlist repeat mode
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicator
        updateRepeatIndicator( repeatMode );

        // Persist the repeat mode in shared preferences
        SharedPreferences settings = getAppPreferences();
        if ( settings != null ) {
            SharedPreferences.Editor repeatModeEditor = settings.edit();
            if ( repeatModeEditor != null ) {
                // Stored by enum name. getRepeatMode turns it back with valueOf, so renaming a
                // constant changes which saved values can be read.
                repeatModeEditor.putString( "REPEAT_MODE", repeatMode.name());
                repeatModeEditor.commit();
            }
        }

        // Let the user know, if we were given something to say.
        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    /**
     * Show a dialog using the specified text and simple YES/NO options.
     * @param        dialogText       Text to display inside of dialog.
     * @param        okClickListener  Listener for the buttons.
     * @param        cancelListener   Listener for cancelling the dialog.
     */
    private void showConfirmDialog( final String dialogText,
                                    final DialogInterface.OnClickListener okClickListener,
                                    final DialogInterface.OnCancelListener cancelListener ) {
        // The same click listener is passed for both buttons. Callers tell them apart by the which
        // argument.
        new AlertDialog.Builder( this )
                .setMessage( dialogText )
                .setPositiveButton( android.R.string.ok, okClickListener )
                .setNegativeButton( android.R.string.cancel, okClickListener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * Show a message in a toast, reusing the same toast each time.
     *
     * @param message Message to show.
     */
    private void showToast( final String message ) {
        if ( message != null && message.length() > 0 ) {
            // One toast is reused, so quick repeated taps replace the message instead of queuing
            // toasts.
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Apply the theme colors to the audio controls.
     *
     * @param color Active color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors( int color ) {
        // With -1 and no toolbar theme, the previous activeColor is kept. The inactive color is
        // derived from the active one, and equals it when there is no theme.
        if ( color == -1 ) {
            final int theme = ThemeAttributes.getResourceId( this, R.attr.toolbar_theme );
            if ( theme != 0 ) {
                color = ThemeAttributes.getActiveColor( ThemeAttributes.getThemedContext( this, theme ));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        final int theme = ThemeAttributes.getResourceId( this, R.attr.toolbar_theme );
        if ( theme != 0 ) {
            inactiveColor = ThemeAttributes.getInactiveColor( ThemeAttributes.getThemedContext( this, theme ), activeColor );
        }
        final ImageView play = (ImageView) findViewById( R.id.play );
        if ( play != null ) {
            play.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        final ImageView pause = (ImageView) findViewById( R.id.pause );
        if ( pause != null ) {
            pause.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        final TextView trackTitle = (TextView) findViewById( R.id.track_title );
        if ( trackTitle != null ) {
            trackTitle.setTextColor( activeColor );
        }
        final TextView timeCurrent = (TextView) findViewById( R.id.time_current );
        if ( timeCurrent != null ) {
            timeCurrent.setTextColor( activeColor );
        }
        final ImageView prev = (ImageView) findViewById( R.id.prev );
        if ( prev != null ) {
            prev.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        final ImageView next = (ImageView) findViewById( R.id.next );
        if ( next != null ) {
            next.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        final ImageView shuffleIndicator = (ImageView) findViewById( R.id.indicator_shuffle );
        // The indicators start in the inactive color. updateShuffleIndicator and
        // updateRepeatIndicator recolor them for the current modes.
        if ( shuffleIndicator != null ) {
            shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        final ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null ) {
            repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        final TextView timeTotal = (TextView) findViewById( R.id.time_total );
        if ( timeTotal != null ) {
            timeTotal.setTextColor( activeColor );
        }
    }

    /**
     * Get the application shared preferences.
     *
     * @return Shared preferences or null.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences( "com.bradator.gurinewsongs.AudioActivity", MODE_PRIVATE );
    }

    /**
     * Get the repeat mode to use for this playlist. We either get it from the shared
     * preferences, the playlist, the audio service, or finally use repeat mode off.
     *
     * @return Repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // Try to get the repeat mode from the preferences
        Playlist.RepeatMode repeatMode = null;
        // The preferences win. A missing key reads as OFF. The playlist, service and default
        // fallbacks apply only when no preferences object is returned.
        final SharedPreferences settings = getAppPreferences();
        if ( settings != null ) {
            repeatMode = Playlist.RepeatMode.valueOf( settings.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;    // Didn't have a saved value
            } else if ( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Get the shuffle mode to use for this playlist. We either get it from the shared
     * preferences, the playlist, the audio service, or finally use sequential order.
     *
     * @return Shuffle mode.
     */
    private Playlist.PlaylistOrder getPlaylistOrder() {

        // Try to get the playlist order from the preferences
        Playlist.PlaylistOrder playlistOrder = null;
        // The same order as getRepeatMode: a missing key reads as SEQUENTIAL.
        final SharedPreferences settings = getAppPreferences();
        if ( settings != null ) {
            playlistOrder = Playlist.PlaylistOrder.valueOf( settings.getString( "PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if ( playlistOrder == null ) {
            if ( playlist != null ) {
                playlistOrder = playlist.order; // Didn't have a saved value
            } else if ( audioService != null ) {
                playlistOrder = audioService.getPlaylistOrder();
            } else {
                playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return playlistOrder;
    }

    /**
     * Get the "now playing" text for an AudioItem.
     *
     * @return Now playing text.
     */
    private String buildNowPlayingText( final AudioItem audioItem ) {
        // Builds "title (album, artist, year)", leaving out empty parts and the parentheses when
        // all are empty. For example, title "Song" with album "Album" and artist "Band" gives
        // "Song (Album, Band)". A shareable uri is appended after a space. Without a title, the
        // uri alone is used. The result is always wrapped in the listening_to string.
        String nowPlaying = "";

        // Get the title, album, artist and release year and put it together
        if (  audioItem != null ) {
            final String title = audioItem.title;
            if ( title != null && title.length() > 0 ) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean uniqueAlbum = ( album != null && album.length() > 0 );
                final boolean uniqueArtist = ( artist != null && artist.length() > 0 );
                final boolean uniqueYear = ( year != null && year.length() > 0 );
                if ( uniqueAlbum == true || uniqueArtist == true || uniqueYear == true ) {
                    nowPlaying = title + " (";
                    if ( uniqueAlbum == true) {
                        nowPlaying += album;
                        if ( uniqueArtist == true) {
                            nowPlaying += ", " + artist;
                        }
                        if ( uniqueYear == true) nowPlaying += ", " + year;
                    } else if ( uniqueArtist == true) {
                        nowPlaying += artist;
                        if ( uniqueYear == true) nowPlaying += ", " + year;
                    } else if ( uniqueYear == true) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                // Add the track's url if it can be shared
                if ( audioItem.isRemote() ) {
                    if ( nowPlaying.length() > 0 ) nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }
            } else {
                final String trackInfo = audioItem.uri;
                if ( trackInfo != null && trackInfo.length() > 0 ) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString( R.string.listening_to, nowPlaying );
    }

    /**
     * Handle an option item selection.
     *
     * @param item The selected item.
     *
     * @return True if handled.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected( final MenuItem item ) {
        boolean handled = false;
        // Handle item selection
        switch ( item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off: {
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;
            }
            case R.id.share: {

                // Make sure we provide something to the share option, even if we have nothing
                // playing or queued up.
                String nowPlaying = "";

                // If a track is playing then share its title.
                if ( audioService != null && audioService.isPrepared() == true ) {
                    String statusText = audioService.getNowPlayingText();
                    if ( statusText != null && statusText.length() > 0) {
                        if ( statusText.equals( getString( R.string.no_track )) == false ) {
                            nowPlaying = getString( R.string.listening_to, statusText );
                        }
                    }
                    // Add the current track's url if it can be shared
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.isRemote() == true ) {

                        if ( nowPlaying.length() > 0 ) nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else  if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    // Get now playing text for the current track
                    nowPlaying = buildNowPlayingText( playlist.getCurrentItem());
                }

                // If we have no now playing information then use the app name
                if ( nowPlaying.length() == 0 ) {
                    nowPlaying = getString( R.string.listening_to, AppInfo.getAppName( this, appIcon ));
                }

                // Set up the intent for the share button
                final Intent intent = new Intent( Intent.ACTION_SEND);
                intent.setType( "text/plain");
                intent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                startActivity( intent );
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode( Playlist.PlaylistOrder.SEQUENTIAL, null );
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode( Playlist.PlaylistOrder.SHUFFLE, null );
                break;
            }
            case R.id.stop: {
                if ( audioService != null ) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService( intent ); // AudioService
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        // If not handled, pass it off to the Activity
        if ( handled == false ) {
            if ( super.onOptionsItemSelected( item )) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Play a track. If the player is already playing then playback will drop the
     * current track and move to the indicated track.
     *
     * @param trackIndex The track index of the track in its playlist to play.
     */
    private void playTrack(final int trackIndex ) {

        // Update the track index in the playlist
        if ( playlist != null ) {
            // The index is set before the service receives the playlist, so the service sees the
            // chosen track as current.
            playlist.setCurrentIndex( trackIndex );
        }

        // Make sure we got an audio item
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ( adapter != null ) {
            audioItem = (AudioItem) adapter.getItem( trackIndex );
        }
        // Nothing happens until the adapter has the item and the service is bound.
        if ( audioItem != null && audioService != null ) {

            // Give the audio service our playlist
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setResuming( false );

            // Play the item
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra( "com.bradator.gurinewsongs.extra.TRACK_INDEX", trackIndex );
            startService( intent ); // AudioService
            // Clearing the view makes the next updatePlaybackUi take the title from the service,
            // which looks the view up again.
            trackTitleView = null;

            // Get the service connection if we haven't yet done that.
            if ( serviceBound == false ) {
                serviceBinding = true;
                bindService( intent, playlistConnection, BIND_AUTO_CREATE );
            } else {
                // Already bound, update to reflect progress
                updatePlaybackUi();
            }
        }
    }

    /**
     * Do additional initialization of the activity options menu.
     * @param menu      Activity Options menu.
     */
    @Override
    public boolean onCreateOptionsMenu( final Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        // Add our menu
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        // Share is forced into the action bar when enabled, and removed from the menu otherwise.
        if ( shareOptionEnabled == true ) {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null ){
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareItem != null ) {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // Set up the refresh menu item if the playlist can be refreshed
        if ( needRefreshAction == true ) {
            // Kept so startRefreshProgress and stopRefreshProgress can reach the item. A start
            // requested before the menu existed is replayed here.
            refreshMenuItem = menu.findItem( R.id.refresh );

            // Start showing progress
            if ( progressWhenReady == true ) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false  );
    }

    /**
     * Load the ad again once a delayed ad load is due.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ));
    }

    /**
     * Cancel any running track info task.
     */
    @Override
    protected void onDestroy() {
        // Cancels a running fetch so its callback doesn't show dialogs for a finished activity.
        if ( metadataTask != null ) {
            metadataTask.cancel( true );
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Prepare the Screen's standard options menu to be displayed. This is
     * called right before the menu is shown, every time it is shown.
     * <p></p>
     * Set menu item checks based on current shuffle and repeat option settings.
     *
     * @param menu                  Menu to prepare.
     * @return Whether the menu is ok to display.
     */
    @Override
    public boolean onPrepareOptionsMenu( final Menu menu ) {

        // Set up the shuffle options menu
        final MenuItem shuffleMenuItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleMenuItem != null ) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if ( shuffleSubMenu != null ) {
                int shuffleChecked = R.id.shuffle_mode_off;

                // Set the appropriate shuffle menu item check
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
                // Any order other than SEQUENTIAL checks the shuffle-on entry.
                if ( playlistOrder != Playlist.PlaylistOrder.SEQUENTIAL ) {
                    shuffleChecked = R.id.shuffle_mode_on;
                }

                // Display this option as checked
                MenuItem shuffleItem = shuffleSubMenu.findItem( shuffleChecked );
                if ( shuffleItem != null ) {
                    shuffleItem.setChecked( true );
                }
            }
        }

        // Set up the repeat options menu
        final MenuItem repeatMenuItem = menu.findItem( R.id.repeat_mode );
        if ( repeatMenuItem != null ) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if ( repeatSubMenu != null ) {
                int repeatChecked = R.id.repeat_mode_off;

                // Set the appropriate repeat menu item check
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode ) {
                    case ONE_TRACK: {
                        repeatChecked = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChecked = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }

                // Display this option as checked
                MenuItem repeatItem = repeatSubMenu.findItem( repeatChecked );
                if ( repeatItem != null ) {
                    repeatItem.setChecked( true );
                }
            }
        }

        // Deal with remaining menu items
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Continue setting the ringtone once the write settings permission was granted.
     */
    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        // Returning from the system write-settings screen: the stored action continues only if the
        // permission was granted, and is forgotten otherwise.
        if ( requestCode == REQUEST_SET_WRITE_SETTINGS ) {
            if ( canWriteSettings()) {
                if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
                    setRingtoneOrSound( pendingRequestCode, pendingTrackIndex );
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Continue setting the ringtone once the storage permission was granted.
     */
    @Override
    public void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults ) {
        switch ( requestCode ) {
            case REQUEST_EXTERNAL_STORAGE_RINGTONE:
                // The alarm request maps to ringtone type 4, not 3.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( pendingTrackIndex, 1 );
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( pendingTrackIndex, 2 );
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_ALARM:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( pendingTrackIndex, 4 );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        // The pending action is cleared whatever the outcome, so a later result can't replay it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reload or expand an expandable playlist when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // A playlist expanded earlier is expanded again. A saved one is reloaded if it is less
        // than a day old. Any other manager status leaves the playlist alone.
        if ( playlistExpandable ) {
            AdHelper.onRestart();
            final PlaylistStatus status = Audio286125_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( final Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    // Whether we are retaining an instance for a configuration change
    private boolean retainingInstance;

    /**
     * Allow activity to keep instance variables for configuration changes.
     * @return Saved data which will be passed into onCreate() on a configuration
     * change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Assume we might configuration change now
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current first position in the playlist so we can return to this state
        // if the playlist is refreshed
        savePosition();

        retainingInstance = false;
    }

    /**
     * Save the state of the activity.
     * @param outState  Bundle to save into.
     */
    @Override
    public void onSaveInstanceState( final Bundle outState ) {
        super.onSaveInstanceState( outState );
        // Saved only while a fetch is running, which lets onCreate resume it.
        if ( trackInfoItem != null ) {
            outState.putParcelable( "GettingTrackInfo", trackInfoItem );
        }
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null ) {
            final View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                // Read from the live view, because the field is only updated when the state is
                // saved.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    /**
     * Override the BACK key pressed event.
     */
    @Override
    public void onBackPressed() {

        // Hand it off to the activity
        super.onBackPressed();
    }

    /**
     * Called when the Activity is activated.
     */
    @Override
    @SuppressWarnings( "deprecation" )
    protected void onStart() {
        super.onStart();

        // Update our player preference
        playerType = PodcastPreferences.getPlayerType( this );

        // Connect to the audio service. If it's not running the service will start.
        if ( serviceBound == false && serviceBinding == false ) {
            serviceBinding = true;
            final Intent intent = new Intent( "com.bradator.gurinewsongs.audio.action.START", null,
                    this, AudioService.class );
            intent.putExtra( "com.bradator.gurinewsongs.extra.PLAYER_TYPE", 0 );
            bindService( intent, playlistConnection, BIND_AUTO_CREATE );
        }

        // Connect to the cache service too
        if ( cacheBound == false ) {
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
        }

        // Get a receiver so we can listen for state changes and update
        // our user interface.
        if ( audioServiceReceiver == null ) {
            final IntentFilter audioServiceFilter =
                    new IntentFilter( "com.bradator.gurinewsongs.broadcast.STATE_CHANGED" );
            audioServiceFilter.addAction( "com.bradator.gurinewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            audioServiceFilter.addAction( "com.bradator.gurinewsongs.broadcast.POSITION_CHANGED" );
            audioServiceFilter.addAction( "com.bradator.gurinewsongs.broadcast.TRACK_CHANGED" );
            audioServiceFilter.addAction( "com.bradator.gurinewsongs.broadcast.ERROR" );
            audioServiceFilter.addCategory( Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, audioServiceFilter );
            }
        }

        // Get a receiver so we can listen for ringtone service results
        if ( ringtoneReceiver == null ) {
            final IntentFilter ringtoneFilter =
                    new IntentFilter( "com.bradator.gurinewsongs.SetRingtoneService.RINGTONE_SET" );
            ringtoneFilter.addAction( "com.bradator.gurinewsongs.SetRingtoneService.ERROR" );
            ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, ringtoneFilter );
            }
        }

        // Get a receiver so we can listen for playlist manager activity
        if ( playlistManagerReceiver == null ) {
            final IntentFilter playlistManagerFilter =
                    new IntentFilter( "com.bradator.gurinewsongs.Audio286125.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            playlistManagerFilter.addAction( "com.bradator.gurinewsongs.Audio286125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistManagerFilter.addAction( "com.bradator.gurinewsongs.Audio286125.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistManagerFilter.addAction( "com.bradator.gurinewsongs.Audio286125.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistManagerFilter.addAction( "com.bradator.gurinewsongs.Audio286125.PlaylistManager.broadcast.ERROR" );
            playlistManagerFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, playlistManagerFilter );
            }
        }

        // Make sure we update our display with the audio service
        updatePlaybackUi();
    }

    /**
     * Called when the activity is de-activated. Saves the playlist state and disconnects from
     * the services.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist state if we are using an expandable playlist.
        if ( playlistExpandable == true ) {

            // If we aren't already in the process of saving or expanding a playlist then save the
            // playlist's current state.
            if ( Audio286125_PlaylistManager.isSavingOrExpanding( this ) == false ) {
                savePlaylistState();
            }
        }

        // Stop checking the cache synchronization
        if ( cacheSyncTask != null ) {
            // Stops the background sweep before the service connections it reads are dropped.
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Disconnect from the player service, also from a bind that hasn't connected yet
        if ( serviceBound == true || serviceBinding == true ) {
            unbindService( playlistConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        if ( cacheBound == true ) {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        // Unregister the receivers
        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Clean up member variables
        trackTitleView = null;
        seekBar = null;

        // Clean up other things; the blinker starts again when the service reconnects
        stopRefreshProgress();
        stopBlinking();
    }

    /**
     * Color the audio controls to match the toolbar.
     * @param backgroundColor   Background color (-1 if none).
     * @param foregroundColor   Foreground color.
     */
    @Override
    protected void onToolbarSwatchReady( final int backgroundColor, final int foregroundColor ) {
        // -1 means the toolbar has no background color. The controls keep their own and only the
        // foreground color is applied.
        if ( backgroundColor != -1 ) {
            toolbarColor = backgroundColor;
            final LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
            if ( controls != null ) {
                controls.setBackgroundColor( toolbarColor );
            }
        }
        applyThemeColors( foregroundColor );
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Save the current first position of the playlist view so we can return to
     * this position in case the playlist is updated later.
     */
    private void savePosition() {
        if ( layoutManager != null ) {

            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so the list returns to the top.
            if ( firstVisiblePosition == -1 ) {
                firstVisiblePosition = 0;
            }

            // Position of top item
            final SharedPreferences sharedPreferences = getPreferences( MODE_PRIVATE );
            if ( sharedPreferences != null ) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if ( editor != null ) {

                    // Save the top position and the player state in the preferences
                    editor.putInt( "listIndex", firstVisiblePosition );
                    if ( playlist != null ) {
                        // Stores the playlist's state by enum name and its current index. These
                        // keys are separate from listIndex, which refreshAdapter reads back.
                        editor.putString( "playerState", playlist.playbackState.name());
                        editor.putInt( "currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Show the playlist in the list and start playing a pending track if the player is idle.
     */
    private void refreshAdapter() {
        if ( recyclerView == null ) {
            return;
        }
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio286125 ));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        // Return to the saved list position
        final SharedPreferences sharedPreferences = getPreferences( MODE_PRIVATE );
        if ( sharedPreferences != null ) {
            final int listIndex = sharedPreferences.getInt( "listIndex", 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        // Auto-play only happens once the playlist and the service are both available. This method
        // and onServiceConnected can run in either order, and whichever sees both first starts
        // playback.
        if ( playlist != null && audioService != null ) {
            if ( pendingAutoPlayTrack >= 0 ) {
                final boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist());
                // && binds tighter than ||. So a pending track plays when the service is stopped,
                // or when it is paused on a different playlist. It never interrupts active
                // playback or a paused track from this list.
                if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist ) {
                    playTrack( pendingAutoPlayTrack );
                }
                // The pending track is used up even when it was not played, so it can't fire again
                // on a later refresh.
                pendingAutoPlayTrack = -1;
            } else {
                // Without a pending track, the first track plays only if autoPlay was set.
                // onCreate always clears autoPlay.
                if ( !autoPlay ) {
                    return;
                }
                final boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist());
                if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist ) {
                    playTrack( 0 );
                }
            }
            // Clearing here stops a later refresh from starting playback again.
            autoPlay = false;
        }
    }

    /**
     * Give the audio service a new version of the playlist, keeping the now playing track.
     *
     * @param newPlaylist The new playlist.
     */
    private void updateServicePlaylist( final Playlist newPlaylist ) {
        // Hands the service a new copy of the playlist without losing the track it is playing. If
        // the service holds some other playlist, the service is left untouched. Otherwise the now
        // playing index is carried over into the new copy, and the playback state is copied too.
        if ( audioService != null && newPlaylist != null ) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if ( currentPlaylist != null ) {
                Playlist.prepare();
                // This runs after the caller has already set "playlist" to newPlaylist, so here
                // "playlist" and newPlaylist are the same object.
                if ( !currentPlaylist.matches( playlist )) {
                    if ( !currentPlaylist.isSamePlaylist( newPlaylist )) {
                        return;
                    }

                    // Find the now playing track in the new playlist
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // reports as current. If not, the item is searched for in the new list: first
                    // as an item, then by its uri. For example, if the track moved from index 3 to
                    // index 5 in the new list, the index becomes 5. If it can't be found anywhere,
                    // the index stays -1 and the new list keeps its own current index.
                    if ( trackIndex == -1 || !AudioItem.areSame( currentPlaylist.getItem( trackIndex ), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            trackIndex = newPlaylist.indexOfItem( currentItem );
                            if ( trackIndex == -1 ) {
                                trackIndex = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( trackIndex )) {
                        newPlaylist.setCurrentIndex( trackIndex );
                    }
                }
                // The state is copied even when no remapping was needed, so the adapter shows the
                // real play/pause state for the new copy.
                newPlaylist.playbackState = audioService.getState();
            }
            // This is reached when the service has no playlist or holds this same playlist. In
            // both cases the new copy replaces it and playback restarts from position 0.
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

    /**
     * Audio Playlist service connection (used to communicate with the Audio Player service).
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        /**
         * Connection established with the audio service.
         *
         * @param name      Component name.
         * @param service   Service binder.
         */
        @Override
        public void onServiceConnected(
                final ComponentName name,
                final IBinder service ) {

            // Get the audio service
            final ServiceBinder binder = (ServiceBinder) service;
            // Everything below checks audioService for null, because the binder's reference may
            // yield no service.
            audioService = (AudioService) binder.serviceReference.get();

            // Set before updatePlaybackUi so any later playTrack updates the UI directly instead
            // of binding again.
            serviceBound = true;

            // Make sure we update our display with the audio service
            updatePlaybackUi();

            // Start the blinker going if the player is paused
            if ( audioService != null && isPlayingThisPlaylist() == true &&
                    audioService.getState() == AudioService.PlaybackState.Paused ) {
                if ( blinkTask != null ) {
                    blinkTask.start();
                }
            }

            if ( playlist != null && audioService != null ) {
                Playlist newPlaylist = audioService.getPlaylist();
                // If the service has no tracks yet, it gets this screen's list. If it already
                // holds the same playlist, its instance is adopted, so the activity and the
                // service share one object for index and modes.
                if ( newPlaylist == null || newPlaylist.size() == 0 ) {

                    // Now playing list has no data; give it ours
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setResuming( false );
                } else if ( playlist.isSamePlaylist( newPlaylist ) == true ) {
                    // Same playlist; use the one from the service
                    playlist = newPlaylist;
                    audioService.startPosition = 0;
                    audioService.setResuming( false );

                    // Update the UI
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.setPlaylist( newPlaylist );
                    }
                }

                // Play the track we were asked to play (if any)
                if ( pendingAutoPlayTrack >= 0 ) {
                    playTrack( pendingAutoPlayTrack );
                    pendingAutoPlayTrack = -1;
                    autoPlay = false;
                } else if ( autoPlay == true ) {
                    playTrack( 0 );
                    autoPlay = false;
                }
            }

            // Make sure the icons are correct for the current shuffle and repeat modes
            updateShuffleIndicator( getPlaylistOrder() );
            updateRepeatIndicator( getRepeatMode());
        }

        /**
         * Called when the connection with the service disconnects unexpectedly
         * @param name  Service name.
         */
        @Override
        public void onServiceDisconnected( final ComponentName name ) {
            serviceBound = false;
        }
    };

    /**
     * Audio Cache service connection (used to communicate with the Audio Cache service).
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Connection established with the cache service.
         *
         * @param name      Component name.
         * @param service   Service binder.
         */
        @Override
        public void onServiceConnected(
                final ComponentName name,
                final IBinder service ) {

            // Get the cache service
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Switches to the shared cache file first, then merges in this screen's own file.
            cacheService.switchTo( "audio_cache.dat" );
            cacheService.loadAndMerge( "Audio286125_cache.dat" );

            // Bring the rows' cache states up to date
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio286125.this;
            cacheSyncTask.execute();
        }

        /**
         * Called when the connection with the service disconnects unexpectedly
         * @param name  Service name.
         */
        @Override
        public void onServiceDisconnected( final ComponentName name ) {

            // Just clean up
            cacheBound = false;
            cacheUpdater = null;
        }
    };

    private Runnable progressRunnable = new Runnable() {

        // Update the player's seek bar
        @Override
        public void run() {
            // Repeats every 1000 ms while the service is playing. It stops by itself once playback
            // stops or the seek bar is cleared in onStop. A position of -1 shows "0:00".
            if ( audioService != null && seekBar != null ) {

                // Get the current position
                final int position = audioService.getCurrentPosition();
                if ( position != -1 ) {

                    // Update the progress bar
                    seekBar.setProgress( position );

                    // Format the time and display it
                    String playTime = TimeFormatter.format( position );
                    setCurrentTime( playTime );
                } else {
                    seekBar.setProgress( position );
                    String playTime = "0:00";
                    setCurrentTime( playTime );
                }

                // Schedule another update while playing
                if ( audioService.isPlaying() == true ) {
                    seekBar.postDelayed( progressRunnable, 1000 );
                }
            }
        }
    };

    /**
     * Update the playback user interface based on the current state of the audio service.
     */
    @SuppressWarnings( "deprecation" )
    private void updatePlaybackUi() {
        // Looked up again on each call, because onStop clears the field.
        seekBar = (SeekBar)findViewById( R.id.seekbar );
        if ( seekBar != null ) {

            // Update for the current playing track
            if ( audioService != null ) {
                if ( isPlayingThisPlaylist() == true ) {

                    // Enable the seekbar
                    seekBar.setEnabled( true );

                    // Update the position
                    if ( audioService.isPrepared() == true ) {
                        seekBar.setMax( audioService.getDuration());
                        // The title is taken from the service when the view was dropped, or when
                        // it shows nothing or the "no track" placeholder. Any other title, such as
                        // an error message, is kept.
                        if ( trackTitleView == null ||
                                statusText == null || statusText.equals( getString( R.string.no_track )) == true ) {

                            setTrackTitle( audioService.getNowPlayingText());
                        }

                        String playTime;
                        int playPosition = audioService.getCurrentPosition();
                        if ( playPosition != -1 ) {
                            seekBar.setProgress( playPosition );
                            playTime = TimeFormatter.format( playPosition );
                        } else {
                            seekBar.setProgress( 0 );
                            playTime = "0:00";
                        }
                        setCurrentTime( playTime );
                        playTime = "0:00";

                        // Total time. Format for display.
                        int totalPlayTime = audioService.getDuration();
                        // A duration of -1 leaves the total time at "0:00".
                        if ( totalPlayTime != -1 ) {
                            playTime = TimeFormatter.format( totalPlayTime );
                        }
                        setTotalTime( playTime );

                        // Keep updating the position while playing
                        if ( audioService.isPlaying() == true ) {
                            seekBar.postDelayed( progressRunnable, 1000 );
                        }
                    } else {
                        seekBar.setProgress( 0 );
                    }


                    // Seek when the user moves the seek bar
                    seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged( final SeekBar seekBar,
                                                       final int progress,
                                                       final boolean fromUser ) {

                            // Only user drags seek. Progress set by code doesn't feed back into
                            // the service. Drags on another playlist's track still move the
                            // displayed time.
                            if ( fromUser == true && audioService != null ) {

                                // Set the audio service playing position
                                if ( isPlayingThisPlaylist() == true ) {
                                    audioService.seekTo( progress );
                                }

                                // Format and set the current time field
                                String playTime = TimeFormatter.format( progress );
                                setCurrentTime( playTime );
                            }
                        }

                        @Override
                        public void onStartTrackingTouch( final SeekBar seekBar ) {}

                        @Override
                        public void onStopTrackingTouch( final SeekBar seekBar ) {}
                    });

                    // Set up the play and pause buttons
                    updatePlayPauseButtons( audioService.isPlaying());
                } else {
                    // The service is on another playlist: this screen shows an idle player.
                    seekBar.setEnabled( false );
                    seekBar.setProgress( 0 );
                    updatePlayPauseButtons( false );

                    // Other UI
                    setCurrentTime( "0:00");
                    setTotalTime( "0:00");
                    setTrackTitle( getString( R.string.no_track ));

                    // Stop blinking
                    stopBlinking();

                    // Refresh the list
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {

                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );

                // Other UI
                setCurrentTime( "0:00");
                setTotalTime( "0:00");
                setTrackTitle( getString( R.string.no_track ));

                // Stop blinking
                stopBlinking();

                // Refresh the list
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Set the total time text.
     *
     * @param text Text to show.
     */
    private void setTotalTime( final String text ) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText( text );
        }
    }

    /**
     * Set the current time text.
     *
     * @param text Text to show.
     */
    private void setCurrentTime( final String text ) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( text );
        }
    }

    /**
     * Set the track title text.
     *
     * @param text Text to show.
     */
    private void setTrackTitle( final String text ) {
        // statusText always mirrors the displayed title. The receivers and updatePlaybackUi
        // compare it with the "no track" string.
        statusText = text;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( text );
        }
    }

    /**
     * Return true if we are playing this playlist.
     *
     * @return True or false.
     */
    private boolean isPlayingThisPlaylist() {
        // True only when a service is bound, this screen has a playlist, and the service holds the
        // same playlist.
        if ( audioService == null ||
             playlist == null ||
             playlist.isSamePlaylist( audioService.getPlaylist()) == false ) {
            return false;
        }
        return true;
    }

    /**
     * Whether the app may change the system settings.
     *
     * @return True if settings can be written.
     */
    private boolean canWriteSettings() {
        // Before API 23, apps don't need to ask for this at run time.
        if ( Build.VERSION.SDK_INT >= 23 ) {
            return Settings.System.canWrite( this );
        }
        return true;
    }

    /**
     * Whether the device has a phone.
     *
     * @return True unless the device reports no phone type.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as having a phone. Only an explicit PHONE_TYPE_NONE
        // hides the ringtone options.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Set a track as ringtone, notification or alarm sound once the storage permission is granted.
     *
     * @param requestCode Request code (1 ringtone, 2 notification, 3 alarm).
     * @param trackIndex  Index of the track.
     */
    private void setRingtoneOrSound( final int requestCode, final int trackIndex ) {
        // The request and track are kept before any prompt, so the permission callbacks can
        // continue the action. Declining clears them.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without storage permission, an explanation is shown first when the system asks for one,
        // and the permission is then requested with the same request code.
        if ( ContextCompat.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, "android.permission.WRITE_EXTERNAL_STORAGE" )) {
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                switch ( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions( Audio286125.this,
                                                new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode );
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions( this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode );
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
        switch ( requestCode ) {
            case REQUEST_EXTERNAL_STORAGE_RINGTONE:
                setAsRingtone( trackIndex, 1 );
                break;
            case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
                setAsRingtone( trackIndex, 2 );
                break;
            case REQUEST_EXTERNAL_STORAGE_ALARM:
                setAsRingtone( trackIndex, 4 );
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ask the user to allow writing the system settings.
     *
     * @param requestCode Request code (1 ringtone, 2 notification, 3 alarm).
     * @param trackIndex  Index of the track.
     */
    private void requestWriteSettingsPermission( final int requestCode, final int trackIndex ) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen for this package. The answer comes back
                                // through onActivityResult with REQUEST_SET_WRITE_SETTINGS.
                                final Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                                intent.setData( Uri.parse( "package:com.bradator.gurinewsongs" ));
                                startActivityForResult( intent, REQUEST_SET_WRITE_SETTINGS );
                                return;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Start the service that sets a track as ringtone, notification or alarm sound.
     *
     * @param trackIndex   Index of the track.
     * @param ringtoneType Ringtone type (1 ringtone, 2 notification, 4 alarm).
     */
    private void setAsRingtone( final int trackIndex, final int ringtoneType ) {
        // External storage must be mounted. Live streams can't be used, and the ringtone type (1)
        // also needs a phone.
        if ( "mounted".equals( Environment.getExternalStorageState())) {
            if ( playlist != null ) {
                final AudioItem audioItem = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;
                if ( audioItem != null ) {
                    if ( audioItem.type.isLiveStream()) {
                        Toast.makeText( this,
                                getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType )),
                                Toast.LENGTH_LONG ).show();
                        return;
                    }
                    if ( !hasPhone() && ringtoneType == 1 ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        return;
                    }
                    final Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.bradator.gurinewsongs.SetRingtoneService.AUDIO_ITEM", audioItem );
                    intent.putExtra( "com.bradator.gurinewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "com.bradator.gurinewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                    startService( intent );
                    return;
                }
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                return;
            }
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }
        Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType )),
                Toast.LENGTH_LONG ).show();
    }

    /**
     * Get the display name of a ringtone type.
     *
     * @param ringtoneType Ringtone type (1 ringtone, 2 notification, 4 alarm).
     * @return Display name.
     */
    private String getRingtoneTypeName( final int ringtoneType ) {
        int nameId;
        switch ( ringtoneType ) {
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
                // Only 1, 2 and 4 are valid. Any other value throws.
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }
        return getString( nameId );
    }

    /**
     * Update the play and pause buttons.
     *
     * @param playing If playing then set the UI to indicate we are playing.
     */
    private void updatePlayPauseButtons( final boolean playing ) {

        // Pause shows only while this screen's playlist is playing. Otherwise play shows, so
        // exactly one of the two is visible.
        boolean playingThis = false;
        if ( playing == true && isPlayingThisPlaylist() == true ) {
            playingThis = true;
        }

        // Only display the play button if we aren't playing
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            if ( playingThis == true ) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        // Only display the pause button if we are playing
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            if ( playingThis == true ) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Stop blinking the current time.
     */
    private void stopBlinking() {

        // Stop the blinker
        if ( blinkTask != null && currentTimeView != null ) {
            // Restores visibility, because the blink may stop while the time is hidden.
            blinkTask.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Handle clicks on the buttons.
     *
     * @param v View that was clicked.
     */
    @Override
    public void onClick( final View v ) {
        if ( v != null ) {
            final int id = v.getId();
            if ( id == R.id.play ) {
                if ( audioService != null ) {

                    // Give the audio service our playlist and play the current track
                    audioService.setPlaylist( playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current track, or index 0 when there is no playlist.
                    intent.putExtra( "com.bradator.gurinewsongs.extra.TRACK_INDEX", ( playlist != null ) ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.bradator.gurinewsongs.extra.PLAYER_TYPE", 0 );
                    startService( intent ); // AudioService
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    final Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent ); // AudioService
                }
            } else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    final Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
                    startService( intent ); // AudioService
                }
            } else if ( id == R.id.prev ) {
                // When the service is on another playlist, prev and next only move the selection
                // in this list, without playing.
                if ( isPlayingThisPlaylist() == true ){
                    final Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService( intent ); // AudioService
                } else if ( playlist != null ){ // Not playing this playlist? Then just move in the list
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if ( id == R.id.next ) {
                if ( isPlayingThisPlaylist() == true ){
                    final Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass());
                    startService( intent ); // AudioService
                } else if ( playlist != null ) { // Not playing this playlist? Then just move in the list
                    playlist.next( Playlist.TrackAdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if ( id == R.id.indicator_shuffle ) {
                if ( getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL ) {
                    setShuffleMode( Playlist.PlaylistOrder.SHUFFLE, getString( R.string.audio_shuffle_is_on ));
                } else {
                    setShuffleMode( Playlist.PlaylistOrder.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ));
                }
            } else if ( id == R.id.indicator_repeat ) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch ( repeatMode ) {
                    case OFF: {
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Trigger loading of the saved playlist using the playlist manager.
     *
     * @param timeoutMillisecs Maximum age of the saved playlist (0 to disable).
     */
    private void loadPlaylist(long timeoutMillisecs ) {
        final Intent intent = new Intent( "com.bradator.gurinewsongs.Audio286125.PlaylistManager.action.LOAD", null, this, Audio286125_PlaylistManager.class);
        intent.putExtra( "com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME", "Audio286125_playlist.json" );
        // A maximum age of 0 disables the age check. onCreate and onRestart pass one day.
        intent.putExtra( "com.bradator.gurinewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillisecs );
        startService( intent );
    }

    /**
     * Start expanding the current playlist using the playlist manager.
     * The result is broadcast to the PlaylistManagerReceiver.
     */
    private void expandPlaylist() {

        final Intent intent = new Intent( "com.bradator.gurinewsongs.Audio286125.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio286125_PlaylistManager.class );

        // Create the playlist
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        // The folder and id must match the builder in onCreate. The manager fills this empty
        // playlist from the resource arrays in the intent.
        builder.folder = "Audio286125/playlist_772088_679314_286125";
        builder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
        builder.order = getPlaylistOrder();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio286125_PlaylistManager.setCurrentPlaylist( builder.build() );

        intent.putExtra( "com.bradator.gurinewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio286125_track_files );
        intent.putExtra( "com.bradator.gurinewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio286125_track_titles );
        intent.putExtra( "com.bradator.gurinewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio286125_track_descriptions );
        intent.putExtra( "com.bradator.gurinewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio286125_track_types );
        intent.putExtra( "com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME", "Audio286125_playlist.json" );
        // The manager saves after expanding, so the EXPANDED broadcast handler doesn't save again.
        intent.putExtra( "com.bradator.gurinewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        // Start showing progress
        startRefreshProgress();
    }

    /**
     * Store the contents of the current playlist for later re-loading.
     */
    private void savePlaylistState() {
        final Intent intent = new Intent( "com.bradator.gurinewsongs.Audio286125.PlaylistManager.action.SAVE", null, this, Audio286125_PlaylistManager.class);
        intent.putExtra( "com.bradator.gurinewsongs.PlaylistManager.extra.FILENAME", "Audio286125_playlist.json" );
        // The manager saves whatever playlist is current, so it is handed over before SAVE is
        // sent.
        Audio286125_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Start the progress display for this activity.
     */
    private void startRefreshProgress() {
        if ( refreshMenuItem == null ) {
            // The menu item isn't available yet. onCreateOptionsMenu starts the progress once it
            // exists.
            progressWhenReady = true;
        } else {
            progressWhenReady = false;
            MenuItemCompat.expandActionView( refreshMenuItem);
        }
    }

    /**
     * Stop the progress display for this activity.
     */
    private void stopRefreshProgress() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView( refreshMenuItem);
        }
        // Cleared even without a menu item, so a deferred start can't show progress after the work
        // has finished.
        progressWhenReady = false;
    }

    /**
     * A cache synchronization task to update the UI with any changes in cached status.
     */
    final class CacheSyncTask extends AsyncTask {

        // Our Audio286125 activity
        Audio286125 activity;

        /**
         * Check and update the cache status of every track.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {

            // Runs off the UI thread and reads the activity's fields directly. Each track's cache
            // record is brought into line with the files on disk and with the player. The result
            // is TRUE when any record changed, so onPostExecute only redraws the list when needed.
            boolean modified = false;
            boolean connected = false;

            if ( activity.playlist != null && activity.cacheService != null ) {

                // When caching is not enabled, every cached file is treated as gone, so no track
                // shows as available from the cache.
                connected = CacheSettings.isAllowed();
                boolean allNetworks = CacheSettings.isAutoDownloadAllowed();
                boolean playingOnWifi = false;

                // If we have an audio service then update the status based on all the tracks we have
                // in our list.
                if ( activity.audioService != null ) {

                    // See if we are playing this playlist in the audio service
                    playingOnWifi = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist());

                    // Update the cache status for the tracks.
                    AudioItem mediaItem = playingOnWifi ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for ( int trackIndex = 0; trackIndex < size; ++trackIndex ) {

                        // Make sure we are still valid
                        if ( isCancelled() == true ) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem( trackIndex );
                        if ( audioItem != null ) {

                            // Make sure we check and update the cache status of this one
                            String fileUri = audioItem.uri;

                            // See if we are now playing this item
                            boolean nowPlaying = audioItem.isSameItem( mediaItem );

                            if ( activity.cacheService.isTracked( fileUri )) {
                                CacheItem item = activity.cacheService.getItem( fileUri );
                                // A track flagged as served from the cache keeps the flag only if
                                // caching is enabled and its file still exists. Otherwise the flag
                                // is cleared.
                                if ( item.cached == true ) {
                                    if ( connected == true &&
                                            activity.cacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            ( new File( activity.cacheService.getFilePath( item.fileName ))).exists()) {

                                        // Still in the cache
                                    } else {

                                        // No longer in the cache
                                        activity.cacheService.setItemFlag( fileUri, false );
                                        modified = true;
                                    }
                                } else if ( item.state == CacheItem.CacheState.DOWNLOADED ) { // Was in the cache

                                    // Make sure the file still exists
                                    if ( connected == true &&
                                            activity.cacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            ( new File( activity.cacheService.getFilePath( item.fileName ))).exists()) {
                                        activity.cacheService.setItemFlag( fileUri, true );
                                    } else {
                                        activity.cacheService.setItemStatus( fileUri, CacheItem.CacheState.NONE );
                                    }
                                    modified = true;
                                }

                                // Start queued downloads or stop items that are no longer playing
                                CacheItem.CacheState state = item.state;
                                // Queued downloads are started only when downloads are allowed on
                                // every network, and never for live streams or items that can't be
                                // downloaded.
                                if ( allNetworks == true && state == CacheItem.CacheState.QUEUED ) {
                                    if ( audioItem.isDownloadable() == true ) {
                                        if ( audioItem.type.isLiveStream() == false ) {
                                            activity.cacheService.downloadFile( audioItem.uri );
                                        }
                                    }
                                } else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
                                    if ( playingOnWifi == false ||
                                            nowPlaying == false ) {

                                        // Update its status
                                        activity.cacheService.setItemStatus( fileUri, CacheItem.CacheState.STOPPED );
                                        modified = true;
                                    }
                                }
                            }

                            // If we are playing the audio item then get its state from the
                            // AudioService.
                            if ( playingOnWifi == true && nowPlaying == true ) {
                                CacheItem.CacheState state;

                                // Get the player state
                                if ( activity.audioService.isPlaying() == true ) {
                                    if ( activity.audioService.isStreaming() == true ) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if ( activity.audioService.isPaused() == false ) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                // Set the state
                                activity.cacheService.setItemStatus( fileUri, state );
                                modified = true;
                            }
                        }
                    }
                } else { // We don't have an audio service

                    // With no audio service, only the file checks run. Queued and playing states
                    // are not touched.
                    final int size = activity.playlist.size();
                    for ( int trackIndex = 0; trackIndex < size; ++trackIndex ) {

                        // Make sure we are still valid
                        if ( isCancelled() == true ) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem( trackIndex );
                        if ( audioItem != null ) {

                            // Make sure we check and update the cache status of this one
                            String fileUri = audioItem.uri;

                            if ( activity.cacheService.isTracked( fileUri )) {
                                CacheItem item = activity.cacheService.getItem( fileUri );
                                if ( item.cached == true ) {
                                    if ( connected == true &&
                                            activity.cacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            ( new File( activity.cacheService.getFilePath( item.fileName ))).exists()) {

                                        // Still in the cache
                                    } else {

                                        // No longer in the cache
                                        activity.cacheService.setItemFlag( fileUri, false );
                                        modified = true;
                                    }
                                } else if ( item.state == CacheItem.CacheState.DOWNLOADED ) { // Was in the cache

                                    // Make sure the file still exists
                                    if ( connected == true &&
                                            activity.cacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            ( new File( activity.cacheService.getFilePath( item.fileName ))).exists()) {
                                        activity.cacheService.setItemFlag( fileUri, true );
                                    } else {
                                        activity.cacheService.setItemStatus( fileUri, CacheItem.CacheState.NONE );
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if ( activity.playlist != null ){
                AudioCacheService audioCacheService = activity.cacheService;
            }

            return Boolean.valueOf( modified );
        }

        /**
         * Update the UI if any data changed.
         *
         * @param result    Object passed back from the doInBackground() method.
         */
        @Override
        protected final void onPostExecute( final Object result ) {

            // If we are still valid and something changed then update the UI.
            Boolean modifiedObj = (Boolean) result;
            // Nothing is redrawn after cancellation, because the activity may already be stopping.
            if ( isCancelled() == false && modifiedObj.booleanValue() == true ) {
                if ( activity.recyclerView != null ) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null ){

                        // Update the UI
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }
}
