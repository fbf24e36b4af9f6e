/*
 * Decides what happens to each call the system hands to this in-call service on Android M and
 * later. A call already active is handled at once; otherwise a shared callback waits for an active
 * state. An active outgoing call is disconnected when OutgoingCallReceiver reports an applicable
 * dial action, and any other call goes to the library's in-call handling.
 */
package cz.dorvezo.softphone.app;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.telecom.Call;

import cz.dorvezo.app.Application;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;

@RequiresApi(Build.VERSION_CODES.M)
public class InCallService extends cz.dorvezo.libsoftphone.telecom.InCallService {

    private Call.Callback mCallCallback = new Call.Callback() {

        @Override
        public void onStateChanged(Call call, int state) {
            super.onStateChanged(call, state);
            if (isCallStateActive(state)) {
                processActiveCall(call);
                // Unregistering right after handling keeps later state changes from processing the
                // same call again.
                call.unregisterCallback(mCallCallback);
            }
        }

        @Override
        public void onCallDestroyed(Call call) {
            call.unregisterCallback(mCallCallback);
            super.onCallDestroyed(call);
        }
    };

    @Override
    public void onCreate() {
        Application.start();
    }

    @Override
    public void onCallAdded(Call call) {
        if (isCallStateActive(call.getState())) {
            processActiveCall(call);
        } else {
            // The one callback object can sit on several pending calls; it removes itself from a
            // call once that call becomes active or is destroyed.
            call.registerCallback(mCallCallback);
        }
    }

    private void processActiveCall(Call call) {
        if (isOutgoing(call) && OutgoingCallReceiver.getApplicableDialAction() != null) {
            call.disconnect();
        } else {
            super.onCallAdded(call);
        }
    }

    private boolean isOutgoing(Call call) {
        boolean result;

        // Dialing and connecting states count as outgoing here. Every other state, ringing (an
        // incoming call) among them, counts as not outgoing.
        switch (call.getState()) {
            case Call.STATE_DIALING:
            case Call.STATE_CONNECTING: {
                result = true;
                break;
            }
            default: {
                result = false;
            }
        }

        return result;
    }
}
