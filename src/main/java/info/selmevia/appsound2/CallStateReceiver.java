/*
 * Turns PHONE_STATE and NEW_OUTGOING_CALL broadcasts into call callbacks: ringing, answered,
 * outgoing started, missed, incoming ended and outgoing ended. Each broadcast gets a new receiver,
 * so the last state, start time, number and direction are kept in static fields.
 */
package info.selmevia.appsound2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

public abstract class CallStateReceiver extends BroadcastReceiver
{
	/**
	 * Starts at IDLE, so an IDLE broadcast before any call is dropped as a repeat. Being static,
	 * it carries over between the new receiver instances created for each broadcast.
	 */
	private static int lastState = TelephonyManager.CALL_STATE_IDLE;
	private static Date callStartTime;
	private static boolean isIncoming;
	private static String savedNumber;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The outgoing-call broadcast only stores the dialled number. The OFFHOOK broadcast that
		// follows reports it through savedNumber.
		if ("android.intent.action.NEW_OUTGOING_CALL".equals(intent.getAction()))
		{
			savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			return;
		}

		// Only the three known state strings are mapped. A missing or unknown EXTRA_STATE ends the
		// broadcast with no callback and no change to lastState.
		String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		int state;
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr))
		{
			state = TelephonyManager.CALL_STATE_RINGING;
		}
		else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr))
		{
			state = TelephonyManager.CALL_STATE_OFFHOOK;
		}
		else if (TelephonyManager.EXTRA_STATE_IDLE.equals(stateStr))
		{
			state = TelephonyManager.CALL_STATE_IDLE;
		}
		else
		{
			return;
		}

		onCallStateChanged(context, state, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
	}

	private void onCallStateChanged(Context context, int state, String number)
	{
		// Drops repeated broadcasts of the same state, so each transition fires its callback at
		// most once.
		if (lastState == state)
		{
			return;
		}

		switch (state)
		{
			case TelephonyManager.CALL_STATE_RINGING:
				isIncoming = true;
				callStartTime = new Date();
				savedNumber = number;
				onIncomingRinging(context, number, callStartTime);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// OFFHOOK counts as incoming only when it follows RINGING. IDLE to OFFHOOK is an
				// outgoing call that starts now.
				isIncoming = lastState == TelephonyManager.CALL_STATE_RINGING;
				callStartTime = new Date();
				if (isIncoming)
				{
					onCallAnswered(context, savedNumber, callStartTime);
				}
				else
				{
					onOutgoingCallStarted(context, savedNumber, callStartTime);
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// A call that goes from RINGING straight to IDLE is missed. For example, RINGING,
				// OFFHOOK, IDLE gives answered and then incoming ended, while IDLE, OFFHOOK, IDLE
				// gives outgoing started and then outgoing ended.
				if (lastState == TelephonyManager.CALL_STATE_RINGING)
				{
					onMissedCall(context, savedNumber, callStartTime);
				}
				else if (isIncoming)
				{
					onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
				}
				else
				{
					onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
				}
				break;
		}
		// Updated only after the callbacks, because each branch above reads the previous state.
		lastState = state;
	}

	protected abstract void onIncomingRinging(Context ctx, String phoneNumber, Date callStartTime);

	protected abstract void onCallAnswered(Context ctx, String phoneNumber, Date callStartTime);

	protected abstract void onOutgoingCallStarted(Context ctx, String phoneNumber, Date callStartTime);

	protected abstract void onMissedCall(Context ctx, String phoneNumber, Date callStartTime);

	protected abstract void onIncomingCallEnded(Context ctx, String phoneNumber, Date callStartTime, Date callEndTime);

	protected abstract void onOutgoingCallEnded(Context ctx, String phoneNumber, Date callStartTime, Date callEndTime);
}
