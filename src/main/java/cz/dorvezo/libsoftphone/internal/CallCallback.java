/*
 * Receives Android telecom call state changes (API 23 and later) and passes each one to a native
 * method. Only this class can construct it, because the constructor is private.
 */
package cz.dorvezo.libsoftphone.internal;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.telecom.Call;

import cz.dorvezo.libsoftphone.event.CallEvent;

@RequiresApi(Build.VERSION_CODES.M)
public class CallCallback extends Call.Callback {

    @NonNull
    private CallEvent mEvent;

    private CallCallback(@NonNull CallEvent event) {
        mEvent = event;
    }

    @Override
    public void onStateChanged(@NonNull Call call, int state) {
        super.onStateChanged(call, state);
        // Passes no arguments, so the native side must get the call and state elsewhere.
        onStateChanged();
    }

    private native void onStateChanged();

}
