/*
 * Starts CloudphoneApplication from a provisioning that setUp saves, with account a1 enabled and
 * a2 disabled. The tests check the registration status shown in notification 1, the choice between
 * an FCM and a dummy push handler, TLS certificate questions, voicemail notices, call-through
 * dialing with the system call log, and the memory, task and configuration callbacks. The app
 * posts its updates on the main looper, so most checks idle it first. tearDown clears Firebase
 * instances and the FCM token so that one test's Firebase setup does not reach the next.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertNull;

import java.util.Map;

import java.util.HashMap;


import org.robolectric.shadows.ShadowDialog;


import android.app.AlertDialog;

import android.content.DialogInterface;

import android.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.provider.CallLog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telecom.TelecomManager;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.service.ExitService;
import java.util.Locale;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.push.FirebaseInstanceIdService;
import cz.dorvezo.softphone.push.FirebasePushHandler;
import cz.dorvezo.softphone.push.PushMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.time.Duration;

/** The real application's start from a saved provisioning, its status notification and push handler. */
@RunWith(RobolectricTestRunner.class)
public class SoftphoneApplicationTest {
    /**
     * The application singleton, fetched afresh in each setUp.
     */
    private CloudphoneApplication mApp;

    @Before
    public void setUp() {
        mApp = CloudphoneApplication.instance();
        // Audio recording is granted before the app starts.
        shadowOf(mApp).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // a2 carries enabled="0", which leaves it at RegistrationState.None after start.
        Xml.parse(new ByteArrayInputStream(("<provisioning id=\"demo-cloud\">"
                + "<account id=\"a1\"><title>Alice</title><username>alice</username></account>"
                + "<account id=\"a2\" enabled=\"0\"><title>Bob</title></account></provisioning>").getBytes()))
                .save(mApp.getProvisioningFile());
    }

    @After
    public void tearDown() {
        // Without this a FirebaseApp initialized in one test would make the next start choose the
        // FCM handler.
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.getInstance().setToken(null);
    }

    /** The title of the status notification now shown. */
    private String status() {
        // Idles first so the latest status update is posted, then requires notification id 1 to
        // exist and returns its title.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertNotNull(notification);
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void startCreatesTheContextRegistersAndShowsTheAccountState() {
        Application.start();
        assertNotNull(Instance.preferences);
        assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState("a1"));
        assertEquals(RegistrationState.None, Instance.Registration.getRegistrationState("a2"));
        // The expected title is status_format filled with the account title and the
        // registered-state text, e.g. "Alice" and the localized "registered".
        String registered = mApp.getString(R.string.status_format, "Alice", mApp.getString(R.string.registration_state_registered));
        assertEquals(registered, status());

        // Without FCM the push setting is switched off.
        assertTrue(mApp.getPushHandler() instanceof DummyPushHandler);
        // With the dummy handler the push setting reads false after start.
        assertFalse(SoftphoneGuiContext.instance().pushNotificationsEnabled.get());

        // Another account's state change leaves the default account's state in the status.
        mApp.onRegistrationStateChanged("a2", RegistrationState.None);
        // a2 changing to None leaves the status still showing a1 as registered.
        assertEquals(registered, status());
    }

