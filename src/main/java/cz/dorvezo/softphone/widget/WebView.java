/*
 * A WebView set up with JavaScript, zoom, DOM storage and an optional user agent taken from
 * preferences. It opens PDF downloads in a bundled PDF.js page and hands other downloads to an
 * external app. The page reports its position through a JavaScript bridge named JSInterface, which
 * forwards to the listener from setOnPdfPageChangeListener. moveNext and moveBack call script
 * functions of the loaded page.
 */
package cz.dorvezo.softphone.widget;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Toast;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;

public class WebView extends android.webkit.WebView {

    private OnPdfPageChangeListener mOnPdfPageChangeListener;

    public final static String MIME_PDF = "application/pdf";

    public void setOnPdfPageChangeListener(OnPdfPageChangeListener listener) {
        mOnPdfPageChangeListener = listener;
    }

    public WebView(Context context) {
        // Passes null attributes through the two-argument constructor, so all three constructors
        // end in the same setup.
        this(context, null);
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    public WebView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        // When preferences are not yet initialized, or the stored agent is empty, the default user
        // agent stays.
        if (Instance.preferences != null) {
            String userAgent = Instance.preferences.userAgent.get();
            if (!TextUtils.isEmpty(userAgent)) {
                webSettings.setUserAgentString(userAgent);
            }
        }

        // The PDF viewer page fetches its remote document from the asset origin, so universal
        // access stays; file access is off, so no page reads local files (assets still load).
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setDomStorageEnabled(true);

        setFocusableInTouchMode(true);
        setFocusable(true);
        // Page script reaches updatePageCounts through the name JSInterface.
        addJavascriptInterface(new WebViewJavaScriptInterface(), "JSInterface");

        setDownloadListener((String url, String userAgent, String contentDisposition, String mimetype, long contentLength) -> {
            // The URL is percent-encoded so that it stays whole as the viewer page's query string;
            // a "?" or "&" inside it cannot split that query.
            final String encodedUrl = Uri.encode(url);
            if (MIME_PDF.equals(mimetype)) {
                loadUrl("file:///android_asset/PDF.js/index.html?" + encodedUrl);
            } else {
                // Other downloads go to whatever app handles the URL; if none is installed, a
                // short error toast is shown instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, context.getString(R.string.error_loading_app), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public WebView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public void moveNext() {
        // Both navigation calls run functions of the currently loaded page's script, so they act
        // only while a page defining goNext and goPrevious is shown.
        loadUrl("javascript:goNext()");
    }

    public void moveBack() {
        loadUrl("javascript:goPrevious()");
    }

    /**
     * Notified by the PDF viewer script when the shown page or the page count changes.
     */
    public interface OnPdfPageChangeListener {
        void onPageChanged(int pageNumber, int pageCount);
    }

    public class WebViewJavaScriptInterface {
        /**
         * Page script calls this on a background thread, not the UI thread, so the listener must
         * not touch views directly.
         */
        @JavascriptInterface
        public void updatePageCounts(int currentPage, int numberOfPages) {
            if (mOnPdfPageChangeListener != null) {
                mOnPdfPageChangeListener.onPageChanged(currentPage, numberOfPages);
            }
        }
    }

}
