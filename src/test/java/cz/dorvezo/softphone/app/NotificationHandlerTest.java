package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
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
    private Call.State mState;

    /** A call rings in through a push; the app notifies of its states. */
    @Before
    public void ringingCall() {
        Application.start();
        Application.listeners.register((Listeners.OnCallStateChanged) (call, state) -> {
            mCall = call;
            mState = state;
        });
        ring("alice", "Alice");
        mManager = (NotificationManager) AndroidUtil.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void ring(String user, String name) {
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
        assertEquals("Alice", notification.extras.getString(Notification.EXTRA_TITLE));
        // answer, dismiss
        assertEquals(2, notification.actions.length);
    }

    @Test
    public void declineButtonRejectsTheCall() throws Exception {
        Notification notification = shadowOf(mManager).getNotification(NotificationHandler.ID_CALL_INCOMING);
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Call.State.IncomingRejected, mState);
        assertNull(shadowOf(mManager).getNotification(NotificationHandler.ID_CALL_INCOMING));
    }

    @Test
    public void appChannelsAreCreatedAtStart() {
        for (String channel : new String[]{"message", "call", "call_incoming", "push", "voicemail"}) {
            assertNotNull(channel, mManager.getNotificationChannel(channel));
        }
    }

    @Test
    public void callerGivingUpLeavesAMissedCallNotification() {
        Map<String, String> push = new HashMap<>();
        push.put("type", "cancel");
        push.put("from", "sip:alice@example.org");
        Instance.Notifications.Push.handle(AndroidUtil.toXml("pushMessage", push));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mManager).getNotification(NotificationHandler.ID_CALL_INCOMING));
        Notification missed = shadowOf(mManager).getNotification(NotificationHandler.ID_MISSED_CALL);
        assertEquals("cz.dorvezo.softphone.MISSED_CALL", shadowOf(missed.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void anotherRingingCallTakesOverWhenTheFirstEnds() {
        CallEvent first = mCall;
        ring("bob", "Bob");
        // The ended call is still listed first when its end is notified.
        Instance.Calls.reject(first);
        Notification notification = shadowOf(mManager).getNotification(NotificationHandler.ID_CALL_INCOMING);
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
