/*
 * Lets the user crop an image passed as the intent's data URI, then hands the crop to the last
 * activity of the class given in EXTRA_CLASS. onCreate wires the buttons and asks for storage read
 * permission. Only a granted result starts LoadBitmapTask, which decodes a downsampled copy off
 * the main thread. doneLoadBitmap then fills the CropImageView and enables OK. The OK button and
 * the back key both go through returnResult, while RESULT_CANCELED is set up front so every other
 * exit reports cancellation.
 */
package cz.dorvezo.softphone.quickdial;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.app.BasePermissionActivity;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.widget.CropImageView;

import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends SoftphoneActivity implements Permission.OnResult {

	private static final Log LOG = new Log(CropImageActivity.class);

	public static final String EXTRA_CLASS = "extra_class";

	private LoadBitmapTask mLoadBitmapTask = null;
	private Uri mImageUri = null;
	private Class<BasePermissionActivity> mClass;

	public interface OnImageReadyListener {
	}

	private CropImageView mCropImageView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Default result, so that cancel, load failure or finishing early all report cancellation.
		setResult(RESULT_CANCELED, new Intent());

		setContentView(R.layout.crop_image);

		mCropImageView = findViewById(R.id.cropView);

		if (intent.getData() != null) {
			mImageUri = intent.getData();
		} else {
			// Setup still continues after finish; mImageUri stays null, so a later startLoadBitmap
			// would toast and finish again.
			finish();
		}
		// Unchecked cast; returnResult uses this class to look up the activity that receives the
		// photo.
		mClass = (Class<BasePermissionActivity>) getIntent().getSerializableExtra(EXTRA_CLASS);
		findViewById(R.id.crop_image_reset).setOnClickListener(v -> mCropImageView.reset());
		findViewById(R.id.crop_rotate_left).setOnClickListener(v -> mCropImageView.rotate(-90));
		findViewById(R.id.crop_rotate_right).setOnClickListener(v -> mCropImageView.rotate(90));
		findViewById(R.id.crop_image_ok).setOnClickListener(v -> returnResult());
		findViewById(R.id.crop_image_cancel).setOnClickListener(v -> finish());

		// Loading starts only from onPermission, and only on a granted status.
		Permission.fromStrings(Manifest.permission.READ_EXTERNAL_STORAGE).request(this);
	}

	private void enableSave(boolean value) {
		findViewById(R.id.crop_image_ok).setEnabled(value);
	}

	@Override
	protected void onDestroy() {
		if (mLoadBitmapTask != null) {
			// With cancel, AsyncTask skips onPostExecute, so doneLoadBitmap does not touch a
			// destroyed activity, though a running decode is not interrupted.
			mLoadBitmapTask.cancel(false);
		}
		super.onDestroy();
	}

	private void startLoadBitmap(Uri uri) {
		if (uri != null) {
			// OK stays disabled while decoding, so returnResult cannot read an uninitialized crop
			// view.
			enableSave(false);
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
			mLoadBitmapTask = new LoadBitmapTask();
			mLoadBitmapTask.execute(uri);
		} else {
			AndroidUtil.toast(false, R.string.cannot_load_image);
			finish();
		}
	}

	private void doneLoadBitmap(Bitmap b, RectF originalBounds, int inputOrientation) throws IOException {
		findViewById(R.id.loading).setVisibility(View.GONE);
		// A null bitmap covers decode and IO failures from loadBitmap; zero dimensions are treated
		// as unloadable too.
		if (b == null || b.getWidth() == 0 || b.getHeight() == 0) {
			AndroidUtil.toast(false, R.string.cannot_load_image);
			setResult(RESULT_CANCELED, new Intent());
			finish();
		} else {
			mCropImageView.initialize(b, inputOrientation);
			enableSave(true);
		}
	}

	/**
	 * Load bitmap downsampled by a power of two so that its larger side (or its smaller side,
	 * if constrainedToMinimumDimension is set) does not exceed the given size.
	 * @param bitmapUri uri from which to load
	 * @param context to use for reading resource
	 * @param minimumSize maximum length of the constrained side
	 * @param originalBounds output param, set to the bounds of the stored image if not null
	 * @return The bitmap or null.
	 */
	public static Bitmap loadConstrainedBitmap(Uri bitmapUri, Context context, int minimumSize, Rect originalBounds, boolean constrainedToMinimumDimension) {

		if (minimumSize <= 0 || bitmapUri == null || context == null) {
			throw new IllegalArgumentException("bad argument to getScaledBitmap");
		}

		// A bounds-only decode pass; if either side is not positive, no pixels are decoded and
		// null is returned.
		Rect bounds = loadBitmapBounds(context, bitmapUri);

		if (originalBounds != null) {
			originalBounds.set(bounds);
		}

		Bitmap result = null;
		int w = bounds.width();
		int h = bounds.height();
		if (w > 0 && h > 0) {

			int size;
			if (constrainedToMinimumDimension) {
				size = Math.min(w, h);
			} else {
				size = Math.max(w, h);
			}
			// Halving continues until the chosen side fits, e.g. side 4000 and limit 1920:
			// 4000→2000 (sample 2)→1000 (sample 4).
			int sampleSize = 1;
			while( size > minimumSize) {
				size >>>= 1;
				sampleSize <<= 1;
			}

			// loads image when not too small
			if (sampleSize > 0 && Math.min(w, h) / sampleSize > 0) {
				result = loadDownsampledBitmap(context, bitmapUri, sampleSize);
			}
		}

		return result;
	}


	/**
	 * Load downsampled, mutable bitmap
	 *
	 * @param context to use for reading resource
	 * @param bitmapUri the bitmap uri
	 * @param sampleSize the subsampling
	 */
	public static Bitmap loadDownsampledBitmap(Context context, Uri bitmapUri, int sampleSize) {
		BitmapFactory.Options opts= new BitmapFactory.Options();
		opts.inMutable = true;
		opts.inSampleSize = sampleSize;

		return loadBitmap(context, bitmapUri, opts);
	}
	/**
	 * Load bitmap
	 *
	 * @param context to use for reading resource
	 * @param bitmapUri the bitmap uri
	 * @param options the decoding options
	 */
	public static Bitmap loadBitmap(Context context, Uri bitmapUri, BitmapFactory.Options options) {
		if ( bitmapUri == null || context == null) {
			throw new IllegalArgumentException("bad argument to loadBitmap");
		}

		try {
			InputStream imageStream = null;
			// The stream is closed whether decoding returns or throws; an IOException from opening
			// or closing is logged and yields null.
			try {
				imageStream = context.getContentResolver().openInputStream(bitmapUri);
				return BitmapFactory.decodeStream(imageStream, null, options);
			} finally {
				if (imageStream != null) {
					imageStream.close();
				}
			}
		} catch (IOException e) {
			LOG.error("Failed to load bitmap <%s>: %s", bitmapUri, e);
			return null;
		}
	}

	public static Rect loadBitmapBounds(Context context, Uri bitmapUri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds, decodeStream only fills outWidth and outHeight and allocates no
		// pixels.
		options.inJustDecodeBounds = true;

		// Decoded bitmap will be null.
		loadBitmap(context, bitmapUri, options);

		// If loading failed, the Rect holds whatever size fields loadBitmap left in options.
		return new Rect(0, 0, options.outWidth, options.outHeight);
	}

	protected void returnResult() {
		Bitmap bitmap = mCropImageView.getResult();

		// A null crop keeps the earlier RESULT_CANCELED but still finishes.
		if (bitmap != null) {
			// The bitmap goes straight to that activity object; the result carries no data.
			Activity.getLast(mClass).setPhoto(bitmap);
			setResult(RESULT_OK);
		}

		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back confirms like OK; a repeat count of zero means holding the key calls returnResult
		// only once.
		if(keyCode == KeyEvent.KEYCODE_BACK &&
				event.getRepeatCount() == 0) {
			returnResult();
		}
		return false;
	}

	/**
	 * Asynchronous loader of bitmap.
	 */
	private class LoadBitmapTask extends AsyncTask<Uri, Void, Bitmap> {

		/**
		 * Screen height caps the longer side of the decoded image.
		 */
		int mBitmapSize = AndroidUtil.getScreenHeight();
		Context mContext = getApplicationContext();
		Rect mOriginalBounds = new Rect();
		int mOrientation = 0;

		@Override
		protected Bitmap doInBackground(Uri... params) {

			Uri uri = params[0];


			// mOriginalBounds is filled here on the worker thread and read in onPostExecute on the
			// main thread.
			Bitmap bmap = loadConstrainedBitmap(uri, mContext, mBitmapSize, mOriginalBounds, false);

			// Orientation is always 0, so the view gets the image as decoded.
			mOrientation = 0;

			return bmap;
		}


		@Override
		protected void onPostExecute(Bitmap result) {
			try {
				doneLoadBitmap(result, new RectF(mOriginalBounds), mOrientation);
			} catch (IOException e) {
				LOG.error("Failed to load: %s", e);
			}
		}
	}

	@Override
	public void onPermission(@NonNull String permissionName, @NonNull Permission.Status status)
	{
		// Any other status leaves the activity open with no image loaded.
		if (status == Permission.Status.Granted) {
			startLoadBitmap(mImageUri);
		}
	}
}
