package com.telsaria.dovadobvsvdsdvhsd;

import android.widget.Toast;

/**
 * After track info load error show message
 *
 */
final class Audio456298$ShowTrackInfoError implements Runnable {
	final Audio456298 outer;
	Audio456298$ShowTrackInfoError(Audio456298 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// The progress dialog is removed before the message, as on the paths that show info.
		outer.removeDialog(Audio456298.TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
