/*
 * Connects a RemoteTrackInfoTask to Audio286168 for one AudioItem. On success the stats go to
 * showTrackInfo together with that item. On error the failing HTML may be stored on Audio286168.
 */
package com.bradator.gurinewsongs;

final class Audio286168TrackInfoListener implements
		RemoteTrackInfoTask.ResultListener {
	final Audio286168 audio;
	final AudioItem item;

	Audio286168TrackInfoListener(final Audio286168 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStats streamStats) {
		audio.showTrackInfo(item, streamStats);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only status codes -3 and -1 keep the HTML; other codes leave lastBadHtml unchanged.
		if (statusCode == -3
				|| statusCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
