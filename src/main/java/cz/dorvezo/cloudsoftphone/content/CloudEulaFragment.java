/*
 * Wizard step showing the EULA the same way as CloudEulaDialog: the page comes from
 * CloudphoneContext's eulaUrl, PDF controls are attached and the progress bar hides 100 ms after a
 * page finishes. This class itself stores nothing on agreement.
 */
package cz.dorvezo.cloudsoftphone.content;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.softphone.util.PdfControlHandler;
import cz.dorvezo.softphone.widget.WebView;
import cz.dorvezo.softphone.wizard.EulaFragmentBase;

public class CloudEulaFragment extends EulaFragmentBase {

    @Override
    protected View getEulaView() {
        // Inflate from the Activity which created this view.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.eula_web, null);

        WebView webView = view.findViewById(R.id.eula_web_web);

        PdfControlHandler pdfControlHandler = new PdfControlHandler();
        pdfControlHandler.initializePdfViewControls(view, webView);

        final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                AndroidUtil.handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 100);

            }
        });

        // The URL is read each time the view is built, so a changed eulaUrl applies on the next
        // creation.
        webView.loadUrl(CloudphoneContext.instance().eulaUrl.get());
        return view;
    }
}
