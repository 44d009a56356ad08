/*
 * While BGService is running, refreshes event 4 on the broadcast this receiver gets. Otherwise it
 * does nothing.
 */
package info.selmevia.appsound2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!BGService.serviceRunning)
		{
			return;
		}

    	BGService.refreshEvent(4);
	}
}
