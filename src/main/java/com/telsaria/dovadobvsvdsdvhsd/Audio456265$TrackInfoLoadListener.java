/*
 * Relays a finished Shoutcast track-info load to Audio456265.showTrackInfo along with its
 * AudioItem. On a load error it records the returned HTML, but only for status -1 or -3; any other
 * status is ignored.
 */
package com.telsaria.dovadobvsvdsdvhsd;

final class Audio456265$TrackInfoLoadListener
	implements ShoutcastLoadTask.LoadListener
{
	Audio456265$TrackInfoLoadListener(Audio456265 audio456265, AudioItem audioitem)
	{
		activity = audio456265;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		activity.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onLoadError(String html, int status)
	{
		switch(status)
		{
		case -2:
		default:
			return;
			
		case -3: 
		case -1: 
			activity.lastBadHtml = html;
			break;
		}
	}

	final Audio456265 activity;
	final AudioItem item;
}
