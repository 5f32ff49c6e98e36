/*
 * Runnable that removes the activity's DIALOG_GETTING_TRACK_INFO dialog and shows a long toast
 * with the unable_to_get_track_info message; it holds only the activity.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import android.widget.Toast;

final class Audio456265$ShowTrackInfoError
	implements Runnable
{
	Audio456265$ShowTrackInfoError(Audio456265 audio456265)
	{
		activity=audio456265;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio456265.DIALOG_GETTING_TRACK_INFO);
		// Dialog 3 is dismissed before the toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio456265 activity;
}
