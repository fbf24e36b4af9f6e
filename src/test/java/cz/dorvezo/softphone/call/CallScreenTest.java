/*
 * Drives the softphone's call screen end to end under Robolectric. Each test starts the app from a
 * one-account provisioning file, then makes or receives a call through Instance.Calls, a push or
 * Telecom, opens the CallActivity from the intent the app started, and clicks its controls.
 * Results are checked on call state read back from Instance.Calls, on the static CallUtil fields,
 * on notifications and on toasts. The helpers idle the main looper after each action so posted
 * work has finished before anything is asserted, and Telecom calls are built by reflection so
 * InCallService can be fed calls and state changes.
 */
package cz.dorvezo.softphone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.content.CallActionSheetConfigDialogActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfigEntry;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.InCallService;
import cz.dorvezo.softphone.app.NotificationHandler;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The call screen and its controls on the SDK stand-in's calls, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    /**
     * The application singleton; its shadow grants and denies permissions and queues the
     * activities it starts, and it supplies the system services the tests inspect.
     */
    private CloudphoneApplication mApp;

    @Before
    public void setUp() {
        mApp = CloudphoneApplication.instance();
        // Granted before any call, because placing a call without it raises the microphone alert;
        // the alerts test denies it and grants it back.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Written before Application.start() so the start reads a single account, id a1; the
        // alerts test relies on "nobody" matching no account.
        Xml.parse(new ByteArrayInputStream(("<provisioning id=\"demo-cloud\"><account id=\"a1\"><title>Alice</title>"
                + "<username>alice</username></account></provisioning>").getBytes())).save(mApp.getProvisioningFile());
        Application.start();
        // The conference list and the selected call are static, so they are reset here so that no
        // test sees what an earlier test left behind.
        CallUtil.sConferences.clear();
        CallUtil.sSelectedEvent = null;
    }

    /**
     * Runs every task queued on the main looper, so posted UI updates, broadcasts and activity
     * starts are done before the caller checks them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The call screen the app opened last, created from its intent. */
    private CallActivity screen() {
        // Idles first so that the app's posted activity start has happened; getNextStartedActivity
        // then takes the oldest queued intent, which is why other tests clear the queue before
        // expecting a fresh one.
        idle();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and its listeners run before the test touches it.
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    private static void click(CallActivity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static CallEvent place(String uri) {
        // Goes through the same dial-action path as the dialer, with the "call" action.
        Utils.performCallAction(uri, DialActionSet.dialActionSetForDialAction("call"), "test", null);
        // Takes the first call of the last conference, which is the new call when new conferences
        // are appended last; with one conference already present, count() is 2 and index 1 is
        // read.
        return Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.list()[Instance.Calls.Conferences.count() - 1])[0];
    }

    private static CallEvent ring(String from) {
        Map<String, String> push = new HashMap<>();
        push.put("type", "call");
        push.put("from", from);
        // The map has the shape of a call push message, so the incoming call arrives as it would
        // from a push.
        Application.handlePush(push);
        return Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.list()[Instance.Calls.Conferences.count() - 1])[0];
    }

    /** A telecom call of that handle in that state, as Telecom hands it to the InCallService. */
    private static android.telecom.Call telecomCall(String handle, int state) throws Exception {
        // allocateInstance builds the Telecom objects without running their constructors, so every
        // field the code under test reads must be set by hand below.
        sun.misc.Unsafe unsafe = ReflectionHelpers.getStaticField(sun.misc.Unsafe.class, "theUnsafe");
        android.telecom.Call.Details details = (android.telecom.Call.Details) unsafe.allocateInstance(android.telecom.Call.Details.class);
        ReflectionHelpers.setField(details, "mHandle", Uri.parse(handle));
        android.telecom.Call telecom = (android.telecom.Call) unsafe.allocateInstance(android.telecom.Call.class);
        // Gives the call a callback list so the callbacks InCallService registers have somewhere
        // to go and fireStateChanged has a list to walk.
        ReflectionHelpers.setField(telecom, "mCallbackRecords", new CopyOnWriteArrayList<>());
        ReflectionHelpers.setField(telecom, "mDetails", details);
        ReflectionHelpers.setField(telecom, "mState", state);
        return telecom;
    }

    /** Telecom moves the telecom call to that state and tells its callbacks. */
    private static void telecomState(android.telecom.Call telecom, int state) {
        // The state is stored before callbacks fire, so a callback that reads getState() sees the
        // new value.
        ReflectionHelpers.setField(telecom, "mState", state);
        ReflectionHelpers.callInstanceMethod(telecom, "fireStateChanged", ReflectionHelpers.ClassParameter.from(int.class, state));
        idle();
    }

    private boolean notified(int id) {
        idle();
        // Idles first so that a notification posted or cancelled on the main looper is already
        // reflected.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id) != null;
    }

    @Test
    public void outgoingCallControlsThenHangUpClosesTheScreen() {
        CallEvent call = place("sip:bob@example.org");
        CallActivity screen = screen();
        assertEquals(call, CallUtil.sSelectedEvent);
        // Controls stay hidden until the remote side answers; Established below shows them and
        // posts the in-progress notification.
        assertEquals(View.GONE, screen.findViewById(R.id.call_controls).getVisibility());
        Instance.Calls.remote(call, Call.State.Established);
        assertTrue(notified(NotificationHandler.ID_CALL_IN_PROGRESS));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_controls).getVisibility());

        // Each control shows a word; hold, while on, is told apart, and shows again once off.
        for (int id : new int[] {R.id.keypad_btn, R.id.hold_btn, R.id.recording_btn, R.id.transfer_btn, R.id.att_transfer_btn, R.id.join_btn}) {
            assertFalse(((CallControlButton) screen.findViewById(id)).getText().toString().isEmpty());
        }
        CallControlButton hold = screen.findViewById(R.id.hold_btn);
        // Captured while hold is off, and fully opaque, so the later comparison proves the
        // background returns to exactly the same colour.
        int off = ((ColorDrawable) hold.getBackground()).getColor();
        assertEquals(0xFF, Color.alpha(off));
        click(screen, R.id.hold_btn);
        // Each control is checked on the engine's call state, not just on the button's look.
        assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(call).local);
        assertTrue(hold.isActivated());
        click(screen, R.id.hold_btn);
        assertEquals(Call.HoldState.None, Instance.Calls.isHeld(call).local);
        assertEquals(off, ((ColorDrawable) hold.getBackground()).getColor());
        click(screen, R.id.recording_btn);
        assertEquals(Call.RecordingStatus.Recording, Instance.Calls.isRecording(call));
        click(screen, R.id.mute_btn);
        assertTrue(Instance.Calls.isMuted(call));

        // The keypad sends DTMF and shows the digits; the cross hides both.
        click(screen, R.id.keypad_btn);
        ViewGroup keypad = (ViewGroup) screen.findViewById(R.id.dtmf_keypad);
        ((ViewGroup) keypad.getChildAt(1)).getChildAt(1).performClick();
        assertEquals("5", Instance.Calls.getDtmf(call));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dtmf_view).getVisibility());
        click(screen, R.id.dtmf_cross);
        assertEquals(View.GONE, keypad.getVisibility());

        // The volume boost sliders store -7..+8.
        ReflectionHelpers.callInstanceMethod(screen.findViewById(R.id.input_boost_seek_bar), "setValue",
                ReflectionHelpers.ClassParameter.from(float.class, 10f), ReflectionHelpers.ClassParameter.from(boolean.class, true));
        assertEquals(3, (int) SoftphoneGuiContext.instance().volumeBoostMicrophone.get());

        click(screen, R.id.hangup_btn);
        assertTrue(screen.isFinishing());
        // Hanging up the only call must end it in the engine and cancel the in-progress
        // notification, not just close the screen.
        assertTrue(CallUtil.noCallExist());
        assertFalse(notified(NotificationHandler.ID_CALL_IN_PROGRESS));
    }

    /** Whether the view, drawn, has a white pixel in its bottom rows, below its icon. */
    private static boolean wordBelowIcon(Bitmap drawn) {
        // Scans only the bottom 12 rows and requires an exact match with opaque white, so
        // anti-aliased text counts only where at least one pixel is fully white; it returns on the
        // first hit.
        for (int y = drawn.getHeight() - 12; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                if (drawn.getPixel(x, y) == Color.WHITE) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out with nonzero width and height, because createBitmap
        // rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bottomRowShowsWordsAndMuteItsOnState() {
        CallEvent call = place("sip:bob@example.org");
        CallActivity screen = screen();
        Instance.Calls.remote(call, Call.State.Established);
        idle();
        View mute = screen.findViewById(R.id.mute_btn);
        // The bitmap from before the click is kept, so sameAs compares it pixel by pixel with the
        // redraw after mute is switched on.
        Bitmap off = draw(mute);
        assertTrue(wordBelowIcon(off));
        assertTrue(wordBelowIcon(draw(screen.findViewById(R.id.hangup_btn))));
        click(screen, R.id.mute_btn);
        assertFalse(off.sameAs(draw(mute)));
    }

    @Test
    public void incomingCallRingsFullScreenAnswerAndInfoDialogClosingWithTheCall() {
        CallEvent call = ring("sip:carol@example.org");
        CallActivity screen = screen();
        // The window flag lets the ringing screen appear over the lock screen.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue(notified(NotificationHandler.ID_CALL_INCOMING));
        click(screen, R.id.answer_btn);
        assertEquals(Call.State.Established, Instance.Calls.getState(call));
        assertEquals(View.GONE, screen.findViewById(R.id.incoming_controls).getVisibility());

        click(screen, R.id.call_info_btn);
        // The info dialog is found by its fragment tag; when the remote side terminates the call,
        // the fragment must be gone and the screen must be finishing.
        DialogFragment info = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("callInfo");
        assertTrue(info.getDialog().isShowing());
        Instance.Calls.remote(call, Call.State.Terminated);
        idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("callInfo"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rejectingTheRingingCallClosesTheScreen() {
        ring("sip:dave@example.org");
        CallActivity screen = screen();
        click(screen, R.id.reject_btn);
        assertFalse(notified(NotificationHandler.ID_CALL_INCOMING));
        assertTrue(CallUtil.noCallExist());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void conferenceJoinSplitAndBlindTransfer() {
        // Set before any call so that the join, split and transfer controls are exercised with
        // this setting on.
        SoftphoneGuiContext.instance().isBusiness.set(1);
        CallEvent first = place("sip:bob@example.org");
        Instance.Calls.remote(first, Call.State.Established);
        CallActivity screen = screen();
        CallEvent second = ring("sip:carol@example.org");
        // The second call's start intent goes to the open screen through onNewIntent instead of
        // building a second activity.
        screen.onNewIntent(shadowOf(mApp).getNextStartedActivity());
        click(screen, R.id.answer_btn);
        // Answering the second call puts the established first call on local hold.
        assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(first).local);

        // Join merges the two calls into one conference and selects it; split then restores two
        // conferences, each also tracked in CallUtil.sConferences.
        click(screen, R.id.join_btn);
        assertEquals(1, Instance.Calls.Conferences.count());
        assertTrue(CallUtil.sConferenceSelected);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.split_btn).getVisibility());
        click(screen, R.id.split_btn);
        assertEquals(2, Instance.Calls.Conferences.count());
        assertEquals(2, CallUtil.sConferences.size());

        // Switch shows the other call and holds this one.
        CallEvent shown = CallUtil.sSelectedEvent;
        // Which call is shown after the split is not fixed, so the other call is derived from the
        // one currently selected.
        CallEvent other = shown == first ? second : first;
        click(screen, R.id.switch_btn);
        assertEquals(other, CallUtil.sSelectedEvent);
        assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(shown).local);
        assertEquals(Call.HoldState.None, Instance.Calls.isHeld(other).local);

        // Blind transfer of the selected call; the other call keeps the screen open.
        CallEvent selected = CallUtil.sSelectedEvent;
        click(screen, R.id.transfer_btn);
        // The transfer button's dialog is the latest dialog shown; its target field is filled and
        // the dialog confirmed as a user would.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.transfer_target)).setText("sip:erin@example.org");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the transfer the call is gone by id, the redirect mode is back to none, and the
        // remaining call takes the selection, so the screen stays open.
        assertNull(CallUtil.getCallById(selected.getEventId()));
        assertEquals(CallUtil.REDIRECT_NONE, CallUtil.getRedirectMode());
        assertFalse(screen.isFinishing());
        assertEquals(selected == first ? second : first, CallUtil.sSelectedEvent);
    }

    @Test
    public void sdkAlertsAndTelecomCallReachTheAppsHandler() throws Exception {
        // No network, then no microphone: the engine's alerts, and no call is placed.
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored after the no-network case.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the place call returns null and the engine raises the no-network
        // toast.
        assertNull(Instance.Calls.place(null, "sip:bob@example.org", Call.DesiredMedia.Audio));
        assertEquals(mApp.getString(R.string.alert_no_network), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        shadowOf(mApp).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertNull(Instance.Calls.place(null, "sip:bob@example.org", Call.DesiredMedia.Audio));
        assertEquals(mApp.getString(R.string.alert_microphone), ShadowToast.getTextOfLatestToast());
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // A call from an unknown account: the engine's registration alert.
        Instance.Calls.place("nobody", "sip:bob@example.org", Call.DesiredMedia.Audio);
        assertEquals(mApp.getString(R.string.alert_registration), ShadowToast.getTextOfLatestToast());
        idle();
        // Clears any activity starts the alerts caused so that later reads of the queue see only
        // the new starts.
        shadowOf(mApp).clearNextStartedActivities();

        // Telecom adds the SIP call: the call screen opens; Telecom's hold, resume and disconnect
        // hold, resume and end it.
        CallEvent call = place("sip:bob@example.org");
        Instance.Calls.remote(call, Call.State.Established);
        // Placing the call queued its own call-screen start; clearing it makes screen() read the
        // one caused by onCallAdded.
        shadowOf(mApp).clearNextStartedActivities();
        // The Telecom call carries the same URI as the placed SIP call and is already active.
        android.telecom.Call telecom = telecomCall("sip:bob@example.org", android.telecom.Call.STATE_ACTIVE);
        Robolectric.setupService(InCallService.class).onCallAdded(telecom);
        CallActivity screen = screen();
        assertEquals(call, CallUtil.sSelectedEvent);
        // Each Telecom state change is expected to reach the SIP call: holding holds it, active
        // resumes it, disconnected ends it and closes the screen.
        telecomState(telecom, android.telecom.Call.STATE_HOLDING);
        assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(call).local);
        telecomState(telecom, android.telecom.Call.STATE_ACTIVE);
        assertEquals(Call.HoldState.None, Instance.Calls.isHeld(call).local);
        telecomState(telecom, android.telecom.Call.STATE_DISCONNECTED);
        assertTrue(screen.isFinishing());

        // A call beyond the allowed number is refused with the max-calls alert.
        place("sip:carol@example.org");
        place("sip:dave@example.org");
        assertNull(Instance.Calls.place(null, "sip:erin@example.org", Call.DesiredMedia.Audio));
        assertEquals(mApp.getString(R.string.max_call_limit, 2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gsmDialAsksForCallPhoneThenPlacesTheNativeCall() {
        DialActionSet gsm = DialActionSet.dialActionSetForDialAction("gsm");
        // Without CALL_PHONE the GSM action shows the permission-denied alert instead of dialing.
        Utils.performCallAction("+420123456789", gsm, "test", null);
        idle();
        assertEquals(mApp.getString(R.string.gsm_permission_denied_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(mApp).grantPermissions(Manifest.permission.CALL_PHONE);
        Utils.performCallAction("+420123456789", gsm, "test", null);
        // Once granted, the number reaches TelecomManager as the address of an outgoing call.
        assertEquals("+420123456789", shadowOf((TelecomManager) mApp.getSystemService(Context.TELECOM_SERVICE))
                .getLastOutgoingCall().address.getSchemeSpecificPart());
    }

    @Test
    public void gsmDialPickedOnTheActionSheetIsPlacedOnceCallPhoneIsGranted() {
        // The home screen is kept running so there is an activity to come back to after the
        // permission prompt.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        CallActionSheetConfig config = new CallActionSheetConfig();
        config.mRemoteUser = new StreamParty("+420123456789").toRemoteUser();
        // A single GSM entry, so item 0 on the sheet is that action.
        config.mEntries.add(new CallActionSheetConfigEntry(DialAction.GsmCall));
        // chooseDialAction starts the sheet activity, which is then built from the queued intent.
        Instance.Calls.chooseDialAction(config);
        idle();
        ActivityController<CallActionSheetConfigDialogActivity> sheet = Robolectric.buildActivity(
                CallActionSheetConfigDialogActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        // The sheet closes behind the system's prompt; the user grants, and the app is back.
        assertTrue(sheet.get().isFinishing());
        // The sheet is taken through the rest of its lifecycle, as the system would after it
        // finishes.
        sheet.pause().stop().destroy();
        shadowOf(mApp).grantPermissions(Manifest.permission.CALL_PHONE);
        // Pausing and resuming the home screen stands for the return from the permission prompt,
        // after which the pending GSM call is placed.
        home.pause().resume();
        idle();
        assertEquals("+420123456789", shadowOf((TelecomManager) mApp.getSystemService(Context.TELECOM_SERVICE))
                .getLastOutgoingCall().address.getSchemeSpecificPart());
    }

    @Test
    public void gsmCallHoldsTheSipCallWithNotice() {
        CallEvent call = place("sip:bob@example.org");
        Instance.Calls.remote(call, Call.State.Established);
        // An off-hook phone state broadcast reports a native call in progress; the established SIP
        // call must go on local hold with the put-on-hold notification.
        mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        idle();
        assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(call).local);
        assertTrue(notified(NotificationHandler.ID_CALL_PUT_ON_HOLD));
    }

    @Test
    public void interceptionSettingsReachTheReceiverAndIgnoreIsOneShot() throws Exception {
        SoftphoneGuiContext.instance().catchNewNativeOutgoingCall.set("enabled");
        SoftphoneGuiContext.instance().catchNewNativeOutgoingCallAction.set(DialAction.Call.value);
        // The mark is one-shot: the first read returns null and consumes it, and the second
        // returns the configured Call action.
        OutgoingCallReceiver.ignoreNextCall();
        assertNull(OutgoingCallReceiver.getApplicableDialAction());
        assertEquals(DialAction.Call, OutgoingCallReceiver.getApplicableDialAction());

        // A native call is taken over: cancelled and placed over SIP.
        mApp.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "sip:bob@example.org"), null);
        idle();
        assertEquals(1, Instance.Calls.Conferences.count());

        // An incoming native call that Telecom adds ringing is no outgoing one: it is left alone,
        // and the one-shot mark stays for the next outgoing call.
        OutgoingCallReceiver.ignoreNextCall();
        // A ringing call added through Telecom is incoming, so it must not consume the mark, and
        // the next read still returns null.
        Robolectric.setupService(InCallService.class).onCallAdded(telecomCall("tel:+420123456789", android.telecom.Call.STATE_RINGING));
        assertNull(OutgoingCallReceiver.getApplicableDialAction());

        // GSM as the action, or an unknown one, leaves native calls alone.
        SoftphoneGuiContext.instance().catchNewNativeOutgoingCallAction.set(DialAction.GsmCall.value);
        assertNull(OutgoingCallReceiver.getApplicableDialAction());
        SoftphoneGuiContext.instance().catchNewNativeOutgoingCallAction.set("bogus");
        assertNull(OutgoingCallReceiver.getApplicableDialAction());
    }
}
