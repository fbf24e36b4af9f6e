package cz.dorvezo.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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

/** Friends are invited by SMS or through the invitation service, recipients edited in AddressView. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {
    private InviteFriendsActivity mInvite;
    private AddressView mAddress;

    @Before
    public void setUp() {
        // An enabled account shows the message icon of a contact card's number row.
        new MessagesTest().setUp();
        SoftphoneGuiContext.instance().wizardDone.set(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(ContactsTabTest.AddressBook.class, ContactsContract.AUTHORITY);
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new android.content.pm.ActivityInfo();
        sms.activityInfo.packageName = "sms.app";
        sms.activityInfo.name = "Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), sms);
        // Bob, not known to be on the service, is invited from his card's message icon.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.<ViewPager>findViewById(R.id.pager).setCurrentItem(Tab.CONTACTS.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        ContactListView list = home.findViewById(R.id.contactListView);
        list.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = (ViewGroup) ((ViewGroup) home.<ViewGroup>findViewById(R.id.contact_card_container).getChildAt(0)).getChildAt(0);
        View icon = rows.getChildAt(0).findViewById(R.id.message_phone);
        float x = (icon.getLeft() + icon.getRight()) / 2f, y = (rows.getChildAt(0).getTop() + rows.getChildAt(0).getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        Intent intent;
        do {  // after the home screen's permission requests
            intent = shadowOf(home).getNextStartedActivity();
        } while (!new ComponentName(home, InviteFriendsActivity.class).equals(intent.getComponent()));
        mInvite = Robolectric.buildActivity(InviteFriendsActivity.class, intent).setup().get();
        mAddress = mInvite.findViewById(R.id.addressView);
        ((EditText) mInvite.findViewById(R.id.invite_message_text)).setText("Join me");
    }

    @Test
    public void smsModeSendsTheInvitationThroughTheSmsApp() {
        SoftphoneGuiContext.instance().invitationMode.set("sms");
        assertEquals(Arrays.asList("456"), mAddress.getRecipientsList());
        mAddress.addNumberToListRecipients("bob@example.org");
        mInvite.onInviteButtonClicked(null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent sms = shadowOf(mInvite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:456,sip:bob@example.org", sms.getDataString());
        assertEquals("Join me", sms.getStringExtra("sms_body"));
        assertTrue(mInvite.isFinishing());
    }

    @Test
    public void otherModesReportTheInvitationSentWithoutRecipientsNothingIsSent() {
        SoftphoneGuiContext.instance().invitationMode.set("server");
        mAddress.addNumberToListRecipients("456");
        mInvite.onInviteButtonClicked(null);
        assertEquals(mInvite.getString(R.string.add_invite_contacts), ShadowToast.getTextOfLatestToast());

        mAddress.addNumberToListRecipients("alice");
        mInvite.onInviteButtonClicked(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mInvite.getString(R.string.invitation_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(mInvite.isFinishing());
    }

    @Test
    public void recipientsAreTypedToggledDeletedAndCollapsed() {
        EditText input = mInvite.findViewById(R.id.address_input);
        input.setText("Bob Smith, ");
        assertEquals("", input.getText().toString());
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
        assertEquals(Arrays.asList("456", "sip:Bob Smith"), mAddress.getRecipientsList());

        mAddress.showRecipientsInText();
        assertEquals("Bob, Bob Smith", ((TextView) mAddress.findViewById(R.id.address_text)).getHint().toString());
    }
}
