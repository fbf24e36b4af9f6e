/*
 * Connects a PDF viewer's page label and its back and forward buttons to the custom WebView.
 * initializePdfViewControls looks up the views, sends button taps to the WebView's page navigation
 * scripts and subscribes to its page-change callback, which then refreshes the label. The controls
 * container starts hidden and is shown once the document reports more than one page.
 * initializePdfViewControls must run before any page change arrives, since pageChanged uses the
 * views it sets.
 */
package cz.dorvezo.softphone.util;

import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.widget.WebView;

public class PdfControlHandler {

    private TextView mPageCountView;
    private ImageView mBackwardView, mForwardView;
    private View mControlsView;

    public void initializePdfViewControls(View rootView, final WebView pdfView) {
        mPageCountView = rootView.findViewById(R.id.page_count);
        mBackwardView = rootView.findViewById(R.id.btn_back);
        mForwardView = rootView.findViewById(R.id.btn_forward);
        mControlsView = rootView.findViewById(R.id.controlsContainer);
        mControlsView.setVisibility(View.GONE); // Hide it until we have more than one page.
        mBackwardView.setOnClickListener(v -> pdfView.moveBack());
        mForwardView.setOnClickListener(v -> pdfView.moveNext());

        WebSettings webSettings = pdfView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSavePassword(false);
        pdfView.setOnPdfPageChangeListener((int pageNumber, int pageCount) -> pageChanged(pageNumber, pageCount));
    }

    private void pageChanged(final int pageNumber, final int pageCount) {
        // The page callback arrives from the JavaScript bridge on a background thread, so the view
        // updates are posted through AndroidUtil.handler.
        AndroidUtil.handler.post(() -> {
            mPageCountView.setText(AndroidUtil.getString(
                    R.string.pdf_page_count, pageNumber, pageCount));
            // Visibility only ever goes from hidden to shown; a later page count of 1 does not
            // hide the controls again.
            if (mControlsView.getVisibility() == View.GONE) {
                if (pageCount > 1) mControlsView.setVisibility(View.VISIBLE);
            }
        });
    }

}
