/*
 * Runs when track metadata finishes loading. It closes the progress dialog and stops the blinking
 * on the owning Audio456265, fills its track-info fields from the AudioItem and the metadata,
 * refreshes the views, and shows the track-info dialog. A null result leaves artist, album and
 * year empty instead of failing.
 */
package com.telsaria.dovadobvsvdsdvhsd;

final class Audio456265$MetadataListener
	implements MetadataCallback
{
	Audio456265$MetadataListener(Audio456265 audio456265, AudioItem audioitem)
	{
		activity=audio456265;
		item=audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		activity.removeDialog(Audio456265.DIALOG_GETTING_TRACK_INFO);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		if (trackmetadata != null)
		{
			activity.trackInfoArtist = trackmetadata.artist;
			activity.trackInfoAlbum = trackmetadata.album;
			activity.trackInfoYear = trackmetadata.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(Audio456265.DIALOG_TRACK_INFO);
	}

	final Audio456265 activity;
	final AudioItem item;
}
