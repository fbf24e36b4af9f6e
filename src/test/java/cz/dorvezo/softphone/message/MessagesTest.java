/*
 * Robolectric tests for messages that arrive as push maps, the notifications they raise and the
 * conversation screen that answers them. setUp saves a one-account provisioning document and
 * starts the application. receive() turns a sender and text into a message push. openFrom()
 * follows a notification's content intent into the home screen and then into the conversation
 * screen that the home screen starts. receive() and line() are static so that PickersTest can
 * reuse them with this class's setUp.
 */
package cz.dorvezo.softphone.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.NotificationHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/** Messages come in as pushes and are answered in the conversation screen. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private CloudphoneApplication mApp;
    private NotificationManager mManager;

    @Before
    public void setUp() {
        mApp = CloudphoneApplication.instance();
        // The provisioning document with the account titled Me is written to the application's
        // provisioning file before Application.start() is called.
        Xml.parse(new ByteArrayInputStream(("<provisioning id=\"demo-cloud\"><account id=\"a1\">"
                + "<title>Me</title><username>me</username></account></provisioning>").getBytes()))
                .save(mApp.getProvisioningFile());
        Application.start();
        mManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void receive(String user, String name, String text) {
        Map<String, String> push = new HashMap<>();
        push.put("type", "message");
        push.put("from", "sip:" + user + "@example.org");
        push.put("name", name);
        push.put("text", text);
        Application.handlePush(push);
        // Idles so that the event and notification work posted for the push is done before the
        // caller looks at them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(int id) {
        // Pending notification updates are flushed first; the shadow manager returns null for an
        // id that has no notification, which the first test relies on.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mManager).getNotification(id);
    }

    static ActivityController<MessageDetailActivity> openFrom(Notification notification) {
        // The shadow of the content PendingIntent gives back the intent it wraps, which opens the
        // home screen.
        Intent home = shadowOf(notification.contentIntent).getSavedIntent();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // The conversation screen is not opened directly: the home screen receives the
        // notification's intent and starts it, and the intent it started is read back here.
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(MessageDetailActivity.class, conversation).setup();
    }

    static String line(MessageDetailActivity activity, int index) {
        ListView list = activity.findViewById(R.id.message_list);
        // Received messages are expected as "Name: text" and sent ones as the bare text, which is
        // what the tests compare against.
        return list.getAdapter().getItem(index).toString();
    }

    @Test
    public void receivedMessageIsOpenedAndAnsweredInItsConversation() {
        receive("alice", "Alice", "Hi");
        MessageDetailActivity activity = openFrom(notification(NotificationHandler.ID_MESSAGE)).get();
        assertEquals("Alice", activity.getTitle().toString());
        assertEquals("Alice: Hi", line(activity, 0));

        ((TextView) activity.findViewById(R.id.message_text)).setText("Hello");
        activity.findViewById(R.id.send_button).performClick();
        assertEquals("Hello", line(activity, 1));
        // Sending adds the line and empties the text field.
        assertEquals("", ((TextView) activity.findViewById(R.id.message_text)).getText().toString());
        EventQuery query = new EventQuery();
        query.streamKey = activity.getEventStream().key;
        // Fetches the events of this conversation's stream only; the assertions expect the sent
        // "Hello" at index 0.
        Event[] events = Instance.Events.fetch(query).events;
        assertEquals(2, events[0].getDirection());
        assertEquals("Hello", ((MessageEvent) events[0]).getText());

        // Another message while the conversation is in front is listed and seen at once: only
        // the short notification is shown.
        mManager.cancelAll();
        receive("alice", "Alice", "Fine");
        assertEquals("Alice: Fine", line(activity, 2));
        assertNotNull(notification(NotificationHandler.ID_MESSAGE_AUTOHIDE));
        assertNull(notification(NotificationHandler.ID_MESSAGE));
    }

    @Test
    public void notificationCountsUnreadMessagesAndGroupsConversations() {
        receive("alice", "Alice", "One");
        receive("alice", "Alice", "Two");
        Notification single = notification(NotificationHandler.ID_MESSAGE);
        assertEquals("Alice", single.extras.getString(Notification.EXTRA_TITLE));
        // Two unread messages from one sender: the title is the sender and the summary is the
        // plural for 2.
        assertEquals(mApp.getResources().getQuantityString(R.plurals.messages, 2, 2),
                single.extras.getString(Notification.EXTRA_SUMMARY_TEXT));

        receive("bob", "Bob", "Three");
        Notification grouped = notification(NotificationHandler.ID_MESSAGE);
        // Three messages across two conversations, with the message count as the first argument
        // and the conversation count as the second.
        assertEquals(mApp.getString(R.string.lbl_msg_conversation, 3, 2),
                grouped.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        CharSequence[] lines = grouped.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(3, lines.length);
        // The lines are newest first, so Bob's message comes before Alice's two.
        assertEquals("Bob: Three", lines[0].toString());

        // Opening a conversation marks it read: only Bob's message is left.
        ActivityController<MessageDetailActivity> alice = openFrom(single);
        // Pausing takes Alice's conversation out of the front, so Carol's message gets the full
        // notification.
        alice.pause();
        receive("carol", "Carol", "Four");
        // Alice's two messages were marked read when her conversation opened, so Bob's and Carol's
        // leave 2 messages in 2 conversations.
        assertEquals(mApp.getString(R.string.lbl_msg_conversation, 2, 2),
                notification(NotificationHandler.ID_MESSAGE).extras.getString(Notification.EXTRA_SUMMARY_TEXT));
    }
}
