package cz.dorvezo.cloudsoftphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;

import java.io.File;

/**
 * Base of the start screen: where provisioning is kept, the app build's initial screen settings,
 * the screen a provisioned app opens, and the dialog for a refused server certificate.
 */
public abstract class InitialActivityBase extends Activity implements Certificate.CertificateVerificationListener {

    /** The main screen of a provisioned app. */
    protected Intent mProvisionedActivity;

    protected InitialScreen mInitialScreen;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProvisionedActivity = new Intent(this, CloudphoneApplication.instance().getMainActivityClass());
        mInitialScreen = CloudphoneApplication.instance().getInitialScreen();
    }

    /**
     * The provisioning the cloud gave at login.
     */
    @NonNull
    public File getProvisioningFile() {
        return CloudphoneApplication.instance().getProvisioningFile();
    }

    /**
     * Asks whether to trust the server's certificate after all.
     */
    @NonNull
    public static AlertDialog.Builder createCertificateErrorDialog(@NonNull Context ctx,
                                                                   @NonNull String hostname,
                                                                   @NonNull String hash,
                                                                   @NonNull DialogInterface.OnClickListener onAbort,
                                                                   @NonNull DialogInterface.OnClickListener onTrust) {
        return new AlertDialog.Builder(ctx, R.style.DownloadDialog)
                .setTitle(R.string.certificate_invalid_title)
                .setMessage(ctx.getString(R.string.certificate_invalid, hostname) + "\n\n" + hash)
                .setNegativeButton(R.string.certificate_invalid_abort, onAbort)
                .setPositiveButton(R.string.certificate_invalid_trust, onTrust)
                .setCancelable(false);
    }
}
