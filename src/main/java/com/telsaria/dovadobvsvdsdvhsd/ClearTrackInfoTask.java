/*
 * Runnable that removes dialog 3, stops the owner's blinking, and fills the owner's track-info
 * fields from the item's title and description with every other field blank. It then refreshes the
 * views and shows dialog 2.
 */
package com.telsaria.dovadobvsvdsdvhsd;

final class ClearTrackInfoTask implements Runnable {

  private final Audio456302 owner;
  private final AudioItem item;

  ClearTrackInfoTask(Audio456302 from, AudioItem item) {
    this.owner = from;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);

    owner.stopBlinking();
    // Unlike MetadataLoadCallback, this prepares the dialog before the fields are filled.
    owner.prepareTrackInfoDialog();

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}
