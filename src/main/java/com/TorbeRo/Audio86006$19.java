package com.TorbeRo;

import android.widget.Toast;

final class Audio86006$19
  implements Runnable
{
  final Audio86006 outer;

  Audio86006$19(Audio86006 activity)
  {
    outer = activity;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3, then shows a long failure toast.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
