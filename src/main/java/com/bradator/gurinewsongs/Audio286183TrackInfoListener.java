/*
 * Result listener for one remote track-info lookup in Audio286183. The item is fixed at
 * construction, so each listener serves a single item. HTML accepted by onError overwrites
 * whatever lastBadHtml held before.
 */
package com.bradator.gurinewsongs;

/**
 * Passes stream stats on to Audio286183 for the given item.
 */
final class Audio286183TrackInfoListener implements RemoteTrackInfoTask.ResultListener {
    final Audio286183 audio;
    final AudioItem item;
    Audio286183TrackInfoListener(Audio286183 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onResult(StreamStats stats) {
        audio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String lastBadHtml, int apiError) {
        // Only these two error codes keep the returned HTML. Others are ignored.
        if (apiError == -3 || apiError == -1) {
            audio.lastBadHtml = lastBadHtml;
        }
    }
}
