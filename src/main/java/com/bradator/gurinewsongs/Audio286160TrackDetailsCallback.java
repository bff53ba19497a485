package com.bradator.gurinewsongs;

/**
 * Fills the track info fields from trackDetails and item, then shows dialog 2.
 */
final class Audio286160TrackDetailsCallback implements DialogCallback {

	final Audio286160 audio;
	final AudioItem item;
	
	Audio286160TrackDetailsCallback(Audio286160 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetailsLoaded(TrackDetails trackDetails) {
		// 3: waiting dialog, 2: track info dialog
		audio.removeDialog(3);
		audio.removePostedHideNotificationCallback();
		audio.trackInfoTitle = item.title;
		// A null trackDetails blanks artist, album and year so values from an earlier track do not
		// stay.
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
		// Every field is set before the notification update and the dialog, which run last.
		audio.updateNotification();
		audio.showingTrackInfo = true;
		audio.postHideNotificationCallback();
		audio.showDialog(2);
	}
}
