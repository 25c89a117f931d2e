package com.TorbeRo;

final class AssetTagsCallback
  implements MetadataCallback
{
  final Audio86006 outer;
  final AudioItem item;

  AssetTagsCallback(Audio86006 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    // Closes the progress dialog before showing the track info. Null metadata clears artist, album
    // and year so values from an earlier track never show.
    outer.removeDialog(Audio86006.GETTING_TRACK_INFO_DIALOG);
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
    outer.showDialog(Audio86006.TRACK_INFO_DIALOG);
  }
}
