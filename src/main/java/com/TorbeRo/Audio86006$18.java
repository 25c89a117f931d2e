package com.TorbeRo;

final class Audio86006$18
  implements Runnable
{
  final Audio86006 outer;
  final AudioItem item;

  Audio86006$18(Audio86006 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    // Fallback that shows dialog 2 with only title and description, clearing every other field so
    // stale values don't appear.
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.pendingTrackItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
