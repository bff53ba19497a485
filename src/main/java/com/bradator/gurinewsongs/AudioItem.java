/*
 * A value type for one playlist track, passed between components as a Parcelable. The type field
 * decides how the track is handled: isAsset, isRemote and isDownloadable each test it. isSameItem
 * compares tracks by uri and type only and ignores the descriptive fields.
 */
package com.bradator.gurinewsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is called, and what kind of track it is.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, as named in the Audio2861xx_track_types arrays.
     */
    public enum TrackType {
        /** A file packaged in the assets, under the playlist's folder. */
        ASSET,
        /** A file on a web server, fetched by URL. */
        REMOTE,
        /** A live stream, played by URL; it has no end and no duration. */
        STREAM,
        /** An M3U list on a web server; expanding the playlist replaces it by the tracks it lists. */
        M3U;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * empty() returns this same instance on every call, so it can be recognised by identity.
     */
    private static final AudioItem EMPTY = new AudioItem( "", "", "", TrackType.REMOTE );

    public String uri;
    public String title;
    public String description;
    /**
     * artist, album and year are not set by the constructor and stay null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem( String uri, String title, String description, TrackType type ) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return the one item that stands for "no item"
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * @return true if the item is reached over the network, so its uri can be shared
     */
    public boolean isRemote() {
        // Every type but ASSET counts as remote, so STREAM and M3U items are remote too, even
        // though only REMOTE is downloadable.
        return type != TrackType.ASSET;
    }

    /**
     * @return true for a remote file, which the cache can keep; a stream has no end to download
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * @return true if both items are the same track: same uri and same kind
     */
    public boolean isSameItem( AudioItem other ) {
        // A null uri never matches, not even another item whose uri is null. For example, two
        // REMOTE items with uri a.mp3 match, while an ASSET and a REMOTE with that uri do not.
        return other != null && type == other.type && uri != null && uri.equals( other.uri );
    }

    /**
     * Null-safe form of isSameItem: two nulls are the same.
     */
    public static boolean areSame( AudioItem first, AudioItem second ) {
        // When first is null, only a null second counts as the same. When first is set, a null
        // second fails inside isSameItem.
        return first == null ? second == null : first.isSameItem( second );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel out, int flags ) {
        // The order of these writes is the order of the reads in createFromParcel, and the two
        // must change together.
        out.writeString( uri );
        out.writeString( title );
        out.writeString( description );
        out.writeString( artist );
        out.writeString( album );
        out.writeString( year );
        // The enum travels as its name and is rebuilt with TrackType.valueOf, which throws if no
        // constant has that name.
        out.writeString( type.name() );
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel( Parcel in ) {
            // uri, title and description are read in the order they were written. type starts as
            // null and is set from the last string read.
            AudioItem item = new AudioItem( in.readString(), in.readString(), in.readString(), null );
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf( in.readString() );
            return item;
        }

        @Override
        public AudioItem[] newArray( int size ) {
            return new AudioItem[size];
        }
    };
}
