package cz.dorvezo.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The theme folder the app provider gives (the application's getThemePath()): files looked up by
 * name, and theme.xml with the named values, {@code <strings><name>text</name></strings>} and
 * {@code <colors><name>#AARRGGBB</name></colors>}. A key is "@name"; what the theme lacks comes
 * from the app's resource of that name.
 */
public class Theme {

    private static final Log LOG = new Log(Theme.class);
    private static final String[] IMAGES = {"png", "jpg", "webp"};

    private static Theme sInstance;

    @Nullable
    private File mFolder;
    @Nullable
    private Xml mValues;

    private Theme() {
        reload();
    }

    @NonNull
    public static synchronized Theme instance() {
        if (sInstance == null) {
            sInstance = new Theme();
        }
        return sInstance;
    }

    /**
     * Reads the theme folder again, e.g. after a new theme was unzipped into it.
     */
    public synchronized void reload() {
        mFolder = Application.instance().getThemePath();
        mValues = mFolder == null ? null : Xml.load(new File(mFolder, "theme.xml"));
        LOG.debug("Theme %s", mFolder);
    }

    /**
     * The first file name.extension that the theme has, in extensions' order.
     *
     * @param folder a subfolder of the theme, or null for the theme folder itself
     */
    @Nullable
    public synchronized InputStream open(@Nullable String folder, @NonNull String name, @NonNull String[] extensions) {
        if (mFolder == null) {
            return null;
        }
        File dir = folder == null ? mFolder : new File(mFolder, folder);
        for (String extension : extensions) {
            try {
                return new FileInputStream(new File(dir, name + "." + extension));
            } catch (FileNotFoundException ignored) {
                // try the next extension
            }
        }
        return null;
    }

    @Nullable
    public static String getString(@NonNull String key) {
        String value = instance().value("strings", key);
        if (value != null) {
            return value;
        }
        int id = resource(key, "string");
        return id == 0 ? null : AndroidUtil.getString(id);
    }

    @Nullable
    public static Drawable getDrawable(@NonNull String key) {
        try (InputStream input = instance().open(null, name(key), IMAGES)) {
            if (input != null) {
                return Drawable.createFromStream(input, key);
            }
        } catch (IOException e) {
            LOG.error("Cannot read %s: %s", key, e);
        }
        int id = resource(key, "drawable");
        return id == 0 ? null : AndroidUtil.getDrawable(id);
    }

    /**
     * The colour, or 0 (transparent) when neither the theme nor the app has it.
     */
    public static int getColorInt(@NonNull String key) {
        String value = instance().value("colors", key);
        if (value != null) {
            return Color.parseColor(value);
        }
        int id = resource(key, "color");
        return id == 0 ? 0 : AndroidUtil.getColor(id);
    }

    @Nullable
    private synchronized String value(String group, String key) {
        if (mValues != null) {
            for (Xml child : mValues.getChildren()) {
                if (child.getName().equals(group)) {
                    return child.getChildValue(name(key));
                }
            }
        }
        return null;
    }

    private static String name(String key) {
        return key.startsWith("@") ? key.substring(1) : key;
    }

    private static int resource(String key, String type) {
        Context context = AndroidUtil.getApplicationContext();
        return context.getResources().getIdentifier(name(key), type, context.getPackageName());
    }
}
