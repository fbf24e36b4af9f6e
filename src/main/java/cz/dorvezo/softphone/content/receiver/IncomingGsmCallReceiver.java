package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.SoftphoneApplication;

/**
 * Hears the phone state of GSM calls (TelephonyManager.ACTION_PHONE_STATE_CHANGED), registered while
 * the app runs. A GSM call taking the line (off hook) puts the established SIP calls on hold and
 * shows the on-hold notice.
 */
public class IncomingGsmCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            return;
        }
        boolean held = false;
        for (String conference : Instance.Calls.Conferences.list()) {
            for (CallEvent call : Instance.Calls.Conferences.getCalls(conference)) {
                if (Instance.Calls.getState(call) == Call.State.Established
                        && Instance.Calls.isHeld(call).local != Call.HoldState.Held) {
                    Instance.Calls.setHeld(call, true);
                    held = true;
                }
            }
        }
        if (held) {
            SoftphoneApplication.instance().showCallOnHoldNotification();
        }
    }
}
