/*
 * Relays a remote track info request back to the audio screen: stats go to showTrackInfo with the
 * item the request was for, and HTML from a -3 or -1 error is kept in lastBadHtml.
 */
package com.bradator.gurinewsongs;

final class Audio286153TrackInfoListener implements RemoteTrackInfoTask.ResultListener {

	final Audio286153 audio;
	final AudioItem item;
	
	Audio286153TrackInfoListener(Audio286153 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamStats streamStats) {
		audio.showTrackInfo(item, streamStats);
	}
	
	@Override
	public final void onError(String html, int resultCode) {
		// Other error codes leave lastBadHtml as it was.
		if ((resultCode == -3 || resultCode == -1)) {
			audio.lastBadHtml = html;
		}
	}
}
