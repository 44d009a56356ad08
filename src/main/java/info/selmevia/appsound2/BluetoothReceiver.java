/*
 * While the service runs, refreshes event 17 when Bluetooth turns on and event 18 when it turns
 * off. Other adapter states are ignored.
 */
package info.selmevia.appsound2;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!BGService.serviceRunning)
		{
			return;
		}

		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		if (state == BluetoothAdapter.STATE_ON)
		{
			Log.d(MainActivity.LOG_TAG, "bluetooth on");

			BGService.refreshEvent(17);
		}
		else if (state == BluetoothAdapter.STATE_OFF)
		{
			Log.d(MainActivity.LOG_TAG, "bluetooth off");

			BGService.refreshEvent(18);
		}
	}
}
