/*
 * Exercises the notifications raised for calls and messages by feeding the engine push payloads
 * and firing the notifications' action buttons through their PendingIntents. The @Before starts
 * the app, registers a listener that records the latest call and state, rings a call from alice,
 * and fetches the NotificationManager, so every test begins with that call ringing. Button presses
 * and engine updates are delivered through the main looper, so the tests idle it before reading
 * notifications or states. Notifications are looked up by the NotificationHandler ids, and a
 * lookup returns null once a notification is cancelled.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.support.Listeners;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest {
    private NotificationManager mManager;
    private CallEvent mCall;
    /**
     * mCall and mState are overwritten on every state change, so they always describe the most
     * recent call event.
     */
    private Call.State mState;

    /** A call rings in through a push; the app notifies of its states. */
    @Before
    public void ringingCall() {
        Application.start();
        // The cast picks the listener interface that the two-argument lambda implements.
        Application.listeners.register((Listeners.OnCallStateChanged) (call, state) -> {
            mCall = call;
            mState = state;
        });
        ring("alice", "Alice");
        mManager = (NotificationManager) AndroidUtil.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void ring(String user, String name) {
        // A call push needs type "call", a SIP URI as "from" and a display name; it is turned into
        // a "pushMessage" XML document for the engine.
        Map<String, String> push = new HashMap<>();
        push.put("type", "call");
        push.put("from", "sip:" + user + "@example.org");
        push.put("name", name);
        Instance.Notifications.Push.handle(AndroidUtil.toXml("pushMessage", push));
    }

    @Test
    public void ringingCallShowsIncomingCallNotification() {
        Notification notification = shadowOf(mManager).getNotification(NotificationHandler.ID_CALL_INCOMING);
        assertNotNull(notification);
        // The caller's name from the push becomes the notification title.
        assertEquals("Alice", notification.extras.getString(Notification.EXTRA_TITLE));
        // answer, dismiss
        assertEquals(2, notification.actions.length);
    }

    @Test
    public void declineButtonRejectsTheCall() throws Exception {
        Notification notification = shadowOf(mManager).getNotification(NotificationHandler.ID_CALL_INCOMING);
        // Action index 1 is the dismiss button, as the previous test counts answer first and
        // dismiss second.
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Call.State.IncomingRejected, mState);
        // Rejecting also removes the incoming-call notification.
        assertNull(shadowOf(mManager).getNotification(NotificationHandler.ID_CALL_INCOMING));
    }

    /** Fires the button titled title of notification id, with the fill-in intent if any. */
    private Notification.Action press(int id, int title, Intent fillIn) throws Exception {
        // Idles first so that any pending update of the notification is posted before its buttons
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification.Action action : shadowOf(mManager).getNotification(id).actions) {
            // Buttons are matched by their localized title rather than by position; if none
            // matches, the AssertionError below names the missing title.
            if (action.title.toString().equals(AndroidUtil.getString(title))) {
                // Sending with a fill-in intent merges its extras into the PendingIntent, which is
                // how typed reply text reaches the handler.
                action.actionIntent.send(AndroidUtil.getContext(), 0, fillIn);
                shadowOf(Looper.getMainLooper()).idle();
                return action;
            }
        }
        throw new AssertionError("No button " + AndroidUtil.getString(title));
    }

    @Test
    public void answerHangUpMarkAsReadAndReplyButtons() throws Exception {
        press(NotificationHandler.ID_CALL_INCOMING, R.string.answer, null);
        assertEquals(Call.State.Established, mState);
        // Once answered, the call is shown under ID_CALL_IN_PROGRESS, whose hang-up button ends
        // it.
        press(NotificationHandler.ID_CALL_IN_PROGRESS, R.string.lbl_hang_up, null);
        assertEquals(Call.State.Terminated, mState);

        Map<String, String> push = new HashMap<>();
        push.put("type", "message");
        push.put("from", "sip:bob@example.org");
        push.put("text", "Hi");
        // Message pushes go through Application.handlePush as a map rather than as engine XML.
        Application.handlePush(push);
        press(NotificationHandler.ID_MESSAGE, R.string.mark_as_read, null);
        assertNull(shadowOf(mManager).getNotification(NotificationHandler.ID_MESSAGE));

        // The same push again posts a fresh message notification for the reply step after
        // mark-as-read removed the first one.
        Application.handlePush(push);
        shadowOf(Looper.getMainLooper()).idle();
        Intent typed = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT", "Hello");
        // Action 1 of the message notification carries the remote input; addResultsToIntent stores
        // "Hello" under its key in typed.
        RemoteInput.addResultsToIntent(shadowOf(mManager).getNotification(NotificationHandler.ID_MESSAGE).actions[1]
                .getRemoteInputs(), typed, text);
        press(NotificationHandler.ID_MESSAGE, R.string.reply, typed);
        assertNull(shadowOf(mManager).getNotification(NotificationHandler.ID_MESSAGE));
        // The reply is expected to be the first event fetched.
        Event[] events = Instance.Events.fetch(new EventQuery()).events;
        assertEquals("Hello", ((MessageEvent) events[0]).getText());
    }

    @Test
    public void whenOneOfTwoCallsEndsTheOtherOnesButtonHangsUpOnlyIt() throws Exception {
        press(NotificationHandler.ID_CALL_INCOMING, R.string.answer, null);
        // Keeps alice's call, because the ring and answer below overwrite mCall with bob's.
        CallEvent alice = mCall;
        ring("bob", "Bob");
        press(NotificationHandler.ID_CALL_INCOMING, R.string.answer, null);
        // Bob's call is ended directly, so the remaining in-progress button must hang up alice's
        // call and not the one already gone.
        Instance.Calls.hangUp(mCall);
        press(NotificationHandler.ID_CALL_IN_PROGRESS, R.string.lbl_hang_up, null);
        assertEquals(Call.State.Terminated, Instance.Calls.getState(alice));
    }

    @Test
    public void appChannelsAreCreatedAtStart() {
        // Each of the five channel ids must exist right after start; the id is also the
        // assertion's message.
        for (String channel : new String[]{"message", "call", "call_incoming", "push", "voicemail"}) {
            assertNotNull(channel, mManager.getNotificationChannel(channel));
        }
    }

    @Test
    public void callerGivingUpLeavesAMissedCallNotification() {
        Map<String, String> push = new HashMap<>();
        // A cancel push from the ringing caller ends the call unanswered.
        push.put("type", "cancel");
        push.put("from", "sip:alice@example.org");
        Instance.Notifications.Push.handle(AndroidUtil.toXml("pushMessage", push));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mManager).getNotification(NotificationHandler.ID_CALL_INCOMING));
        Notification missed = shadowOf(mManager).getNotification(NotificationHandler.ID_MISSED_CALL);
        // The missed-call notification opens the home screen with the MISSED_CALL action.
        assertEquals("cz.dorvezo.softphone.MISSED_CALL", shadowOf(missed.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void anotherRingingCallTakesOverWhenTheFirstEnds() {
        // Saved before ringing bob, whose call replaces mCall.
        CallEvent first = mCall;
        ring("bob", "Bob");
        // The ended call is still listed first when its end is notified.
        Instance.Calls.reject(first);
        Notification notification = shadowOf(mManager).getNotification(NotificationHandler.ID_CALL_INCOMING);
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
