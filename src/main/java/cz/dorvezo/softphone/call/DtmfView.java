/*
 * A strip that displays the DTMF digits typed during a call over a translucent black background,
 * with a cross that dismisses it. It starts hidden and becomes visible on the first setText. A
 * cross tap notifies the optional listener, clears the text and hides the strip.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

public class DtmfView extends RelativeLayout
{
	public interface OnCrossClickedListener {
		void onCrossClicked();
	}

	private OnCrossClickedListener mOnCrossClickedListener;

	public void setOnCrossClickedListener(OnCrossClickedListener l) {
		mOnCrossClickedListener = l;
	}

	private TextView mDtmfView;
	private ImageView mDeleteView;

	public DtmfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.dtmf_view, this);

		mDtmfView = findViewById(R.id.calldmtf);
		mDeleteView = findViewById(R.id.dtmf_cross);
		// The listener is notified before the text is cleared and the view is hidden.
		mDeleteView.setOnClickListener(view -> {
			if (mOnCrossClickedListener != null)
				mOnCrossClickedListener.onCrossClicked();

			mDtmfView.setText("");
			setVisibility(View.GONE);
		});

		// The cross icon comes from the ImageButton src attribute, falling back to the close icon,
		// and is tinted white.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImageButton);
		int resId = a.getResourceId(R.styleable.ImageButton_src, R.drawable.ic_close_24dp);

		mDeleteView.setImageDrawable(AndroidUtil.getDrawable(resId));
		DrawableUtil.setDrawableColor(mDeleteView.getDrawable(), AndroidUtil.getColor(R.color.white_color));


		setBackgroundColor(Color.BLACK);
		// 0x40 is 64 of 255, about a quarter opacity for the whole strip.
		DrawableUtil.setButtonAlpha(this, 0x40);
		a.recycle();

		setVisibility(GONE);
	}

	public void setText(String dtmfText) {
		if (getVisibility() != View.VISIBLE) setVisibility(View.VISIBLE);
		mDtmfView.setText(dtmfText);
		// The content description carries the same digits, formatted by a string resource.
		mDtmfView.setContentDescription(AndroidUtil.getString(R.string.lbl_dtmf_cd, dtmfText));
	}
}
