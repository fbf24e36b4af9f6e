/*
 * Runs a camera preview that decodes barcodes with the zbar scanner and returns the first decoded
 * text to the caller. Each preview frame goes through previewCb, and a new result is sent out as
 * an ordered, package-restricted broadcast. QRValidationResultReceiver listens for QRCODE_RESULT
 * replies, and a positive reply clears mPreviewing. The next frame then stops the preview, sets
 * the result to mText and finishes. mCamera is replaced on camera switch and nulled by
 * releaseCamera, and the autofocus loop and frame callback both check it.
 */
package cz.dorvezo.cloudsoftphone.qrcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QRCodeActivity extends Activity {

    static {
        System.loadLibrary("iconv");
    }

    private final static Log LOG = new Log(QRCodeActivity.class);
    /**
     * A changed result is dropped unless more than this many milliseconds have passed since the
     * last one sent. For example, a code sent at 1000 ms and a different one seen at 2500 ms gives
     * a gap of 1500, so the second is skipped; it is retried on later frames until the gap exceeds
     * 2000.
     */
    public static final long MIN_DELAY_BETWEEN_CODES_IN_MS = 2000L;
    public static final String QRCODE_RESULT = "qrcode";
    public static final String QR_CODES = "qrcodes";

    /**
     * Holds the list form of the last sent symbol set, so the same set is never sent twice in a
     * row, however much time passes.
     */
    private String mLastLoadedQrString = null;
    private long mTimeOfLastReportedCode = 0;
    /**
     * Static, so the chosen camera is kept across instances; the static getCameraInstance also
     * writes it.
     */
    private static int sSelectedCameraId;
    private Context mContext;
    private QRValidationResultReceiver mValidationReceiver = new QRValidationResultReceiver();
    public static final String SCANNED_QR_CODE = AndroidUtil.getApplicationId()+".SCANNED_QR_CODE";

    private Camera mCamera;
    private ImageScanner mScanner;
    private View mTorchView;
    LinearLayout preview;

    /**
     * Volatile because the validation receiver writes it while camera callbacks read it.
     */
    private volatile boolean mPreviewing = true;

    private String mText;

    /**
     * Requests one autofocus cycle; autoFocusCB posts this runnable again after 1000 ms, so
     * focusing repeats until previewing stops or the camera is released. A RuntimeException from
     * autoFocus is swallowed, and then this chain posts no further request.
     */
    private Runnable doAutoFocus = () -> {
        if (mPreviewing && mCamera != null) {
            try {
                mCamera.autoFocus(this.autoFocusCB);
            } catch (RuntimeException e) {

            }
        }
    };

    private void setLightIcon(View view, boolean on){
        view.setBackground(Theme.getDrawable(on?"@ic_flash_on_white_36px":"@ic_flash_off_white_36px"));
    }

    /**
     * Called for each preview frame. The callback re-reads the preview size on every frame because
     * a camera switch can change it.
     */
    Camera.PreviewCallback previewCb = (data, camera) -> {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();

        if(size == null) {
            finish();
            return;
        }

        // "Y800" is zbar's 8-bit greyscale format; the scanner reads the leading width*height
        // luminance bytes of the frame.
        Image barcode = new Image(size.width, size.height, "Y800");
        barcode.setData(data);

        int result = mScanner.scanImage(barcode);

        if (result > 0) {
            SymbolSet syms = mScanner.getResults();
            ArrayList<String> symbolList = new ArrayList<String>();
            for (Symbol sym : syms) {
                symbolList.add(sym.getData());
            }
            // The joined list string is the duplicate key, so two frames with the same symbols in
            // the same order count as one result.
            String qrString = symbolList.toString();
            if (mLastLoadedQrString == null || !mLastLoadedQrString.equals(qrString)) {
                long now = System.currentTimeMillis();
                if (now - mTimeOfLastReportedCode > MIN_DELAY_BETWEEN_CODES_IN_MS) {
                    mTimeOfLastReportedCode = now;
                    mLastLoadedQrString = qrString;
                    // Only the first symbol becomes the returned text, although the broadcast
                    // carries the whole list.
                    mText = symbolList.get(0);
                    Bundle symbolBundle = new Bundle();
                    symbolBundle.putStringArrayList(QR_CODES, symbolList);
                    sendIntent(SCANNED_QR_CODE, symbolBundle, mValidationReceiver);
                }

            }
        }

        // Runs after scanning, so once validation clears mPreviewing the very next frame ends the
        // activity with mText as the result.
        if (!mPreviewing) {
            mCamera.stopPreview();

            Intent intent = new Intent();
            intent.putExtra(QRCODE_RESULT, mText);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Chains autofocus by posting doAutoFocus one second after each focus attempt, whether it
     * succeeded or not.
     */
    Camera.AutoFocusCallback autoFocusCB = (success, camera) -> AndroidUtil.handler.postDelayed(doAutoFocus, 1000);

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the flag is already in place when the base class's onCreate
        // runs.
        getMetaData().putBoolean("cz.dorvezo.app.start", false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrscanner);
        mContext = this;

        // Register a broadcast receiver that receives the validation result of scanned codes
        registerQRReceiver();

        mCamera = getCameraInstance();

        /* Instance barcode scanner */
        if (mCamera == null) {
            // No camera exists
            AndroidUtil.toast(true, R.string.login_scan_camera_missing);
            finish();
        } else {

            QRCodePreview cameraPreview = new QRCodePreview(this, mCamera, previewCb, autoFocusCB, sSelectedCameraId,this);

            mScanner = new ImageScanner();
            // Makes zbar scan every third pixel column and row, trading detection on small codes
            // for less work per frame.
            mScanner.setConfig(0, Config.X_DENSITY, 3);
            mScanner.setConfig(0, Config.Y_DENSITY, 3);

            preview = findViewById(R.id.cameraPreview);
            mTorchView = findViewById(R.id.torch);

            setTorchView();

            View cameraSwitch = findViewById(R.id.camera);
            int numberOfCameras = Camera.getNumberOfCameras();
            // The switch button is shown only when there is more than one camera.
            if (numberOfCameras > 1) {
                cameraSwitch.setBackground(Theme.getDrawable("@ic_camera_alt_white_36px"));
                cameraSwitch.setOnClickListener(v -> {
                    releaseCamera();
                    // switch camera
                    if (sSelectedCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        sSelectedCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    } else {
                        sSelectedCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                    }

                    try {
                        mCamera = getCameraInstance(sSelectedCameraId);
                        QRCodePreview newPreview = new QRCodePreview(this, mCamera, previewCb, autoFocusCB, sSelectedCameraId, this);
                        preview.removeAllViews();
                        preview.addView(newPreview);
                        setTorchView();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                });
            } else {
                cameraSwitch.setVisibility(View.GONE);
            }

            preview.addView(cameraPreview);
        }
    }

    /**
     * Hides the torch button when the camera reports no flash mode. Otherwise the button toggles
     * between torch and auto flash. The icon shows the "on" image while the torch is off, so it
     * shows what a tap will do.
     */
    private void setTorchView() {
        if (mCamera.getParameters().getFlashMode() == null) {
            mTorchView.setVisibility(View.INVISIBLE);
        }
        else {
            mTorchView.setVisibility(View.VISIBLE);
            setLightIcon(mTorchView, true);
            mTorchView.setOnClickListener((v) -> {
                Camera.Parameters p = mCamera.getParameters();
                if (!p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    setLightIcon(v, false);
                }
                else {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    setLightIcon(v, true);
                }
                try {
                    mCamera.setParameters(p);
                } catch (Exception e) {
                    // The camera kept its mode, so the icon shows that mode again.
                    setLightIcon(v, !Camera.Parameters.FLASH_MODE_TORCH.equals(mCamera.getParameters().getFlashMode()));
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mValidationReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    /**
     * The scanner doesn't survive being hidden: onPause has already released the camera, and
     * onStop ends the activity.
     */
    @Override
    public void onStop() {
        super.onStop();
        finish();
    }

    /**
     * Opens and immediately releases a camera only to test for one. As a side effect it can update
     * sSelectedCameraId and the camera's preview size.
     */
    public static boolean isCameraAvailable() {
        Camera cam = getCameraInstance();
        boolean result = (cam != null);
        if (result) {
            cam.release();
        }
        return result;
    }

    /**
     * Opens the given camera id, or camera 0 when only one exists, and returns null when none can
     * be opened. It adjusts the preview size the same way as the no-argument version.
     */
    private Camera getCameraInstance(final int cameraId) {
        Camera c = null;
        try {

            int camNum = Camera.getNumberOfCameras();
            if (camNum > 1) {
                Camera.CameraInfo ci = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, ci);
                c = Camera.open(cameraId);
            } else if (camNum > 0) {
                c = Camera.open(0);
            }
            if (c == null) {
                return null;
            }
        } catch (Exception e) {
            LOG.error("Error opening camera: %s", e);
            return c;
        }

        Camera.Parameters params = c.getParameters();
        Camera.Size currentSize = params.getPreviewSize();

        // The size is changed only if either side lies outside 400..800. For example, 1920x1080
        // triggers it, but 640x480 stays as it is.
        if (currentSize.width < 400 || currentSize.height < 400 || currentSize.width > 800 || currentSize.height > 800) {
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            if (sizes != null && sizes.size() > 0) {
                int target_width = 640;
                int target_height = 480;
                int best_diff = 0;
                Camera.Size best_size = null;
                Iterator<Camera.Size> iterator = sizes.iterator();

                while (iterator.hasNext()) {
                    Camera.Size size = iterator.next();
                    // Distance to 640x480 is the sum of the width and height gaps. For example,
                    // with 1280x720 (880), 800x600 (280) and 640x360 (120), the size 640x360 wins.
                    // On a tie, the earlier size stays because the comparison is strict.
                    int diff = Math.abs(size.width - target_width) + Math.abs(size.height - target_height);
                    if (best_size == null || diff < best_diff) {
                        best_diff = diff;
                        best_size = size;
                    }
                }
                params.setPreviewSize(best_size.width, best_size.height);
                c.setParameters(params);
            }
        }
        return c;
    }


    /**
     * Opens the first back-facing camera and records its index, falling back to camera 0. On an
     * exception it returns c as it stood when the exception was thrown.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {

            int camNum = Camera.getNumberOfCameras();
            for (int i = 0; i < camNum; i++) {
                Camera.CameraInfo ci = new Camera.CameraInfo();
                Camera.getCameraInfo(i, ci);
                if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    c = Camera.open(i);
                    sSelectedCameraId = i;
                    if (c != null)
                        break;
                }
            }
            if (c == null) {
                if (camNum > 0) {
                    c = Camera.open(0);
                }
            }
            if (c == null) {
                return null;
            }
        } catch (Exception e) {
            LOG.error("Error opening camera: %s", e);
            return c;
        }

        Camera.Parameters params = c.getParameters();
        Camera.Size currentSize = params.getPreviewSize();

        if (currentSize.width < 400 || currentSize.height < 400 || currentSize.width > 800 || currentSize.height > 800) {
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            if (sizes != null && sizes.size() > 0) {
                int target_width = 640;
                int target_height = 480;
                int best_diff = 0;
                Camera.Size best_size = null;
                Iterator<Camera.Size> iterator = sizes.iterator();

                while (iterator.hasNext()) {
                    Camera.Size size = iterator.next();
                    int diff = Math.abs(size.width - target_width) + Math.abs(size.height - target_height);
                    if (best_size == null || diff < best_diff) {
                        best_diff = diff;
                        best_size = size;
                    }
                }
                params.setPreviewSize(best_size.width, best_size.height);
                c.setParameters(params);
            }
        }
        return c;
    }

    /**
     * Detaches the frame callback before release so no further frames reach previewCb, and clears
     * mText so a stale result isn't returned.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mText = "";

            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    public void setPreviewing(boolean b) {
        mPreviewing = b;
    }

    // Methods related to validation of scanned QR codes
    private void registerQRReceiver() {
        registerReceiver(mValidationReceiver, new IntentFilter(QRCODE_RESULT));
    }

    /**
     * The symbol bundle is stored under the action name as its extra key. The receiver is the
     * final result receiver of the ordered broadcast, with RESULT_OK as the starting result code.
     */
    private void sendIntent(String intentName, Bundle symbols, BroadcastReceiver receiver) {
        Intent intent = new Intent();
        intent.setAction(intentName);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(intentName, symbols);
        mContext.sendOrderedBroadcast(intent, null, receiver, null, Activity.RESULT_OK, null, null);
    }

    private class QRValidationResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(QRCODE_RESULT)) {
                Bundle b = intent.getExtras();
                boolean isQrVerified = b.getBoolean(action);
                if (isQrVerified) {
                    setPreviewing(false);
                }
            }
        }
    }
}
