/*
 * Works only while the service runs and the app is not exited. It stamps and plays event 1 on
 * screen on, event 2 on screen off and event 29 on user present. Screen-on is skipped once right
 * after a boot start. It is also held back when the screen came on within 1 second of an enabled
 * power-connect event (7) or power-disconnect event (8), which USBReceiver records.
 */
package info.selmevia.appsound2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!BGService.serviceRunning)
		{
			return;
		}

		AppPrefs.getInstance(context).loadSettings();
		if (AppPrefs.exit)
		{
			System.gc();

			return;
		}

		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
		{
			// startedOnBoot is consumed here. The first screen-on after a boot start plays
			// nothing, and the flag is cleared.
			if (BGService.startedOnBoot)
			{
				BGService.startedOnBoot = false;

				return;
			}

			Log.d(MainActivity.LOG_TAG, "*** screenon");

			BGService.touchEvent(1);

			long powerExternalInTime = BGService.getEventTime(7);
			long screenOnTime = BGService.getEventTime(1);
			long powerExternalOutTime = BGService.getEventTime(8);

			// When both power times are -1, no power event has been recorded, so nothing can
			// collide with screen-on.
			if (powerExternalInTime == -1 && powerExternalOutTime == -1)
			{
	    		BGService.playEnabledEvent(1);
			}
			else
			{
				// ok becomes true when no recorded power time is within 1 second of screen-on, or
				// when the close one belongs to a disabled event. Example: power in at 10.0 s, no
				// power out, screen on at 10.5 s, event 7 enabled: every branch fails and nothing
				// plays. With event 7 disabled, the fourth branch plays it.
				boolean ok = false;

				if ((powerExternalInTime == -1) &&
						(!AppUtils.isWithinSeconds(powerExternalOutTime, screenOnTime, 1)))
				{
					ok = true;
				}
				else if ((powerExternalOutTime == -1) &&
						(!AppUtils.isWithinSeconds(powerExternalInTime, screenOnTime, 1)))
				{
					ok = true;
				}
				else if ((!AppUtils.isWithinSeconds(powerExternalOutTime, screenOnTime, 1)) &&
						  (!AppUtils.isWithinSeconds(powerExternalInTime, screenOnTime, 1)))
				{
					ok = true;
				}
				else if ((!BGService.isEventEnabled(context, 7)) && (AppUtils.isWithinSeconds(powerExternalInTime, screenOnTime, 1)))
				{
					ok = true;
				}
				else if ((!BGService.isEventEnabled(context, 8)) && (AppUtils.isWithinSeconds(powerExternalOutTime, screenOnTime, 1)))
				{
					ok = true;
				}

				if (ok)
				{
		    		BGService.playEnabledEvent(1);
				}
			}
		}
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
		{
			Log.d(MainActivity.LOG_TAG, "*** screenoff");

			BGService.touchEvent(2);

    		BGService.playEnabledEvent(2);
    	}
		else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
    	{
			Log.d(MainActivity.LOG_TAG, "*** user present");

			BGService.touchEvent(29);

    		BGService.playEnabledEvent(29);
    	}
		
		System.gc();
	}
}
