/*
 * A Runnable that reports a failed track-info lookup on the UI thread, where the dialog and toast
 * calls must run.
 */
package com.TorbeRo;

import android.widget.Toast;

final class ShowTrackInfoError
  implements Runnable
{
  final Audio86006 outer;

  ShowTrackInfoError(Audio86006 activity)
  {
    outer = activity;
  }

  @Override
  public final void run()
  {
    // Closes the progress dialog, then shows a long failure toast.
    outer.removeDialog(Audio86006.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
