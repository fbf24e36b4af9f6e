/*
 * Base for wizard pages that each ask for a fixed set of runtime permissions under one request
 * code. A page stays needed while any of its permissions is not granted. Agreeing either starts
 * the system request or, when everything is already granted, lets the wizard advance.
 */
package cz.dorvezo.softphone.wizard;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;

public abstract class PermissionFragment extends WizardFragment {
    
    public int getRequestCode() {
        return mRequestCode;
    }

    public String[] getPermissions() {
        return mPermissions;
    }

    private int mRequestCode;
    private String[] mPermissions;

    PermissionFragment(int requestCode, @NonNull String... permissions) {
        mRequestCode = requestCode;
        mPermissions = permissions;
    }

    @Override
    public boolean shouldBeShown() {
        // One missing permission is enough to show the page. With an empty list the page is never
        // shown.
        for (String permission: mPermissions) {
            if (ContextCompat.checkSelfPermission(AndroidUtil.getApplicationContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onAgree() {
        // Returns false after starting the request, so the wizard waits.
        // WelcomeWizardActivity.onRequestPermissionsResult advances once all permissions are
        // granted.
        if (shouldBeShown()) {
            ActivityCompat.requestPermissions(getActivity(), getPermissions(),
                    getRequestCode());
            return false;
        }
        return true;
    }
}
