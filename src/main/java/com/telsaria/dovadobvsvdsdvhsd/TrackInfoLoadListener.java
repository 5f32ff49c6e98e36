/*
 * ShoutcastLoadTask listener that passes the item and the loaded info to owner.showTrackInfo on
 * success.
 */
package com.telsaria.dovadobvsvdsdvhsd;

final class TrackInfoLoadListener implements ShoutcastLoadTask.LoadListener {

  private final Audio456302 owner;
  private final AudioItem item;

  TrackInfoLoadListener(Audio456302 from, AudioItem item) {
    this.owner = from;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info) {
    this.owner.showTrackInfo(item, info);
  }

  @Override
  public final void onLoadError(String badhtml, int reason) {
    // Only reason codes -1 and -3 keep the returned HTML in owner.lastBadHtml; every other code is
    // ignored.
    switch (reason) {
      case -1:
      case -3:
        this.owner.lastBadHtml = badhtml;
        break;
    }
  }

}
