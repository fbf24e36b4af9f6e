/*
 * Draws a contact avatar into its bounds. With a photo, the photo is scaled to fill the bounds;
 * without one, the shape gets a flat colour picked from COLORS by the hash, with the name's first
 * character in white on top. The shape is an oval or a rectangle. Each setter stores its value and
 * invalidates the drawable, so the next draw uses it. The static helpers build round drawables and
 * render any drawable into an ARGB_8888 bitmap of a given size, as for notifications.
 */
package cz.dorvezo.softphone.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cz.dorvezo.libsoftphone.contacts.ContactId;

import java.util.Locale;

/**
 * A contact's avatar: its photo, else the first letter of its name on a colour picked by its hash;
 * round or square.
 */
public class ContactDrawable extends Drawable {

    private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @Nullable
    private Bitmap mBitmap;
    private boolean mCircular;
    private String mName = "";
    private int mHash;
    private boolean mFromQuickDial;

    public ContactDrawable(Resources res) {
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setContactBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidateSelf();
    }

    public void setIsCircular(boolean circular) {
        mCircular = circular;
        invalidateSelf();
    }

    public void setContactDetails(@Nullable ContactId contactId, String displayName, int hash) {
        mName = displayName == null ? "" : displayName;
        mHash = hash;
        invalidateSelf();
    }

    /**
     * A quick dial tile shows a larger letter.
     */
    public void setFromQuickDial(boolean fromQuickDial) {
        mFromQuickDial = fromQuickDial;
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        RectF rect = new RectF(bounds);
        // The paint is reused across draws, so a shader left by an earlier photo is cleared before
        // a colour is set.
        mPaint.setShader(null);
        if (mBitmap != null) {
            BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // FILL stretches the photo to the bounds without keeping its aspect: a 200×100 photo
            // in a 96×96 square is scaled 0.48 across and 0.96 down.
            matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), rect, Matrix.ScaleToFit.FILL);
            shader.setLocalMatrix(matrix);
            mPaint.setShader(shader);
        } else {
            // Java's % keeps the dividend's sign, so abs is taken afterwards: a hash of -7 gives
            // -7 % 6 = -1, which is index 1.
            mPaint.setColor(COLORS[Math.abs(mHash % COLORS.length)]);
        }
        if (mCircular) {
            canvas.drawOval(rect, mPaint);
        } else {
            canvas.drawRect(rect, mPaint);
        }
        // The letter is drawn only when there is no photo and the name is not empty; an empty name
        // leaves just the coloured shape.
        if (mBitmap == null && !TextUtils.isEmpty(mName)) {
            mPaint.setShader(null);
            mPaint.setColor(Color.WHITE);
            // The text size follows the height: a 100 px avatar gets 60 px text on a quick dial
            // tile and 45 px elsewhere.
            mPaint.setTextSize(bounds.height() * (mFromQuickDial ? 0.6f : 0.45f));
            // offsetByCodePoints takes one whole code point, so a character made of a surrogate
            // pair is not split in half.
            String letter = mName.substring(0, mName.offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault());
            // ascent is negative, so this centres the glyphs vertically: with ascent -40 and
            // descent 10, the baseline lands 15 px below the centre.
            canvas.drawText(letter, rect.centerX(), rect.centerY() - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * A round avatar of that size: the base bitmap if given, else the name's letter.
     */
    public static Bitmap getNotificationBitmap(@Nullable Bitmap base, Resources res, @Nullable ContactId contactId,
                                               String name, @Nullable Integer hash, int sizePx) {
        ContactDrawable drawable = new ContactDrawable(res);
        if (base != null) {
            drawable.setContactBitmap(base);
        }
        drawable.setIsCircular(true);
        drawable.setContactDetails(contactId, name, hash == null ? 0 : hash);
        // A null hash becomes 0, which picks COLORS[0].
        return drawableToBitmap(drawable, sizePx, sizePx);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size reports -1, and the max with 1 keeps createBitmap from
        // getting a size below 1.
        return drawableToBitmap(drawable, Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()));
    }

    public static Bitmap drawableToBitmap(Drawable drawable, int widthPx, int heightPx) {
        Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, widthPx, heightPx);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable getDefaultImageForContact(Resources res, @Nullable ContactId contactId, String name, int hash) {
        ContactDrawable drawable = new ContactDrawable(res);
        drawable.setIsCircular(true);
        drawable.setContactDetails(contactId, name, hash);
        return drawable;
    }

    public static Drawable getImageForContact(Resources res, Bitmap photo) {
        ContactDrawable drawable = new ContactDrawable(res);
        drawable.setIsCircular(true);
        drawable.setContactBitmap(photo);
        return drawable;
    }

    public static Drawable getContactDrawable(@Nullable Bitmap photo, Resources res, @Nullable ContactId contactId,
                                              String name, int identifier) {
        // A photo takes precedence over the letter; without a photo, identifier serves as the
        // colour hash.
        return photo != null ? getImageForContact(res, photo) : getDefaultImageForContact(res, contactId, name, identifier);
    }
}
