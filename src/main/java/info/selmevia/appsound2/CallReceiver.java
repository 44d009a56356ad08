/*
 * Maps each CallStateReceiver callback to a BGService event refresh: outgoing start 21, outgoing
 * end 22, ringing 23, answered 24, incoming end 25, missed 26. Before each refresh, a description
 * including the phone number is passed to AppUtils.debugLog. None of these callbacks checks
 * BGService.serviceRunning first.
 */
package info.selmevia.appsound2;

import android.content.Context;

import java.util.Date;

public class CallReceiver extends CallStateReceiver
{
	@Override
	protected void onCallAnswered(Context ctx, String phoneNumber, Date callStartTime)
	{
        AppUtils.debugLog(ctx, "incoming call answered: " + phoneNumber);

        BGService.refreshEvent(24);
	}

	@Override
	protected void onIncomingCallEnded(Context ctx, String phoneNumber, Date callStartTime, Date callEndTime)
	{
        AppUtils.debugLog(ctx, "incoming call ended: " + phoneNumber);

        BGService.refreshEvent(25);
	}

	@Override
	protected void onIncomingRinging(Context ctx, String phoneNumber, Date callStartTime)
	{
		AppUtils.debugLog(ctx, "incoming call received: " + phoneNumber);

        BGService.refreshEvent(23);
	}

	@Override
	protected void onMissedCall(Context ctx, String phoneNumber, Date callStartTime)
	{
        AppUtils.debugLog(ctx, "missed call: " + phoneNumber);

        BGService.refreshEvent(26);
	}

	@Override
	protected void onOutgoingCallEnded(Context ctx, String phoneNumber, Date callStartTime, Date callEndTime)
	{
        AppUtils.debugLog(ctx, "Outgoing call ended: " + phoneNumber);

        BGService.refreshEvent(22);
	}
	
	@Override
	protected void onOutgoingCallStarted(Context ctx, String phoneNumber, Date callStartTime)
	{
        AppUtils.debugLog(ctx, "Outgoing call: " + phoneNumber);

        BGService.refreshEvent(21);
	}

}
