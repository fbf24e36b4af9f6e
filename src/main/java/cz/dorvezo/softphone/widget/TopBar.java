package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * A toolbar; screens with a back button in it take an OnBackClickListener.
 */
public class TopBar extends Toolbar {

    public interface OnBackClickListener {
        void onBackClicked();
    }

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
