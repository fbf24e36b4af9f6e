/*
 * A bottom bar of three floating buttons for the full-screen call view: hangup, mute and camera.
 * The constructor inflates the layout, colours each button and wires it to a lambda that forwards
 * the click to one listener of the nested OnClickListener type. The camera button is hidden on
 * devices with fewer than two cameras. Callers can show or hide the mute and camera buttons and
 * swap their icons.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.widget.FloatActionButton;

public class FullScreenBottomControls extends RelativeLayout
{
	private FloatActionButton mHangupButton;
	private FloatActionButton mMuteButton;
	private FloatActionButton mCameraButton;

	/**
	 * The only click target; while it is null, taps on all three buttons do nothing.
	 */
	private OnClickListener mOnClickListener;
	/**
	 * While true, setCameraDrawable leaves the camera icon unchanged.
	 */
	private boolean mCameraButtonDisabled;

	/**
	 * Inside this class, OnClickListener names the nested interface, so this overloads View's
	 * setOnClickListener rather than replacing it.
	 */
	public void setOnClickListener(OnClickListener l)
	{
		mOnClickListener = l;
	}

	View.OnClickListener mHangupClickListener = view -> {
		if (mOnClickListener != null)
			mOnClickListener.onHangupClicked();
	};

	View.OnClickListener mMuteClickListener = view -> {
		if (mOnClickListener != null)
			mOnClickListener.onMuteClicked();
	};

	View.OnClickListener mCameraClickListener = view -> {
		if (mOnClickListener != null)
			mOnClickListener.onCameraClicked();
	};

	public FullScreenBottomControls(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.full_screen_controls, this);

		mHangupButton = findViewById(R.id.hangup_btn);
		mMuteButton = findViewById(R.id.mute_btn);
		mCameraButton = findViewById(R.id.camera_btn);

		Drawable drawable = AndroidUtil.getDrawable(R.drawable.ic_call_end_48dp);
		// Hangup gets the end-call colour with the flag set to true; mute and camera use the
		// control background with false and alpha 0x99, which is 153 of 255, about 60 percent.
		DrawableUtil.decorateButton(mHangupButton, drawable, AndroidUtil.getColor(R.color.end_call_btn_bg_color), true);

		drawable = AndroidUtil.getDrawable(R.drawable.ic_mic_off_24dp);
		DrawableUtil.decorateButton(mMuteButton, drawable, AndroidUtil.getColor(R.color.call_control_item_bg), false);
		DrawableUtil.setButtonAlpha(mMuteButton, 0x99);

		drawable = AndroidUtil.getDrawable(R.drawable.ic_camera_front_24dp);
		DrawableUtil.decorateButton(mCameraButton, drawable, AndroidUtil.getColor(R.color.call_control_item_bg), false);
		DrawableUtil.setButtonAlpha(mCameraButton, 0x99);

		mHangupButton.setOnClickListener(mHangupClickListener);
		mMuteButton.setOnClickListener(mMuteClickListener);
		mCameraButton.setOnClickListener(mCameraClickListener);

		// Decided once at construction; setCameraVisible can override it later.
		setCameraVisible(Camera.getNumberOfCameras() > 1);

	}

	public void setCameraVisible(boolean visibility)
	{
		mCameraButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	public void setMuteVisible(boolean visibility)
	{
		mMuteButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	public void setCameraDrawable(Drawable drawable) {
		if (!mCameraButtonDisabled)
			mCameraButton.setIconDrawable(drawable);
	}

	public void setMuteDrawable(Drawable drawable) {
		mMuteButton.setIconDrawable(drawable);
	}

	public interface OnClickListener
	{
		void onHangupClicked();

		void onMuteClicked();

		void onCameraClicked();
	}
}
