/*
 * Turns input streams into bitmaps, drawables and text, returning null instead of throwing when
 * the input is null or reading fails. The stream drawable path decodes a bitmap first, then wraps
 * it as a nine-patch or plain drawable, and failures are logged through the shared class logger.
 */
package cz.dorvezo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Conversions {
    private static final Log LOG = new Log(Conversions.class);

    /**
     * Decoding a large image can run out of memory, so that error is caught and logged and the
     * caller gets null, the same result as a stream BitmapFactory cannot decode.
     */
    @Nullable
    public static Bitmap toBitmap(@Nullable InputStream inputStream) {
        Bitmap result = null;
        if (inputStream != null) {
            try {
                result = BitmapFactory.decodeStream(inputStream);
            } catch (OutOfMemoryError e) {
                LOG.error(new Location().up(), e);
            }
        }
        return result;
    }
    /**
     * Chains the two conversions, so a null or undecodable stream gives a null drawable.
     */
    @Nullable
    public static Drawable toDrawable(@Nullable InputStream inputStream) {
        return toDrawable(toBitmap(inputStream));
    }

    @Nullable
    public static Drawable toDrawable(@Nullable Bitmap bitmap) {
        Drawable result = null;
        if (bitmap != null) {
            // The chunk is non-null only for bitmaps that carry nine-patch data, which picks the
            // stretchable drawable. The empty Rect passes zero padding.
            byte[] data = bitmap.getNinePatchChunk();
            if (data != null) {
                result = new NinePatchDrawable(AndroidUtil.getResources(), bitmap, data, new Rect(), null);
            } else {
                result = new BitmapDrawable(AndroidUtil.getResources(), bitmap);
            }
        }
        return result;
    }
    /**
     * Lines are joined with a single '\n' between them and no trailing newline, so "a\nb\n"
     * becomes "a\nb". Closing the reader in finally also closes the given stream.
     */
    @Nullable
    public static String toString(@Nullable InputStream inputStream) {
        String result = null;
        if (inputStream != null) {
            try {
                StringBuilder builder = new StringBuilder();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    String line = reader.readLine();
                    // A stream with no lines leaves the result null rather than an empty string.
                    if (line != null) {
                        builder.append(line);
                        while ((line = reader.readLine()) != null) {
                            builder.append('\n');
                            builder.append(line);
                        }
                        result = builder.toString();
                    }
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            } catch (IOException e) {
                LOG.error(new Location().up(), e);
            }
        }
        return result;
    }
}
