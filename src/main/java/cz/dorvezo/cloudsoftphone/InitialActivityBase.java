package cz.dorvezo.cloudsoftphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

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
        mProvisionedActivity = new Intent().setClassName(this, "cz.dorvezo.softphone.app.HomeActivity");
        try (InputStream input = getAssets().open("initialScreen.xml")) {
            Xml xml = Xml.parse(input);
            if (xml == null) {
                throw new RuntimeException("Failed to parse initial screen XML");
            }
            mInitialScreen = new InitialScreen(xml);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The provisioning the cloud gave at login; the same file as
     * CloudphoneApplication.getProvisioningFile().
     */
    @NonNull
    public static File getProvisioningFile() {
        return new File(AndroidUtil.getApplicationContext().getDir("data", Context.MODE_PRIVATE), "provisioning.xml");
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
