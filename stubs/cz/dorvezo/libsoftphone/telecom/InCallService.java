// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.telecom;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.telecom.Call;

/**
 * The engine's side of Telecom while the app is the default dialer. The phone's calls reach it
 * through onCallAdded; the stand-in leaves them to the platform. It needs no work of its own in
 * onCreate.
 */
@RequiresApi(Build.VERSION_CODES.M)
public class InCallService extends android.telecom.InCallService {

    /**
     * Whether a call in that state has left its set-up: dialling, ringing, connecting, active or
     * held, not new, selecting an account or ending.
     */
    public static boolean isCallStateActive(int callState) {
        switch (callState) {
            case Call.STATE_DIALING:
            case Call.STATE_RINGING:
            case Call.STATE_CONNECTING:
            case Call.STATE_ACTIVE:
            case Call.STATE_HOLDING:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
    }
}
