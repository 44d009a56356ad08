/*
 * While the service runs, refreshes event 7 on ACTION_POWER_CONNECTED and event 8 on
 * ACTION_POWER_DISCONNECTED. ScreenReceiver reads these two event times to hold back screen-on
 * sounds.
 */
package info.selmevia.appsound2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class USBReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!BGService.serviceRunning)
		{
			return;
		}

		// The case-insensitive comparison is against the full action strings of
		// Intent.ACTION_POWER_CONNECTED and ACTION_POWER_DISCONNECTED. Any other action is
		// ignored.
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED))
		{
			Log.d(MainActivity.LOG_TAG, "power in");

			BGService.refreshEvent(7);
		}
		else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_POWER_DISCONNECTED))
		{
			Log.d(MainActivity.LOG_TAG, "power out");

			BGService.refreshEvent(8);
		}
	}
}
