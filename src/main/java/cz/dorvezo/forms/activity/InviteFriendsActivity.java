/*
 * Lets the user send an invitation to one or more recipients, with the recipient list prefilled
 * from the PHONE_NUMBER extra that startInviteActivity puts on the intent. onInviteButtonClicked
 * validates the input, shows the shared progress dialog and passes the recipients and message text
 * to Instance.Contacts.Smart.invite. Its callback lands in processInvitation, which in "sms"
 * invitation mode opens the device SMS app for the accepted invitees and otherwise shows a toast.
 * The activity then finishes.
 */
package cz.dorvezo.forms.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.message.AddressView;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;

import java.util.List;

public class InviteFriendsActivity extends SoftphoneActivity
{
    /**
     * Intent extra key for the number that onCreate adds as the first recipient.
     */
    public static final String PHONE_NUMBER = "phone_number";

    private AddressView mAddressView;
    private EditText mMessageTextView;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedState)
    {
        super.onCreate(savedState);
        setContentView(R.layout.invite_layout);
        mAddressView = findViewById(R.id.addressView);
        mMessageTextView = findViewById(R.id.invite_message_text);
        mMessageTextView.setText(Theme.getString("@invite_message"));
        mAddressView.setOnBackClickListener(this::finish);
        mAddressView.setNextFocusDown(R.id.invite_message_text);
        mAddressView.addNumberToListRecipients(getIntent().getStringExtra(PHONE_NUMBER));
        mAddressView.setAddressViewBackgroundColor(Theme.getColorInt("@toolbar_background"));

        // In "none" mode the message field is hidden, but it still holds the themed text set
        // above, so that text passes the empty check and is sent.
        if (SoftphoneGuiContext.instance().invitationMode.get().equals("none"))
        {
            mMessageTextView.setVisibility(View.GONE);
            // With the message field gone, focus moves from the address view back to its own
            // input.
            mAddressView.setNextFocusDown(R.id.address_input);
        }

        // Built once and not cancelable. It stays hidden until a send starts and is dismissed
        // when the result arrives.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.sending_invite));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.hide();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The message is reloaded from the theme on every resume, so any text the user typed is
        // replaced whenever the screen comes back.
        mMessageTextView.setText(Theme.getString("@invite_message"));
    }

    public void onInviteButtonClicked(final View v)
    {
        // The checks run in order (recipients, message, connectivity), and the first one that
        // fails shows its toast and sends nothing.
        if (mAddressView.getRecipientsList().size() == 0)
        {
            Toast.makeText(this, getString(R.string.add_invite_contacts), Toast.LENGTH_LONG).show();
        }
        else if (TextUtils.isEmpty(mMessageTextView.getText()))
        {
            Toast.makeText(this, getString(R.string.enter_invite_message), Toast.LENGTH_LONG).show();
        }
        else if (Instance.Network.get() == Network.None)
        {
            Toast.makeText(this, getString(R.string.no_connectivity_message), Toast.LENGTH_LONG).show();
        }
        else
        {
            mProgressDialog.show();
            List<String> recipientList = mAddressView.getRecipientsList();
            // The callback calls processInvitation, which dismisses the progress dialog and always
            // finishes the activity.
            Handle handle = Instance.Contacts.Smart.invite(recipientList.toArray(new String[recipientList.size()]), mMessageTextView.getText().toString(), (s, array) -> processInvitation(s, array));
            // On a null handle the dialog is hidden again and the screen stays open for another
            // try.
            if (handle == null)
                mProgressDialog.hide();
        }
    }

    private void processInvitation(String message, Json.Array invitations)
    {
        mProgressDialog.dismiss();
        if (SoftphoneGuiContext.instance().invitationMode.get().equals("sms"))
        {
            StringBuilder selected = new StringBuilder();
            // Only invitations with status WAITING_FOR_SENDING, SENT or SENT_JUST_VIA_MOBILE (case
            // ignored) are added to the SMS list, each followed by a comma; for example, SENT for
            // 111 and FAILED for 222 gives "111,".
            for (Object inv : invitations)
            {
                Json.Dict invite = ((Json)inv).asDict();
                String status = invite.get("status").asString();
                if (status.equalsIgnoreCase("WAITING_FOR_SENDING") || status.equalsIgnoreCase("SENT") || status.equalsIgnoreCase("SENT_JUST_VIA_MOBILE"))
                {
                    selected.append(invite.get("invitee")).append(",");
                }
            }
            // Any added invitee leaves at least one character plus a comma, so an empty list opens
            // no SMS window.
            if (selected.length() > 1)
            {
                // Drops the trailing comma, so "111,222," becomes "111,222".
                selected.delete(selected.length() - 1, selected.length());
                openSmsWindow(selected.toString());
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.invitation_sent), Toast.LENGTH_LONG).show();
        }

        finish();
    }

    private void openSmsWindow(String selectedRecipients)
    {
        if (Utils.canSendSms())
        {
            // The smsto URI carries the comma-separated numbers and the sms_body extra carries the
            // current message text.
            Uri smsUri = Uri.parse("smsto:" + selectedRecipients);
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
            smsIntent.putExtra("sms_body", mMessageTextView.getText().toString());
            startActivity(smsIntent);
        }
        else
        {
            Toast.makeText(this, getString(R.string.device_donot_support_sms), Toast.LENGTH_LONG).show();
        }
    }

    public static void startInviteActivity(String number)
    {
        // The application context from AndroidUtil lets callers start the screen without passing a
        // context of their own.
        Context context = AndroidUtil.getContext();
        final Intent intent = new Intent(context, InviteFriendsActivity.class);
        intent.putExtra(PHONE_NUMBER, number);
        context.startActivity(intent);
    }
}
