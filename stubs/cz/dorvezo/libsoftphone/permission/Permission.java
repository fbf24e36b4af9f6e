// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.permission;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import cz.dorvezo.ali.AndroidUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions. Granted ones answer at once; the rest are asked of the foreground
 * activity, and answered when it resumes after the system dialog (or, if it has finished
 * meanwhile, when the app's next activity does): Granted, Denied, or DeniedPermanently when the
 * system will not ask again. With no activity in front they are Denied.
 */
public class Permission {
    private static int sRequestCode = 0x5000;

    private final String[] mPermissions;

    private Permission(String[] permissions) {
        mPermissions = permissions;
    }

    public static Permission fromStrings(String... permissions) {
        return new Permission(permissions);
    }

    public void request(@NonNull OnResult callback) {
        final List<String> missing = new ArrayList<>();
        for (String permission : mPermissions) {
            if (AndroidUtil.checkPermission(permission)) {
                callback.onPermission(permission, Status.Granted);
            } else {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        Context context = AndroidUtil.getContext();
        if (!(context instanceof Activity)) {
            for (String permission : missing) {
                callback.onPermission(permission, Status.Denied);
            }
            return;
        }
        final Activity activity = (Activity) context;
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                if (resumed != activity && !activity.isFinishing()) {
                    return;
                }
                application.unregisterActivityLifecycleCallbacks(this);
                for (String permission : missing) {
                    callback.onPermission(permission, AndroidUtil.checkPermission(permission) ? Status.Granted
                            : ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) ? Status.Denied
                            : Status.DeniedPermanently);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), sRequestCode++ & 0xffff);
    }

    public interface OnResult {
        void onPermission(@NonNull String permission, @NonNull Status status);
    }

    public enum Status {
        Granted,
        Denied,
        DeniedPermanently
    }
}
