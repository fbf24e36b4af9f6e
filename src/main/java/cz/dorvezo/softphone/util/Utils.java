package cz.dorvezo.softphone.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.activity.InviteFriendsActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.util.Units;

import java.util.Locale;

/**
 * GUI helpers of the softphone screens.
 */
public class Utils {

    private static final Log LOG = new Log(Utils.class);

    /**
     * Whether Play services, which the map tab needs, can be used.
     */
    public static boolean isGooglePlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AndroidUtil.getContext())
                == ConnectionResult.SUCCESS;
    }

    /**
     * Does what the set says for the address: its "gsm" action for a phone number if it has
     * one, else its default (""). Call places a call from the default account, whose screen the
     * application opens on the new call; GsmCall hands the number to the system dialer through the
     * call handler, which asks for CALL_PHONE first; Text opens the conversation with an address
     * on the service, and invites any other; Off does nothing.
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
            GuiContext.instance().getCallHandler().dialGsm(uri, String.valueOf(Instance.Registration.getDefaultAccountId()));
        } else if (action == DialAction.Text
                && (!Instance.Contacts.Smart.isEnabled() || Instance.Contacts.Smart.find(uri) == null)) {
            // An address not known to be on the service (no smart contact) gets an invitation.
            InviteFriendsActivity.startInviteActivity(uri);
        } else if (action == DialAction.Text) {
            // An address on the service: its conversation, in the SDK's stream for it.
            Context context = AndroidUtil.getContext();
            context.startActivity(new Intent(context, MessageDetailActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(MessageDetailActivity.EXTRA_STREAM_KEY, EventStream.forAddress(uri).key));
        }
    }

    /**
     * @return the provisioned page of the browser tab, or null when none is set
     */
    @Nullable
    public static String getTabUrl() {
        String url = SoftphoneGuiContext.instance().tabUrl.get();
        return url == null || url.isEmpty() ? null : url;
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

    /**
     * Upper case in the user's locale; null stays null.
     */
    public static String toUpperCase(String text) {
        return text == null ? null : text.toUpperCase(Locale.getDefault());
    }

    /**
     * Whether some app takes an SMS to send ("smsto:").
     */
    public static boolean canSendSms() {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
                .resolveActivity(AndroidUtil.getContext().getPackageManager()) != null;
    }

    /**
     * A phone number without its separators ("+420 123-456" gives "+420123456"); anything that
     * is no phone number gives the fallback.
     */
    public static String stripNumber(String number, String fallback) {
        String stripped = number == null ? null : PhoneNumberUtils.stripSeparators(number);
        return stripped != null && PhoneNumberUtils.isGlobalPhoneNumber(stripped) ? stripped : fallback;
    }

    /**
     * Draws the text cursor of the field in that colour.
     */
    public static void setEditTextCursorColor(EditText editText, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(color);
            cursor.setSize(Units.dp(2), 0);
            editText.setTextCursorDrawable(cursor);
        }
    }
}
