package cz.dorvezo.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.app.Application;
import cz.dorvezo.forms.activity.InviteFriendsActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.message.AddressView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Friends are invited by SMS or through the invitation service, recipients edited in AddressView. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {
    private InviteFriendsActivity mInvite;
    private AddressView mAddress;

    @Before
    public void setUp() {
        Application.start();
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new android.content.pm.ActivityInfo();
        sms.activityInfo.packageName = "sms.app";
        sms.activityInfo.name = "Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), sms);
        // Started from the screen in front, as a contact's card does.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        InviteFriendsActivity.startInviteActivity("+420 603 123 456");
        Intent intent = shadowOf(home).getNextStartedActivity();
        mInvite = Robolectric.buildActivity(InviteFriendsActivity.class, intent).setup().get();
        mAddress = mInvite.findViewById(R.id.addressView);
        ((EditText) mInvite.findViewById(R.id.invite_message_text)).setText("Join me");
    }

    @Test
    public void smsModeSendsTheInvitationThroughTheSmsApp() {
        SoftphoneGuiContext.instance().invitationMode.set("sms");
        assertEquals(Arrays.asList("+420603123456"), mAddress.getRecipientsList());
        mAddress.addNumberToListRecipients("bob@example.org");
        mInvite.onInviteButtonClicked(null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent sms = shadowOf(mInvite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+420603123456,sip:bob@example.org", sms.getDataString());
        assertEquals("Join me", sms.getStringExtra("sms_body"));
        assertTrue(mInvite.isFinishing());
    }

    @Test
    public void otherModesReportTheInvitationSentWithoutRecipientsNothingIsSent() {
        SoftphoneGuiContext.instance().invitationMode.set("server");
        mAddress.addNumberToListRecipients("+420 603 123 456");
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
        mAddress.addNumberToListRecipients("sip:carol@example.org");
        assertEquals(Arrays.asList("+420603123456", "sip:Bob Smith", "sip:carol@example.org"),
                mAddress.getRecipientsList());

        // Adding a recipient again removes it.
        mAddress.addNumberToListRecipients("carol@example.org");
        assertEquals(2, mAddress.getRecipientsList().size());

        // The delete button first marks the last bubble, the second press removes it.
        mAddress.findViewById(R.id.delete_btn).performClick();
        assertEquals(2, mAddress.getRecipientsList().size());
        mAddress.findViewById(R.id.delete_btn).performClick();
        assertEquals(Arrays.asList("+420603123456"), mAddress.getRecipientsList());

        mAddress.showRecipientsInText();
        assertEquals("+420 603 123 456", ((TextView) mAddress.findViewById(R.id.address_text)).getHint().toString());
    }
}
