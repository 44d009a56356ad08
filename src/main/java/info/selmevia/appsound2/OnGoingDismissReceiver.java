/*
 * Acts only on Android 14 or later and while the service runs. It reloads settings, stops the
 * sound, and reposts the notification only when exit is false and indicator is on. Exceptions are
 * printed.
 */
package info.selmevia.appsound2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnGoingDismissReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
    	try
    	{
			if (BGService.serviceRunning)
			{
				if (AppUtils.isAndroid14OrLater())
				{
					// Loaded before exit and indicator are read, because loadSettings fills them.
					AppPrefs.getInstance(context).loadSettings();

					BGService.stopSound(context);

					if (!AppPrefs.exit && AppPrefs.indicator)
					{
						BGService.showNotification(context, false);
					}
				}
			}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
     }
}
