/*
 * Shows track info for an item without any metadata lookup. It removes the
 * TRACK_INFO_PROGRESS_DIALOG dialog, stops the time blink and prepares the dialog before setting
 * the fields. It then refreshes the views and shows the TRACK_INFO_DIALOG_ID dialog.
 */
package com.telsaria.dovadobvsvdsdvhsd;

/**
 * Shows the track info dialog with only the item's title and description.
 *
 */
final class Audio456298$ShowBlankTrackInfo implements Runnable {
	final Audio456298 outer;
	final AudioItem item;
	Audio456298$ShowBlankTrackInfo(Audio456298 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio456298.TRACK_INFO_PROGRESS_DIALOG);
		outer.stopTimeBlink();
		
		outer.prepareTrackInfoDialog();
		
		outer.trackInfoTitle = item.title;
		// These fields are set to empty strings rather than left alone, so values from a previous
		// track do not carry over.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoViews();
		
		outer.showingTrackInfo = true;
		outer.showDialog(Audio456298.TRACK_INFO_DIALOG_ID);
	}
}
