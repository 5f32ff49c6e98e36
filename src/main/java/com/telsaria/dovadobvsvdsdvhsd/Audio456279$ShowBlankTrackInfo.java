/*
 * Fills the track-info fields for an item without any metadata lookup. It removes dialog 3, stops
 * the blink, prepares the dialog, sets the fields, refreshes the views and shows dialog 2.
 */
package com.telsaria.dovadobvsvdsdvhsd;

/**
 * Shows the track info dialog with only the item's title and description.
 *
 */
final class Audio456279$ShowBlankTrackInfo implements Runnable {
	final Audio456279 outer;
	final AudioItem item;
	Audio456279$ShowBlankTrackInfo(Audio456279 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopBlink();
		
		outer.prepareTrackInfoDialog();
		
		outer.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast text are set to empty strings instead of being left
		// alone, so values from a previous track do not carry over.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoViews();
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
