/*
 * Adapts RemoteTrackInfoTask results for the Audio286125 screen and one item. A result goes with
 * that item to the screen's showTrackInfo. An error string is stored in the screen's lastBadHtml
 * field when the code allows it.
 */
package com.bradator.gurinewsongs;

final class Audio286125TrackInfoListener implements RemoteTrackInfoTask.ResultListener {
    final Audio286125 audio;
    final AudioItem item;

    Audio286125TrackInfoListener(Audio286125 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStats listenerStat) {
        this.audio.showTrackInfo(this.item, listenerStat);
    }

    @Override
    public final void onError(String errorStr, int errorCode) {
        // Only codes -1 and -3 record the stream in lastBadHtml. -2 and every other code are
        // dropped.
        switch(errorCode) {
            case -1:
            case -3: 
                break;
            case -2: 
            default: 
                return;
        }
        this.audio.lastBadHtml = errorStr;
    }
}
