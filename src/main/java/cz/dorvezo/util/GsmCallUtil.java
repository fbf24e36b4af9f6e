/*
 * Places GSM calls and finds or switches the device's default dialer app, with the static methods
 * delegating to one strategy object picked by platform level when the class loads. The level-16
 * base resolves a tel ACTION_CALL intent against an expected phone package and falls back to the
 * first system app that handles it. Level 21 only changes that expected package. Level 23 places
 * calls and reads the default dialer through TelecomManager, and asks the user to change it.
 * Before a change it stores the previous dialer's package in private settings, so a later reset
 * has something to restore.
 */
package cz.dorvezo.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;

import java.util.List;

public class GsmCallUtil {

    /**
     * Passed to startActivityForResult when the context is an Activity, so the caller can match
     * the dialer-change result.
     */
    public static final int REQUEST_CODE_CHANGE_DIALER = 54408;

    /**
     * Settings hive and key that requestDialerPackageChange writes and getDefaultDialerPackage
     * reads for the previous default dialer's package name.
     */
    public static final String HIVE_CALL_UTIL = "CALL_UTIL";
    public static final String KEY_DEFAULT_DIALER_PACKAGE = "DEFAULT_DIALER_PACKAGE";

    /**
     * On level 23 and up the call goes straight through TelecomManager. Below that an ACTION_CALL
     * activity is started. A SecurityException is swallowed either way, so the caller gets no sign
     * that the call did not start.
     */
    public static void dialGsm(String destination) {
        API.dialGsm(destination);
    }

    @CheckResult
    @Nullable
    public static ApplicationInfo getDefaultSystemDialerApplicationInfo(@NonNull String destination) {
        return API.getDefaultSystemDialerApplicationInfo(destination);
    }

    @Nullable
    public static ApplicationInfo getDefaultDialerInfo() {
        return API.getDefaultDialerInfo();
    }

    public static void requestDialerPackageChange() {
        API.requestDialerPackageChange();
    }

    /**
     * Only level 23 and up override this, so on older levels it does nothing.
     */
    public static void resetDialerPackage() {
        API.requestResetDialerPackage();
    }

    /**
     * Initialized when the class loads, before any static method can run: level 23+ gets Api23,
     * levels 21 and 22 get Api21, anything older Api16.
     */
    private static final Api16 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Api23() :
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new Api21() : new Api16();

    @TargetApi(Build.VERSION_CODES.M)
    private static class Api23 extends Api21 {

        private TelecomManager getTelecomManager() {
            return (TelecomManager) AndroidUtil.getSystemService(Context.TELECOM_SERVICE);
        }

        @Override
        public void dialGsm(@NonNull String destination) {
            // Uri.fromParts encodes the number as the scheme-specific part, so characters such as
            // '#' stay part of the number.
            Uri uri = Uri.fromParts("tel", destination, null);
            Bundle extras = new Bundle();
            try {
                getTelecomManager().placeCall(uri, extras);
            } catch (SecurityException e) {
                // Not allowed to place the call; ignored.
            }
        }

