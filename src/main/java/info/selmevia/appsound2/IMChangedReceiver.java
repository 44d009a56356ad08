/*
 * Logs the broadcast and refreshes BGService event 31, without checking whether the service is
 * running.
 */
package info.selmevia.appsound2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IMChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(MainActivity.LOG_TAG, "*** IM Change");

		BGService.refreshEvent(31);
	}
}
