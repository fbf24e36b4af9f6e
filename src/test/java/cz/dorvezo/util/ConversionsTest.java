package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversionsTest {

    private static ByteArrayInputStream stream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    @Test
    public void streamBecomesLinesJoinedByNewline() {
        assertEquals("a\nb", Conversions.toString(stream("a\r\nb\n".getBytes(StandardCharsets.UTF_8))));
        assertNull(Conversions.toString(stream(new byte[0])));
    }

    @Test
    public void imageStreamBecomesBitmapDrawableAndGarbageNull() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

        Drawable drawable = Conversions.toDrawable(stream(png.toByteArray()));
        assertTrue(drawable instanceof BitmapDrawable);
        Bitmap decoded = ((BitmapDrawable) drawable).getBitmap();
        assertEquals(3, decoded.getWidth());
        assertEquals(Color.RED, decoded.getPixel(1, 1));

        assertNull(Conversions.toDrawable(stream("not an image".getBytes(StandardCharsets.UTF_8))));
    }
}
