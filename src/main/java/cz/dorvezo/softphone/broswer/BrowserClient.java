/*
 * Provides the WebView client that routes navigation, load errors, certificate errors and page
 * start/finish for the in-app browser, with subclasses picked by API level through create(). Api16
 * holds all handling, Api19 adds running a bundled script after each page, and Api23 adds the
 * request-based error callback. The static sBrowserVisible flag is shared by every instance and
 * decides whether a loading dialog may appear. An SSL handler and a page listener are injected
 * through setters; an unset SSL handler falls back to the WebViewClient default and an unset
 * listener is skipped.
 */
package cz.dorvezo.softphone.broswer;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.util.Conversions;

import java.io.IOException;
import java.util.List;

/**
 * This class represents Client for WebView component for all Android versions.
 */
public class BrowserClient extends WebViewClient {

    /**
     * Used only when Api19 cannot read its script asset.
     */
    private static final Log LOG = new Log(BrowserClient.class);
    // About blank URL
    public static final String URL_ERROR_LOADING = "about:blank";
    // Local error pathes
    public static final String URL_ERROR_LOCAL = "file:///android_asset/defaults/errorPage.html";
    public static final String URL_ERROR_LOCAL_SSL = "file:///android_asset/defaults/sslErrorPage.html";

    /**
     * Static, so one flag serves every client instance; it starts false, so no loading dialog
     * appears until a caller sets it true.
     */
    private static boolean sBrowserVisible;
    /**
     *
     * @param isVisible :true if users sees the browser window currently, otherwise false
     */
    public static void setBrowserVisible(boolean isVisible) {
        sBrowserVisible = isVisible;
    }

    /**
     * Creates proper BrowserClient implementation based on device API version
     */
    @NonNull
    public static BrowserClient.Api16 create(@NonNull Context context) {
        // Newest first: M or higher gets Api23, KITKAT up to M gets Api19, anything older gets
        // Api16; the declared return type is Api16 so callers can reach the setters on any of
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new BrowserClient.Api23(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new BrowserClient.Api19(context);
        } else {
            return new BrowserClient.Api16(context);
        }
    }

    /**
     * Holds the navigation, error and loading-dialog logic that the newer subclasses inherit.
     */
    public static class Api16 extends BrowserClient {

        protected final
        @NonNull
        Context mContext;
        /**
         * The dialog currently on screen, or null once it has been dismissed.
         */
        protected ProgressDialog mLoading;

        private SSLErrorHandler mSslErrorHandler;
        private OnPageChangeListener mOnPageChangeListener;

        public void setSslErrorHandler(SSLErrorHandler sslErrorHandler) {
            mSslErrorHandler = sslErrorHandler;
        }

        public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
            mOnPageChangeListener = onPageChangeListener;
        }

        public Api16(@NonNull Context context) {
            super();
            mContext = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // While offline, every navigation is replaced by the local error page whatever the
            // URL; the fragment later reloads from that page.
            if (Instance.Network.get() == Network.None) {
                view.stopLoading();
                view.loadUrl(URL_ERROR_LOCAL);
            } else if (url.startsWith("http") || url.startsWith("https")) {
                // Both web schemes stay in this WebView; the "https" test is already covered by
                // "http".
                view.loadUrl(url);
            } else if (url.startsWith("newtab")) {
                openUrl(url.substring(7));
            } else {
                // Any other scheme, such as tel: or mailto:, is handed to an external activity.
                openUrl(url);
            }

            // Returning true stops the WebView from continuing with the original request, so every
            // load goes through the loadUrl calls above.
            return true;
        }

        /**
         * Opens given URL in new Activity by Intent if possible.
         */
        private void openUrl(@NonNull String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Checking first means a URL with no handling app shows a toast instead of failing in
            // startActivity.
            if (isCallableIntent(intent)) {
                mContext.startActivity(intent);
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.error_loading_app), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Returns true if provided intent can be called.
         */
        private boolean isCallableIntent(@NonNull Intent intent) {
            // MATCH_DEFAULT_ONLY limits the result to activities in CATEGORY_DEFAULT, the ones an
            // implicit startActivity can reach; an empty list means false.
            final PackageManager mgr = AndroidUtil.getApplicationContext().getPackageManager();
            List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // A true result means the registered handler has taken over calling proceed or cancel;
            // otherwise the default WebViewClient behaviour cancels the load.
            if (mSslErrorHandler != null && mSslErrorHandler.onSslErrorReceived(handler, error)) {
                return; // handled by the registered handler
            }

            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Stopping and then loading about:blank replaces the partial or platform error page
            // with a blank one before the toast.
            view.stopLoading();
            view.loadUrl(URL_ERROR_LOADING);
            Toast.makeText(mContext, mContext.getString(R.string.error_loading_page), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageStarted();
            }

            // At most one dialog shows at a time; one the user cancelled is replaced by a new one.
            if ((mLoading == null || !mLoading.isShowing()) && sBrowserVisible) {
                // Indeterminate and cancelable; it is only created while the browser is visible to
                // the user.
                mLoading = ProgressDialog.show(mContext, null, mContext.getString(R.string.loading), true, true);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageFinished();
            }

            // Any exception from dismissing is printed and swallowed, so the finish callback
            // always returns normally.
            try {
                if ((mLoading != null) && mLoading.isShowing()) {
                    mLoading.dismiss();
                    // Clearing the field lets the next onPageStarted create a fresh dialog.
                    mLoading = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static class Api19 extends Api16 {

        /**
         * Null when the asset could not be read, in which case nothing is injected.
         */
        private final String mJavascript;

        public Api19(@NonNull Context context) {
            super(context);
            String javascript = null;
            try {
                // The asset is read once, when the client is built, and reused for every page.
                javascript = Conversions.toString(context.getAssets().open("browser.js"));
            } catch (IOException e) {
                LOG.fail("Failed to read browser JavaScript: %s", e);
            }
            mJavascript = javascript;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (mJavascript != null) {
                // Runs after the Api16 handling, so the dialog is already dismissed; the result
                // callback is null, so the script's value is ignored.
                view.evaluateJavascript(mJavascript, null);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static class Api23 extends Api19 {

        public Api23(@NonNull Context context) {
            super(context);
        }

        /**
         * This is the API 23 error callback that takes a request. Super passes main-frame errors
         * on to the Api16 overload, which shows about:blank and a toast.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    }

    // Inner iterface definition
    public interface OnPageChangeListener {
        /**
         * Called at each page start, before the loading dialog is considered.
         */
        void onPageStarted();

        /**
         * Called at each page finish, before the loading dialog is dismissed.
         */
        void onPageFinished();
    }

    // Inner iterface definition
    interface SSLErrorHandler {
        /**
         * Return true only if the implementation will itself call proceed or cancel on the
         * handler; false leaves the default handling in place.
         */
        boolean onSslErrorReceived(SslErrorHandler handler, SslError error);
    }

    // Prevent instantiating of this object
    private BrowserClient() {
    }
}
