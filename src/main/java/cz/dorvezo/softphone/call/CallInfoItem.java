/*
 * Builds a horizontal row in code: a label taken from the XML text attribute, then one value slot
 * held by either a TextView or an ImageView. setInfoText and setInfoDrawable each show their own
 * view and hide the other, so whichever was called last decides what the row shows.
 * setInfoContentDescription only touches the text view.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the call statistics: the label (the XML android:text), then the value as text or as
 * an image.
 */
public class CallInfoItem extends LinearLayout {

    private final TextView mInfoText;
    private final ImageView mInfoImage;

    public CallInfoItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Only android:text is requested, so it sits at index 0. The array is recycled as soon as
        // the label has its text.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        TextView label = new TextView(context);
        label.setText(a.getText(0));
        a.recycle();
        mInfoText = new TextView(context);
        mInfoImage = new ImageView(context);
        // The image starts hidden, so a row with no value set shows the empty text view.
        mInfoImage.setVisibility(View.GONE);
        // Zero width with weight 1 lets the label take all the width the value does not need,
        // which pushes the value to the row's right end.
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mInfoText);
        addView(mInfoImage);
    }

    public void setInfoText(String text) {
        mInfoText.setText(text);
        mInfoText.setVisibility(View.VISIBLE);
        mInfoImage.setVisibility(View.GONE);
    }

    public void setInfoContentDescription(String text) {
        mInfoText.setContentDescription(text);
    }

    /**
     * Shows the image instead of the text; the text describes it.
     */
    public void setInfoDrawable(@DrawableRes int id, String text) {
        mInfoImage.setImageResource(id);
        mInfoImage.setContentDescription(text);
        mInfoImage.setVisibility(View.VISIBLE);
        mInfoText.setVisibility(View.GONE);
    }
}
