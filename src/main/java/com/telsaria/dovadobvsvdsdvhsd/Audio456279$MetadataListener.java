/*
 * Fills the outer activity's track-info fields from an item and the metadata loaded for it, then
 * refreshes the views and shows dialog 2. Before that, it removes dialog 3 and stops the blink.
 * Title and description always come from the item.
 */
package com.telsaria.dovadobvsvdsdvhsd;

/**
 * Listener for loading of track metadata.
 *
 */
final class Audio456279$MetadataListener implements MetadataCallback {
	final Audio456279 outer;
	final AudioItem item;
	
	Audio456279$MetadataListener(Audio456279 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		outer.removeDialog(3);
		outer.stopBlink();
		
		outer.trackInfoTitle = item.title;
		// When metadata is null, artist, album and year are set to empty strings. This overwrites
		// any values left from a track shown earlier.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoViews();
		
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
