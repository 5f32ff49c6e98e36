/*
 * Handles a failed track-info load by removing dialog 3 and showing a long toast with the
 * unable-to-get-track-info string. No info dialog is shown.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import android.widget.Toast;

/**
 * After track info load error show message
 *
 */
final class Audio456279$ShowTrackInfoError implements Runnable {
	final Audio456279 outer;
	Audio456279$ShowTrackInfoError(Audio456279 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
