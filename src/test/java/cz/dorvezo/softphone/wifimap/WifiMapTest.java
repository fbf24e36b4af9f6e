/*
 * Robolectric tests of the home screen's Wi-Fi map tab: setUp records a last known GPS fix, and
 * open() builds HomeActivity, switches its pager to the map tab, finds the WifiMapFragment and
 * captures the GoogleMap through getMapAsync. Every test calls open, and tearDown depends on that.
 * The tests read markers and polylines from the captured map, drive it with drag and location
 * simulation, and advance the main looper with idle() after each step. The route test points the
 * directions URL at a local DirectionsServer, and tearDown restores the URL because it is static
 * and would otherwise carry over to later tests.
 */
package cz.dorvezo.softphone.wifimap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.widget.SimpleBottomSheetBehavior;
import directions.DirectionsServer;

/** The Wi-Fi map tab of the home screen, on the map, location and hotspot engine stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WifiMapTest {
    /**
     * The Old Town Cafe hotspot's Facebook page, expected as the data of the started activity when
     * no Facebook app is installed.
     */
    private static final String PAGE = "https://www.facebook.com/oldtowncafe";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<HomeActivity> mHome;
    private WifiMapFragment mTab;
    private GoogleMap mMap;
    /**
     * Set only by the route test, so tearDown stops a server only when one was started.
     */
    private DirectionsServer mServer;

    @Before
    public void setUp() {
        SoftphoneGuiContext.instance().wizardDone.set(true);
        // The fix at latitude 50.0874, longitude 14.4206 that the camera is expected to center on
        // once the map follows the location.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.0874);
        here.setLongitude(14.4206);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @After
    public void tearDown() {
        // mHome is set by open(), which every test calls; otherwise this would throw.
        mHome.pause().stop().destroy();
        if (mServer != null) {
            mServer.stop();
        }
        DirectionApiService.directionsUrl = "https://maps.googleapis.com/maps/api/directions/json";
    }

    /** The home screen on the map tab, the map ready and the first fix followed. */
    private void open(boolean granted) {
        // Permissions are granted before the activity is built, so the tab finds them already
        // granted when it starts.
        if (granted) {
            shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        mHome = Robolectric.buildActivity(HomeActivity.class).setup();
        ((android.support.v4.view.ViewPager) mHome.get().findViewById(R.id.pager)).setCurrentItem(Tab.WIFI_MAP.ordinal());
        // Lets the pager create the map tab's fragment before the fragment list is searched.
        idle();
        // If no WifiMapFragment is found, mTab stays null and the next statement throws.
        for (Fragment fragment : mHome.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WifiMapFragment) {
                mTab = (WifiMapFragment) fragment;
            }
        }
        ((SupportMapFragment) mTab.getChildFragmentManager().findFragmentById(R.id.location_map)).getMapAsync(map -> mMap = map);
        // Runs the getMapAsync callback and the tab's first handling of the fix.
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by two seconds, running posted tasks and delayed ones
        // that come due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * A view with matching text that is not shown, such as one in a hidden snackbar, does not
     * count.
     */
    private boolean shows(String text) {
        ArrayList<View> views = new ArrayList<>();
        mHome.get().getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (view.isShown()) {
                return true;
            }
        }
        return false;
    }

    /** Taps the marker with the title on the map. */
    private void tap(String title) {
        ArrayList<View> views = new ArrayList<>();
        // The markers are looked up as views under the map by their title; the first match is
        // clicked, and none found throws IndexOutOfBoundsException.
        mTab.getView().findViewById(R.id.location_map).findViewsWithText(views, title, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    private Marker marker(String name) {
        for (Marker marker : mMap.getMarkers()) {
            // Each marker's tag is its Hotspot, so markers are matched by hotspot name, not title.
            if (((Hotspot) marker.getTag()).name.equals(name)) {
                return marker;
            }
        }
        throw new AssertionError(name);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Marker marker : mMap.getMarkers()) {
            names.add(((Hotspot) marker.getTag()).name);
        }
        return names;
    }

    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times, sleeping 10 ms of real time and idling the looper each time,
        // about five seconds in all, for work done on other threads.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Re-checked so a timeout fails here rather than in a later assertion.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void refusedLocationShowsTheSnackbarWhoseGrantStartsTheMap() {
        open(false);
        // The system's prompt pauses the home screen; after Deny only the snackbar asks again.
        int asked = shadowOf(mHome.get()).getLastRequestedPermission().requestCode;
        // A pause and resume stands in for the system's permission prompt coming and going.
        mHome.pause().resume();
        idle();
        assertTrue(shows(mApp.getString(R.string.wifimap_permission_message)));
        assertFalse(mMap.isMyLocationEnabled());
        assertEquals(asked, shadowOf(mHome.get()).getLastRequestedPermission().requestCode);

        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ArrayList<View> grant = new ArrayList<>();
        mHome.get().getWindow().getDecorView().findViewsWithText(grant, mApp.getString(R.string.wifimap_permission_grant), View.FIND_VIEWS_WITH_TEXT);
        // The snackbar's grant button; with the permission now granted, the map enables its
        // location layer, follows the fix and loads the five nearby hotspots.
        grant.get(0).performClick();
        idle();
        assertTrue(mMap.isMyLocationEnabled());
        assertFalse(shows(mApp.getString(R.string.wifimap_permission_message)));
        assertEquals(50.0874, mMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(5, mMap.getMarkers().size());
    }

    @Test
    public void hotspotsAroundTheLocationOpenTheirDetailsAndFacebookPage() {
        open(true);
        CameraPosition camera = mMap.getCameraPosition();
        assertEquals(14.4206, camera.target.longitude, 1e-9);
        // A delta of 0 requires the camera zoom to equal CAMERA_ZOOM exactly.
        assertEquals(WifiMapFragment.CAMERA_ZOOM, camera.zoom, 0);
        // The data file's hotspots in view, not the far one.
        assertEquals(List.of("Old Town Cafe", "Hotel Tyn", "Market Store", "Bistro Celetna", "Riverside Place"), names());
        // A marker title is the hotspot name followed by its SSID in parentheses.
        assertEquals("Old Town Cafe (OldTownFree)", marker("Old Town Cafe").getTitle());
        // Open and unknown protection share the open icon, a password the locked one.
        assertSame(marker("Old Town Cafe").getOptions().getIcon(), marker("Market Store").getOptions().getIcon());
        assertNotSame(marker("Old Town Cafe").getOptions().getIcon(), marker("Hotel Tyn").getOptions().getIcon());

        tap("Old Town Cafe (OldTownFree)");
        idle();
        View sheet = mTab.getView().findViewById(R.id.map_bottom_sheet);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, SimpleBottomSheetBehavior.from(sheet).getState());
        assertEquals("Old Town Cafe", ((TextView) sheet.findViewById(R.id.wifi_name)).getText().toString());
        assertEquals("SSID: OldTownFree", ((TextView) sheet.findViewById(R.id.wifi_ssid)).getText().toString());
        assertEquals("Public", ((TextView) sheet.findViewById(R.id.wifi_info)).getText().toString());
        assertEquals("Café", ((TextView) sheet.findViewById(R.id.venue_type)).getText().toString());

        // No Facebook app: the page opens in the browser.
        resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)), "browser");
        sheet.findViewById(R.id.show_facebook).performClick();
        assertEquals(PAGE, shadowOf(mApp).getNextStartedActivity().getDataString());

        // With the Facebook app installed it opens the page itself.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(mApp.getPackageManager()).installPackage(facebook);
        resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/oldtowncafe")), "com.facebook.katana");
        sheet.findViewById(R.id.show_facebook).performClick();
        assertEquals("fb://page/oldtowncafe", shadowOf(mApp).getNextStartedActivity().getDataString());
    }

    @Test
    public void locationUpdatesRunOnlyWhileTheMapIsShown() {
        open(true);
        ShadowLocationManager location = shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
        // One listener after open; the location button must not register a second one.
        assertEquals(1, location.getLocationUpdateListeners().size());
        mTab.getView().findViewById(R.id.gps_fab).performClick();
        idle();
        assertEquals(1, location.getLocationUpdateListeners().size());

        ViewPager pager = mHome.get().findViewById(R.id.pager);
        // Leaving the tab removes the listener, coming back restores it, and stopping the activity
        // removes it again.
        pager.setCurrentItem(Tab.HISTORY.ordinal());
        idle();
        assertEquals(0, location.getLocationUpdateListeners().size());
        pager.setCurrentItem(Tab.WIFI_MAP.ordinal());
        idle();
        assertEquals(1, location.getLocationUpdateListeners().size());
        mHome.pause().stop();
        assertEquals(0, location.getLocationUpdateListeners().size());
    }

    /**
     * Registers a ResolveInfo for exactly this intent, so the package manager reports the given
     * package as able to handle it; the activity name is arbitrary.
     */
    private void resolve(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void aDragStopsFollowingAndLoadsTheNewRegionOnlyWhenZoomedIn() {
        open(true);
        // A drag to another city at zoom 15 loads only the hotspots of that region, here one.
        mMap.drag(new CameraPosition(new LatLng(49.1951, 16.6083), 15f));
        idle();
        assertEquals(List.of("Brno Square Cafe"), names());
        // The download's progress went with its result.
        assertFalse(shows(mApp.getString(R.string.downloading_map_data, "")));

        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(50.1);
        moved.setLongitude(14.5);
        // The new fix is ten seconds newer, so it is the latest; the tab stores it, but the camera
        // stays at the dragged 49.1951, showing that the drag stopped following.
        moved.setTime(System.currentTimeMillis() + 10000);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        idle();
        assertEquals(moved, mTab.mLocation);
        assertEquals(49.1951, mMap.getCameraPosition().target.latitude, 1e-9);

        // At zoom 12 the markers are cleared and the zoom hint is shown in place of loading.
        mMap.drag(new CameraPosition(new LatLng(50.0874, 14.4206), 12f));
        idle();
        assertTrue(mMap.getMarkers().isEmpty());
        assertTrue(shows(mApp.getString(R.string.wifimap_zoom)));
    }

    @Test
    public void routeToAHotspotIsDrawnWithItsDistanceAndAFailedOneClearsIt() throws Exception {
        mServer = new DirectionsServer(0);
        // Directions requests go to the local server for the rest of the test.
        DirectionApiService.directionsUrl = mServer.getUrl();
        open(true);
        tap("Hotel Tyn (TynGuest)");
        mTab.getView().findViewById(R.id.show_map).performClick();
        await(() -> !mMap.getPolylines().isEmpty());
        List<LatLng> route = mMap.getPolylines().get(0).getPoints();
        // The route starts at the device fix, 50.0874, and ends at longitude 14.4230; the snackbar
        // shows the distance as "238 m".
        assertEquals(50.0874, route.get(0).latitude, 1e-5);
        assertEquals(14.4230, route.get(route.size() - 1).longitude, 1e-5);
        assertTrue(mTab.mDistanceSnackbar.isShown());
        assertTrue(shows("238 m"));

        // Back first takes the route away.
        mHome.get().onBackPressed();
        assertTrue(mMap.getPolylines().isEmpty());
        assertFalse(mHome.get().isFinishing());

        // A service that can't be reached draws nothing and the tab goes on.
        tap("Hotel Tyn (TynGuest)");
        mTab.getView().findViewById(R.id.show_map).performClick();
        await(() -> !mMap.getPolylines().isEmpty());
        // The first route is drawn while the server is up; after it stops, picking driving asks
        // again, and the failed request removes the route and the distance snackbar.
        mServer.stop();
        mServer = null;
        mTab.getView().findViewById(R.id.radio_driving).performClick();
        await(() -> mMap.getPolylines().isEmpty());
        assertEquals(null, mTab.mDistanceSnackbar);

        // A route that comes after the tab's view has gone draws nothing.
        mServer = new DirectionsServer(0);
        DirectionApiService.directionsUrl = mServer.getUrl();
        tap("Hotel Tyn (TynGuest)");
        mTab.getView().findViewById(R.id.show_map).performClick();
        ((android.support.v4.view.ViewPager) mHome.get().findViewById(R.id.pager)).setCurrentItem(Tab.HISTORY.ordinal());
        CountDownLatch answered = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the latch counts down only after
        // the tasks queued before it have finished; idle() then delivers whatever they posted.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        idle();
        assertEquals(null, mTab.getView());
        assertTrue(mMap.getPolylines().isEmpty());
    }
}
