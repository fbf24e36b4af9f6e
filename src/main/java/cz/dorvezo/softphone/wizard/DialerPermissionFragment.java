/*
 * Wizard page asking the user to make this app the default dialer. It is shown only on API 23 and
 * later, and only when the default dialer is another package or none, askToBecomeDefaultDialer is
 * on, and GsmCallUtil.checkSystemFeature passes. Agreeing starts the dialer-package change request
 * and keeps the wizard on this page. WelcomeWizardActivity.onActivityResult then decides whether
 * to advance.
 */
package cz.dorvezo.softphone.wizard;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.GsmCallUtil;

public class DialerPermissionFragment extends WizardFragment {
    public DialerPermissionFragment() {
        Bundle b = new Bundle();
        b.putInt(KEY_TITLE, R.string.wizard_dialer_title);
        // The description is formatted with the app name, resolved once when the page is
        // constructed.
        b.putString(KEY_TEXT, AndroidUtil.getString(R.string.wizard_permissions_dialer_description,
                AndroidUtil.getString(R.string.app_name)));
        b.putInt(KEY_IMAGE, R.drawable.form_permissions_dialer);
        setArguments(b);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Adds nothing: it returns WizardFragment's common layout.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean shouldBeShown() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ApplicationInfo dialer = GsmCallUtil.getDefaultSystemDialerApplicationInfo("");
            // No default dialer (e.g. a Wi-Fi-only tablet) counts as another app being default.
            String defaultSystemDialerPackage = dialer == null ? "" : dialer.packageName;
            // Compared with the default dialer's package name to detect whether this app is
            // already the default.
            String localPackage = AndroidUtil.getApplicationContext().getPackageName();
            if (!defaultSystemDialerPackage.equals(localPackage) && SoftphoneGuiContext.instance().askToBecomeDefaultDialer.get()
                    && GsmCallUtil.checkSystemFeature()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onAgree() {
        GsmCallUtil.requestDialerPackageChange();
        // Returns false so the wizard waits. The outcome arrives under REQUEST_CODE_CHANGE_DIALER
        // in the activity's onActivityResult.
        return false;
    }

}
