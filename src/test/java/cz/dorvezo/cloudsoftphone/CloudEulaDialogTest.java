/*
 * Checks that the login screen shows the cloud EULA dialog until the EULA is agreed. The web view
 * loads the EULA address, page counts from the JavaScript interface reveal the PDF controls, and a
 * PDF download goes to the bundled PDF.js viewer page. The positive button records agreement, so a
 * second login screen shows no dialog.
 */
package cz.dorvezo.cloudsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.cloudsoftphone.content.CloudEulaDialog;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.softphone.widget.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The EULA before the first login, in the app's web view with its PDF page controls. */
@RunWith(RobolectricTestRunner.class)
public class CloudEulaDialogTest {

    @Test
    public void loginShowsTheEulaUntilAgreed() throws Exception {
        // Only the URL that the shadow records as loaded is checked against this address.
        CloudphoneContext.instance().eulaUrl.set("http://127.0.0.1:1/eula");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("app:open"))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CloudEulaDialog eula = (CloudEulaDialog) login.getSupportFragmentManager().findFragmentByTag("eula");
        AlertDialog dialog = (AlertDialog) eula.getDialog();
        WebView web = dialog.findViewById(R.id.eula_web_web);
        assertEquals("http://127.0.0.1:1/eula", shadowOf(web).getLastLoadedUrl());

        // A PDF of three pages: the viewer page reports its pages, the controls turn them.
        View controls = dialog.findViewById(R.id.controlsContainer);
        assertEquals(View.GONE, controls.getVisibility());
        ((WebView.WebViewJavaScriptInterface) shadowOf(web).getJavascriptInterface("JSInterface")).updatePageCounts(1, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(login.getString(R.string.pdf_page_count, 1, 3), ((TextView) dialog.findViewById(R.id.page_count)).getText().toString());
        dialog.findViewById(R.id.btn_forward).performClick();
        // The forward button drives the viewer page by loading a javascript: URL that calls
        // goNext.
        assertEquals("javascript:goNext()", shadowOf(web).getLastLoadedUrl());
        // A PDF download opens in the viewer page, beside which the build puts the PDF.js library.
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1:1/eula.pdf", "", "", WebView.MIME_PDF, 0);
        // The PDF's address is URL-encoded into the viewer page's query string.
        assertEquals("file:///android_asset/PDF.js/index.html?http%3A%2F%2F127.0.0.1%3A1%2Feula.pdf", shadowOf(web).getLastLoadedUrl());
        // Opening the library asset throws if the build did not package it.
        login.getAssets().open("PDF.js/lib/pdf.min.js").close();
        // Its page reads no local files.
        assertFalse(web.getSettings().getAllowFileAccess());

        assertFalse(CloudphoneContext.instance().eulaAgreed.get());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Agreement is stored in the context setting, which the second login screen reads.
        assertTrue(CloudphoneContext.instance().eulaAgreed.get());
        assertFalse(dialog.isShowing());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("app:open"))).setup().get();
        // No fragment under the tag means the dialog was not shown again.
        assertEquals(null, again.getSupportFragmentManager().findFragmentByTag("eula"));
    }
}
