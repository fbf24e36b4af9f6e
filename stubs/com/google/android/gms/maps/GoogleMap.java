// Stands in for the Google Maps SDK (play-services-maps), which needs Play services and its renderer.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * The map: keeps the camera, markers and lines, and tells the listeners of camera moves. It draws
 * no tiles or lines, only each marker's title where it is, which a tap hands to the marker
 * listener. A camera move starts, moves and, after its animation time on the main thread, is idle.
 */
public final class GoogleMap {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private CameraPosition mCamera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private boolean mMyLocation;
    private OnCameraIdleListener mIdle;
    private OnCameraMoveListener mMove;
    private OnCameraMoveStartedListener mMoveStarted;
    private OnMarkerClickListener mMarkerClick;

    GoogleMap(View view) {
        mView = view;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** The view's size, or a phone's 360 x 640 dp before it is laid out. */
    public Projection getProjection() {
        float density = mView.getResources().getDisplayMetrics().density;
        boolean laid = mView.getWidth() > 0 && mView.getHeight() > 0;
        return new Projection(mCamera, laid ? mView.getWidth() / density : 360,
                laid ? mView.getHeight() / density : 640);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag; the Maps SDK throws a SecurityException when no location
        // permission is granted, and this stub never checks.
        mMyLocation = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocation;
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update.position, OnCameraMoveStartedListener.REASON_API_ANIMATION, durationMs, callback);
    }

    private void move(CameraPosition position, int reason, int durationMs, CancelableCallback callback) {
        if (mMoveStarted != null) {
            mMoveStarted.onCameraMoveStarted(reason);
        }
        // The camera jumps at once and onCameraMove fires a single time, whereas the SDK moves it
        // over durationMs and calls onCameraMove repeatedly.
        mCamera = position;
        draw();
        if (mMove != null) {
            mMove.onCameraMove();
        }
        mHandler.postDelayed(() -> {
            if (callback != null) {
                callback.onFinish();
            }
            if (mIdle != null) {
                mIdle.onCameraIdle();
            }
        }, durationMs);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        draw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        // The line is kept but never drawn here, unlike the SDK, which renders it.
        Polyline polyline = new Polyline(mPolylines, options);
        mPolylines.add(polyline);
        return polyline;
    }

    /** Removes all markers and lines. */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        draw();
    }

    private void draw() {
        ViewGroup view = (ViewGroup) mView;
        view.removeAllViews();
        VisibleRegion region = getProjection().getVisibleRegion();
        for (Marker marker : mMarkers) {
            TextView label = new TextView(view.getContext());
            label.setText(marker.getTitle());
            label.setTranslationX((float) ((marker.getPosition().longitude - region.farLeft.longitude)
                    / (region.farRight.longitude - region.farLeft.longitude) * view.getWidth()));
            label.setTranslationY((float) ((region.farLeft.latitude - marker.getPosition().latitude)
                    / (region.farLeft.latitude - region.nearLeft.latitude) * view.getHeight()));
            label.setOnClickListener(v -> {
                if (mMarkerClick != null) {
                    // The listener's return value is ignored; in the SDK, false lets the default
                    // run, which centers the camera and opens the info window.
                    mMarkerClick.onMarkerClick(marker);
                }
            });
            view.addView(label);
        }
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mIdle = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mMove = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mMoveStarted = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClick = listener;
    }

    /** Stand-in only: the markers shown. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /** Stand-in only: the lines shown. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    /** Stand-in only: the user drags the map to a new position. */
    public void drag(CameraPosition position) {
        move(position, OnCameraMoveStartedListener.REASON_GESTURE, 0, null);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }
}
