/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * using the owner as the context.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

  private final Audio456302 owner;

  TrackInfoErrorRunnable(Audio456302 from) {
    this.owner = from;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
