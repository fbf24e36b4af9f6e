package cz.dorvezo.softphone.wifimap;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Base interface for all the available Wifi Providers
 */
@SuppressWarnings("UNUSED")
public interface WifiMapProvider {
	/**
	 * Source retention means lint checks arguments against these constants. At runtime onProgress
	 * can still receive any long.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({PROGRESS_INITIAL, PROGRESS_PENDING_NETWORK, PROGRESS_PENDING_DATABASE, PROGRESS_ERROR_GENERAL, PROGRESS_ERROR_NETWORK, PROGRESS_NO_DATA})
	@interface Progress {
	}

	/**
	 * The values fall into groups: 0 to 2 for initial or pending work, 100 and 101 for errors, and
	 * 200 for no data.
	 */
	int PROGRESS_INITIAL = 0;
	/**
	 * Used when communicating with servers
	 */
	int PROGRESS_PENDING_NETWORK = 1;
	/**
	 * Used when communicating with local database
	 */
	int PROGRESS_PENDING_DATABASE = 2;
	int PROGRESS_ERROR_GENERAL = 100;
	/**
	 * Used when there is network error.
	 */
	int PROGRESS_ERROR_NETWORK = 101;
	int PROGRESS_NO_DATA = 200;

	/**
	 * Fetches list of hotspots based around center coordinates and limited by filter.
	 *
	 * @param latNorth      Northern-most point of rectangle filter.
	 * @param lngWest       Western-most point of rectangle filter.
	 * @param latSouth      Southern-most point of rectangle filter.
	 * @param lngEast       Eastern-most point of rectangle filter.
	 * @param latCenter     Centre coordinate point in latitudes.
	 * @param lngCenter     Centre coordinate point in longitudes.
	 * @param latResolution Span of the field of view in latitudes.
	 * @param lngResolution Span of the field of view in longitudes.
	 * @param callback      Interface implemented to get fetched hotspots
	 * @param progress      Interface implemented to measure fetching progress.
	 */
	int fetch(double latNorth, double lngWest, double latSouth, double lngEast,
	          double latCenter, double lngCenter, double latResolution, double lngResolution,
	          @NonNull ResultCallback callback,
	          @NonNull ProgressCallback progress);

	interface ResultCallback {
		void onResult(@NonNull Hotspot[] hotspots);
	}

	/**
	 * The value arrives as a long even though the constants are int. A Java switch cannot take a
	 * long, so handlers compare with == or cast first.
	 */
	interface ProgressCallback {
		void onProgress(@Progress long progress);
	}
}
