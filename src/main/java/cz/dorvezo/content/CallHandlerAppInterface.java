/*
 * Gives the app's default reactions to call events and the hooks subclasses must fill in. Alerts
 * are long toasts built from string resources. The call screen and the action sheet are launched
 * from the application context, after the call or config they show has been stored on Application.
 * Dialing a GSM number first checks the CALL_PHONE permission and asks for it if needed. Several
 * hooks are empty or return fixed values, for subclasses to override.
 */
package cz.dorvezo.content;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Util;

public abstract class CallHandlerAppInterface {
    private final static Log LOG = new Log(CallHandlerAppInterface.class);

    /**
     * Uses the application instance as context, so alerts can be shown without a foreground
     * activity.
     */
    protected void showAlert(final String message) {
        Toast.makeText(Application.instance(), message, Toast.LENGTH_LONG).show();
    }

    protected void showAlert(final int resId) {
        final String message = Application.instance().getResources().getText(resId).toString();
        showAlert(message);
    }

    public void showGoogleVoiceAlert() {
        showAlert(R.string.alert_google_voice);
    }

    public void dismissGoogleVoiceAlert() {}

    /**
     * Formats max into the limit message, for example max 2 fills the string's placeholder with 2.
     */
    public void showMaxCallAlert(final int max) {
        final Context ctx = AndroidUtil.getContext();
        Toast.makeText(ctx, ctx.getString(R.string.max_call_limit, max), Toast.LENGTH_LONG).show();
    }
    
    public void showCallThroughAlert() {
        showAlert(R.string.alert_call_through);
    }

    public void showWebCallbackAlert() {
        showAlert(R.string.alert_web_callback);
    }

    public void showNoNetworkAlert() {
        showAlert(R.string.alert_no_network);
    }

    public void showMicrophoneAlert() {
        showAlert(R.string.alert_microphone);
    }

    public void showWiFiAlert(@SuppressWarnings("unused") final Event event) {
        showAlert(R.string.alert_wifi);
    }

    public void showRegistrationAlert() {
        showAlert(R.string.alert_registration);
    }

    /**
     * Ignores its arguments and shows the registration alert.
     */
    public void alertForcedDialing(@SuppressWarnings("unused") final String accountId, @SuppressWarnings("unused") final CallEvent callEvent, @SuppressWarnings("unused") final DialActionSet dialActionSet) {
        showAlert(R.string.alert_registration);
    }

    @SuppressWarnings("unused")
    public void alertWebCallbackComplete(final String accountId, final boolean success, final String reason) {
        // On success shows the fixed completion text; otherwise it shows the given reason string
        // as it is.
        showAlert(success ? AndroidUtil.getString(R.string.alert_web_callback_complete) : reason);
    }

    @SuppressWarnings("unused")
    public void alertCallThroughComplete(final String accountId, final boolean success, final String callee) {
        // Shows the same text whatever success and callee are.
        showAlert(R.string.alert_call_through_complete);
    }

    abstract protected @NonNull Class<? extends Activity> getCallActivity();

    abstract protected @NonNull Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity();

    @SuppressWarnings("unused")
    public void presentDialActionSheet(final CallActionSheetConfig config) {
        // The config is stored before the activity starts so it is already set when that activity
        // reads it. NEW_TASK is required because the start comes from a non-activity context.
        Application.instance().setCurrentActionSheetConfig(config);
        Application.instance().startActivity(new Intent(Application.instance(), getCallActionSheetConfigDialogActivity())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public boolean isDialActionPresented() {
        return false;
    }

    @SuppressWarnings("WeakerAccess")
    public @Nullable CallEvent getControlledCall() {
        // Returns whatever call Application currently holds; may be null when none is set.
        return Application.instance().getCurrentCallEvent();
    }

    /**
     * Same ordering as presentDialActionSheet: the call is stored first, then the activity from
     * getCallActivity is started in a new task.
     */
    public void showCallWithId(final @NonNull CallEvent call) {
        final Application application = Application.instance();
        application.setCurrentCallEvent(call);
        application.startActivity(new Intent(application, getCallActivity())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void initiateCall(
            @NonNull final CallEvent inCall,
            @SuppressWarnings("unused") @NonNull final Call.DesiredMedia desiredMedia
    ) {
    }

    @SuppressWarnings("unused")
    public boolean canPlaceGsmCalls() {
        final TelephonyManager tm = (TelephonyManager) Application.instance().getSystemService(Context.TELEPHONY_SERVICE);

        // GSM and CDMA phones can dial; PHONE_TYPE_NONE and any other type, such as SIP, return
        // false.
        switch (tm.getPhoneType())
        {
            case TelephonyManager.PHONE_TYPE_GSM:
            case TelephonyManager.PHONE_TYPE_CDMA:
                return true;
            case TelephonyManager.PHONE_TYPE_NONE:
            default:
                return false;
        }
    }

    /**
     * Final entry point that ignores accountId; subclasses change dialing behaviour through
     * doDialGsm.
     */
    @SuppressWarnings("unused")
    public final boolean dialGsm(@NonNull final String phoneNumber, @NonNull @SuppressWarnings("unused") final String accountId) {
        return doDialGsm(phoneNumber);
    }

    /**
     * Returns false whenever the permission is missing, even if the user grants it later. In that
     * case the grant callback calls this method again, and that call places the call. On denial a
     * dialog explains why, and a permanent denial adds a button that opens the app settings.
     */
    protected boolean doDialGsm(final String phoneNumber) {
        if (!AndroidUtil.checkPermission(Manifest.permission.CALL_PHONE)) {
            final Permission callPhonePermission = Permission.fromStrings(Manifest.permission.CALL_PHONE);
            callPhonePermission.request((permission, status) -> {
                if (status == Permission.Status.Granted) {
                    doDialGsm(phoneNumber);
                } else {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AndroidUtil.getContext());
                    alertBuilder.setTitle(R.string.gsm_permission_denied_title)
                            .setMessage(R.string.gsm_permission_denied_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dismiss, null);
                    if (status == Permission.Status.DeniedPermanently) {
                        alertBuilder.setNeutralButton(R.string.gsm_permission_denied_settings, (dialog, which) ->
                                Util.showAppSettings(dialog, which));
                    }
                    alertBuilder.create().show();
                }
            });
            return false;
        } else {
            GsmCallUtil.dialGsm(phoneNumber);
            return true;
        }
    }

    /**
     * No-op by default.
     */
    @SuppressWarnings("unused")
    public void handleCoupon(@NonNull @SuppressWarnings("unused") String coupon, @NonNull @SuppressWarnings("unused") String addon)
    {
        // no-op
    }

    /**
     * Copies the number as plain text with a null label and always reports success.
     */
    public boolean copyNumber(@NonNull final String number) {
        final ClipboardManager clipboard = (ClipboardManager) AndroidUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        final ClipData clip = ClipData.newPlainText(null, number);
        clipboard.setPrimaryClip(clip);
        return true;
    }

    /**
     * Opens nothing and still reports true.
     */
    @SuppressWarnings("unused")
    public boolean openUrl(@NonNull final String url) {
        return true;
    }

    public abstract boolean composeMessage(@NonNull MessageEvent call);

    public abstract void composeMessageTo(@NonNull CallEvent call);

    public abstract void messageSendingComplete(@Nullable String message, boolean successful);
}
