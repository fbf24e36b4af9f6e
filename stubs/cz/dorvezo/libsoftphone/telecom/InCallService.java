// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.telecom;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.telecom.Call;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.CallCallback;

/**
 * The engine's side of Telecom while the app is the default dialer. A telecom call of one of the
 * engine's calls gets a CallCallback, which tells the engine of its state changes, and its call
 * screen is shown through the app's call handler; the phone's own calls are left to the
 * platform. It needs no work of its own in onCreate.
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
        CallEvent event = Instance.Calls.forTelecom(call);
        if (event != null) {
            try {
                java.lang.reflect.Constructor<CallCallback> callback = CallCallback.class.getDeclaredConstructor(CallEvent.class);
                callback.setAccessible(true);
                call.registerCallback(callback.newInstance(event));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            if (Instance.callHandler != null) {
                Instance.callHandler.showCallWithId(event);
            }
        }
    }
}
