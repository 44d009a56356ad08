/*
 * Handles a notification action by stopping the current BGService sound and reposting the
 * notification with false passed to showNotification.
 */
package info.selmevia.appsound2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationActionReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
    	BGService.stopSound(context);
    	BGService.showNotification(context, false);
     }
 
}
