package cz.dorvezo.softphone.message.data;

import android.graphics.Bitmap;

/**
 * A grid cell's cached preview: the thumbnail and, for a bucket, its item count.
 */
public class PreviewItem {

    private final Bitmap mBitmap;

    private final int mCount;

    public PreviewItem(Bitmap bitmap, int count) {
        mBitmap = bitmap;
        mCount = count;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getCount() {
        return mCount;
    }
}
