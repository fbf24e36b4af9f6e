/*
 * Tests login by QR code in Robolectric. The login screen's scan button starts QRCodeActivity for
 * a result, and the test builds that scanner from the started intent. It fires the preview's
 * surface callbacks and takes the camera from the scanner's private mCamera field. Frames are made
 * from a QR code of given text, fed through the camera's preview callback, and the main looper is
 * idled so posted work runs. A login code ends the scan with RESULT_OK only on the second frame
 * shown. That result is then handed back to the login screen, which provisions against the local
 * cloud server.
 */
package cz.dorvezo.cloudsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.LinearLayout;

import cloud.CloudServer;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.cloudsoftphone.qrcode.QRCodeActivity;
import cz.dorvezo.cloudsoftphone.qrcode.QRCodePreview;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/** Login by a scanned QR code: the login screen checks the codes the scanner reads. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeLoginTest {
    private CloudServer mServer;
    private LoginActivity mLogin;
    private QRCodeActivity mScanner;
    private Camera mCamera;

    @Before
    public void setUp() throws Exception {
        // A back-facing camera at index 0 is registered so the scanner has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        CloudphoneContext.instance().eulaAgreed.set(true);
        mServer = new CloudServer(false);
        CloudphoneContext.instance().cloudUrl.set(mServer.getBaseUrl());
        mLogin = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("app:open"))).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Scan is clicked; the scanner it starts shows the camera picture. */
    private ShadowActivity.IntentForResult scan() throws Exception {
        mLogin.findViewById(R.id.login_scan).performClick();
        // The scanner is started for a result; the same intent is used to build it here and later
        // to return its result to the login screen.
        ShadowActivity.IntentForResult started = shadowOf(mLogin).getNextStartedActivityForResult();
        mScanner = Robolectric.buildActivity(QRCodeActivity.class, started.intent).setup().get();
        QRCodePreview preview = (QRCodePreview) ((LinearLayout) mScanner.findViewById(R.id.cameraPreview)).getChildAt(0);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Firing surfaceCreated on every registered callback stands in for the preview surface
        // appearing; mCamera is read only after this.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reads the private field by name, so renaming mCamera in QRCodeActivity breaks this
        // helper.
        java.lang.reflect.Field camera = QRCodeActivity.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        mCamera = (Camera) camera.get(mScanner);
        return started;
    }

    /** A greyscale camera frame showing the text as a QR code. */
    private byte[] frame(String text) throws Exception {
        // The frame must match the camera's preview size, since it is fed to the camera's preview
        // callback.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        // The code is square with the preview height as its side, so it fits the shorter side of a
        // landscape frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // Sized as YUV 4:2:0: width*height luminance bytes followed by half as many chroma bytes,
        // left zero; e.g. 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become 0 and everything else 255, including columns right of the
                // code (x >= code width).
                frame[y * size.width + x] = x < code.getWidth() && code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    private void show(byte[] frame) {
        // Delivers the frame as if the camera produced it; idling the main looper then runs
        // whatever the scanner posted in response.
        shadowOf(mCamera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedLoginCodeLogsIn() throws Exception {
        ShadowActivity.IntentForResult started = scan();
        byte[] frame = frame("demo:secret");
        show(frame);
        // The login screen accepted the code: the next frame ends the scan with it.
        show(frame);
        assertTrue(mScanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mScanner).getResultCode());
        assertEquals("demo:secret", shadowOf(mScanner).getResultIntent().getStringExtra(QRCodeActivity.QRCODE_RESULT));

        // Returns the scanner's result intent to the login screen under the request it was started
        // with, as onActivityResult would.
        shadowOf(mLogin).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(mScanner).getResultIntent());
        // Login with the scanned user and password runs against the server, so the provisioning
        // file is polled for.
        CloudTest.await(() -> CloudphoneApplication.instance().getProvisioningFile().exists());
        assertEquals("demo", CloudphoneContext.instance().cloudUser.get());
    }

    @Test
    public void codeThatIsNoLoginIsRefused() throws Exception {
        scan();
        byte[] frame = frame("not a login");
        show(frame);
        // Even after the second frame the scanner is still running: a code that is no login gives
        // no result.
        show(frame);
        assertFalse(mScanner.isFinishing());
    }
}
