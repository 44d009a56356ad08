/*
 * Handles the broadcast logged as battery low by refreshing BGService event 30. Any exception is
 * printed instead of thrown.
 */
package info.selmevia.appsound2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BatteryLowReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
			Log.d(MainActivity.LOG_TAG, "*** battery low");
			BGService.refreshEvent(30);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
