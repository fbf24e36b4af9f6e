/*
 * Decides at startup where the user goes and, on the first provisioned start, downloads and
 * installs the theme. onCreate routes by state: with no provisioning file it runs the welcome
 * wizard once and then login; with a provisioning file not yet recorded as provisioned it offers a
 * download; otherwise it forwards to mProvisionedActivity. A download goes from showDownloadDialog
 * to downloadTheme to ThemeDownloader, which reports back through the progress lambda,
 * onDownloadComplete or onCertificateVerificationFailed. mDialog holds the one dialog on screen,
 * and mCertificateDialogShown keeps download dialogs and progress from replacing the certificate
 * prompt.
 */
package cz.dorvezo.cloudsoftphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.widget.ProgressBar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.util.UnzipUtil;
import cz.dorvezo.softphone.wizard.WelcomeWizardActivity;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ExitActivity;

import java.io.File;

public class InitialActivity extends InitialActivityBase implements ThemeDownloader.CompletionCallback {

    private static final Log LOG = new Log(InitialActivity.class);
    /**
     * Request code that onActivityResult matches to recognise the wizard's result.
     */
    private static final int REQUEST_WIZARD = 1;

    /**
     * The single dialog on screen: the download offer, the progress dialog or the certificate
     * prompt; each new dialog replaces the reference, and it is set to null after dismissal.
     */
    protected Dialog mDialog;

    /**
     * Bar inside the progress dialog, looked up after the dialog is shown and kept from the latest
     * download.
     */
    protected ProgressBar mProgressBar;

    private ThemeDownloader mThemeDownloader;

    /**
     * True from the moment the certificate prompt is created until the user accepts the exception;
     * while set, progress updates, dismissal on completion and new download offers are all skipped
     * so the prompt stays up.
     */
    private boolean mCertificateDialogShown = false;

