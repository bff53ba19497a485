/*
 * Dismisses the waiting dialog, then shows the track info dialog filled only from the item's title
 * and description, with the other info fields blanked.
 */
package com.bradator.gurinewsongs;

final class Audio286153FallbackRunnable implements Runnable {

	final Audio286153 audio;
	final AudioItem item;
	
	Audio286153FallbackRunnable(Audio286153 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// 3: waiting dialog, 2: track info dialog
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		// Blanking clears values left in these shared fields by an earlier track.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
