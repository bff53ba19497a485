package com.bradator.gurinewsongs;

final class Audio286168$18
    implements Runnable
{

    Audio286168$18(Audio286168 a, AudioItem audioitem)
    {
        audio = a;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Used when no details are available: the title and description come from the item, and
        // every other field is blanked.
        audio.removeDialog(3);
        Audio286168.access$5300(audio);
        Audio286168.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio286168.access$5100(audio);
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }

    final Audio286168 audio;
    final AudioItem item;
}
