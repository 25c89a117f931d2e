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
    Audio86006.access$4900(outer);
    Audio86006.access$5100(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio86006.access$4700(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
