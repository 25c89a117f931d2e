/*
 * Passes a station lookup's outcome to the Audio86006 activity. Loaded info is shown for the item
 * the lookup was made for, and some failures record that item's uri in lastBadHtml.
 */
package com.TorbeRo;

final class ShoutcastInfoCallback implements TrackInfoLoader.Callback
{
  final Audio86006 outer;
  final AudioItem item;

  ShoutcastInfoCallback(Audio86006 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(ShoutcastInfo trackInfo)
  {
    outer.showTrackInfo(item, trackInfo);
  }
  
  @Override
  public final void onLoadFailed(String html, int code)
  {
    // Only codes -3 and -1 mark the stream's uri as bad, so it is not queried again; other failure
    // codes are ignored.
    if ((code == -3) || (code == -1)) {
      outer.lastBadHtml = item.uri;
    }
  }
}
