/*
 * Writes to the Android log under a tag taken from the owning class's simple name. Every message
 * method goes through format, which uses Locale.US so numbers do not follow the device locale.
 * Overloads that take a Throwable pass it on, so its stack trace is logged. The fail variants add
 * "FAIL: " in front.
 */
package cz.dorvezo.ali;

import java.util.Locale;

/** A logger per class. Messages are {@link String#format} patterns; one without arguments is logged as it is. */
public class Log {
    private final String mTag;

    public Log(Class<?> owner) {
        mTag = owner.getSimpleName();
    }

    public void debug(String fmt, Object... args) {
        android.util.Log.d(mTag, format(fmt, args));
    }

    public void info(String fmt, Object... args) {
        android.util.Log.i(mTag, format(fmt, args));
    }

    public void warning(String fmt, Object... args) {
        android.util.Log.w(mTag, format(fmt, args));
    }

    public void error(String fmt, Object... args) {
        android.util.Log.e(mTag, format(fmt, args));
    }

    public void error(Location location, Throwable throwable) {
        // The location, a stack frame such as "Foo.bar(Foo.java:12)", stands in as the message.
        android.util.Log.e(mTag, location.toString(), throwable);
    }

    public void error(Throwable throwable) {
        android.util.Log.e(mTag, throwable.toString(), throwable);
    }

    /** A failure that should not happen. */
    public void fail(String fmt, Object... args) {
        android.util.Log.e(mTag, "FAIL: " + format(fmt, args));
    }

    public void fail(Location location, Throwable throwable) {
        android.util.Log.e(mTag, "FAIL: " + location, throwable);
    }

    private static String format(String fmt, Object... args) {
        // Skipping String.format when there are no arguments means a literal "%" in a plain
        // message cannot throw. Locale.US keeps "1.5" from becoming "1,5".
        return args.length == 0 ? fmt : String.format(Locale.US, fmt, args);
    }
}
