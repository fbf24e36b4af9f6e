/*
 * Shows a browser tab whose WebView loads the base URL from Utils.getTabUrl, wired to a
 * BrowserClient for navigation, certificate prompts and page start/finish, and to a chrome client
 * for file uploads and new windows. Page start hides the WebView behind a progress view, and page
 * finish shows it again and records whether the offline page is on screen; from that page a long
 * touch or a network change reloads the base URL. The base URL last loaded is kept in shared
 * preferences, so onResume reloads only when the tab URL has changed. File uploads share the
 * static sFileUriCallback: a chooser sets it and onActivityResult answers it once and then clears
 * it. Downloads go to DownloadManager only after storage permission is granted.
 */
package cz.dorvezo.softphone.broswer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Registers itself with the browser client as the SSL handler and the page listener in
 * onCreateView.
 */
public class BrowserFragment extends HomeFragment implements Listeners.OnNetworkChangeDetected, BrowserClient.SSLErrorHandler, BrowserClient.OnPageChangeListener {

    /**
     * Preference file and key under which the base URL last requested is stored.
     */
    protected static final String PREFERENCES_NAME = "BrowserActivity";
    protected static final String LAST_BASE_URL = "LAST_BASE_URL";
    /**
     * One request code serves both the Lollipop and the older chooser paths, and onActivityResult
     * matches on it.
     */
    public final static int INPUT_FILE_REQUEST_CODE = 1;
    public static final int REQUEST_SELECT_FILE = 100;
    protected WebView mWebView;
    private BrowserClient.Api16 mBrowserClient;
    /**
     * Time in milliseconds of the last ACTION_DOWN, compared on ACTION_UP to tell a long touch
     * from a tap.
     */
    private long mTimeTouched = 0;
    private View mProgressView;

    /**
     * True while the local offline page is shown; set in onPageFinished and read by the touch
     * listener.
     */
    boolean mNoInternetConnection = false;
    /**
     * The certificate dialog currently open, kept so a newer error can cancel it first.
     */
    private AlertDialog mDialog;

