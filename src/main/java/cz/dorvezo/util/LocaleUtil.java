/*
 * Reads and sets the app's locale through the resources that AndroidUtil hands out, and reads the
 * JVM's default locales by category; apply changes both the JVM default and the resources'
 * configuration, so get returns the new locale afterwards.
 */
package cz.dorvezo.util;

import android.content.res.Configuration;
import android.content.res.Resources;

import cz.dorvezo.ali.AndroidUtil;

import java.util.Locale;

public final class LocaleUtil {
    private LocaleUtil() {
    }

    /** The locale of the application's resources. */
    public static Locale get() {
        // Only the first, most preferred locale of the configuration's list is returned.
        return AndroidUtil.getResources().getConfiguration().getLocales().get(0);
    }

    /** Makes the locale the default and the one of the application's resources. */
    @SuppressWarnings("deprecation")
    public static void apply(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = AndroidUtil.getResources();
        // The current configuration is copied so that only its locale changes and every other
        // setting carries over.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static Locale getDefaultFormatLocale() {
        return Locale.getDefault(Locale.Category.FORMAT);
    }

    public static Locale getDefaultDisplayLocale() {
        return Locale.getDefault(Locale.Category.DISPLAY);
    }
}
