/*
 * Shows a bitmap turned by mRotation degrees and scaled to fit the view, framing in white the
 * centred square that getResult cuts out. initialize sets the bitmap and its starting turn, rotate
 * adds to the turn and reset goes back to it. Both onDraw and getResult work from mRotation, so
 * the frame always marks the square that is returned.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows an image, turned in quarter turns, with the centred square that is cut out of it.
 */
public class CropImageView extends View {

    private final Paint mFramePaint = new Paint();
    private Bitmap mBitmap;
    private int mOrientation;
    private int mRotation;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(3);
    }

    public void initialize(Bitmap bitmap, int orientation) {
        mBitmap = bitmap;
        mOrientation = orientation;
        reset();
    }

    /** Back to the image as loaded. */
    public void reset() {
        mRotation = mOrientation;
        invalidate();
    }

    public void rotate(int degrees) {
        // Adding 360 before the modulo keeps a backward turn in range: from 0, rotate(-90) gives
        // (0 - 90 + 360) % 360 = 270.
        mRotation = (mRotation + degrees + 360) % 360;
        invalidate();
    }

    /** The turned image. */
    private Bitmap rotated() {
        Matrix m = new Matrix();
        m.postRotate(mRotation);
        return Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);
    }

    /**
     * @return the centred square of the turned image, or null before an image is set
     */
    @Nullable
    public Bitmap getResult() {
        if (mBitmap == null)
            return null;
        Bitmap turned = rotated();
        int side = Math.min(turned.getWidth(), turned.getHeight());
        // A turned image of 400x200 gives side 200, cut from x 100, y 0.
        return Bitmap.createBitmap(turned, (turned.getWidth() - side) / 2, (turned.getHeight() - side) / 2, side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0)
            return;
        // At 90 or 270 degrees the image's width and height swap on screen.
        boolean sideways = mRotation % 180 != 0;
        int w = sideways ? mBitmap.getHeight() : mBitmap.getWidth();
        int h = sideways ? mBitmap.getWidth() : mBitmap.getHeight();
        // A 400x200 image turned 90 degrees in a 300x300 view gives w 200, h 400 and scale
        // min(1.5, 0.75) = 0.75.
        float scale = Math.min((float) getWidth() / w, (float) getHeight() / h);
        Matrix m = new Matrix();
        // The bitmap is centred on the origin so it turns about its middle, then scaled, then
        // moved to the view's centre; another order would turn it about a corner.
        m.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
        m.postRotate(mRotation);
        m.postScale(scale, scale);
        m.postTranslate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(mBitmap, m, null);
        // Half the shorter turned side, in view pixels, which is the square getResult returns.
        float half = Math.min(w, h) * scale / 2;
        canvas.drawRect(getWidth() / 2f - half, getHeight() / 2f - half, getWidth() / 2f + half, getHeight() / 2f + half, mFramePaint);
    }
}
