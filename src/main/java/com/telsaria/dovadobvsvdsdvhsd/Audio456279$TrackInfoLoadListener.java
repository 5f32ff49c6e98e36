package com.telsaria.dovadobvsvdsdvhsd;

/**
 * Listener that passes loaded track info on to the activity and keeps the
 * page text of failed loads.
 *
 */
final class Audio456279$TrackInfoLoadListener implements ShoutcastLoadTask.LoadListener {
	/**
	 * Only statuses -3 and -1 keep the page text in lastBadHtml. Any other error status leaves the
	 * earlier value as it was.
	 */
	final Audio456279 outer;
	final AudioItem item;
	Audio456279$TrackInfoLoadListener(Audio456279 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onLoadError(String html, int status) {
		if (status == -3
				|| status == -1) {
			outer.lastBadHtml = html;
		}
	}
}