    /**
     * File URI made for the camera's output, used as the upload result when the camera returns no
     * data.
     */
    private Uri mCameraPhotoPath;
    /**
     * Static, so it is shared across instances; holds the one pending upload callback until
     * onActivityResult answers it.
     */
    public static ValueCallback<Uri> sFileUriCallback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browser_layout, container, false);
        mWebView = view.findViewById(R.id.webView);
        mProgressView = view.findViewById(R.id.progress_view);

        // Listeners are set before the client is attached, so the first page's callbacks already
        // reach this fragment.
        mBrowserClient = BrowserClient.create(getContext());
        mBrowserClient.setSslErrorHandler(this);
        mBrowserClient.setOnPageChangeListener(this);
        mWebView.setWebViewClient(mBrowserClient);
        // With multiple windows enabled, target-blank links and window.open reach onCreateWindow
        // instead of loading in place.
        mWebView.getSettings().setSupportMultipleWindows(true);
        // The Lollipop client adds onShowFileChooser; older versions use openFileChooser from
        // ChromeClient16.
        mWebView.setWebChromeClient(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new ChromeClient21() : new ChromeClient16());
        loadBaseURL();

        mWebView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTimeTouched = System.currentTimeMillis();
                    break;

                case MotionEvent.ACTION_UP:
                    // A touch held at least the tap timeout counts as long; e.g. with a 100 ms
                    // timeout, a 150 ms press reloads while a 50 ms tap does not, and it only
                    // reloads while the offline page is shown.
                    if (System.currentTimeMillis() - mTimeTouched >= ViewConfiguration.getTapTimeout()) {
                        if (mNoInternetConnection)
                            loadBaseURL();
                    }
                    break;
            }
            // Returning false lets the WebView still handle every touch itself.
            return false;
        });

        // The download listener is only installed after a grant; if permission is denied the
        // WebView gets no download listener.
        Permission writeExternalStorage = Permission.fromStrings(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeExternalStorage.request((permission, status) -> {
            if (status == Permission.Status.Granted) {
                mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                    String filename = "";
                    // For a header such as attachment; filename="report.pdf", the part
                    // filename="report.pdf" is split at "=", its second piece has its quotes
                    // removed, and the result is report.pdf.
                    for (String content : contentDisposition.split(";")) {
                        if (content.trim().startsWith("filename=")) {
                            filename = toFileName(content.trim().split("=")[1].replace("\"", ""));
                            break;
                        }
                    }

                    if (TextUtils.isEmpty(filename)) {
                        Uri uri = Uri.parse(url);
                        filename = toFileName(uri.getLastPathSegment());
                    }
                    // A URL with no name in its path gets one from its type, e.g. "downloadfile.bin".
                    if (TextUtils.isEmpty(filename)) {
                        filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    }

                    // The file is saved under the chosen name in the public Downloads directory,
                    // and the notification stays after completion.
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getContext(), getString(R.string.downloading_file, filename), Toast.LENGTH_LONG).show();
                });
            }
        });

        return view;
    }

    /**
     * Keeps only the last path component, e.g. "../x/y.txt" becomes "y.txt"; "." and ".." become
     * empty so the caller's next fallback runs, and null passes through, which TextUtils.isEmpty
     * also treats as empty.
     */
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        return ".".equals(base) || "..".equals(base) ? "" : base;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ChromeClient21 extends ChromeClient16 {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Any earlier pending request is answered with null before a new one replaces it.
            if (sFileUriCallback != null) {
                sFileUriCallback.onReceiveValue(null);
                sFileUriCallback = null;
            }

            // Adapts the array callback to the single-Uri static callback so onActivityResult
            // serves both clients: null stays null and one Uri becomes a one-element array.
            sFileUriCallback = uri -> filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = null;
            // The camera is offered only when some activity can handle the capture intent.
            if (takePictureIntent.resolveActivity(BrowserFragment.this.getContext().getPackageManager()) != null) {

                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    Toast.makeText(BrowserFragment.this.getContext(), "Exception creating file", Toast.LENGTH_SHORT).show();
                }
            }

                // Without an output file the camera intent is dropped, leaving only the content
                // picker in the chooser.
                if (photoFile != null) {
                    mCameraPhotoPath = Uri.fromFile(photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoPath);
                } else {
                    takePictureIntent = null;
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Browser");
                // The camera intent, if any, appears as an extra option beside the image picker.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

            // True tells the WebView the result will come later through the callback.
            return true;
        }

        private File createImageFile() throws IOException {
            // The second-resolution timestamp plus the random part that createTempFile adds keeps
            // each photo file name distinct.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            return File.createTempFile(imageFileName, ".jpg", storageDir);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes, or a result with no pending callback, go to the superclass.
        if (requestCode == INPUT_FILE_REQUEST_CODE && sFileUriCallback != null) {
            Uri result = null;

            // A cancelled or failed result leaves result null, so the page gets an empty
            // selection.
            if (resultCode == Activity.RESULT_OK) {
                // A camera capture with EXTRA_OUTPUT returns no data, or no intent at all, so the
                // photo path prepared earlier is used.
                if (intent == null || intent.getDataString() == null) {
                    if (mCameraPhotoPath != null) {
                        result = mCameraPhotoPath;
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        result = Uri.parse(dataString);
                    }
                }
            }
            // The callback is answered once and cleared, so a later result cannot reach it again.
            sFileUriCallback.onReceiveValue(result);
            sFileUriCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private class ChromeClient16 extends WebChromeClient {

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            sFileUriCallback = uploadFile;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(acceptType == null ? "image/*" : acceptType);
            startActivityForResult(Intent.createChooser(intent, "File Browser"), INPUT_FILE_REQUEST_CODE);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            // The target URL comes from hit-testing the touched element; a window opened without a
            // link yields null and the request is refused.
            WebView.HitTestResult result = view.getHitTestResult();
            String data = result.getExtra();
            if (data == null) return false;
            Context context = view.getContext();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
            context.startActivity(browserIntent);
            // Returning false means no new WebView is created; a link is shown by an external
            // activity instead.
            return false;
        }
    }

    protected static String getLastBaseUrl() {
        // Null when no base URL has been stored yet.
        return AndroidUtil.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(LAST_BASE_URL, null);
    }

    protected static void setLastBaseUrl(String lastBaseUrl) {
        // apply writes in the background, so the value is readable at once in memory but saved
        // later.
        AndroidUtil.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(LAST_BASE_URL, lastBaseUrl).apply();
    }

    protected void loadBaseURL() {
        // The URL is stored even when empty, so onResume compares against what was last requested.
        String baseURL = Utils.getTabUrl();
        setLastBaseUrl(baseURL);
        if (!TextUtils.isEmpty(baseURL)) {
            mWebView.loadUrl(baseURL);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first walks the WebView history; only at its start does the fragment's default back
        // handling run.
        final boolean mayGoBack = mWebView.canGoBack();
        if (mayGoBack) {
            mWebView.goBack();
            return true;
        }
        return super.onBackPressed();
    }

    protected void onMenuHome() {
        loadBaseURL();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_browser_home) {
            onMenuHome();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onNetworkChangeDetected(@NonNull Network network) {
        if (mWebView != null) {
            // Reloads only when the offline page is showing, so a network change never interrupts
            // a normal page.
            if (BrowserClient.URL_ERROR_LOCAL.equals(mWebView.getUrl())) {
                loadBaseURL();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // TextUtils.equals treats two nulls as equal; a reload happens only when the configured
        // tab URL differs from the one last requested.
        if (!TextUtils.equals(Utils.getTabUrl(), getLastBaseUrl())) {
            loadBaseURL();
        }
    }

    @Override
    public boolean onSslErrorReceived(@NonNull SslErrorHandler handler, @NonNull SslError error) {
        // When detached or not the selected tab, returning false hands the error back to the
        // client's default handling, which cancels the load.
        if (!isAdded() || !isSelected()) {
            return false;
        }

        // Prepare dialog builder. An earlier dialog still open is cancelled, and so its load.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Abort or back cancels the load and Trust proceeds with it. The choice is made separately
        // for each error shown.
        builder.setOnCancelListener(dialog -> handler.cancel());
        builder.setNegativeButton(R.string.certificate_invalid_abort, (dialog, which) -> {
            dialog.dismiss();
            handler.cancel();
        });
        builder.setPositiveButton(R.string.certificate_invalid_trust, (dialog, which) -> {
            dialog.dismiss();
            handler.proceed();
        });
        builder.setTitle(R.string.certificate_invalid_title);
        // The message includes the URL whose certificate failed.
        builder.setMessage(AndroidUtil.getString(R.string.certificate_invalid, error.getUrl()));

        // Fire dialog
        mDialog = builder.create();
        mDialog.show();

        // True tells the browser client that this dialog now owns the handler's decision.
        return true;
    }

    @Override
    protected int getSoftInputMode() {
        // Resizing keeps web form fields above the soft keyboard.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    protected void onSelected() {
        super.onSelected();
        // Selecting and deselecting the tab switches the shared flag that allows the loading
        // dialog.
        BrowserClient.setBrowserVisible(true);
    }

    @Override
    protected void onDeselected() {
        super.onDeselected();
        BrowserClient.setBrowserVisible(false);
    }

    @Override
    public void onPageStarted() {
        // The WebView stays hidden behind the progress view until the page finishes.
        updateViewVisibility(false);
    }

    @Override
    public void onPageFinished() {
        // A long press reloads while the offline page is shown; any other page clears that.
        mNoInternetConnection = BrowserClient.URL_ERROR_LOCAL.equals(mWebView.getUrl());
        updateViewVisibility(true);
    }

    private void updateViewVisibility(boolean isFinished) {
        // Exactly one of the WebView and the progress view is visible at any time.
        mWebView.setVisibility(isFinished ? View.VISIBLE : View.GONE);
        mProgressView.setVisibility(isFinished ? View.GONE : View.VISIBLE);
    }
}
