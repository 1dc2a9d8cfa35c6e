/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev614192.app679668;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
	final Audio217922 audio;
	
	TrackInfoFailureRunnable(Audio217922 activity)
	{
		audio = activity;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
