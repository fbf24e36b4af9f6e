package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the phone state of GSM calls (TelephonyManager.ACTION_PHONE_STATE_CHANGED), registered while
 * the app runs. What a GSM call does to the SIP calls is the call area's (issue E).
 */
public class IncomingGsmCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
