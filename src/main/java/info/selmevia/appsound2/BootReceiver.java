/*
 * At boot, starts BGService with an onboot extra only when both autoStart and indicator are set.
 * Otherwise it records exit as true, which other receivers check before acting.
 */
package info.selmevia.appsound2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent bootintent) {
		try
		{
			// Settings are loaded first because autoStart and indicator are static fields that
			// loadSettings fills.
			AppPrefs.getInstance(context).loadSettings();
	        
	        if (AppPrefs.autoStart && AppPrefs.indicator)
	        {
	        	Log.d(MainActivity.LOG_TAG, "*** Start on boot enabled");
	        	
	        	// The exit flag is cleared before the start so that the started service is not
	        	// seen as exited.
	        	AppPrefs.getInstance(context).setExit(false);
	        	
	    		final Intent intent = new Intent();
	    		intent.putExtra("onboot", true);

	    		intent.setClass(context, BGService.class);

	    		BGService.startServiceCompat(context, intent);
	        }
	        else
	        {
	        	// not auto start, just flag exit be true;
	        	AppPrefs.getInstance(context).setExit(true);

	        	Log.d(MainActivity.LOG_TAG, "*** start on boot disabled");
	        }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
