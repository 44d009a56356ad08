/*
 * Keeps inCall true while the phone rings or a call is off-hook; BGService.isEventEnabled
 * silences non-call events while it is set.
 */
package info.selmevia.appsound2;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneCallListener extends PhoneStateListener
{
	public static boolean inCall;

	public PhoneCallListener(Context context)
	{
		super();
	}

	@Override
	public void onCallStateChanged(int state, String phoneNumber)
	{
		inCall = state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK;
	}
}
