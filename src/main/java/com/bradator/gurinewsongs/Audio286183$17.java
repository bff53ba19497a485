package com.bradator.gurinewsongs;

/**
 * Fills the track info dialog once details arrive, after dismissing dialog 3.
 */
final class Audio286183$17 implements DialogCallback {
    final Audio286183 audio;
    final AudioItem item;
    Audio286183$17(Audio286183 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onDetailsReady(TrackDetails details) {
        audio.removeDialog(3);
        Audio286183.stopBlinking(audio);
        audio.trackInfoTitle = item.title;
        // With no details, the fields are blanked so values from an earlier track are not shown.
        if (details != null) {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio286183.refreshList(audio);
        audio.showingTrackInfo = true;
        Audio286183.startRefreshAnimation(audio);
        audio.showDialog(2);
    }
}
