package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * The call screen. Its content is the call area's (issue E); here it is how a call opens it.
 */
public class CallActivity extends Activity {

    /**
     * Opens the call screen for that call: ACTION_MAIN in a new task, with the call's "eventId".
     */
    public static void startCallActivity(@NonNull Context ctx, @NonNull CallEvent call) {
        Intent intent = new Intent(ctx, CallActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("eventId", call.getEventId());
        ctx.startActivity(intent);
    }
}
