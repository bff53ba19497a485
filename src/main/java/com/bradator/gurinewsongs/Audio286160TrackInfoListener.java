/*
 * Relays a remote track info request back to the audio screen: stats go to showTrackInfo with the
 * requested item, and only -3 or -1 errors store their HTML in lastBadHtml.
 */
package com.bradator.gurinewsongs;

final class Audio286160TrackInfoListener implements RemoteTrackInfoTask.ResultListener {

	final Audio286160 audio;
	final AudioItem item;
	
	Audio286160TrackInfoListener(Audio286160 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamStats streamStats) {
		audio.showTrackInfo(item, streamStats);
	}
	
	@Override
	public final void onError(String html, int resultCode) {
		if ((resultCode == -3 || resultCode == -1)) {
			audio.lastBadHtml = html;
		}
	}
}
