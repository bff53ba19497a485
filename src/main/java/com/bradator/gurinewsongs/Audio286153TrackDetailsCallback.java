package com.bradator.gurinewsongs;

/**
 * Fills the track info fields from trackDetails and item, then shows dialog 2.
 */
final class Audio286153TrackDetailsCallback implements DialogCallback {

	final Audio286153 audio;
	final AudioItem item;
	
	Audio286153TrackDetailsCallback(Audio286153 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetailsLoaded(TrackDetails trackDetails) {
		// 3: waiting dialog, 2: track info dialog
		audio.removeDialog(3);
		audio.removePostedHideNotificationCallback();
		audio.trackInfoTitle = item.title;
		// A null trackDetails blanks artist, album and year so no earlier track's values remain.
		if (trackDetails != null) {
			audio.trackInfoArtist = trackDetails.artist;
			audio.trackInfoAlbum = trackDetails.album;
			audio.trackInfoYear = trackDetails.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// All fields are assigned before the notification update and the dialog, which come last.
		audio.updateNotification();
		audio.showingTrackInfo = true;
		audio.postHideNotificationCallback();
		audio.showDialog(2);
	}
}