    @Override
    protected void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);

        // isTerminating is consulted only once preferences exist; a terminating instance just
        // closes this screen without launching anything.
        if (Instance.preferences != null && Instance.State.isTerminating()) {
            finish();
        } else {

            File provisioningFile = getProvisioningFile();
            if (!provisioningFile.exists()) {
                // A fresh install runs the welcome wizard first; its result goes on to login.
                if (!CloudphoneContext.instance().wizardDone.get()) {
                    // After recreation the wizard is already running and its result still comes
                    // back to onActivityResult, so it is started only on a fresh create.
                    if (savedState == null) {
                        startActivityForResult(new Intent(this, WelcomeWizardActivity.class), REQUEST_WIZARD);
                    }
                } else {
                    startLoginActivity();
                    finish();
                }
            } else {
                // The file exists but provisioning has not been recorded, which onDownloadComplete
                // does after a successful theme download, so the user is asked to download.
                if (!CloudphoneContext.wasProvisioned()) {
                    showDownloadDialog(R.string.download_rationale);
                } else {
                    // pass on any URL
                    Uri url = getIntent().getData();
                    if (url != null) {
                        mProvisionedActivity.setData(url);
                    }
                    // setFlags replaces any earlier flags, unlike addFlags in onDownloadComplete.
                    mProvisionedActivity.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    );
                    startActivity(mProvisionedActivity);
                    finish();
                }
            }
        }
    }

    /**
     * Reads the cloud id from the id attribute of the provisioning XML and starts the theme
     * download behind a non-cancelable progress dialog. An unreadable file or a missing id goes
     * straight to onDownloadComplete(false), which offers a retry.
     */
    private void downloadTheme(@NonNull File provisioning) {
        LOG.info("Will try to download new Theme.");
        Xml prov = Xml.load(provisioning);
        if (prov == null) {
            LOG.error("No provisioning");
            onDownloadComplete(false);
        } else {
            String cloudId = prov.getAttribute("id");
            if (cloudId == null) {
                LOG.error("No cloud ID");
                onDownloadComplete(false);
            } else {
                // Reused across retries, so the certificate exception added in
                // onCertificateVerificationFailed is held by the same object that downloads again.
                if (mThemeDownloader == null) {
                    mThemeDownloader = new ThemeDownloader();
                }
                mThemeDownloader.setProgressCallback(progress -> {
                    LOG.debug("Downloading: %d %%", progress);
                    // Progress is applied only while a dialog exists and no certificate prompt is
                    // up; the first value switches the bar to determinate, so a report of 40 sets
                    // it to 40.
                    if (mDialog != null && !mCertificateDialogShown && mProgressBar != null) {
                        if (mProgressBar.isIndeterminate())
                            mProgressBar.setIndeterminate(false);
                        mProgressBar.setProgress(progress);
                    }
                });
                mThemeDownloader.setCompletionCallback(this);
                mThemeDownloader.setCertificateListener(this);

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DownloadDialog);
                builder.setView(getLayoutInflater().inflate(R.layout.theme_download, null));
                builder.setTitle(R.string.downloading);
                builder.setCancelable(false);

                // Cancelling stops the download and returns to the download offer instead of
                // leaving the screen.
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    if (mThemeDownloader != null) {
                        mThemeDownloader.cancel();
                    }
                    showDownloadDialog(R.string.download_rationale);
                });
                mDialog = builder.create();
                mDialog.show();

                // The inflated layout's views can be found only once the dialog is shown, so the
                // bar is looked up after show().
                mProgressBar = mDialog.findViewById(R.id.status);
                mProgressBar.setIndeterminate(true);

                AndroidUtil.handler.post(() -> mThemeDownloader.downloadTheme(cloudId, mInitialScreen.webPortalType));
            }
        }
    }

    /**
     * On success records provisioning, unpacks the downloaded zip into getThemePath, reloads the
     * theme, forces re-provisioning and opens mProvisionedActivity. On failure it offers a retry
     * unless the certificate prompt is up, since that prompt has its own retry path.
     */
    @Override
    public void onDownloadComplete(boolean success) {
        // The certificate prompt is left on screen; only the progress or download dialog is
        // dismissed here.
        if (mDialog != null && !mCertificateDialogShown) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (success) {
            CloudphoneContext.onProvisioned();

            // unzip the archive
            UnzipUtil.unzip(
                    CloudphoneContext.getDownloadedThemeZip(),
                    CloudphoneApplication.instance().getThemePath()
            );
            Theme.instance().reload();

            File lock = getProvisioningFile();
            // Reprovisioning starts only if the timestamp reset succeeds; either way the flow
            // continues to the provisioned screen.
            if (lock.setLastModified(0)) {
                // reset will cause re-provisioning
                // meaning a new "provisioning.xml" is downloaded
                CloudphoneApplication.start();
                CloudphoneApplication.instance().reprovision();
            } else {
                // This should not happen.
                LOG.error("Failed to force reprovisioning");
            }

            mProvisionedActivity.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            startActivity(mProvisionedActivity);
            finish();

        } else if (!mCertificateDialogShown) {
            // The download may have failed for many reasons.
            // For example no internet connection. Provide user with a chance to retry.
            showDownloadDialog(R.string.download_retry);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login follows any wizard result, including a cancelled one, because resultCode is not
        // checked.
        if (requestCode == REQUEST_WIZARD) {
            startLoginActivity();
            finish();
        }
    }

    private void startLoginActivity() {
        Intent login = new Intent(this, LoginActivity.class);
        login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Passes on the launch URI, or null when there is none.
        login.setData(getIntent().getData());
        startActivity(login);
    }

    private void showDownloadDialog(@StringRes int message) {
        // Does nothing while the certificate prompt is up; accepting the certificate clears the
        // flag and calls this again.
        if (!mCertificateDialogShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DownloadDialog);

            builder.setMessage(message);
            // Cancel exits the app through abort; Download dismisses this offer and starts a new
            // download from the provisioning file.
            builder.setNegativeButton(R.string.cancel, ((dialog, which) -> abort()));
            builder.setPositiveButton(R.string.download, (dialog, which) -> {
                dialog.dismiss();
                downloadTheme(getProvisioningFile());
            });
            builder.setCancelable(false);

            mDialog = builder.create();

            mDialog.show();
        }
    }

    private void abort() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        ExitActivity.invoke();
        finish();
    }

    /**
     * Stops the download and replaces the current dialog with a certificate error prompt;
     * rejecting exits through abort, while accepting records a hostname and hash exception on the
     * downloader and returns to the retry offer.
     */
    @Override
    public void onCertificateVerificationFailed(@NonNull Certificate.CertificateExceptionListener listener,
                                                @NonNull String hostname,
                                                @NonNull String hash) {
        if (mThemeDownloader != null) mThemeDownloader.cancel();
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        AlertDialog.Builder builder = createCertificateErrorDialog(
                this,
                hostname,
                hash,
                (dialog, which) -> abort(),
                (dialog, which) -> {
                    if (mThemeDownloader != null) {
                        mThemeDownloader.addCertificateException(hostname, hash);
                    }
                    dialog.dismiss();

                    // Must be cleared before showDownloadDialog, which does nothing while the flag
                    // is set.
                    mCertificateDialogShown = false;
                    showDownloadDialog(R.string.download_retry);
                });

        // The flag is set before the dialog is shown, so that no download dialog
        // is shown while the certificate dialog is in progress.
        mDialog = builder.create();
        mCertificateDialogShown = true;
        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroy();
    }

}
