/*
 * Callback that, once metadata is loaded, removes dialog 3 and fills the owner's track-info fields
 * from the item and the metadata. It then refreshes the views, prepares the dialog and shows
 * dialog 2.
 */
package com.telsaria.dovadobvsvdsdvhsd;

final class MetadataLoadCallback implements MetadataCallback {

  private final Audio456302 owner;
  private final AudioItem item;

  MetadataLoadCallback(Audio456302 from, AudioItem item) {
    this.owner = from;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {

    owner.removeDialog(3);
    owner.stopBlinking();

    owner.trackInfoTitle = item.title;

    // With null metadata, artist, album and year are blank, and the dialog still shows the title
    // and description.
    if (metadata != null) {
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }

}
