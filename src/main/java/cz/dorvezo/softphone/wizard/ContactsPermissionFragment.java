/*
 * Wizard page that requests READ_CONTACTS under the contacts request code. Its title, description
 * text and image travel as fragment arguments that WizardFragment renders.
 */
package cz.dorvezo.softphone.wizard;

import android.Manifest;
import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.contact.ContactsFragment;

public class ContactsPermissionFragment extends PermissionFragment {
    public ContactsPermissionFragment() {
        super(WelcomeWizardActivity.REQUEST_CODE_CONTACTS, Manifest.permission.READ_CONTACTS);
        Bundle b = new Bundle();
        b.putInt(KEY_TITLE, R.string.wizard_contacts_title);
        b.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_contacts_description));
        b.putInt(KEY_IMAGE, R.drawable.form_permissions_contacts);
        setArguments(b);
    }

    /**
     * Shown only while the address book is enabled and, as in PermissionFragment, the permission
     * is still not granted.
     */
    @Override
    public boolean shouldBeShown() {
        return ContactsFragment.isAddressBookEnabled() && super.shouldBeShown();
    }
}
