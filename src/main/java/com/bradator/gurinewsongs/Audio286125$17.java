package com.bradator.gurinewsongs;

final class Audio286125$17 implements TrackInfoCallback {
    final Audio286125 audio;
    final AudioItem item;

    Audio286125$17(Audio286125 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDone(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio286125.access$5300(this.audio);
        this.audio.trackTitle = this.item.title;
        // A null result clears artist, album and genre, so values from an earlier track are not
        // carried over.
        if(trackInfo != null) {
            this.audio.artist = trackInfo.artist;
            this.audio.album = trackInfo.album;
            this.audio.genre = trackInfo.genre;
        }
        else {
            this.audio.artist = "";
            this.audio.album = "";
            this.audio.genre = "";
        }

        this.audio.lyrics = "";
        this.audio.thumbnail = this.item.thumbnail;
        Audio286125.access$5100(this.audio);
        this.audio.infoReady = true;
        Audio286125.access$5500(this.audio);
        // Every field, including infoReady, is assigned before this call, so dialog 2 opens with
        // this item's values.
        this.audio.showDialog(2);
    }
}
