/*
 * Connects the softphone library's events to the user interface and system. It turns call,
 * message, voicemail, registration, certificate and push-test events into notifications, toasts,
 * dialogs, call-screen launches and call-log rows. onCreate builds the notification handler and
 * registers for termination. onStart then registers the GSM phone-state receiver, enables the
 * in-call service where supported and refreshes registration and the status notification. A static
 * version-specific API object decides how new calls are shown and when status updates are skipped.
 * Much of the notification work is posted to AndroidUtil.handler instead of running on the
 * caller's thread.
 */
package cz.dorvezo.softphone.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.CallLog;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.content.receiver.IncomingGsmCallReceiver;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.push.FirebasePushHandler;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.service.ExitService;
import cz.dorvezo.softphone.service.VideoService;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Util;

import java.io.File;
import java.security.cert.X509Certificate;

public abstract class SoftphoneApplication extends Application
        implements Application.OnTerminated, Listeners.OnCallStateChanged, Listeners.OnCertificateVerification, Listeners.OnNewCall, Listeners.OnNewMessage, Listeners.OnPushTestArrived,
        Listeners.OnPushTestScheduled, Listeners.OnRegistrationStateChanged, Listeners.OnVoicemail, GuiContext.OnKeyChanged, NotificationListener {
    /**
     * Name of the private preferences file that stores, for each account origin, the last
     * new-voicemail count seen, so an unchanged count raises no new notification.
     */
    private static final String SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT = "SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT";

    public static final String ALIAS_LAUNCHER = "cz.dorvezo.softphone.LauncherAlias";
    public static final String ALIAS_URL_COMMAND = "cz.dorvezo.softphone.UrlCommandAlias";
    public static final String ALIAS_DIAL = "cz.dorvezo.softphone.DialAlias";

    /**
     * Chosen once at class load: Api23 on M and later, Api21 from Lollipop up to M, Api16 below
     * that. Each subclass overrides only what differs, so a Lollipop device gets Api21's new-call
     * rule but keeps Api16's no-op enableInCallService and its false ignoreStatusUpdate.
     */
    private static final Api16 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Api23() : Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new Api21() : new Api16();

    private IncomingGsmCallReceiver mIncomingGsmCallReceiver;

    /**
     * Set in onCreate; every method that uses it assumes onCreate has already run.
     */
    private NotificationHandler mNotificationHandler;

    public NotificationHandler getNotificationHandler() {
        return mNotificationHandler;
    }

    /**
     * Safer equivalent of {@link Application#getApplicationContext()}
     */
    @NonNull
    public static SoftphoneApplication instance() {
        // The cast throws ClassCastException if the running application object is not a
        // SoftphoneApplication.
        return  (SoftphoneApplication) AndroidUtil.getApplicationContext();
    }

    @Override
    protected void onLibraryLoaded() {
        super.onLibraryLoaded();
        // Refreshes the status notification once the library is loaded, since
        // updateStatusNotification reads Instance state.
        updateStatusNotification();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before cancelCallNotification below, which uses this handler.
        mNotificationHandler = new NotificationHandler();

        // Lets onTerminated cancel the running notifications when the application ends.
        onTerminated.add(this);

        cancelCallNotification();
        startService(new Intent(this, ExitService.class));
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new receiver is created and registered for phone-state broadcasts on each onStart.
        mIncomingGsmCallReceiver = new IncomingGsmCallReceiver();
        registerReceiver(mIncomingGsmCallReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        // Only Api23 acts on this by enabling the InCallService component; on older versions it
        // does nothing.
        API.enableInCallService(true);

        // Update registration state.
        Instance.Registration.updateAll();
        updateStatusNotification();
    }

    @Override
    @NonNull
    public PushHandler createPushHandler() {
        // default implementation, tries to use Firebase push, or disables push if it is not possible
        // you may override this method in child class to use different implementation
        if (SoftphoneGuiContext.instance().pushNotificationsEnabled.get()) {
            // Push is enabled in preferences but no FirebaseApp is initialised, so the preference
            // is switched off and later calls skip straight to the dummy handler.
            if (FirebaseApp.getApps(this).size() != 0) {
                LOG.info("Using FCM for push");
                return new FirebasePushHandler();
            } else {
                LOG.info("PN enabled but FCM not available, disabling PN");
                SoftphoneGuiContext.instance().pushNotificationsEnabled.set(false);
            }
        }
        LOG.info("Push disabled");
        return new DummyPushHandler();
    }

    @Override
    public void onNewMessage(@NonNull MessageEvent message) {
        // A message has no call state, hence null.
        doNotification(message, null);
    }

    @Override
    public void doNotification(@NonNull Event event, @Nullable Call.State state) {
        // Defers the work to AndroidUtil.handler instead of running it on the calling thread.
        AndroidUtil.handler.post(() -> mNotificationHandler.doNotification(event, state));
    }

    @Override
    public void onPushTestScheduled(@Nullable String origin, @NonNull PushTestScheduleResult result) {
        if (result == PushTestScheduleResult.Success) {
            AndroidUtil.toast(true, R.string.push_test_scheduled);
        } else {
            // Any result other than Success is passed to the failure string as a format argument.
            AndroidUtil.toast(true, R.string.push_test_failed, result);
        }
    }

    @Override
    public void onPushTestArrived(@Nullable String origin) {
        mNotificationHandler.showPushNotification(getString(R.string.push_test_arrived));
        AndroidUtil.toast(true, R.string.push_test_working);
    }

    @Override
    public void onVoicemail(@Nullable String origin, @Nullable Voicemail.Record record) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT, Context.MODE_PRIVATE);
        // A missing record counts as 0 new messages. If the stored count matches, nothing happens;
        // for example, stored 2 and now 3 shows a notification and stores 3.
        int lastCount = sharedPreferences.getInt(origin, 0);
        int actualCount = record != null ? record.newMessages : 0;
        if (lastCount == actualCount) return;

        if (origin != null) {
            AccountXml account = Instance.Registration.getAccount(origin);
            // The stored count changes only after a notification for an existing account. A null
            // origin or an unknown account leaves it as it was, so the next voicemail event
            // compares against the old value.
            if (account != null) {
                mNotificationHandler.showVoicemailNotification(account, record);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(origin, actualCount);
                editor.apply();
            }
        }
    }

    public void cancelMessageNotification() {
        // Removes both the regular and the auto-hiding message notifications.
        mNotificationHandler.cancelNotification(NotificationHandler.ID_MESSAGE);
        mNotificationHandler.cancelNotification(NotificationHandler.ID_MESSAGE_AUTOHIDE);
    }

    public void cancelCallNotification() {
        mNotificationHandler.cancelNotification(NotificationHandler.ID_CALL_IN_PROGRESS);
    }

    public void cancelMissedCallNotification() {
        mNotificationHandler.cancelNotification(NotificationHandler.ID_MISSED_CALL);
    }

    public void cancelRunningNotifications() {
        mNotificationHandler.cancelRunningNotifications();
    }

    public void cancelAllNotifications() {
        mNotificationHandler.cancelAllNotifications();
    }

    @Override
    public void onNewCall(@NonNull CallEvent call) {
        // Unless the call's notifyUser transient converts to false (true is passed as the
        // default), the version-specific API shows the call.
        if (Types.toBool(call.transients.get("notifyUser"), true)) {
            API.onNewCall(this, call);
        }
    }

    /**
     * Base behaviour: status updates are never skipped, every new call opens the call activity,
     * and there is no in-call service to toggle.
     */
    private static class Api16 {
        public boolean ignoreStatusUpdate() {
            return false;
        }

        public void onNewCall(@NonNull Context context, @NonNull CallEvent call) {
            CallActivity.startCallActivity(context, call);
        }

        public void enableInCallService(boolean enabled) {
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class Api21 extends Api16 {
        @Override
        public void onNewCall(@NonNull Context context, @NonNull CallEvent call) {
            // The call screen is skipped only when all three conditions hold. Incoming calls must
            // be set to show as notifications, the direction must be 1 and the call must not yet
            // be Established. An outgoing call or an established one still opens the screen.
            if (SoftphoneGuiContext.instance().incomingCallAsNotification.get() && call.getDirection() == 1 && Instance.Calls.getState(call) != Call.State.Established) {
                // In this case the incoming call is trying to start the activity but nothing will happen. We'll wait for user to tap on the notification.
                return;
            } else {
                super.onNewCall(context, call);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static class Api23 extends Api21 {
        @Override
        public boolean ignoreStatusUpdate() {
            SoftphoneApplication app = SoftphoneApplication.instance();
            PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            // Status updates are skipped only while the device is in Doze idle mode and the push
            // handler reports itself registered.
            return powerManager.isDeviceIdleMode() && app.getPushHandler().isRegistered();
        }

        @Override
        public void enableInCallService(boolean enabled) {
            // Enables or disables the InCallService component through the base application's
            // setComponentEnabled.
            setComponentEnabled(InCallService.class, enabled);
        }
    }

    public void showAccountStatusNotification(String accountId, RegistrationState state) {
        AccountXml account = Instance.Registration.getAccount(accountId);

        if (account == null) {
            return; // Account not found, nothing to show.
        }

        String accountTitle = "";
        String statusLabel = "";

        // Fetch the text representation of the current status.
        if (state != RegistrationState.None) {
            accountTitle = account.getString("title");
        }

        statusLabel = Utils.getRegistrationStateLabel(account, state);

        // Join the texts to the notification.
        String statusText;

        if (!TextUtils.isEmpty(accountTitle)) {
            statusText = AndroidUtil.getString(R.string.status_format, accountTitle, statusLabel);
        } else {
            statusText = statusLabel;
        }

        int statusIcon = Utils.getRegistrationStateIcon(state);

        // Built on the calling thread at low priority; only the update itself is posted.
        Notification notification = NotificationHandler.createStatusNotification(this, statusText, statusIcon, NotificationCompat.PRIORITY_LOW, Util.isAnyAccountIcmStandard());

        AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
    }

    @Override
    public void onCallStateChanged(@NonNull CallEvent call, @NonNull Call.State state) {
        // Every state change updates the notifications first, directly rather than posted, before
        // the cleanup below.
        mNotificationHandler.doNotification(call, state);

        // Busy, Terminated, IncomingRejected and IncomingMissed may be written to the native call
        // log. All of them except Busy, plus IncomingForwarded and IncomingAnsweredElsewhere, then
        // close the call and refresh the repository. They also stop the video service and reset
        // the current call event. Other states do nothing here.
        switch (state) {
            case Busy:
            case Terminated:
            case IncomingRejected:
            case IncomingMissed:
                if (SoftphoneGuiContext.instance().writeToNativeHistory.get()) {
                    writeToNativeHistory(call);
                }

                // Busy calls are not closed, the rest falls through
                if (state == Call.State.Busy) {
                    break;
                }

            // Forwarded and answered-elsewhere calls reach this point directly, so they are closed
            // without a call-log entry.
            case IncomingForwarded:
            case IncomingAnsweredElsewhere:
                Instance.Calls.close(call);
                CallUtil.onRepositoryChanged();
                stopService(new Intent(this, VideoService.class));
                // The closed call can no longer be current, so the event CallUtil has selected
                // becomes the current one.
                setCurrentCallEvent(CallUtil.sSelectedEvent);
                break;
        }
    }

    public void showPushNotification(@NonNull final String message) {
        AndroidUtil.handler.post(() -> mNotificationHandler.showPushNotification(message));
    }

    public void showCallOnHoldNotification() {
        AndroidUtil.handler.post(() -> mNotificationHandler.showCallOnHoldNotification());
    }

    @Override
    @CallSuper
    public void onTerminated() {
        cancelRunningNotifications();
    }

    @Override
    public void checkAccounts() {
        Instance.Registration.getAccountCount();
        updateStatusNotification();
    }

    @NonNull
    public Class<? extends cz.dorvezo.app.Activity> getMainActivityClass() {
        return HomeActivity.class;
    }

    /**
     * Flag indicate the certificate alert, attempting to prevent multiple
     * alerts.
     */
    private boolean mCertificateAlertShown = false;

    @Override
    public void onCertificateVerificationFailed(@NonNull final String server, @NonNull final X509Certificate[] chain, @NonNull final String fingerprint) {
        final Context context = AndroidUtil.getContext();
        // Only one alert is shown at a time, and closing it in any way clears the flag. With no
        // Activity in front, nothing is shown and no exception is added.
        if (!mCertificateAlertShown && context instanceof cz.dorvezo.app.Activity) {
            mCertificateAlertShown = true;
            // Only the trust button adds an exception, pairing this server with this fingerprint;
            // abort only clears the flag.
            new AlertDialog.Builder(context).setTitle(R.string.certificate_invalid_title).setMessage(AndroidUtil.getString(R.string.certificate_invalid, server)).setOnDismissListener(dialog -> mCertificateAlertShown = false).setNegativeButton(R.string.certificate_invalid_abort, (dialog, which) -> mCertificateAlertShown = false).setPositiveButton(R.string.certificate_invalid_trust, (dialog, which) -> {
                Instance.Network.Certificates.addException(server, fingerprint);
                mCertificateAlertShown = false;
            }).create().show();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the locale held by LocaleUtil again after each configuration change.
        LocaleUtil.apply(LocaleUtil.get());
    }

    @NonNull
    public static Uri getContentUri(@NonNull final File file) {
        // A content Uri is used instead of a file Uri to avoid
        // FileUriExposedException.
        return FileProvider.getUriForFile(AndroidUtil.getContext(), AndroidUtil.getApplicationId() + ".files", file);
    }

    private boolean isAppNotificationOn() {
        return Util.isIncomingCallsAllowed() && (Util.isAnyAccountKeepAwake() || SoftphoneGuiContext.instance().usePersistentNotification.get());
    }

    @Override
    public void onRegistrationStateChanged(@NonNull String accountId, @NonNull RegistrationState state) {
        // Recomputes the status only when the API does not suppress it, which happens in Doze with
        // push on Api23, and the app notification is on. updateStatusNotification works out the
        // text again from the default account.
        if (!API.ignoreStatusUpdate() && isAppNotificationOn()) {
            updateStatusNotification();
        }
    }

    @Override
    public void onKeyChanged(@NonNull final Preferences.Key<?> k) {
        final SoftphoneGuiContext ctx = SoftphoneGuiContext.instance();
        // A change to either preference goes through the registration-change path for the default
        // account so the status notification is re-evaluated. With no default account nothing
        // happens.
        if (k.equals(ctx.usePersistentNotification) || k.equals(ctx.incomingCallsMode)) {
            String accountId = Instance.Registration.getDefaultAccountId();
            if (accountId != null) {
                onRegistrationStateChanged(accountId, Instance.Registration.getRegistrationState(accountId));
            }
        } else if (k.equals(ctx.missedCount)) {
            // A new missed count refreshes the missed-call notification, posted to
            // AndroidUtil.handler.
            AndroidUtil.handler.post(() -> mNotificationHandler.showMissedCallNotification(this));
        }
    }

    @Override
    protected void onContextCreated() {
        SoftphoneGuiContext ctx = SoftphoneGuiContext.instance();
        // The three keys registered here are exactly the ones onKeyChanged checks.
        ctx.register(this, ctx.usePersistentNotification, ctx.incomingCallsMode, ctx.missedCount);
    }

    public void writeToNativeHistory(@NonNull CallEvent call) {
        // Without WRITE_CALL_LOG permission nothing is written and no error is raised.
        if (AndroidUtil.checkPermission(Manifest.permission.WRITE_CALL_LOG)) {

            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.CACHED_NAME, call.getRemoteUser().getDisplayName());
            values.put(CallLog.Calls.DATE, call.getTimestamp().toMilliseconds());
            values.put(CallLog.Calls.DURATION, call.getDuration());
            // NEW set to 0 keeps the row from counting as an unacknowledged call in the system
            // log.
            values.put(CallLog.Calls.NEW, 0);
            values.put(CallLog.Calls.NUMBER, call.getRemoteUser().getTransportUri());

            // direction 1 is incoming, 2 is outgoing; result 2 is a missed call
            switch (call.getDirection()) {
                case 1:
                    if (call.getResult() == 2) {
                        values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
                    } else {
                        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
                    }
                    break;
                case 2:
                    values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
                    break;
            }
            // The row is inserted even when the direction matches neither case; it then has no
            // TYPE value.
            AndroidUtil.getContext().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        }
    }

    /**
     * @return {@code true} if the application is properly initialized
     */
    public boolean isProvisioned() {
        // False before preferences exist or while the library is terminating.
        return Instance.preferences != null && !Instance.State.isTerminating();
    }

    public void updateStatusNotification() {
        String statusText;
        int statusIcon = R.drawable.account_status_none;

        // Branches are tried in order: no preferences gives app_ready, terminating gives exiting,
        // and zero accounts gives the no-account text. Next come the ready cases, and otherwise
        // the default account's status is shown. For example, two accounts with one enabled and
        // incoming calls allowed reach the account-status branch.
        if (Instance.preferences == null) {
            statusText = AndroidUtil.getString(R.string.app_ready);
        } else if (Instance.State.isTerminating()) {
            statusText = AndroidUtil.getString(R.string.exiting);
        } else {
            int accountCount = Instance.Registration.getAccountCount();
            int[] activeAccounts = Instance.Registration.getEnabledAccountIndexes();

            if (accountCount == 0) {
                statusText = AndroidUtil.getString(R.string.registration_state_no_account);
            } else if (!Util.isIncomingCallsAllowed() && activeAccounts.length > 0) {
                statusText = AndroidUtil.getString(R.string.app_ready);
            } else if (activeAccounts.length == 0) {
                statusText = AndroidUtil.getString(R.string.app_ready);
            } else {
                String accountId = Instance.Registration.getDefaultAccountId();
                if (accountId == null) {
                    // Enabled accounts but no default: the failure is logged and the notification
                    // is left unchanged.
                    LOG.fail("No default account?");
                    return;
                }
                // The state is read by the default account's index and handed on; that method
                // posts its own update, hence the early return.
                RegistrationState state = Instance.Registration.getRegistrationState(Instance.Registration.getAccountIndex(accountId));
                showAccountStatusNotification(accountId, state);
                return;
            }
        }

        // These generic texts always use the none icon and pass false as the last flag.
        Notification notification = NotificationHandler.createStatusNotification(this, statusText, statusIcon, NotificationCompat.PRIORITY_LOW, false);

        AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
    }

    @Override
    public void migrateQuickDial() {
        QuickDialUtil.migrate(this);
    }

    @Override
    public boolean isZrtpEnabled() {
        return true;
    }

    @Override
    protected void dialGsm(String number) {
        // Called before super.dialGsm, so the receiver's ignore mark is already set when the
        // resulting call is placed.
        OutgoingCallReceiver.ignoreNextCall();
        super.dialGsm(number);
    }
}
