/*
 * Shows the track-info dialog for an item using only its title and description, after removing the
 * progress dialog and clearing the activity's pending lookup. It is a Runnable so it can be posted
 * to the UI thread, where showDialog and removeDialog must run.
 */
package com.TorbeRo;

final class ShowItemTrackInfo
  implements Runnable
{
  final Audio86006 outer;
  final AudioItem item;

  ShowItemTrackInfo(Audio86006 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    // Fallback that shows the track info with only title and description, clearing every other
    // field so stale values don't appear.
    outer.removeDialog(Audio86006.GETTING_TRACK_INFO_DIALOG);
    outer.trackInfoTask = null;
    outer.pendingTrackItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // The dialog opens scrolled to the top.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(Audio86006.TRACK_INFO_DIALOG);
  }
}
