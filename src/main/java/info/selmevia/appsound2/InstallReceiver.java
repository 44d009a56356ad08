/*
 * While the service runs, refreshes event 11 for a package-added broadcast and event 12 for a
 * package-removed one. Other actions are ignored.
 */
package info.selmevia.appsound2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!BGService.serviceRunning)
		{
			return;
		}

		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) )
		{
			BGService.refreshEvent(11);
		}
		else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED ) )
		{
			BGService.refreshEvent(12);
		}
	}
}
