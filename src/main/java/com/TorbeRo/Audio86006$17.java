package com.TorbeRo;

final class Audio86006$17
  implements MetadataCallback
{
  final Audio86006 outer;
  final AudioItem item;

  Audio86006$17(Audio86006 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    // Closes dialog 3 before showing dialog 2. Null metadata clears artist, album and year so
    // values from an earlier track never show.
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.trackInfoTitle = item.title;
    if (metadata != null)
    {
      outer.trackInfoArtist = metadata.artist;
      outer.trackInfoAlbum = metadata.album;
      outer.trackInfoYear = metadata.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingTrackItem = null;
    outer.showDialog(2);
  }
}
