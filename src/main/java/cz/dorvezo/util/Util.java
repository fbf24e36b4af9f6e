package cz.dorvezo.util;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

import java.util.ArrayList;

public final class Util {
    private static final Log LOG = new Log(Util.class);

    private Util() {
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }

    public static boolean checkSystemFeature(String feature) {
        return AndroidUtil.getApplicationContext().getPackageManager().hasSystemFeature(feature);
    }

    /** Opens this app's page in the system settings. */
    public static void showAppSettings() {
        Context context = AndroidUtil.getContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", AndroidUtil.getApplicationId(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showAppSettings(DialogInterface dialog, int which) {
        showAppSettings();
    }

    /**
     * Adds a contact of that name and phone number to the address book, so the call-through
     * number shows as it; a failure is only logged.
     */
    public static void createCallThroughContact(String title, String number) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, title).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number).build());
        try {
            AndroidUtil.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            LOG.error("Call-through contact not created: %s", e);
        }
    }

    /**
     * Incoming calls reach the app unless every enabled account has its incoming call mode
     * ("icm") "off"; false with no enabled account.
     */
    public static boolean isIncomingCallsAllowed() {
        for (AccountXml account : Instance.Registration.getEnabledAccounts()) {
            if (!"off".equals(account.getString("icm"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Some enabled account keeps the app awake for incoming calls (icm "keepAwake").
     */
    public static boolean isAnyAccountKeepAwake() {
        return isAnyAccountIcm("keepAwake");
    }

    /**
     * Some enabled account takes incoming calls in the standard way (icm "standard").
     */
    public static boolean isAnyAccountIcmStandard() {
        return isAnyAccountIcm("standard");
    }

    private static boolean isAnyAccountIcm(String mode) {
        for (AccountXml account : Instance.Registration.getEnabledAccounts()) {
            if (mode.equals(account.getString("icm"))) {
                return true;
            }
        }
        return false;
    }
}
