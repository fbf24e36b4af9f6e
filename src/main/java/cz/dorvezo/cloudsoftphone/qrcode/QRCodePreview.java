package cz.dorvezo.cloudsoftphone.qrcode;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cz.dorvezo.ali.Log;

import java.io.IOException;

/**
 * The camera picture of the QR scanner. Once its surface exists it shows the camera's preview,
 * hands each frame to the preview callback and starts autofocus. The scanner runs in portrait.
 */
public class QRCodePreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final Log LOG = new Log(QRCodePreview.class);

    private final Camera mCamera;
    private final Camera.PreviewCallback mPreviewCallback;
    private final Camera.AutoFocusCallback mAutoFocusCallback;
    private final int mCameraId;

    public QRCodePreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
            Camera.AutoFocusCallback autoFocusCb, int cameraId, QRCodeActivity activity) {
        super(context);
        mCamera = camera;
        mPreviewCallback = previewCb;
        mAutoFocusCallback = autoFocusCb;
        mCameraId = cameraId;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            LOG.error("Cannot show camera preview: %s", e);
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - info.orientation) % 360 : info.orientation);
        mCamera.setPreviewCallback(mPreviewCallback);
        mCamera.startPreview();
        mCamera.autoFocus(mAutoFocusCallback);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity releases the camera.
    }
}
