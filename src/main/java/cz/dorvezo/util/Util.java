package cz.dorvezo.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;

public final class Util {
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
}
