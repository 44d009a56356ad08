/*
 * Restarts BGService with a plain startService when it is not running. This happens only on API 19
 * and later below Oreo, and only when settings have indicator on and exit off.
 */
package info.selmevia.appsound2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class RestartReceiver44 extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent prevIntent) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    	{
    		if (!BGService.serviceRunning)
            {
            	// The plain startService path is limited to versions before Oreo, which restricts
            	// starting services from the background.
            	if (!AppUtils.isAndroidOreoOrLater())
		        {
            		AppPrefs.getInstance(context).loadSettings();

            		if (AppPrefs.indicator)
            		{
            			if (!AppPrefs.exit)
            			{
    		            	Intent intent = new Intent();
    		            	intent.setClass(context, BGService.class);
    		            	context.startService(intent);

    		                Log.d(MainActivity.LOG_TAG, "Restart logic 44");
            			}
            		}
		        }
            }
    	}
    }

}
