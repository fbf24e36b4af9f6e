/*
 * Shows Wi-Fi hotspots on a Google map of the visible area, as a home tab that tracks the device's
 * location only while it is selected. Selecting the tab creates the hotspot provider and asks for
 * location permission; once the permission is granted and the map is ready, fused location updates
 * start and the camera follows the user until a user gesture moves the map. Each time the camera
 * settles at zoom 15 or closer, the visible region goes to the provider, whose callbacks report
 * download progress and then the hotspots, drawn as open or locked markers. Tapping a marker fills
 * a bottom sheet whose map button asks for a walking or driving route, drawn as a polyline that is
 * redrawn with each new batch of hotspots until back is pressed. Status messages share one
 * snackbar slot ranked by SnackBarState priority, apart from the permission, progress and
 * route-distance snackbars.
 */
package cz.dorvezo.softphone.wifimap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.SimpleBottomSheetBehavior;
import cz.dorvezo.softphone.wiman.WimanEngine;
import cz.dorvezo.softphone.wiman.WimanHotspot;
import cz.dorvezo.util.Units;

import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class WifiMapFragment extends HomeFragment
        implements OnMapReadyCallback, LocationListener, Permission.OnResult, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveStartedListener {

    private static final Log LOG = new Log(WifiMapFragment.class);

    /**
     * Base web address that the page id is appended to when the Facebook app cannot open the page
     * itself.
     */
    public static String FACEBOOK_URL = "https://www.facebook.com/";

    /**
     * Serves two roles: the zoom used when the camera follows the user, and the smallest zoom at
     * which hotspots are requested (see checkZoomSufficient).
     */
    public static final float CAMERA_ZOOM = 15f;

    /**
     * Fused location updates are asked for every 5000 ms, and only after the device has moved at
     * least 5 m.
     */
    public static final long LOCATION_UPDATE_TIME_INTERVAL_MS = 5000;
    public static final float LOCATION_UPDATE_DISTANCE_INTERVAL = 5f;

    /**
     * 2 * 60 * 1000 = 120000 ms; a geocoder lookup starts only when more than this has passed
     * since the previous location arrived, so steady 5 s updates never trigger one after the
     * first.
     */
    public static final long COUNTRY_CODE_UPDATE_INTERVAL_MS = 2 * 60 * 1000;

    private SimpleBottomSheetBehavior mBottomSheetBehavior;
    private TextView mWifiInfo;
    private TextView mWifiName;
    private TextView mWifiSsid;
    private ImageView mWifiTypeImage;
    private ImageView mWifiVenueImage;
    private TextView mWifiVenueText;
    private GoogleMap mGoogleMap;
    private Snackbar mSnackBar;
    private Snackbar mProgressSnackBar;
    private Snackbar mPermissionSnackbar;
    /**
     * Route distance message, kept outside the mSnackBar priority scheme; it is reshown by
     * showNetworksOnMap and cleared by clearPolyLine.
     */
    Snackbar mDistanceSnackbar;
    private FloatingActionButton mFab;
    private BitmapDescriptor mOpenWifiBitmap;
    private BitmapDescriptor mLockedWifiBitmap;
    /**
     * The running geocoder lookup; while it is non-null no second lookup starts, and it is cleared
     * by mCountryCodeListener or cancelled in onDestroy.
     */
    private AsyncTask<Location, Void, String> mAsyncTask;
    private View mShowFacebook;
    private View mMapButton;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    /**
     * Created on the first onSelected and kept afterwards; tryLoadNetworks uses it without a null
     * check.
     */
    private WifiMapProvider mProvider;

    /**
     * One request covers both coarse and fine location; the result arrives in onPermission.
     */
    private Permission mPermission = Permission.fromStrings(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
    /**
     * True between onSelected and onDeselected or onDestroy; it gates location updates, camera
     * following and network loading.
     */
    private boolean mSelected;
    /**
     * Turned on by the FAB and off by a user gesture on the map; while on, each new location moves
     * the camera.
     */
    private boolean mShouldFollowPosition = true;
    /**
     * Last distinct position received, used as the route origin in calculateRoute.
     */
    Location mLocation;
    /**
     * Time of the previous location callback; 0 makes the first callback always start a geocoder
     * lookup.
     */
    private long mLastLocationUpdateTimestamp = 0;
    private View mNavigationModeLayout;
    private RadioGroup mNavigationRadioGroup;
    private AppCompatRadioButton mDrivingRadioButton, mWalkingRadioButton;
    /**
     * Destination of the current route; kept so that switching walking and driving can recompute
     * the route.
     */
    private Hotspot mSelectedHotspot;
    /**
     * Which message mSnackBar is showing; its priority decides whether another message may replace
     * it.
     */
    SnackBarState mSnackBarState = SnackBarState.NONE;
    /**
     * The route drawn on the map; its points are copied into a new polyline whenever
     * showNetworksOnMap redraws the map.
     */
    Polyline mPolyLine;
    /**
     * Only logs the result; clearing mAsyncTask lets a later location start a new lookup.
     */
    private final GeocoderTask.GeocoderTaskListener mCountryCodeListener = countryCode -> {
        mAsyncTask = null;
        LOG.info("Country code %s", countryCode);
    };

    public WifiMapFragment() {
        LOG.info("WifiMapFragment()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map and fused location both need Play services, so without them the host activity is
        // closed.
        if (!Utils.isGooglePlayServicesAvailable()) {
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.wifi_map, null);

        View bottomSheet = fragmentView.findViewById(R.id.map_bottom_sheet);
        mBottomSheetBehavior = SimpleBottomSheetBehavior.from(bottomSheet);
        mWifiName = bottomSheet.findViewById(R.id.wifi_name);
        mWifiInfo = bottomSheet.findViewById(R.id.wifi_info);
        mWifiVenueText = bottomSheet.findViewById(R.id.venue_type);
        mWifiTypeImage = bottomSheet.findViewById(R.id.wifi_image);
        mWifiVenueImage = bottomSheet.findViewById(R.id.venue_icon);
        mWifiSsid = bottomSheet.findViewById(R.id.wifi_ssid);
        mMapButton = bottomSheet.findViewById(R.id.show_map);
        mShowFacebook = bottomSheet.findViewById(R.id.show_facebook);
        mFab = fragmentView.findViewById(R.id.gps_fab);
        mFab.setOnClickListener(view -> {
            onFabClicked();
        });
        mNavigationModeLayout = fragmentView.findViewById(R.id.navigation_layout);
        mWalkingRadioButton = fragmentView.findViewById(R.id.radio_walking);
        mDrivingRadioButton = fragmentView.findViewById(R.id.radio_driving);
        mNavigationRadioGroup = fragmentView.findViewById(R.id.navigation_radio_group);
        // Created once and shown with no timeout whenever permission is refused; its action asks
        // for the permission again.
        mPermissionSnackbar = Snackbar.make(fragmentView, R.string.wifimap_permission_message, Snackbar.LENGTH_INDEFINITE);
        mPermissionSnackbar.setAction(R.string.wifimap_permission_grant, (view) -> {
            mPermission.request(WifiMapFragment.this);
        });

        // Keep the FAB above the bottom sheet and any snackbar
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mFab.getLayoutParams();
        final int margin = Units.dp(16);
        // Moves the FAB so it stays above the bottom sheet and any snackbar as they slide in and
        // out.
        params.setBehavior(new CoordinatorLayout.Behavior() {
            @Override
            public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
                return dependency.getId() == R.id.map_bottom_sheet || dependency instanceof Snackbar.SnackbarLayout;
            }

            @Override
            public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
                // A dependency whose top is at or above the parent's top leaves the FAB where it
                // is.
                if (dependency.getTop() <= 0) {
                    return false;
                } else {
                    // Worked case: dependency top 1500 px, FAB bottom 1700 px, margin 48 px gives
                    // -248, so the FAB's bottom ends 48 px above the dependency.
                    float translationY = dependency.getTop() - child.getBottom() - margin;
                    child.setTranslationY(translationY);
                    return true;
                }
            }

            @Override
            public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
                // The FAB returns to its laid-out position once the snackbar or sheet is gone.
                child.setTranslationY(0f);
                super.onDependentViewRemoved(parent, child, dependency);
            }
        });
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.setMargins(0, 0, 0, margin);
        params.setMarginEnd(margin);
        mFab.setLayoutParams(params);

        // Marker icons are built once per view and reused for every marker drawn.
        mOpenWifiBitmap = BitmapDescriptorFactory.fromBitmap(
                ContactDrawable.drawableToBitmap(AndroidUtil.getDrawable(R.drawable.ic_wifi_open_24px)));
        mLockedWifiBitmap = BitmapDescriptorFactory.fromBitmap(
                ContactDrawable.drawableToBitmap(AndroidUtil.getDrawable(R.drawable.ic_wifi_locked_24px)));

        // Any change of the walking or driving choice recomputes the route.
        mNavigationRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            calculateRoute();
        });
        return fragmentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The map loads asynchronously; the rest of the setup continues in onMapReady.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.location_map);
        supportMapFragment.getMapAsync(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        // The map must be stored before initializeLocation, which turns on the map's location
        // layer.
        mGoogleMap = gMap;
        initializeLocation();
        mGoogleMap.setOnCameraIdleListener(this);
        mGoogleMap.setOnCameraMoveListener(this);
        mGoogleMap.setOnMarkerClickListener(this);
        mGoogleMap.setOnCameraMoveStartedListener(this);
    }

    @Override
    public void onPermission(@NonNull String permission, @NonNull Permission.Status status) {
        // Any status other than Granted shows the permission snackbar.
        if (status != Permission.Status.Granted) {
            mPermissionSnackbar.show();
        } else if (mGoogleMap != null) {
            initializeLocation();
            tryLoadNetworks();
            mPermissionSnackbar.dismiss();
        }
    }

    /**
     * The lint warning is suppressed because the coarse permission is checked just below. Runs
     * only while the tab is shown, and replaces the updates it started before.
     */
    @SuppressLint("MissingPermission")
    private void initializeLocation() {
        if (getActivity() == null) {
            LOG.fail("Not attached to an Activity?");
        } else if (mSelected && ContextCompat.checkSelfPermission(AndroidUtil.getContext(), ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Earlier updates are removed first so repeated grants do not stack several callbacks.
            removeLocationUpdates();
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            LocationRequest request = new LocationRequest();
            request.setInterval(LOCATION_UPDATE_TIME_INTERVAL_MS);
            request.setSmallestDisplacement(LOCATION_UPDATE_DISTANCE_INTERVAL);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Each batch of results is reduced to its newest location and passed to
            // onLocationChanged.
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    WifiMapFragment.this.onLocationChanged(locationResult.getLastLocation());
                }

                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                    super.onLocationAvailability(locationAvailability);
                }
            };
            // The last known location, when there is one, is used at once so the map can centre
            // before the first update arrives.
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener((task)-> {
                                if (task.getResult() != null) {
                                    onLocationChanged(task.getResult());
                                }
                            });
            mFusedLocationClient.requestLocationUpdates(request, mLocationCallback, null);
            // The location dot is shown but the built-in button is hidden, because the FAB takes
            // its role.
            mGoogleMap.setMyLocationEnabled(true);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        // Starts a country-code lookup only when none is running and the gap since the last
        // location is over two minutes.
        if (mAsyncTask == null && System.currentTimeMillis() - mLastLocationUpdateTimestamp > COUNTRY_CODE_UPDATE_INTERVAL_MS) {
            mAsyncTask = new GeocoderTask(AndroidUtil.getContext(), mCountryCodeListener).execute(location);
        }
        mLastLocationUpdateTimestamp = System.currentTimeMillis();
        // A location with the same coordinates as the stored one is ignored, so the camera does
        // not animate again.
        if (mLocation == null || mLocation.getLatitude() != location.getLatitude()
                || mLocation.getLongitude() != location.getLongitude()) {
            mLocation = location;
            if (mShouldFollowPosition && mSelected) {
                // Markers are removed before moving; the camera idle that follows the 500 ms
                // animation loads the new area's hotspots.
                mGoogleMap.clear();
                CameraPosition newPos = CameraPosition
                        .fromLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), CAMERA_ZOOM);
                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newPos), 500, null);
                // The tint marks that following is on; onCameraMoveStarted clears it when a
                // gesture stops following.
                mFab.getDrawable().setColorFilter(
                        AndroidUtil.getColor(R.color.location_color), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * The fused callback delivers the locations, so this and the next two LocationListener methods
     * do nothing.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Divides by 1024 at most three times and picks the unit from the count; 5000000 bytes gives
     * 4882.8, then 4.77 with count 2, so megabytes, while exactly 1024 stays in the lower unit
     * because the test is strict.
     */
    private void updateDownloadProgress(long downloadedBytes) {
        double downloadProgress = downloadedBytes;
        // The status snackbar is dismissed so the progress message takes its place.
        dismissSnackbar();
        int multipliers = 0;
        while (multipliers < 3 && downloadProgress > 1024) {
            downloadProgress /= 1024;
            multipliers++;
        }
        String formattedString;
        switch (multipliers) {
            case 0:
                formattedString = getString(R.string.bytes, downloadProgress);
                break;
            case 1:
                formattedString = getString(R.string.kilobytes, downloadProgress);
                break;
            case 2:
                formattedString = getString(R.string.megabytes, downloadProgress);
                break;
            default:
                formattedString = getString(R.string.gigabytes, downloadProgress);
                break;
        }
        // An existing progress snackbar only gets new text, so repeated progress calls do not
        // stack snackbars.
        if (mProgressSnackBar != null && mProgressSnackBar.isShownOrQueued()) {
            TextView tv = mProgressSnackBar.getView().findViewById(android.support.design.R.id.snackbar_text);
            tv.setText(getString(R.string.downloading_map_data, formattedString));
        } else {
            mProgressSnackBar = Snackbar.make(getView(), getString(R.string.downloading_map_data, formattedString), Snackbar.LENGTH_INDEFINITE);
            // A spinner is added beside the text inside the snackbar's content layout.
            ViewGroup contentLay = (ViewGroup) mProgressSnackBar.getView().findViewById(android.support.design.R.id.snackbar_text).getParent();
            ProgressBar item = new ProgressBar(getContext());
            contentLay.addView(item);
            mProgressSnackBar.show();
        }
    }

    private void showNetworksOnMap(Hotspot[] hotspots) {
        // The provider may answer after the activity has gone or is finishing, in which case
        // nothing is drawn.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Old markers and the route line are removed; the route is added back below from
        // mPolyLine's points.
        mGoogleMap.clear();
        dismissSnackbar();
        // The progress snackbar ends once data arrives and is dropped, so the next download builds
        // a new one.
        if (mProgressSnackBar != null && mProgressSnackBar.isShownOrQueued()) {
            mProgressSnackBar.dismiss();
            mProgressSnackBar = null;
        }
        // For an empty result a message appears only when no route is drawn; the current zoom
        // picks between the no-network and zoom messages.
        if (hotspots.length == 0) {
        	if(mPolyLine == null) {
		        if (checkZoomSufficient(getCameraPosition())) {
			        tryShowSnackBar(SnackBarState.NO_NETWORK_FOUND);
		        } else {
			        tryShowSnackBar(SnackBarState.ZOOM);
		        }
	        }
        }
        for (Hotspot point : hotspots) {
            // Protection 0 or 1 gets the open icon, any other value the locked one.
            BitmapDescriptor descriptor =
                    point.protection <= 1 ? mOpenWifiBitmap : mLockedWifiBitmap;
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(point.latitude, point.longitude))
                    .title(getString(R.string.wifimap_network, point.name, point.ssid))
                    .icon(descriptor);
            Marker marker = mGoogleMap.addMarker(markerOptions);
            // The tag carries the hotspot to onMarkerClick.
            marker.setTag(point);
        }
	    if(mPolyLine != null) {
		    // The route is copied into a new polyline with the same width and colour, and
		    // mPolyLine then refers to the new line.
		    PolylineOptions polylineOptions = new PolylineOptions()
				    .width(12f)
				    .color(AndroidUtil.getColor(R.color.map_navigation_line_color));
		    for(LatLng point : mPolyLine.getPoints()) {
			    polylineOptions.add(point);
		    }
		    mPolyLine = mGoogleMap.addPolyline(polylineOptions);

		    // The distance snackbar comes back if it is no longer shown.
		    if (mDistanceSnackbar != null && !mDistanceSnackbar.isShown()) {
			    mDistanceSnackbar.show();
		    }
	    }
    }

    @Override
    public void onCameraIdle() {
        if (mGoogleMap == null) {
            return;
        }
        final CameraPosition curPosition = getCameraPosition();
        // The map is cleared on every idle; markers return only when tryLoadNetworks delivers
        // them.
        mGoogleMap.clear();
        // Below zoom 15 the no-network message gives way to the zoom hint; otherwise the zoom hint
        // is removed and, while selected, hotspots load.
        if (!checkZoomSufficient(curPosition)) {
            dismissSnackbarForState(SnackBarState.NO_NETWORK_FOUND);
            tryShowSnackBar(SnackBarState.ZOOM);
        } else {
            dismissSnackbarForState(SnackBarState.ZOOM);
            if (mSelected) {
                tryLoadNetworks();
            }
        }
    }

    /**
     * Only the message of the given state is dismissed, so another message stays in place.
     */
    private void dismissSnackbarForState(SnackBarState state) {
        if (mSnackBarState == state) {
            dismissSnackbar();
        }
    }

    /**
     * mSnackBar and its state are reset together so tryShowSnackBar sees the slot as empty.
     */
    private void dismissSnackbar() {
        if (mSnackBar != null && mSnackBar.isShownOrQueued()) {
            mSnackBar.dismiss();
            mSnackBar = null;
            mSnackBarState = SnackBarState.NONE;
        }
    }

    /**
     * Worked cases: from NONE (0) with nothing shown, ZOOM (2) is shown; from ZOOM (2),
     * NO_NETWORK_FOUND (1) is ignored; while a snackbar is shown, even a higher state waits.
     */
    public void tryShowSnackBar(SnackBarState nextState) {
        // Show only if no snackbar is showing and the current state has a lower priority.
        final SnackBarState curState = mSnackBarState;
        if (curState != nextState && curState.priority < nextState.priority
                && (mSnackBar == null || !mSnackBar.isShownOrQueued())) {
            if (mSnackBarState == SnackBarState.NONE) {
                dismissSnackbar();
            }
            doShowSnackBar(nextState);
        }
    }

    private void doShowSnackBar(SnackBarState state) {
        // No snackbar can be made without an attached activity and view.
        if (getActivity() == null || getView() == null) {
            return;
        }
        int message;
        switch (state) {
            case ZOOM:
                message = R.string.wifimap_zoom;
                break;
            case NO_NETWORK_FOUND:
                message = R.string.wifimap_empty;
                break;
            case LOADING_NETWORKS:
                message = R.string.wifimap_loading_networks;
                break;
            case LOADING_DATABASE_FAILED:
                message = R.string.wifimap_database_download_failed;
                break;
            // NONE has no message, so nothing is shown and the state stays as it was.
            default:
                return;
        }
        mSnackBar = Snackbar.make(getView(), message, Snackbar.LENGTH_INDEFINITE);
        mSnackBarState = state;
        mSnackBar.show();
    }

    private boolean checkZoomSufficient(CameraPosition position) {
        // True from zoom 15 upward, the same zoom the camera uses when following.
        return position.zoom >= CAMERA_ZOOM;
    }


    private void tryLoadNetworks() {
        // Worked case: corners 50.1, 14.4 and 50.0, 14.5 give centre 50.05, 14.45 and spans 0.1
        // and 0.1.
        final VisibleRegion region = mGoogleMap.getProjection().getVisibleRegion();
        // Passed as WifiMapProvider asks: the north-west and south-east corners, the centre and
        // the span. Only a return value of 1 shows the loading snackbar.
        if (mProvider.fetch(region.farLeft.latitude, region.farLeft.longitude,
                region.nearRight.latitude, region.nearRight.longitude,
                (region.farLeft.latitude + region.nearRight.latitude) / 2, (region.farLeft.longitude + region.nearRight.longitude) / 2,
                region.farLeft.latitude - region.nearRight.latitude, region.nearRight.longitude - region.farLeft.longitude,
                this::showNetworksOnMap, this::updateDownloadProgress) == 1) {
            tryShowSnackBar(SnackBarState.LOADING_NETWORKS);
        }
    }

    @Nullable
    private CameraPosition getCameraPosition() {
        // Null while the map is not ready.
        return mGoogleMap == null ? null : mGoogleMap.getCameraPosition();
    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Only markers added by showNetworksOnMap carry a hotspot; any other marker hides the
        // sheet.
        final Hotspot network = (Hotspot) marker.getTag();
        if (network == null) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            mWifiName.setText(network.name);
            mWifiSsid.setText(getString(R.string.wifimap_ssid, network.ssid));
            mWifiInfo.setText(AndroidUtil.getString(getProtectionLabel(network)));
            mWifiVenueText.setText(AndroidUtil.getString(getCategoryLabel(network)));
            mWifiVenueImage.setImageDrawable(AndroidUtil.getDrawable(getCategoryIcon(network)));
            // Listeners are rebound on each tap so that they act on the hotspot just tapped.
            mMapButton.setOnClickListener(v -> showNavigation(network));
            mShowFacebook.setOnClickListener(v -> launchFacebook(network));
            mWifiTypeImage.setImageDrawable(AndroidUtil.getDrawable(network.protection <= 1 ? R.drawable.ic_wifi_open_24px : R.drawable.ic_wifi_locked_24px));
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        // Returning true consumes the click, so the map does not move the camera or open an info
        // window.
        return true;
    }

    private void showNavigation(@NonNull final Hotspot network) {
        // The hotspot is kept so a later mode change can route to it again.
        mSelectedHotspot = network;
        calculateRoute();
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void launchFacebook(@NonNull final Hotspot network) {
        // The cast requires the provider's hotspots to be WimanHotspot instances; without a
        // Facebook id nothing happens.
        final String facebookId = ((WimanHotspot) network).facebookId;
        if (facebookId != null) {

            final Intent facebookIntent = getFacebookIntent(getContext(), facebookId);
            // The intent starts only if some activity can handle it.
            if (facebookIntent.resolveActivity(getContext().getPackageManager()) != null) {
                startActivity(facebookIntent);
            }
        }
    }

    public Intent getFacebookIntent(Context context, String fbId) {
        try {
            // getPackageInfo throws when the Facebook app is missing, which lands in the catch and
            // falls back to the web address.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + fbId));
            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                return intent;
            }
        } catch (Exception e) {
            // No Facebook app on device
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URL + fbId));
    }

    @StringRes
    private int getProtectionLabel(@NonNull final Hotspot network) {
        // Codes 0 and unknown values map to "unknown", 1 to public, 2 and 3 to password-protected.
        switch (network.protection) {
            case 0:
                return R.string.wifimap_protection_unknown;
            case 1:
                return R.string.wifimap_protection_public;
            case 2:
            case 3:
                return R.string.wifimap_protection_password;
            default:
                return R.string.wifimap_protection_unknown;
        }
    }

    @DrawableRes
    private int getCategoryIcon(@NonNull final Hotspot network) {
        // Categories 0 to 4 have their own icon; any other value falls back to the generic place
        // icon.
        switch (network.category) {
            case 0:
                return R.drawable.ic_place_24px;
            case 1:
                return R.drawable.ic_restaurant_24px;
            case 2:
                return R.drawable.ic_hotel_24px;
            case 3:
                return R.drawable.ic_store_24px;
            case 4:
                return R.drawable.ic_local_cafe_24px;
            default:
                return R.drawable.ic_place_24px;
        }
    }

    @StringRes
    private int getCategoryLabel(@NonNull final Hotspot network) {
        // Uses the same category codes as getCategoryIcon, with unknown values shown as "other".
        switch (network.category) {
            case 0:
                return R.string.wifimap_category_other;
            case 1:
                return R.string.wifimap_category_restaurant;
            case 2:
                return R.string.wifimap_category_hotel;
            case 3:
                return R.string.wifimap_category_store;
            case 4:
                return R.string.wifimap_category_cafe;
            default:
                return R.string.wifimap_category_other;
        }
    }

    private enum SnackBarState {
        // A state with a higher priority replaces one with a lower priority
        NONE(0), NO_NETWORK_FOUND(1), ZOOM(2), LOADING_NETWORKS(3), LOADING_DATABASE_FAILED(4);

        public final int priority;

        SnackBarState(int priority) {
            this.priority = priority;
        }
    }

    /**
     * Following is turned back on and the permission asked again, which runs initializeLocation
     * and restarts updates; the next location that differs from mLocation moves the camera.
     */
    private void onFabClicked() {
        mShouldFollowPosition = true;
        mPermission.request(this);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures stop following, so the camera animations made while following leave
        // it on.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            mShouldFollowPosition = false;
            mFab.getDrawable().clearColorFilter();
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public void onDestroy() {
        // A running geocoder lookup is cancelled so its listener does not run after the fragment
        // is destroyed.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
            mAsyncTask = null;
        }
        mSelected = false;
        super.onDestroy();
    }


    @Override
    protected void onSelected() {
        super.onSelected();
        mSelected = true;
        // The provider is made once and kept across later selections.
        if (mProvider == null) {
            initializeProvider();
        }
        // Asked on every selection; a grant starts location updates through onPermission.
        mPermission.request(this);
    }

    private void initializeProvider() {
        mProvider = new WimanEngine();
    }

    @Override
    protected void onDeselected() {
        super.onDeselected();
        mSelected = false;
        // Location updates stop while the tab is hidden.
        removeLocationUpdates();
    }

	private void calculateRoute() {
		// The mode choice is shown even when no destination is set yet, such as after a mode
		// change alone.
		mNavigationModeLayout.setVisibility(View.VISIBLE);
		if(mSelectedHotspot != null) {
			if (mLocation == null) {
				// Without a known position no route can be asked for, so the user is told.
				AndroidUtil.toast(true, R.string.wifimap_location_unavailable);
			} else {
				// Walking is the default unless the driving button is checked.
				String mode = "walking";
				if (mDrivingRadioButton.isChecked()) {
					mode = "driving";
				}
				DirectionApiService directionApiService = new DirectionApiService();
				// Origin and destination are sent as "latitude,longitude" text built from the
				// doubles, for example "50.0875,14.4213".
				directionApiService.getDirections(mLocation.getLatitude() + "," + mLocation.getLongitude(), mSelectedHotspot.latitude + ","
						+ mSelectedHotspot.longitude, mode, getString(R.string.google_map_key), directionApiResult -> {
					// Nothing is drawn once the screen has gone meanwhile.
					if (getView() == null) {
						return;
					}
					// The old route and distance message go before the new result is drawn, even
					// when the new result is empty.
					clearPolyLine();
					ArrayList<LatLng> routeLatLng = new ArrayList<>();
					// Only the first route and its first leg are used.
					if (directionApiResult != null && directionApiResult.getRoutes() != null && directionApiResult.getRoutes().size() > 0) {
						DirectionApiResult.Route route = directionApiResult.getRoutes().get(0);
						if (route.getLegs().size() > 0) {
							List<DirectionApiResult.Route.Leg.Step> steps = route.getLegs().get(0).getSteps();
							if(route.getLegs().get(0).getDistance() != null && !TextUtils.isEmpty(route.getLegs().get(0).getDistance().getText())) {
								// The distance snackbar appears only when the leg carries a
								// distance text.
								mDistanceSnackbar = Snackbar.make(getView(), route.getLegs().get(0).getDistance().getText(), Snackbar.LENGTH_INDEFINITE);
								mDistanceSnackbar.show();
							}
							// Each step adds its start point, its decoded polyline points, then
							// its end point, in that order, to one list.
							for (int i = 0; i < steps.size(); i++) {
								DirectionApiResult.Route.Leg.Step step = steps.get(i);
								DirectionApiResult.Route.Leg.Step.Location location = step.getStartLocation();
								routeLatLng.add(new LatLng(location.getLat(), location.getLng()));

								String polyline = step.getPolyline().getPoints();
								ArrayList<LatLng> stepsLatLng = OverviewPolyLineDecoder.decodePolyline(polyline);
								routeLatLng.addAll(stepsLatLng);

								location = step.getEndLocation();
								routeLatLng.add(new LatLng(location.getLat(), location.getLng()));
							}
						}
					}
					// With no points nothing is drawn and mPolyLine stays null, so back is not
					// consumed.
					if (routeLatLng.size() > 0) {
						PolylineOptions polylineOptions = new PolylineOptions()
								.width(12f)
								.color(AndroidUtil.getColor(R.color.map_navigation_line_color));

						for (int i = 0; i < routeLatLng.size(); i++) {
							polylineOptions.add(routeLatLng.get(i));
						}
						mPolyLine = mGoogleMap.addPolyline(polylineOptions);
					}
				});
			}
		}
	}

	/**
	 * Removes the route line and its distance message together.
	 */
	private void clearPolyLine() {
		if (mPolyLine != null) {
			mPolyLine.remove();
			mPolyLine = null;
		}
		if (mDistanceSnackbar != null) {
			mDistanceSnackbar.dismiss();
			mDistanceSnackbar = null;
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed only while a route is drawn; it then leaves navigation mode, otherwise
		// false lets default handling go on.
		if (mPolyLine != null) {
			clearPolyLine();
			mSelectedHotspot = null;
			mNavigationModeLayout.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

    private void removeLocationUpdates() {
        // Both are nulled so the next initializeLocation builds a fresh client and callback.
        if (mFusedLocationClient != null && mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mFusedLocationClient = null;
            mLocationCallback = null;
        }
    }

}