        @Nullable
        @Override
        @CheckResult
        @TargetApi(Build.VERSION_CODES.M)
        public ApplicationInfo getDefaultSystemDialerApplicationInfo(@NonNull String destination) {
            TelecomManager manager = getTelecomManager();
            ApplicationInfo result = null;
            try {
                result = AndroidUtil.getContext().getPackageManager().getApplicationInfo(manager.getDefaultDialerPackage(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
            }

            return result;
        }

        @Nullable
        @Override
        @CheckResult
        public ApplicationInfo getDefaultDialerInfo() {
            ApplicationInfo result = null;
            try {
                result = AndroidUtil.getContext().getPackageManager().getApplicationInfo(getDefaultDialerPackage(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
            }
            return result;
        }

        @Override
        public void requestDialerPackageChange() {
            // Without a context nothing happens, not even saving the old dialer.
            if (AndroidUtil.hasContext()) {
                Context context = AndroidUtil.getContext();

                Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                // The current default is saved before switching, unless there is none or it is
                // already this app. This lets a later reset restore it.
                ApplicationInfo oldDialer = getDefaultSystemDialerApplicationInfo("");
                String ourPackageName = context.getPackageName();
                // If another dialer is the default, its name is saved. If this app already is, the
                // earlier saved value stays, so repeated requests never overwrite it with this
                // app's own package.
                if (oldDialer != null && !oldDialer.packageName.equals(ourPackageName)) {
                    Instance.Settings.setPrivateValue(HIVE_CALL_UTIL, KEY_DEFAULT_DIALER_PACKAGE, oldDialer.packageName);
                }

                intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, context.getPackageName());
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, REQUEST_CODE_CHANGE_DIALER);
                } else {
                    context.startActivity(intent);
                }
            }
        }

        @Override
        public void requestResetDialerPackage() {
            // Unlike requestDialerPackageChange, this does not check hasContext first.
            Context context = AndroidUtil.getContext();

            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
            // Asks to make the saved previous dialer default again, unless it is no longer
            // installed.
            ApplicationInfo dialer = getDefaultDialerInfo();
            // A saved package that is no longer installed makes the lookup return null, and the
            // reset stops silently.
            if (dialer == null) {
                return;
            }
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, dialer.packageName  );
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, REQUEST_CODE_CHANGE_DIALER);
            } else {
                context.startActivity(intent);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class Api21 extends Api16 {
        @Override
        protected String getExpectedDialerPackage() {
            return "com.android.server.telecom";
        }
    }

    /**
     * Base strategy that resolves calls against a fixed package, with dialer change and reset left
     * as no-ops.
     */
    private static class Api16 {

        @CheckResult
        @Nullable
        public ApplicationInfo getDefaultDialerInfo() {
            // An empty number is enough, since only the tel scheme and package matter for
            // resolving the handler.
            return getDialerApplicationInfo("", getDefaultDialerPackage());
        }

        @CheckResult
        @Nullable
        public ApplicationInfo getDefaultSystemDialerApplicationInfo(@NonNull String destination) {
            return getDialerApplicationInfo(destination, getExpectedDialerPackage());
        }

        /**
         * Tries the expected package first. If no activity there matches, it searches every
         * handler. That search clears the intent's package as a side effect.
         */
        @Nullable
        private ApplicationInfo getDialerApplicationInfo
                (@NonNull String destination, @NonNull String expectedPackage) {
            // Intent carries the `tel` scheme with the destination
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.fromParts("tel", destination, null));
            intent.setPackage(expectedPackage);
            ActivityInfo activityInfo = intent.resolveActivityInfo(AndroidUtil.getContext().getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
            if (activityInfo == null) {
                return tryFindSystemDialerApplicationInfo(intent);
            } else {
                return activityInfo.applicationInfo;
            }
        }

        protected String getExpectedDialerPackage() {
            return "com.android.phone";
        }

        /**
         * A saved value wins, and null or empty falls back to the expected package. For example,
         * with nothing saved on level 21 this gives "com.android.server.telecom".
         */
        protected String getDefaultDialerPackage() {
            String dialerPackage = Instance.Settings.getPrivateValue(HIVE_CALL_UTIL, KEY_DEFAULT_DIALER_PACKAGE);
            if (TextUtils.isEmpty(dialerPackage)) {
                dialerPackage = getExpectedDialerPackage();
            }
            return dialerPackage;
        }

        public void dialGsm(@NonNull String destination) {
            // Intent carries the `tel` scheme with the destination
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.fromParts("tel", destination, null));
            intent.setPackage(getExpectedDialerPackage());

            ActivityInfo activityInfo = intent.resolveActivityInfo(AndroidUtil.getContext().getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
            // The expected package cannot handle the call, so the first system handler is used. If
            // there is none, the package is cleared and any handler may be chosen.
            if (activityInfo == null) {
                ApplicationInfo applicationInfo = tryFindSystemDialerApplicationInfo(intent);
                if (applicationInfo != null) {
                    intent.setPackage(applicationInfo.packageName);
                } else {
                    intent.setPackage(null);
                }
            }

            try {
                // NEW_TASK is required because the activity is started from the application
                // context rather than an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.instance().startActivity(intent);
            } catch (SecurityException e) {
                // Not allowed to place the call; ignored.
            }
        }

        /**
         * Returns the first system app, in the package manager's result order, that handles the
         * intent, or null if there is none. It leaves the intent's package cleared.
         */
        @Nullable
        private ApplicationInfo tryFindSystemDialerApplicationInfo(Intent intent) {
            ApplicationInfo result = null;
            intent.setPackage(null);
            List<ResolveInfo> resolveInfoList = AndroidUtil.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : resolveInfoList) {
                if (info.activityInfo.applicationInfo != null) {
                    if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        // Picks the first system app that handles the call.
                        result = info.activityInfo.applicationInfo;
                        break;
                    }
                }
            }
            return result;
        }


        /**
         * No-op below level 23.
         */
        public void requestDialerPackageChange() {
        }

        public void requestResetDialerPackage() {

        }
    }

    /**
     * True when the device reports telephony or Util detects an emulator.
     */
    public static boolean checkSystemFeature() {
        return Util.checkSystemFeature(PackageManager.FEATURE_TELEPHONY) || Util.isEmulator();
    }

}
