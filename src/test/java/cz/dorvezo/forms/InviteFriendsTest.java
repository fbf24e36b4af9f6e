/*
 * Tests what a contact card's message icon opens on HomeActivity's contacts tab, backed by
 * ContactsTabTest's address book. A contact not on the service gets InviteFriendsActivity, and one
 * on it gets MessageDetailActivity. setUp reuses MessagesTest's setup for an enabled account,
 * marks the wizard done and grants contacts permission. It registers an SMS app for smsto:
 * intents, opens Bob's invite screen and types the invitation text. The tests then drive sending
 * in SMS and server mode, editing recipients in AddressView, and the smart-contacts colouring.
 * messageIconOf taps the icon with raw touch events at its centre and lets the double-tap timeout
 * pass before reading started activities.
 */
package cz.dorvezo.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.app.Application;
import cz.dorvezo.forms.activity.InviteFriendsActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.contact.ContactListView;
import cz.dorvezo.softphone.contact.ContactsTabTest;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.message.AddressView;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessagesTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * A contact card's message icon: friends not on the service are invited by SMS or through the
 * invitation service, recipients edited in AddressView; one on the service gets its conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {
    private HomeActivity mHome;
    private InviteFriendsActivity mInvite;
    private AddressView mAddress;

    /** The message icon of the contact's first number on its card is tapped; the screen of that class it opens. */
    private Intent messageIconOf(int contact, Class<?> screen) {
        // Clicking list position contact opens that contact's card; idling lets the card be built
        // before its rows are read.
        mHome.<ContactListView>findViewById(R.id.contactListView).performItemClick(null, contact, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The first child of the card container's first child holds the number rows; row 0 is the
        // contact's first number.
        ViewGroup rows = (ViewGroup) ((ViewGroup) mHome.<ViewGroup>findViewById(R.id.contact_card_container).getChildAt(0)).getChildAt(0);
        View icon = rows.getChildAt(0).findViewById(R.id.message_phone);
        // x is the icon's horizontal centre and y the vertical middle of the first row.
        float x = (icon.getLeft() + icon.getRight()) / 2f, y = (rows.getChildAt(0).getTop() + rows.getChildAt(0).getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at one point form a single tap on the rows view.
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Time is advanced past the double-tap timeout, by 50 ms more, so a handler waiting to
        // rule out a double tap gets to act.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        Intent intent;
        do {  // after the home screen's permission requests
            // If no started activity matches, this ends up null and getComponent fails with a
            // NullPointerException.
            intent = shadowOf(mHome).getNextStartedActivity();
        } while (!new ComponentName(mHome, screen).equals(intent.getComponent()));
        return intent;
    }

    @Before
    public void setUp() {
        // An enabled account shows the message icon of a contact card's number row.
        new MessagesTest().setUp();
        SoftphoneGuiContext.instance().wizardDone.set(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(ContactsTabTest.AddressBook.class, ContactsContract.AUTHORITY);
        // A resolvable compose activity for ACTION_SENDTO smsto: intents gives SMS mode an app to
        // send through.
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new android.content.pm.ActivityInfo();
        sms.activityInfo.packageName = "sms.app";
        sms.activityInfo.name = "Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), sms);
        // Bob, not known to be on the service, is invited from his card's message icon.
        mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The pager is moved to the contacts tab by the Tab enum's ordinal.
        mHome.<ViewPager>findViewById(R.id.pager).setCurrentItem(Tab.CONTACTS.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        // Bob is list position 1; the intent his message icon started builds the invite screen.
        mInvite = Robolectric.buildActivity(InviteFriendsActivity.class, messageIconOf(1, InviteFriendsActivity.class)).setup().get();
        mAddress = mInvite.findViewById(R.id.addressView);
        ((EditText) mInvite.findViewById(R.id.invite_message_text)).setText("Join me");
    }

    @Test
    public void smsModeSendsTheInvitationThroughTheSmsApp() {
        SoftphoneGuiContext.instance().invitationMode.set("sms");
        // Bob's number 456 is already a recipient when the screen opens.
        assertEquals(Arrays.asList("456"), mAddress.getRecipientsList());
        mAddress.addNumberToListRecipients("bob@example.org");
        mInvite.onInviteButtonClicked(null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent sms = shadowOf(mInvite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // An address without a scheme is sent with sip: in front, and recipients are joined by
        // commas after smsto:.
        assertEquals("smsto:456,sip:bob@example.org", sms.getDataString());
        // The typed invitation text travels in the sms_body extra, and the invite screen closes
        // after handing off.
        assertEquals("Join me", sms.getStringExtra("sms_body"));
        assertTrue(mInvite.isFinishing());
    }

    @Test
    public void otherModesReportTheInvitationSentWithoutRecipientsNothingIsSent() {
        SoftphoneGuiContext.instance().invitationMode.set("server");
        // Adding 456 again removes Bob's only recipient, so the empty list is refused with the
        // add_invite_contacts toast.
        mAddress.addNumberToListRecipients("456");
        mInvite.onInviteButtonClicked(null);
        assertEquals(mInvite.getString(R.string.add_invite_contacts), ShadowToast.getTextOfLatestToast());

        // With alice as a recipient, server mode reports invitation_sent and the screen closes.
        mAddress.addNumberToListRecipients("alice");
        mInvite.onInviteButtonClicked(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mInvite.getString(R.string.invitation_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(mInvite.isFinishing());
    }

    @Test
    public void aNumberOnTheServiceIsShownSoAndItsMessageIconOpensItsConversation() {
        // While smart contacts are off, no number is on the service.
        assertEquals(mHome.getColor(R.color.contact_text_color), numberColour());
        // Turning smartContacts on in sdk_preferences is what lets a number count as on the
        // service.
        RuntimeEnvironment.getApplication().getSharedPreferences("sdk_preferences", Context.MODE_PRIVATE)
                .edit().putString("smartContacts", "1").commit();
        mHome.onBackPressed();
        // Alice is list position 0; her message icon now opens her conversation instead of an
        // invitation.
        MessageDetailActivity conversation = Robolectric.buildActivity(MessageDetailActivity.class,
                messageIconOf(0, MessageDetailActivity.class)).setup().get();
        assertEquals("Alice", conversation.getTitle().toString());
        // The conversation's party is Alice's number 123.
        assertEquals("123", conversation.getEventStream().getStreamParty(0).currentTransportUri);
        // Drawn in the service's colour, not the plain one.
        assertEquals(255, Color.alpha(numberColour()));
        assertNotEquals(mHome.getColor(R.color.contact_text_color), numberColour());
    }

    /** The colour of the first number on the card shown. */
    private int numberColour() {
        // Follows the same view path as messageIconOf to the first number row.
        ViewGroup rows = (ViewGroup) ((ViewGroup) mHome.<ViewGroup>findViewById(R.id.contact_card_container).getChildAt(0)).getChildAt(0);
        return ((TextView) rows.getChildAt(0).findViewById(R.id.txt_phone)).getCurrentTextColor();
    }

    @Test
    public void recipientsAreTypedToggledDeletedAndCollapsed() {
        EditText input = mInvite.findViewById(R.id.address_input);
        // Typing a name ending in ", " turns it into a recipient, prefixed sip:, and clears the
        // input.
        input.setText("Bob Smith, ");
        assertEquals("", input.getText().toString());
        // A phone number has its spaces removed, +420 603 123 456 becoming +420603123456, while an
        // address with a scheme is kept as it is.
        mAddress.addNumberToListRecipients("+420 603 123 456");
        mAddress.addNumberToListRecipients("sip:carol@example.org");
        assertEquals(Arrays.asList("456", "sip:Bob Smith", "+420603123456", "sip:carol@example.org"),
                mAddress.getRecipientsList());

        // Adding a recipient again removes it.
        mAddress.addNumberToListRecipients("carol@example.org");
        assertEquals(3, mAddress.getRecipientsList().size());

        // The delete button first marks the last bubble, the second press removes it.
        mAddress.findViewById(R.id.delete_btn).performClick();
        assertEquals(3, mAddress.getRecipientsList().size());
        mAddress.findViewById(R.id.delete_btn).performClick();
        // The second press removed the last bubble, +420603123456, leaving the first two.
        assertEquals(Arrays.asList("456", "sip:Bob Smith"), mAddress.getRecipientsList());

        mAddress.showRecipientsInText();
        // The collapsed hint lists names joined by ", ": Bob for 456 and Bob Smith for sip:Bob
        // Smith.
        assertEquals("Bob, Bob Smith", ((TextView) mAddress.findViewById(R.id.address_text)).getHint().toString());

        // A list set in their place brings its own bubbles and names, which delete as before.
        mAddress.setRecipientsList(Arrays.asList("sip:carol@example.org"));
        mAddress.showRecipientsInText();
        // With no contact name for it, carol's full URI is shown as its name.
        assertEquals("sip:carol@example.org", ((TextView) mAddress.findViewById(R.id.address_text)).getHint().toString());
        mAddress.findViewById(R.id.delete_btn).performClick();
        mAddress.findViewById(R.id.delete_btn).performClick();
        // The single bubble is marked and then removed, leaving the list empty.
        assertTrue(mAddress.getRecipientsList().isEmpty());
    }
}
