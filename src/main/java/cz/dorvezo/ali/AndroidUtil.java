/*
 * Gives code that has no context of its own static access to the application, its resources and
 * system services, plus helpers for the main thread. setContext must run before the other methods;
 * until then hasContext is false and calls that go through sApplication throw
 * NullPointerException. The lifecycle callbacks that setContext registers keep sForeground
 * pointing at the resumed activity. Drawables, colors and toasts use that themed context through
 * getContext. Strings, resources, services and permission checks use the application.
 */
package cz.dorvezo.ali;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The application's context and resources for code that has no context of its own. The context is
 * the activity in the foreground while there is one, else the application.
 */
public final class AndroidUtil {
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread; rendezvous waits on
     * tasks it posts here.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private static Application sApplication;
    /**
     * Written only by the callbacks below and by setContext, and null while no activity is
     * resumed.
     */
    private static Activity sForeground;

    private AndroidUtil() {
    }

    public static void setContext(Context context) {
        sApplication = (Application) context.getApplicationContext();
        // Each call registers a further set of callbacks on the application.
        sForeground = null;
        sApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                sForeground = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // A pause clears the field only for the activity recorded, so a pause arriving
                // after another activity has resumed leaves the newer one in place.
                if (sForeground == activity) {
                    sForeground = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static boolean hasContext() {
        return sApplication != null;
    }

    public static Context getContext() {
        return sForeground != null ? sForeground : sApplication;
    }

    public static Context getApplicationContext() {
        return sApplication;
    }

    public static String getApplicationId() {
        return sApplication.getPackageName();
    }

    public static Object getSystemService(String name) {
        return sApplication.getSystemService(name);
    }

    /** A system property, or null when it is not set. */
    @Nullable
    public static String getSystemProperty(String key) {
        try {
            // SystemProperties is not public API, so it is reached by reflection. An unset key
            // gives an empty string, and that is turned into null here.
            String value = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
            return value == null || value.isEmpty() ? null : value;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static Resources getResources() {
        return sApplication.getResources();
    }

    public static String getString(@StringRes int id) {
        return getResources().getString(id);
    }

    public static String getString(@StringRes int id, Object... args) {
        return getResources().getString(id, args);
    }

    /** A quantity string, formatted with its count. */
    public static String getString(@PluralsRes int id, int quantity) {
        // The count is passed twice: once to pick the plural form and once as the format argument,
        // so quantity 3 with "%d calls" gives "3 calls".
        return getResources().getQuantityString(id, quantity, quantity);
    }

    public static Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(getContext(), id);
    }

    public static int getColor(int id) {
        return ContextCompat.getColor(getContext(), id);
    }

    /** A drawable or mipmap as a bitmap; one that is not a bitmap is drawn at its own size. */
    public static Bitmap getBitmap(int drawableOrMipmapId) {
        Drawable drawable = getDrawable(drawableOrMipmapId);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size reports -1, and createBitmap rejects sizes below 1, so
        // such a drawable becomes a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public static void toast(boolean longDuration, @StringRes int id, Object... args) {
        Toast.makeText(getContext(), getString(id, args), longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static boolean checkPermission(String permission) {
        // Uses the application rather than the foreground activity, so the answer does not depend
        // on which screen is shown.
        return ContextCompat.checkSelfPermission(sApplication, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Runs the task on the main thread and returns when it has run. */
    public static void rendezvous(Runnable task) {
        // Posting and then waiting on the main thread would block the looper that has to run the
        // task, so there the task runs at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // If interrupted, the method returns possibly before the task has run and keeps the
            // thread's interrupt flag set.
            Thread.currentThread().interrupt();
        }
    }

    /** An element named rootName with a child element per entry, the entry's value as its text. */
    public static Xml toXml(String rootName, Map<?, ?> map) {
        Xml xml = new Xml(rootName);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys become element names through String.valueOf, so keys 1 and "1" share one child
            // and the later entry wins. A null value removes that child.
            xml.replaceChild(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
        return xml;
    }

    /** Whether this app is the default dialer. */
    public static boolean isCallApp() {
        // getDefaultDialerPackage exists only from API 23, so earlier versions answer false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        TelecomManager telecom = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        return telecom != null && getApplicationId().equals(telecom.getDefaultDialerPackage());
    }

    /** Whether a cellular call is going on; the audio mode tells it without a permission. */
    public static boolean hasActiveGsmCall() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Only MODE_IN_CALL counts; a VoIP call in MODE_IN_COMMUNICATION does not.
        return audio != null && audio.getMode() == AudioManager.MODE_IN_CALL;
    }

    public static <T> boolean contains(T[] array, T value) {
        for (T item : array) {
            if (equals(item, value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean equals(@Nullable Object a, @Nullable Object b) {
        // Null equals null only, so contains finds a null element when asked for null.
        return a == null ? b == null : a.equals(b);
    }

    public static <T> T coalesce(T a, T b) {
        return a != null ? a : b;
    }
}
