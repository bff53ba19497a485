package com.bradator.gurinewsongs;

final class Audio286125$18 implements Runnable {
    final Audio286125 audio;
    final AudioItem item;

    Audio286125$18(Audio286125 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio286125.access$5300(this.audio);
        Audio286125.access$5500(this.audio);
        // Same reset as the track-info callback, but with no track info at all. Only title and
        // thumbnail come from the item; the rest are emptied.
        this.audio.trackTitle = this.item.title;
        this.audio.artist = "";
        this.audio.album = "";
        this.audio.genre = "";
        this.audio.lyrics = "";
        this.audio.thumbnail = this.item.thumbnail;
        Audio286125.access$5100(this.audio);
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
