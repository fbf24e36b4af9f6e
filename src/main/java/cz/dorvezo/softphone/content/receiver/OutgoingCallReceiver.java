package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;

/**
 * Intercepts the platform's outgoing-call broadcast and, when the stored settings ask for it,
 * cancels the system call and places it through the softphone instead.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

    public static final String CATCH_NEW_NATIVE_OUTGOING_CALL = "catchNewNativeOutgoingCall";

    public static final String CATCH_NEW_NATIVE_OUTGOING_CALL_ACTION = "catchNewNativeOutgoingCallAction";

    public static final String NEW_OUTGOING_CALL_RECEIVER_PREFERENCES = "NEW_OUTGOING_CALL_RECEIVER_PREFERENCES";

    private static final Log LOG = new Log(OutgoingCallReceiver.class);

    /**
     * Marks the very next outgoing call intent, regardless of the number it calls, to be ignored
     * and broadcasts the same request.
     */
    public static void sendIgnoreNextCallBroadcast() {
        // The local flag is set before the asynchronous broadcast, so this process ignores the
        // next call even before delivery.
        ignoreNextCall();
        final Intent ignoreIntent = new Intent("cz.dorvezo.softphone.ACTION_CALL_IGNORE_NEXT");
        AndroidUtil.getContext().sendBroadcast(ignoreIntent);
    }

    private static boolean sIgnoreNextCall = false;

    public static void ignoreNextCall() {
        sIgnoreNextCall = true;
    }

    /**
     * Stores both values directly in {@link SharedPreferences}.
     */
    public static void setStatus(String catchNewNativeOutgoingCallValue, String catchNewNativeOutgoingCallActionValue) {
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // following getApplicableDialAction already sees these values.
        SoftphoneApplication.instance().getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(CATCH_NEW_NATIVE_OUTGOING_CALL, catchNewNativeOutgoingCallValue)
            .putString(CATCH_NEW_NATIVE_OUTGOING_CALL_ACTION, catchNewNativeOutgoingCallActionValue)
            .apply();
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        if (!Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            LOG.error("Received wrong intent: %s", intent);
            return;
        }

        LOG.debug("Received message");

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String number = bundle.getString(Intent.EXTRA_PHONE_NUMBER);
            if (number != null) {
                final DialAction dialAction = getApplicableDialAction();
                if (dialAction != null) {
                    // Clearing the result data of this ordered broadcast stops the platform from
                    // placing the call; it happens only when an action was found, so every other
                    // path leaves the call alone.
                    setResultData(null); //Cancel the call, we don't want the system dialer
                    // The app may not be running when the system dials; it is started before the
                    // call action is handed over.
                    if (!Application.isRunning()) {
                        Application.start();
                    }

                    final DialActionSet dialActionSet = DialActionSet.dialActionSetForDialAction(dialAction.toString());
                    Utils.performCallAction(number, dialActionSet, "OutgoingCallReceiver", null);
                }
            }
        }
    }

    /**
     * Gets the {@link DialAction} for outgoing call or null.
     * Also takes set {@link #sIgnoreNextCall}, marks it as false and then returns null.
     *
     * sIgnoreNextCall is valid for one time only!
     */
    @Nullable
    public static DialAction getApplicableDialAction() {
        DialAction dialAction;
        //If we should ignore this call, or if it is a GSM call, don't interfere
        if (sIgnoreNextCall) {
            //reset
            sIgnoreNextCall = false;
            dialAction = null;
        } else {
            SharedPreferences sharedPreferences = AndroidUtil.getContext().getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, Context.MODE_PRIVATE);
            String catchNewNativeOutgoingCallValue = sharedPreferences.getString(CATCH_NEW_NATIVE_OUTGOING_CALL, null);
            if (catchNewNativeOutgoingCallValue != null && catchNewNativeOutgoingCallValue.equals("enabled")) {
                String catchNewNativeOutgoingCallActionValue = sharedPreferences.getString(CATCH_NEW_NATIVE_OUTGOING_CALL_ACTION, null);
                dialAction = DialAction.fromString(catchNewNativeOutgoingCallActionValue);
                //If we don't recognize the value, we don't want to interfere
                if (dialAction == DialAction.Off && !dialAction.value.equals(catchNewNativeOutgoingCallActionValue)) {
                    dialAction = null;
                    //If it is a GSM telephony call, let it be dialed normally
                } else if (dialAction == DialAction.GsmCall) {
                    dialAction = null;
                }
            } else {
                // With no "enabled" value stored, the call app seeds the GUI settings with enabled
                // plus GsmCall; GsmCall maps to null above, so calls still go to the system
                // dialer, and this call returns null either way.
                if (AndroidUtil.isCallApp()) {
                    if (!Application.isRunning()) {
                        Application.start();
                    }

                    SoftphoneGuiContext.instance().catchNewNativeOutgoingCall.set("enabled");
                    SoftphoneGuiContext.instance().catchNewNativeOutgoingCallAction.set(DialAction.GsmCall.value);
                }
                dialAction = null;
            }
        }

        return dialAction;
    }

    /**
     * After clearing, getApplicableDialAction finds no "enabled" value and takes the seeding
     * branch.
     */
    public static void resetDefaults() {
        AndroidUtil.getContext()
                .getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }
}
