/*
 * Shows the track-info dialog for an AudioItem with no loaded details. It removes the progress
 * dialog and stops the blinking, then fills only the title and description from the item. It
 * clears the other fields and opens the dialog on the owning Audio456265.
 */
package com.telsaria.dovadobvsvdsdvhsd;

final class Audio456265$ShowBlankTrackInfo
	implements Runnable
{

	Audio456265$ShowBlankTrackInfo(Audio456265 audio456265, AudioItem audioitem)
	{
		activity = audio456265;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio456265.DIALOG_GETTING_TRACK_INFO);
		activity.stopBlinking();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio456265.DIALOG_TRACK_INFO);
	}

	final Audio456265 activity;
	final AudioItem item;
}
