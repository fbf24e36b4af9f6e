package cz.dorvezo.softphone.graphics.drawable;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.softphone.widget.FloatActionButton;

import java.io.IOException;
import java.io.InputStream;

/**
 * Contact photos and small drawable helpers.
 */
public class DrawableUtil {

    private static final Log LOG = new Log(DrawableUtil.class);

    /**
     * The contact's address-book photo, or null when it has none or cannot be read.
     */
    @Nullable
    public static Bitmap getContactPhoto(ContactId contactId) {
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
                AndroidUtil.getContext().getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId.id)))) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            LOG.error("No photo of %s: %s", contactId, e);
            return null;
        }
    }

    /**
     * The contact's photo, else the fallback.
     */
    public static Bitmap getContactPhoto(Bitmap fallback, ContactId contactId) {
        Bitmap photo = getContactPhoto(contactId);
        return photo != null ? photo : fallback;
    }

    /**
     * Alpha 0..255 of the whole view.
     */
    public static void setButtonAlpha(View view, int alpha) {
        view.setAlpha(alpha / 255f);
    }

    /**
     * Gives the round button its icon and background color; a raised one casts a shadow.
     */
    public static void decorateButton(FloatActionButton button, Drawable icon, int bgColor, boolean raised) {
        button.setIconDrawable(icon);
        button.setButtonBackground(bgColor);
        button.setElevation(raised ? 6 * button.getResources().getDisplayMetrics().density : 0);
    }

    public static void setDrawableColor(Drawable drawable, int color) {
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The drawable mirrored in right-to-left layouts.
     */
    public static Drawable getRtlDrawable(Drawable drawable) {
        drawable.setAutoMirrored(true);
        return drawable;
    }

    public static Drawable getRoundRect(int color, int radiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusPx);
        return drawable;
    }
}
