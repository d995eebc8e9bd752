/*
 * Closes the loading dialog and shows the unable_to_get_track_info string as a long toast.
 */
package com.IxneNo;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

	final Audio505902 audio;

	TrackInfoErrorRunnable(Audio505902 audio)
	{
		this.audio = audio;
	}

	public
	final
	void run()
	{
		audio.removeDialog(Audio505902.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
