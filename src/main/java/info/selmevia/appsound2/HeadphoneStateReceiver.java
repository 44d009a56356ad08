/*
 * While the service runs and the state extra is 1, sets headsetConnected and stamps event 5. It
 * then plays the event unless the service started within 2 seconds of that stamp.
 */
package info.selmevia.appsound2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadphoneStateReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
        if (!BGService.serviceRunning)
        {
        	return;
        }

        // A missing state extra defaults to 0, which counts as not connected, and nothing happens
        // in that case.
        int headsetPlugged = intent.getIntExtra("state", 0);

        boolean isConnected = (headsetPlugged == 1);

        if (isConnected)
        {
        	BGService.headsetConnected = true;

        	BGService.touchEvent(5);

        	long earphoneInTime = BGService.getEventTime(5);

        	if (!AppUtils.isWithinSeconds(BGService.lastStartTime, earphoneInTime, 2))
        	{
        		BGService.playEnabledEvent(5);
        	}
        }
	}
}
