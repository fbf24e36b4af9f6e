/*
 * Image view that holds its caller on the main thread until the image has been drawn. show() runs
 * a nested message loop. The first onDraw posts a runnable that, 100 ms later, throws Terminator.
 * That exception escapes Looper.loop and is caught in show, which then returns.
 */
package cz.dorvezo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cz.dorvezo.ali.AndroidUtil;

public class SplashImage extends AppCompatImageView {
    protected static class Terminator extends RuntimeException {
    }

    public SplashImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SplashImage(Context context) {
        super(context);
    }

    private static Runnable sTerminator = () -> {
        throw new Terminator();
    };

    private boolean mTerminate = true;

    @MainThread
    public void show() {
        try {
            // Run the message loop until the terminator posted after the first draw breaks out of it.
            Looper.loop();
        } catch (Terminator ignored) {
        }
    }

    @MainThread//不可以在其他线程调用
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Cleared at the first draw, so later redraws post no further terminator.
        if (mTerminate) {
            mTerminate = false;
            AndroidUtil.handler.postDelayed(sTerminator, 100);
        }
    }
}
