package cz.dorvezo.softphone.util;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.RegistrationState;

/**
 * GUI helpers of the softphone screens.
 */
public class Utils {

    /**
     * @return the text of an account's registration state, as the status notification shows it
     */
    @NonNull
    public static String getRegistrationStateLabel(@NonNull AccountXml account, @NonNull RegistrationState state) {
        return AndroidUtil.getString(state == RegistrationState.Registered ? R.string.registration_state_registered
                : R.string.registration_state_none);
    }

    @DrawableRes
    public static int getRegistrationStateIcon(@NonNull RegistrationState state) {
        return state == RegistrationState.Registered ? R.drawable.account_status_registered : R.drawable.account_status_none;
    }
}
