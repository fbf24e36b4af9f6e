/*
 * EULA dialog whose body is a web view loading the URL from CloudphoneContext's eulaUrl, with PDF
 * controls attached and a progress bar hidden 100 ms after a page finishes; agreeing stores
 * eulaAgreed as true.
 */
package cz.dorvezo.cloudsoftphone.content;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.content.EulaDialogBase;
import cz.dorvezo.softphone.util.PdfControlHandler;
import cz.dorvezo.softphone.widget.WebView;

public class CloudEulaDialog extends EulaDialogBase {
    /**
     * Kept as a field, unlike in CloudEulaFragment, so the view outlives getEulaView.
     */
    private WebView mWebView;

    @Override
    protected View getEulaView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.eula_web, null);

        mWebView = view.findViewById(R.id.eula_web_web);

        PdfControlHandler pdfControlHandler = new PdfControlHandler();
        pdfControlHandler.initializePdfViewControls(view, mWebView);

        final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished runs for each page load, so later navigation only hides the bar
                // again, which has no further effect.
                AndroidUtil.handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 100);
            }
        });

        mWebView.loadUrl(CloudphoneContext.instance().eulaUrl.get());

        return view;
    }

    @Override
    protected int getTitle() {
        return 0;
    }

    @Override
    protected void onAgreed() {
        CloudphoneContext.instance().eulaAgreed.set(true);
    }
}