    @Test
    public void withFirebaseThePushHandlerIsFcm() {
        // A FirebaseApp with only an application id, created before start, is enough for start to
        // pick FirebasePushHandler and turn the push setting on.
        FirebaseApp.initializeApp(mApp, new FirebaseOptions.Builder().setApplicationId("1:1:android:1").build());
        Application.start();
        assertTrue(mApp.getPushHandler() instanceof FirebasePushHandler);
        assertTrue(SoftphoneGuiContext.instance().pushNotificationsEnabled.get());
        // No token exists yet, so the handler is not registered.
        assertFalse(mApp.getPushHandler().isRegistered());

        // A new FCM token reaches the handler through the token service.
        FirebaseInstanceId.getInstance().setToken("token");
        // The token service's refresh hands the new token to the handler; idleFor advances the
        // looper clock 100 ms so delayed work runs too.
        Robolectric.setupService(FirebaseInstanceIdService.class).onTokenRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(mApp.getPushHandler().isRegistered());

        // The engine tells of network changes: back online, the app registers again and takes the
        // token FCM holds then (none here); losing the network does not register.
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that the network can be restored after the offline step.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        FirebaseInstanceId.getInstance().setToken(null);
        shadowOf(cm).setActiveNetworkInfo(null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Losing the network does not register again, so the handler keeps its earlier
        // registration.
        assertTrue(mApp.getPushHandler().isRegistered());
        shadowOf(cm).setActiveNetworkInfo(online);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Back online the app registers again with the token FCM now holds, which is null, so the
        // handler ends up unregistered.
        assertFalse(mApp.getPushHandler().isRegistered());

        // An FCM message reaches the engine: a call rings.
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(
                new RemoteMessage(push("type", "call", "from", "sip:carol@example.org")));
        shadowOf(Looper.getMainLooper()).idle();
        // The FCM message rings a call, leaving one call not yet terminated.
        assertEquals(1, Instance.Calls.getNonTerminalCount());
    }

    private static Map<String, String> push(String... keysAndValues) {
        Map<String, String> push = new HashMap<>();
        // Reads the arguments in key-value pairs, e.g. ("type", "call", "from", "sip:x") gives
        // {type=call, from=sip:x}; an odd count would fail at keysAndValues[i + 1].
        for (int i = 0; i < keysAndValues.length; i += 2) {
            push.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return push;
    }

    /** Saves a provisioning whose account a1 also has the given elements. */
    private void provision(String extra) {
        // Replaces the provisioning from setUp with a single account a1 plus the extra elements.
        Xml.parse(new ByteArrayInputStream(("<provisioning id=\"demo-cloud\"><account id=\"a1\"><title>Alice</title>"
                + extra + "</account></provisioning>").getBytes())).save(mApp.getProvisioningFile());
    }

    @Test
    public void voicemailAndCertificateCallbacks() {
        // Two TLS accounts on different hosts, so there are two untrusted servers to ask about in
        // turn.
        Xml.parse(new ByteArrayInputStream(("<provisioning id=\"demo-cloud\">"
                + "<account id=\"a1\"><title>Alice</title><transport>tls</transport><host>sip.example.org</host></account>"
                + "<account id=\"a2\"><title>Bob</title><transport>tls</transport><host>sip.example.net</host></account>"
                + "</provisioning>").getBytes())).save(mApp.getProvisioningFile());
        // Untrusted TLS servers: the registration at the start that the screen makes asks the user
        // once the screen is in front; trusting adds the exception, the account registers, and the
        // next untrusted server is asked about.
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the registration that the new screen triggers, so the first certificate question is
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        // Closed with back, the question is asked again at the next registration.
        ShadowDialog.getLatestDialog().onBackPressed();
        // Re-registering after the question was dismissed with back shows it again.
        Instance.Registration.updateAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The hosts are expected in this order; each dialog names its host, and its positive
        // button stores an exception under "certificates" for that host.
        for (String host : new String[] {"sip.example.org", "sip.example.net"}) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().contains(host));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(Instance.Settings.getPrivateValue("certificates", host));
        }
        // Once both hosts are trusted, both accounts register.
        assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState("a1"));
        assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState("a2"));
        activity.finish();
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

        // A new voicemail count is told once; the same count again is not.
        Application.handlePush(push("type", "voicemail", "new", "2", "old", "0"));
        assertNotNull(shadowOf(manager).getNotification(NotificationHandler.ID_VOICEMAIL));
        // The notification is removed by hand; the repeated count of two new and zero old must
        // then not post it again.
        manager.cancel(NotificationHandler.ID_VOICEMAIL);
        Application.handlePush(push("type", "voicemail", "new", "2", "old", "0"));
        assertNull(shadowOf(manager).getNotification(NotificationHandler.ID_VOICEMAIL));
    }

    @Test
    public void callThroughAccountDialsTheNumberOverGsm() {
        // Account a1 gets a call-through number, so a SIP call placed from it is dialed as a GSM
        // call to that number.
        provision("<callThroughNumber>+420123</callThroughNumber>");
        Application.start();
        // Contact and call-log writes, the telephony feature and the native history setting are
        // all enabled before the call is placed.
        shadowOf(mApp).grantPermissions(android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.WRITE_CALL_LOG);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        SoftphoneGuiContext.instance().writeToNativeHistory.set(true);
        Instance.Calls.place("a1", "sip:bob@example.org", Call.DesiredMedia.Audio);
        shadowOf(Looper.getMainLooper()).idle();
        TelecomManager telecom = (TelecomManager) mApp.getSystemService(Context.TELECOM_SERVICE);
        // The system call goes to tel:+420123, and no SIP call is left running.
        assertEquals(Uri.fromParts("tel", "+420123", null), shadowOf(telecom).getOnlyOutgoingCall().address);
        assertEquals(0, Instance.Calls.getNonTerminalCount());

        // The ended SIP call goes to the system call log as an outgoing one.
        ContentValues logged = shadowOf(mApp.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The first insert into the system call log is outgoing and records the SIP address that
        // was dialed, not the call-through number.
        assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) logged.getAsInteger(CallLog.Calls.TYPE));
        assertEquals("sip:bob@example.org", logged.getAsString(CallLog.Calls.NUMBER));
    }

    @Test
    public void systemCallbacksFlushCachesFinishScreensAndKeepTheLocale() {
        Application.start();
        // A one-element array lets the lambda count flushes.
        int[] flushed = {0};
        Application.OnFlushCache cache = () -> flushed[0]++;
        Application.onFlushCache.add(cache);
        // Hiding the UI does not flush caches; TRIM_MEMORY_RUNNING_LOW flushes once.
        mApp.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(0, flushed[0]);
        mApp.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(1, flushed[0]);

        // The task swiped away: every screen finishes, caches are flushed.
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Removing the task finishes the open screen and flushes a second time, bringing the count
        // to 2.
        Robolectric.setupService(ExitService.class).onTaskRemoved(new Intent());
        assertTrue(activity.isFinishing());
        assertEquals(2, flushed[0]);

        // A configuration change makes the resources' locale the default again.
        Locale before = Locale.getDefault();
        // Changes the JVM default so the configuration callback has something to reset; the old
        // default is put back afterwards for later tests.
        Locale.setDefault(Locale.JAPAN);
        mApp.onConfigurationChanged(mApp.getResources().getConfiguration());
        assertEquals(mApp.getResources().getConfiguration().getLocales().get(0), Locale.getDefault());
        Locale.setDefault(before);
    }
}
