package com.bradator.gurinewsongs;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio286183$18 implements Runnable {
    final Audio286183 audio;
    final AudioItem item;
    Audio286183$18(Audio286183 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio286183.stopBlinking(audio);
        Audio286183.startRefreshAnimation(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio286183.refreshList(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
