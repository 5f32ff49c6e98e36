/*
 * Fills the outer activity's track-info fields from an item and the metadata loaded for it, then
 * refreshes the views and shows the TRACK_INFO_DIALOG_ID dialog. Before that, it removes the
 * TRACK_INFO_PROGRESS_DIALOG dialog and stops the time blink. Title and description always come
 * from the item.
 */
package com.telsaria.dovadobvsvdsdvhsd;

/**
 * Listener for loading of track metadata.
 *
 */
final class Audio456298$MetadataListener implements MetadataCallback {
	final Audio456298 outer;
	final AudioItem item;
	
	Audio456298$MetadataListener(Audio456298 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		outer.removeDialog(Audio456298.TRACK_INFO_PROGRESS_DIALOG);
		outer.stopTimeBlink();
		
		outer.trackInfoTitle = item.title;
		// When metadata is null, artist, album and year become empty strings, overwriting values
		// from an earlier track.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast text is always blanked on this path, with or without metadata.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoViews();
		
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audio456298.TRACK_INFO_DIALOG_ID);
	}
}
