package com.bradator.gurinewsongs;

final class Audio286125$16 implements ListenerStatsLoader.Callback {
    final Audio286125 audio;
    final AudioItem item;

    Audio286125$16(Audio286125 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats listenerStat) {
        Audio286125.access$3300(this.audio, this.item, listenerStat);
    }

    @Override
    public final void onError(String errorStr, int errorCode) {
        // Only codes -1 and -3 record the message in errorText. -2 and every other code are
        // dropped.
        switch(errorCode) {
            case -1:
            case -3: 
                break;
            case -2: 
            default: 
                return;
        }
        this.audio.errorText = errorStr;
    }
}
