/*
 * Runs one MediaPlayer over the current Playlist, driven by start commands and by direct calls
 * from bound clients. Every track goes through play, which replaces the player and prepares it
 * asynchronously. onPrepared then starts it, onCompletion advances the playlist, and onError stops
 * playback. Every state change passes through setState, which mirrors it into the playlist and
 * broadcasts it. Playlists loaded or expanded on worker threads arrive through the static hooks.
 * These post to the main thread and swap the playlist in, starting any PLAY that was waiting for
 * it.
 */
package com.bradator.gurinewsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it, with MediaPlayer: packaged files from the
 * playlist's assets folder, remote files and live streams by URL. Playback goes on while screens
 * come and go; they follow it through the local broadcasts this service sends.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Only Playing and Paused mean the player
     * holds a prepared track.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PREFIX = "com.bradator.gurinewsongs.audio.action.";
    private static final String BROADCAST_PREFIX = "com.bradator.gurinewsongs.broadcast.";
    private static final String EXTRA_PREFIX = "com.bradator.gurinewsongs.extra.";

    /** The running instance, for the playlist managers' static hooks. */
    private static volatile AudioService instance;

    /** Where the next track starts, in milliseconds. */
    public int startPosition;

    /**
     * setResuming(false) clears this flag, and any PLAY that reaches a playlist sets it again, so
     * it affects only the next such PLAY.
     */
    private boolean resuming = true;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText;
    private PlaybackState state = PlaybackState.Stopped;
    /** A PLAY for a playlist the service doesn't hold waits here until that playlist is loaded. */
    private String pendingPlaylistId;
    /**
     * A value of -1 means the waiting PLAY named no track, and takeOver then plays track 0.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcaster;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance( this );
        // Callbacks from the playlist managers arrive on worker threads and are posted through
        // this handler, so all player work stays on the main thread.
        handler = new Handler( Looper.getMainLooper() );
        // instance is published only after broadcaster and handler are set, because takeOver
        // reaches both through it.
        instance = this;
    }

    @Override
    public IBinder onBind( Intent intent ) {
        return new ServiceBinder<>( this );
    }

    @Override
    public boolean onUnbind( Intent intent ) {
        // Clients rebind with bindService, so no onRebind is needed.
        return false;
    }

    @Override
    public void onDestroy() {
        // Frees the MediaPlayer so that no native player outlives the service.
        release();
        instance = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // A null intent matches no action and is ignored.
        final String action = intent != null ? intent.getAction() : null;
        if ( getPlayAction().equals( action ) ) {
            onPlay( intent );
        } else if ( getPauseAction().equals( action ) ) {
            // PAUSE is ignored unless a track is playing, which also guarantees that player is
            // non-null.
            if ( state == PlaybackState.Playing ) {
                player.pause();
                setState( PlaybackState.Paused );
            }
        } else if ( getStopAction().equals( action ) ) {
            stop();
        } else if ( getPreviousAction().equals( action ) ) {
            if ( playlist != null && playlist.size() > 0 ) {
                // The track at the index left by previous() is prepared afresh and never resumed.
                playlist.previous();
                play( playlist.getCurrentIndex() );
            }
        } else if ( getNextAction().equals( action ) ) {
            // NEXT plays only if next() reports a track to move to. Otherwise the current track
            // carries on unchanged.
            if ( playlist != null && playlist.next( Playlist.TrackAdvanceReason.MANUAL ) ) {
                play( playlist.getCurrentIndex() );
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service to redeliver commands
        // after the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * PLAY: resumes a paused track, or plays TRACK_INDEX (the playlist's current track when it is
     * negative). A PLAY that names another playlist (PLAYLIST_ID) asks its manager to load it
     * (PLAYLIST_LOAD_INTENT) and plays once onPlaylistLoaded hands it over.
     */
    private void onPlay( Intent intent ) {
        int index = intent.getIntExtra( EXTRA_PREFIX + "TRACK_INDEX", -1 );
        final String playlistId = intent.getStringExtra( EXTRA_PREFIX + "PLAYLIST_ID" );
        final PendingIntent loadIntent = intent.getParcelableExtra( EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT" );
        // The load path needs both PLAYLIST_ID and PLAYLIST_LOAD_INTENT, and an id that differs
        // from the held playlist. A PLAY that gives an id without a load intent falls through and
        // plays the playlist already held.
        if ( playlistId != null && loadIntent != null && ( playlist == null || !playlistId.equals( playlist.id ) ) ) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            // The TITLE extra is shown as the now-playing text while the playlist loads, before
            // any track is known.
            setNowPlayingText( intent.getStringExtra( EXTRA_PREFIX + "TITLE" ) );
            try {
                loadIntent.send();
            } catch ( PendingIntent.CanceledException e ) {
                // Since the load was never sent, nothing will arrive to satisfy the wait, so the
                // pending id is dropped.
                pendingPlaylistId = null;
                broadcastError( e.toString() );
            }
            // This return skips the reset of resuming at the end of the method.
            return;
        }
        if ( playlist == null || playlist.size() == 0 ) {
            broadcastError( getString( R.string.error_no_playlist ) );
            return;
        }
        if ( index < 0 ) {
            // For example, with no TRACK_INDEX and a current index of 3 the result is 3, and a
            // current index of -1 gives 0.
            index = Math.max( playlist.getCurrentIndex(), 0 );
        }
        // Resuming needs three things: the state is Paused, resuming is still on, and the
        // requested track is the paused one. Any other PLAY restarts the track through play.
        if ( state == PlaybackState.Paused && resuming && index == playlist.getCurrentIndex() ) {
            player.start();
            setState( PlaybackState.Playing );
        } else {
            play( index );
        }
        resuming = true;
    }

    /**
     * Prepares the track at index of the playlist; it starts once prepared.
     */
    private void play( int index ) {
        // The old player is released first, so at most one MediaPlayer exists at a time.
        release();
        playlist.setCurrentIndex( index );
        currentItem = playlist.getCurrentItem();
        // If there is no item at that index, nothing is prepared and playback is marked Stopped.
        if ( currentItem == null ) {
            setState( PlaybackState.Stopped );
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType( AudioManager.STREAM_MUSIC );
        player.setOnPreparedListener( this );
        player.setOnCompletionListener( this );
        player.setOnErrorListener( this );
        try {
            if ( currentItem.isAsset() ) {
                // Assets are opened relative to the playlist's folder, so folder rock and uri
                // a.mp3 give rock/a.mp3. The descriptor is closed once setDataSource has returned.
                try ( AssetFileDescriptor file = getAssets().openFd( playlist.folder + "/" + currentItem.uri ) ) {
                    player.setDataSource( file.getFileDescriptor(), file.getStartOffset(), file.getLength() );
                }
            } else {
                player.setDataSource( currentItem.uri );
            }
            // prepareAsync returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        } catch ( IOException | RuntimeException e ) {
            // A setup failure leaves no player behind and reports the track's title together with
            // the exception message.
            release();
            setState( PlaybackState.Stopped );
            broadcastError( currentItem.title + ": " + e.getMessage() );
            return;
        }
        // The now-playing text falls back to the uri when the title is null or empty.
        setNowPlayingText( currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri );
        broadcaster.sendBroadcast( broadcast( "TRACK_CHANGED" ) );
        // Preparing is broadcast after TRACK_CHANGED, so listeners learn of the new track before
        // its state.
        setState( PlaybackState.Preparing );
    }

    private void stop() {
        release();
        setState( PlaybackState.Stopped );
    }

    private void release() {
        if ( player != null ) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared( MediaPlayer mediaPlayer ) {
        // startPosition is used once and cleared whether it was applied or not, so it affects only
        // the first track prepared after it is set. Live streams are never sought. For example,
        // 30000 starts the track 30 seconds in.
        if ( startPosition > 0 && !currentItem.type.isLiveStream() ) {
            mediaPlayer.seekTo( startPosition );
        }
        startPosition = 0;
        mediaPlayer.start();
        setState( PlaybackState.Playing );
    }

    /**
     * At the end of a track the playlist moves on as its repeat mode says; at the end of the list
     * playback stops.
     */
    @Override
    public void onCompletion( MediaPlayer mediaPlayer ) {
        if ( playlist != null && playlist.next( Playlist.TrackAdvanceReason.COMPLETED ) ) {
            play( playlist.getCurrentIndex() );
        } else {
            stop();
        }
    }

    @Override
    public boolean onError( MediaPlayer mediaPlayer, int what, int extra ) {
        final String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcastError( title + ": error " + what + " (" + extra + ")" );
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    private Intent broadcast( String name ) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
        // category to match.
        return new Intent( BROADCAST_PREFIX + name ).addCategory( Intent.CATEGORY_DEFAULT );
    }

    private void setState( PlaybackState newState ) {
        state = newState;
        if ( playlist != null ) {
            // The playlist keeps its own copy of the state, and takeOver passes that copy on to a
            // replacing playlist.
            playlist.playbackState = newState;
        }
        broadcaster.sendBroadcast( broadcast( "STATE_CHANGED" )
                .putExtra( EXTRA_PREFIX + "STATE", newState.name() )
                .putExtra( EXTRA_PREFIX + "PLAYER_TYPE", 0 ) );
    }

    private void setNowPlayingText( String text ) {
        nowPlayingText = text;
        broadcaster.sendBroadcast( broadcast( "NOW_PLAYING_TEXT_CHANGED" ).putExtra( EXTRA_PREFIX + "NOW_PLAYING_TEXT", text ) );
    }

    private void broadcastError( String message ) {
        broadcaster.sendBroadcast( broadcast( "ERROR" ).putExtra( EXTRA_PREFIX + "ERROR_MESSAGE", message ) );
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist( Playlist newPlaylist ) {
        playlist = newPlaylist;
    }

    /**
     * @param resume false to make the next PLAY start its track afresh even when it is paused
     */
    public void setResuming( boolean resume ) {
        resuming = resume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * @return true once a track is prepared: playing or paused
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * @return true while a live stream is prepared
     */
    public boolean isStreaming() {
        return isPrepared() && currentItem != null && currentItem.type.isLiveStream();
    }

    /**
     * @return the position in the track in milliseconds, -1 when no track is prepared
     */
    public int getCurrentPosition() {
        // The state is Playing or Paused only while player holds a prepared track, so player is
        // non-null here.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the track's length in milliseconds, -1 when unknown (no track prepared, or a stream)
     */
    public int getDuration() {
        return isPrepared() && !isStreaming() ? player.getDuration() : -1;
    }

    public void seekTo( int millis ) {
        if ( isPrepared() ) {
            player.seekTo( millis );
            // Listeners are told the position that was requested, not one read back from the
            // player.
            broadcaster.sendBroadcast( broadcast( "POSITION_CHANGED" ).putExtra( EXTRA_PREFIX + "SEEK_POSITION", millis ) );
        }
    }

    public void setRepeatMode( Playlist.RepeatMode repeatMode ) {
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the defaults OFF and SEQUENTIAL are reported, and setRepeatMode has
        // no effect.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * Called by a playlist manager on its worker thread once it has loaded a playlist.
     */
    static void onPlaylistLoaded( Playlist loaded ) {
        takeOver( loaded );
    }

    /**
     * Called by a playlist manager on its worker thread once it has expanded a playlist, with the
     * expanded playlist.
     */
    static void onPlaylistExpanded( Playlist expanded ) {
        takeOver( expanded );
    }

    /**
     * On the main thread: a playlist with the same id as the one the service plays, or as the one
     * a PLAY waits for, replaces it, keeping the current track; a waiting PLAY then plays.
     */
    private static void takeOver( final Playlist newPlaylist ) {
        // instance is read once. A missing service, a null playlist or an empty one is dropped, so
        // a PLAY waiting for an empty playlist keeps waiting.
        final AudioService service = instance;
        if ( service == null || newPlaylist == null || newPlaylist.size() == 0 ) {
            return;
        }
        // The swap runs on the main thread, where play and the MediaPlayer callbacks also run, so
        // the playlist and pending fields change only there.
        service.handler.post( new Runnable() {
            @Override
            public void run() {
                // A waiting PLAY takes priority: its playlist replaces the one held, and its track
                // plays, or track 0 when it named none.
                if ( newPlaylist.id != null && newPlaylist.id.equals( service.pendingPlaylistId ) ) {
                    service.pendingPlaylistId = null;
                    service.playlist = newPlaylist;
                    service.play( service.pendingTrackIndex < 0 ? 0 : service.pendingTrackIndex );
                } else if ( newPlaylist.isSamePlaylist( service.playlist ) && newPlaylist != service.playlist ) {
                    if ( service.currentItem != null ) {
                        // The current track is found again by its uri, so an expanded list keeps
                        // the same track at its new position.
                        newPlaylist.setCurrentIndex( newPlaylist.indexOfUri( service.currentItem.uri ) );
                    }
                    // Playback goes on without a break, and only the state mirror is carried
                    // across.
                    newPlaylist.playbackState = service.state;
                    service.playlist = newPlaylist;
                }
            }
        } );
    }
}
