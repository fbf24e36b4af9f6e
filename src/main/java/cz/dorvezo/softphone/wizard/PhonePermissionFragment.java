/*
 * Wizard page that requests CALL_PHONE under the phone request code. Its title, description text
 * and image are set as fragment arguments, which WizardFragment reads to build the view.
 */
package cz.dorvezo.softphone.wizard;

import android.Manifest;
import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

public class PhonePermissionFragment extends PermissionFragment {


    public PhonePermissionFragment() {
        super(WelcomeWizardActivity.REQUEST_CODE_PHONE, Manifest.permission.CALL_PHONE);
        Bundle b = new Bundle();
        b.putInt(KEY_TITLE, R.string.wizard_phone_title);
        b.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_phone_description));
        b.putInt(KEY_IMAGE, R.drawable.form_permissions_phone);
        setArguments(b);
    }

}
