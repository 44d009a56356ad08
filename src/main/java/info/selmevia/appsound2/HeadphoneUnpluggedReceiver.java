/*
 * On ACTION_AUDIO_BECOMING_NOISY while the service runs, clears headsetConnected and refreshes
 * event 6. headsetConnected is the same flag that HeadphoneStateReceiver sets on plug-in.
 */
package info.selmevia.appsound2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class HeadphoneUnpluggedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
        if (!BGService.serviceRunning)
        {
        	return;
        }

		if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
		{
			BGService.headsetConnected = false;

			BGService.refreshEvent(6);
		}
	}
}
