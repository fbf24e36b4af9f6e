package cz.dorvezo.softphone.wifimap;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Reverse-geocodes the first Location given to execute into a country code on a worker thread and
 * reports it, or null, to a weakly held listener on the main thread.
 */
public class GeocoderTask extends AsyncTask<Location, Void, String> {
	private Geocoder mCoder;
	private WeakReference<GeocoderTaskListener> mListener;

	/**
	 * Without a platform Geocoder both fields stay null, so the listener is never called at all.
	 */
	public GeocoderTask(Context applicationContext, GeocoderTaskListener listener) {
		if (Geocoder.isPresent()) {
			mCoder = new Geocoder(applicationContext);
			mListener = new WeakReference<>(listener);
		}
	}

	@Override
	protected String doInBackground(Location... args) {
		if (mCoder != null && args.length != 0 && args[0] != null && !isCancelled()) {
			try {
				// At most one address is requested, which is why the check below expects exactly
				// one.
				List<Address> list = mCoder.getFromLocation(args[0].getLatitude(), args[0].getLongitude(), 1);
				if (list != null && list.size() == 1 && list.get(0).getCountryCode() != null) {
					return list.get(0).getCountryCode();
				}
			} catch (IOException ignored) {
				//geocoder errors are ignored
			}
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		mListener = null;
	}

	@Override
	protected void onPostExecute(String countryCode) {
		// The weak reference lets the listener be collected during the lookup; a collected or
		// cancelled listener receives nothing.
		if (mListener != null && mListener.get() != null) {
			mListener.get().onCountryCodeDetected(countryCode);
		}
	}

	interface GeocoderTaskListener {
		void onCountryCodeDetected(@Nullable String countryCode);
	}
}
