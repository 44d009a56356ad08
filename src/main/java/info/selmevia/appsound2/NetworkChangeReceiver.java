/*
 * Tracks Wi-Fi through BGService.wifiConnected, which is set true only while the active network
 * is a connected Wi-Fi network and false in every other case. A new Wi-Fi connection refreshes
 * event 9, and a move away from Wi-Fi refreshes event 10. Both are debounced. Event 9 is skipped
 * if it last fired within 5 seconds or the service started within 3 seconds. Event 10 is skipped
 * if it last fired within 5 seconds. When the service is not running, wifiConnected is left
 * unchanged.
 */
package info.selmevia.appsound2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Captured before any update so that a change from true to false can be detected at the
		// end.
		boolean wasWifiConnected = BGService.wifiConnected;

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (!BGService.serviceRunning)
		{
			return;
		}

		if (networkInfo != null)
		{
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				BGService.wifiConnected = false;

				if (networkInfo.isAvailable() && networkInfo.isConnected())
				{
					Log.d(MainActivity.LOG_TAG, "mobile on");
				}
			}
			else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				if (networkInfo.isAvailable() && networkInfo.isConnected())
				{
					BGService.wifiConnected = true;

					boolean ok = true;

					long now = System.currentTimeMillis();

					long prevTime = BGService.getEventTime(9);
					// A time of -1 is treated as never fired, so there is nothing to debounce
					// against.
					if (prevTime != -1)
					{
						if (AppUtils.isWithinSeconds(now, prevTime, 5)) {
							ok = false;
						}
					}

					if (ok)
					{
						if (AppUtils.isWithinSeconds(now, BGService.lastStartTime, 3))
						{
							ok = false;
						}
					}

					if (ok)
					{
						Log.d(MainActivity.LOG_TAG, "WIFI on");

						BGService.refreshEvent(9);
					}
				}
				else
				{
					BGService.wifiConnected = false;
				}
			}
			else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
			{
				BGService.wifiConnected = false;
			}
			else
			{
				BGService.wifiConnected = false;
			}
		}
		else
		{
			BGService.wifiConnected = false;
		}

		// Example: Wi-Fi was connected, then a mobile network becomes active. wifiConnected goes
		// from true to false, so event 10 fires unless it already fired within the last 5 seconds.
		if (wasWifiConnected && (!BGService.wifiConnected))
		{
			boolean ok = true;

			long now = System.currentTimeMillis();

			long prevTime = BGService.getEventTime(10);
			if (prevTime != -1)
			{
				if (AppUtils.isWithinSeconds(now, prevTime, 5)) {
					ok = false;
				}
			}

			if (ok)
			{
				Log.d(MainActivity.LOG_TAG, "WIFI disconnected");

				BGService.refreshEvent(10);
			}
		}
	}
}
