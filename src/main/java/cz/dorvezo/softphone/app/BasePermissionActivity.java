package cz.dorvezo.softphone.app;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import cz.dorvezo.libsoftphone.permission.Permission;

import java.io.File;

public abstract class BasePermissionActivity extends SoftphoneActivity implements Permission.OnResult {

    /**
     * Main camera request code
     * <p>
     * NOTE: take care of overlapping request codes with {@link #OPTION_CAMERA}
     * and others
     */
    public static final int REQUEST_CAMERA = 1;
    private static final String IMAGE_FILE_NAME_DEFAULT = "camera.jpg";
    private Permission mCameraPermission = Permission.fromStrings(Manifest.permission.CAMERA);
    private Permission mStoragePermission = Permission.fromStrings(Manifest.permission.READ_EXTERNAL_STORAGE);

    /**
     * Image capture to a local device file.
     */
    protected File mImageCaptureFile;

    /**
     * Image capture URI.
     */
    protected Uri mImageUri;

    /**
     * Image photo/avatar used during the image capture.
     */
    protected Bitmap mPhoto;

    private int mRequestCode;

    /**
     * Permissions are requested as a chain. A granted camera permission starts the storage
     * request. Only a granted storage permission reaches onPermissionGranted, which always
     * receives mStoragePermission and the last stored request code. Denied results are ignored.
     */
    @Override
    public void onPermission(@NonNull String permission, @NonNull Permission.Status status) {
        if (status == Permission.Status.Granted) {
            if (permission.equals(Manifest.permission.CAMERA)) {
                mStoragePermission.request(this);
            } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                onPermissionGranted(mStoragePermission, mRequestCode);
            }
        }
    }

    protected abstract void onPermissionGranted(Permission permission, int requestCode);


    /**
     * The request code is stored before requesting because onPermission reads it when the result
     * arrives. A second request made before then overwrites it.
     */
    protected void askCameraPermission(int requestCode) {
        mRequestCode = requestCode;
        mCameraPermission.request(this);
    }

    protected void askStoragePermission(int requestCode) {
        mRequestCode = requestCode;
        mStoragePermission.request(this);

    }

    /**
     * The file name is fixed under the external storage root, so each capture replaces the
     * previous file.
     */
    protected File getImageCaptureFile() {
        return new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME_DEFAULT);
    }

    protected void startCamera() {
        // The camera app gets a content Uri for the capture file, and its result comes back with
        // REQUEST_CAMERA.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, SoftphoneApplication.getContentUri(getImageCaptureFile())), REQUEST_CAMERA);
    }

    /**
     * Set a new activity photo/avatar, recycling the previous one.
     *
     * @param photo new photo
     */
    public void setPhoto(Bitmap photo) {
        // The previous bitmap is recycled, so callers must not keep using a bitmap they passed in
        // earlier.
        if (mPhoto != null) {
            mPhoto.recycle();
            mPhoto = null;
            System.gc();
        }
        mPhoto = photo;
    }

    // stop camera request code overlaps with option values
    public static final int OPTION_CAMERA = 0;
    public static final int OPTION_GALLERY = 1;
    public static final int OPTION_DOCUMENT = 2;

    /**
     * @return the activity class that processes the result of the request
     */
    protected abstract Class<? extends BasePermissionActivity> getOriginatorClass();

}
