package cz.dorvezo.softphone.util;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.util.GsmCallUtil;

/**
 * GUI helpers of the softphone screens.
 */
public class Utils {

    private static final Log LOG = new Log(Utils.class);

    /**
     * Does what the set says for the address: its "gsm" action for a phone number if it has
     * one, else its default (""). Call places a call from the default account, whose screen the
     * application opens on the new call; GsmCall hands the number to the system dialer; Off does
     * nothing.
     */
    public static void performCallAction(@NonNull String uri, @NonNull DialActionSet actions, String sourceTag, @Nullable Object extra) {
        DialAction action = PhoneNumberUtils.isGlobalPhoneNumber(uri) ? actions.get("gsm") : null;
        if (action == null) {
            action = actions.get("");
        }
        LOG.debug("%s: %s %s", sourceTag, action, uri);
        if (action == DialAction.Call) {
            Instance.Calls.place(null, uri, Call.DesiredMedia.Audio);
        } else if (action == DialAction.GsmCall) {
            // The system call must not come back to the app as an outgoing call to intercept.
            OutgoingCallReceiver.ignoreNextCall();
            GsmCallUtil.dialGsm(uri);
        } else if (action == DialAction.Text) {
            // Composing a message needs the conversation screen, which is not there yet.
            LOG.warning("%s: no message screen for %s", sourceTag, uri);
        }
    }

    public static void performCallAction(@NonNull StreamParty party, @NonNull DialActionSet actions, String sourceTag, @Nullable Object extra) {
        performCallAction(party.currentTransportUri, actions, sourceTag, extra);
    }

    /**
     * @return the text of an account's registration state, as the status notification shows it
     */
    @NonNull
    public static String getRegistrationStateLabel(@NonNull AccountXml account, @NonNull RegistrationState state) {
        return AndroidUtil.getString(state == RegistrationState.Registered ? R.string.registration_state_registered
                : R.string.registration_state_none);
    }

    @DrawableRes
    public static int getRegistrationStateIcon(@NonNull RegistrationState state) {
        return state == RegistrationState.Registered ? R.drawable.account_status_registered : R.drawable.account_status_none;
    }
}
