/*
 * Drives BrowserFragment inside HomeActivity through its WebViewClient, WebChromeClient and
 * download listener, as reached through Robolectric's WebView shadow. setUp grants storage, sets
 * the tab URL, builds the home screen, switches the pager to the browser tab and idles so that the
 * fragment exists, then takes the fragment and its WebView. Tests call the client callbacks
 * directly and read the results from the shadow's last loaded URL, dialogs, toasts or started
 * activities. tearDown pauses, stops and destroys the screen so no fragment outlives its test.
 */
package cz.dorvezo.softphone.broswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.message.PickersTest;

/** The browser tab of the home screen: its page, back, home, downloads, uploads and link routing. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTabTest {
    /**
     * A loopback address on port 1; the shadow WebView only records the URLs it is given.
     */
    private static final String TAB_URL = "http://127.0.0.1:1/tab";
    private ActivityController<HomeActivity> mHome;
    private BrowserFragment mBrowser;
    private WebView mWebView;

    @Before
    public void setUp() {
        // Storage access is granted for the download and camera tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SoftphoneGuiContext.instance().tabUrl.set(TAB_URL);
        SoftphoneGuiContext.instance().wizardDone.set(true);
        mHome = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = mHome.get();
        // The browser tab is chosen by its Tab ordinal; the idle below lets the pager create its
        // fragment.
        home.<android.support.v4.view.ViewPager>findViewById(R.id.pager).setCurrentItem(Tab.BROWSER.ordinal());
        idle();
        // Scans the support fragments and keeps the last BrowserFragment found; with none, the
        // field access below fails with a NullPointerException.
        for (android.support.v4.app.Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BrowserFragment) {
                mBrowser = (BrowserFragment) fragment;
            }
        }
        mWebView = mBrowser.mWebView;
    }

    @After
    public void tearDown() {
        mHome.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebViewClient client() {
        return shadowOf(mWebView).getWebViewClient();
    }

    @Test
    public void tabLoadsItsUrlAndReloadsOnChangeOrHome() {
        assertTrue(mBrowser.isSelected());
        assertEquals(TAB_URL, shadowOf(mWebView).getLastLoadedUrl());
        // The fragment also records the URL it loaded as its last base URL.
        assertEquals(TAB_URL, BrowserFragment.getLastBaseUrl());

        SoftphoneGuiContext.instance().tabUrl.set(TAB_URL + "2");
        // A new tab URL is loaded when the screen comes back through restart and resume.
        mHome.pause().stop().restart().resume();
        assertEquals(TAB_URL + "2", shadowOf(mWebView).getLastLoadedUrl());

        mWebView.loadUrl("http://127.0.0.1:1/other");
        // The home menu item loads the current tab URL even after the page has moved elsewhere.
        mHome.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_browser_home));
        assertEquals(TAB_URL + "2", shadowOf(mWebView).getLastLoadedUrl());
    }

    @Test
    public void pageLoadShowsProgressAndLoadingDialogWhileTheTabIsShownThenInjectsScript() {
        // The window resizes for the soft keyboard.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, mHome.get().getWindow().getAttributes().softInputMode);
        View progress = mBrowser.getView().findViewById(R.id.progress_view);
        // A page start shows a ProgressDialog and the progress view; the finish hides both and
        // evaluates a script in the page.
        client().onPageStarted(mWebView, TAB_URL, null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        assertEquals(View.VISIBLE, progress.getVisibility());
        client().onPageFinished(mWebView, TAB_URL);
        assertFalse(loading.isShowing());
        assertEquals(View.GONE, progress.getVisibility());
        assertNotNull(shadowOf(mWebView).getLastEvaluatedJavascript());

        // With the history tab in front, another page start opens no new dialog, so the latest
        // dialog is still the old one.
        mHome.get().<android.support.v4.view.ViewPager>findViewById(R.id.pager).setCurrentItem(Tab.HISTORY.ordinal());
        idle();
        client().onPageStarted(mWebView, TAB_URL, null);
        assertEquals(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backGoesThroughWebHistoryFirst() {
        shadowOf(mWebView).setCanGoBack(true);
        // When the WebView can go back, back steps once through web history and the screen stays
        // open.
        mHome.get().onBackPressed();
        assertEquals(1, shadowOf(mWebView).getGoBackInvocations());
        assertFalse(mHome.get().isFinishing());
    }

    @Test
    public void linksStayInsideOthersGoOutOrToast() {
        // An https link is loaded inside the WebView and the callback returns true.
        assertTrue(client().shouldOverrideUrlLoading(mWebView, "https://127.0.0.1:1/page"));
        assertEquals("https://127.0.0.1:1/page", shadowOf(mWebView).getLastLoadedUrl());

        // A foo: link that no app in the test environment handles shows the error_loading_app
        // toast instead.
        client().shouldOverrideUrlLoading(mWebView, "foo:bar");
        assertEquals(mHome.get().getString(R.string.error_loading_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineShowsErrorPageAndNetworkReturnReloads() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network even an http link is replaced by the local error page.
        shadowOf(cm).setActiveNetworkInfo(null);
        client().shouldOverrideUrlLoading(mWebView, "http://127.0.0.1:1/page");
        assertEquals(BrowserClient.URL_ERROR_LOCAL, shadowOf(mWebView).getLastLoadedUrl());

        // Puts the error page into history and finishes it, so the fragment sees that page as
        // current; the network returning then reloads the tab URL, not the link that failed.
        shadowOf(mWebView).pushEntryToHistory(BrowserClient.URL_ERROR_LOCAL);
        client().onPageFinished(mWebView, BrowserClient.URL_ERROR_LOCAL);
        shadowOf(cm).setActiveNetworkInfo(online);
        mBrowser.onNetworkChangeDetected(Network.Wifi);
        assertEquals(TAB_URL, shadowOf(mWebView).getLastLoadedUrl());

        // A long press on the offline page reloads too; on any other page it does not.
        mWebView.loadUrl("about:blank");
        // A long press while the error page is current reloads the tab URL.
        longPress();
        assertEquals(TAB_URL, shadowOf(mWebView).getLastLoadedUrl());
        mWebView.loadUrl("about:blank");
        shadowOf(mWebView).pushEntryToHistory(TAB_URL);
        client().onPageFinished(mWebView, TAB_URL);
        longPress();
        // Once a normal page has finished, a long press leaves the last loaded URL at about:blank.
        assertEquals("about:blank", shadowOf(mWebView).getLastLoadedUrl());
    }

    private void longPress() throws InterruptedException {
        // A down event, a real wait longer than the tap timeout, then an up stamped 500 ms later,
        // so the view takes it as a long press.
        long now = SystemClock.uptimeMillis();
        mWebView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(ViewConfiguration.getTapTimeout() + 50);
        mWebView.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void pageErrorBlanksOnceAndSubresourceErrorsAreIgnored() {
        // An error on a subresource (not the main frame) changes nothing; one on the main frame
        // loads URL_ERROR_LOADING and shows exactly one toast.
        client().onReceivedError(mWebView, request(false), error());
        assertEquals(TAB_URL, shadowOf(mWebView).getLastLoadedUrl());
        client().onReceivedError(mWebView, request(true), error());
        assertEquals(BrowserClient.URL_ERROR_LOADING, shadowOf(mWebView).getLastLoadedUrl());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void sslErrorAsksTrustProceedsAndBackOrANewerErrorCancels() {
        // Two errors in a row: when the second arrives, the first handler is cancelled, and the
        // dialog left showing belongs to the second.
        SslErrorHandler first = sslError();
        SslErrorHandler handler = sslError();
        idle();
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(first)).wasCancelCalled());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Trusting proceeds with that handler and never cancels it.
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasProceedCalled());
        assertFalse(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());

        SslErrorHandler backed = sslError();
        // Dismissing the question with back cancels its handler.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(backed)).wasCancelCalled());
    }

    private SslErrorHandler sslError() {
        // The handler is created through the shadow API, which records its proceed and cancel
        // calls.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // An SSL_UNTRUSTED error for the tab URL with placeholder certificate names.
        client().onReceivedSslError(mWebView, handler, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), TAB_URL));
        return handler;
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // A GET request for a path below the tab URL; only isForMainFrame varies between the
        // calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(TAB_URL + "/x"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            // A host-lookup failure is the error reported in both error calls.
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "failed"; }
        };
    }

    @Test
    public void downloadIsNamedFromItsDispositionOrElseItsUrl() {
        // The name comes from the Content-Disposition filename, giving one DownloadManager request
        // and the toast for "a.pdf".
        shadowOf(mWebView).getDownloadListener().onDownloadStart(TAB_URL + "/get", "ua", "attachment; filename=\"a.pdf\"", "application/pdf", 1);
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(mHome.get().getString(R.string.downloading_file, "a.pdf"), ShadowToast.getTextOfLatestToast());

        // A URL with no path and no disposition name still downloads, under a name from its type.
        shadowOf(mWebView).getDownloadListener().onDownloadStart("http://127.0.0.1:1/", "ua", "", "application/pdf", 1);
        // With no path and an empty disposition, the name comes from the MIME type:
        // "downloadfile.pdf" for application/pdf.
        assertEquals(2, shadowOf(dm).getRequestCount());
        assertEquals(mHome.get().getString(R.string.downloading_file, "downloadfile.pdf"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserOffersFilesWithOrWithoutACameraAndAnswersOnce() {
        // The callback writes the chosen URIs into this holder so the test can read them.
        Uri[][] answer = new Uri[1][];
        WebChromeClient chrome = shadowOf(mWebView).getWebChromeClient();
        // Accepting the request returns true and starts a system chooser.
        assertTrue(chrome.onShowFileChooser(mWebView, uris -> answer[0] = uris, null));
        Intent chooser = shadowOf(mHome.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        Uri picked = Uri.parse("content://media/1");
        // A picked file is answered as the single URI, and the static callback is cleared so no
        // second answer can be sent.
        mBrowser.onActivityResult(BrowserFragment.INPUT_FILE_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answer[0][0]);
        assertNull(BrowserFragment.sFileUriCallback);

        // A camera capture comes back with an empty intent: the photo it wrote is the answer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera());
        // A resolvable camera, a pictures directory and the media provider let the chooser add a
        // capture intent and write the photo.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Robolectric.setupContentProvider(PickersTest.Media.class, "media");
        chrome.onShowFileChooser(mWebView, uris -> answer[0] = uris, null);
        // With a camera available the chooser carries exactly one initial intent, the capture.
        assertEquals(1, shadowOf(mHome.get()).getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        // The empty result intent makes the answer the photo that was written, whose name starts
        // with "JPEG_".
        mBrowser.onActivityResult(BrowserFragment.INPUT_FILE_REQUEST_CODE, Activity.RESULT_OK, new Intent());
        assertTrue(answer[0][0].getLastPathSegment().startsWith("JPEG_"));

        // A window opened by script has no link under the finger: nothing opens.
        assertFalse(chrome.onCreateWindow(mWebView, false, true, null));
        // A script-opened window returns false and starts no activity.
        assertNull(shadowOf(mHome.get()).getNextStartedActivity());
    }

    private static ResolveInfo camera() {
        // A resolve info with only a package and activity name, so that the capture intent has a
        // target.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "camera";
        info.activityInfo.name = "camera.Capture";
        return info;
    }
}
