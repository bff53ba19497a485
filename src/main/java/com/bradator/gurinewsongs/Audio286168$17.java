package com.bradator.gurinewsongs;

final class Audio286168$17 implements DialogCallback
{
    Audio286168$17(Audio286168 a, AudioItem audioitem)
    {
        audio = a;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        // Dialog 3 is removed before dialog 2 is shown with the filled fields.
        audio.removeDialog(3);
        Audio286168.access$5300(audio);
        audio.trackInfoTitle = item.title;
        if (trackdetails != null)
        {
            audio.trackInfoArtist = trackdetails.artist;
            audio.trackInfoAlbum = trackdetails.album;
            audio.trackInfoYear = trackdetails.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio286168.access$5100(audio);
        // Set before showDialog so the dialog is built with the loaded fields.
        audio.trackInfoLoaded = true;
        Audio286168.access$5500(audio);
        audio.showDialog(2);
    }

    final Audio286168 audio;
    final AudioItem item;
}
