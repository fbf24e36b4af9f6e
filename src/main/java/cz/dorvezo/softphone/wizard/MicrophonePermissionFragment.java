/*
 * Wizard page that requests RECORD_AUDIO under the microphone request code. Its title, description
 * text and image are passed as fragment arguments for WizardFragment to render.
 */
package cz.dorvezo.softphone.wizard;

import android.Manifest;
import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

public class MicrophonePermissionFragment extends PermissionFragment {
    public MicrophonePermissionFragment() {
        super(WelcomeWizardActivity.REQUEST_CODE_MICROPHONE, Manifest.permission.RECORD_AUDIO);
        Bundle b = new Bundle();
        b.putInt(KEY_TITLE, R.string.wizard_microphone_title);
        b.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_microphone_description));
        b.putInt(KEY_IMAGE, R.drawable.form_permissions_microphone);
        setArguments(b);
    }
}
