/*
 * Tests how the start screen routes on launch. With no provisioning it goes to the welcome wizard
 * and then login; when provisioned with the theme downloaded it goes to home. Otherwise it goes
 * through a download prompt, progress, then a retry prompt, an exit or a certificate prompt. The
 * start helper writes the provisioning and the provisioned flag before building the screen, and
 * the helpers read started intents and the latest alert dialog from Robolectric. A local
 * CloudServer serves the download, and tearDown stops it.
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

import cloud.CloudServer;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.wizard.WelcomeWizardActivity;
import cz.dorvezo.util.ExitActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The start screen under the real application, with the cloud stand-in serving the theme. */
@RunWith(RobolectricTestRunner.class)
public class InitialActivityTest {
    private static final Uri DATA = Uri.parse("app:open");
    private CloudServer mServer;
    private InitialActivity mActivity;

    @After
    public void tearDown() {
        // Only tests that pass a cloud id create a server, so mServer may be null.
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** Provisioning for the cloud id, the theme marked downloaded or not, then the screen opened. */
    private void start(String cloudId, boolean downloaded, boolean https) throws Exception {
        // A null cloud id leaves the app unprovisioned. Otherwise the provisioning XML names the
        // id and one account, and provisioned records whether the theme counts as downloaded.
        if (cloudId != null) {
            mServer = new CloudServer(https);
            CloudphoneContext.instance().cloudUrl.set(mServer.getBaseUrl());
            Xml.parse(new java.io.ByteArrayInputStream(("<provisioning id=\"" + cloudId + "\"><account><title>demo</title>"
                    + "<username>demo</username></account></provisioning>").getBytes())).save(CloudphoneApplication.instance().getProvisioningFile());
            CloudphoneContext.instance().provisioned.set(downloaded);
        }
        mActivity = Robolectric.buildActivity(InitialActivity.class, new Intent(Intent.ACTION_VIEW, DATA)).setup().get();
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private String prompt() {
        // String.valueOf turns a null message into the text null instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling after the click runs what the button posted, so the next dialog or screen is in
        // place.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Download is clicked; the screen started once the download has ended, or null. */
    private Intent download() throws Exception {
        click(DialogInterface.BUTTON_POSITIVE);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        Intent[] started = new Intent[1];
        // The wait ends when a screen is started or when a dialog other than the progress one is
        // shown, such as the retry prompt; the one-element array carries the intent out of the
        // lambda.
        CloudTest.await(() -> (started[0] = next()) != null || ShadowAlertDialog.getLatestAlertDialog() != progress);
        return started[0];
    }

    @Test
    public void withoutProvisioningTheWizardRunsFirstThenLoginOpensWithTheData() throws Exception {
        start(null, false, false);
        Intent wizard = next();
        assertEquals(WelcomeWizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertFalse(mActivity.isFinishing());
        // The wizard's success is handed back by hand, which makes the start screen start login
        // and finish.
        shadowOf(mActivity).receiveResult(wizard, android.app.Activity.RESULT_OK, null);
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(DATA, login.getData());
        assertTrue(mActivity.isFinishing());

        // Once the wizard is done, login opens at once.
        CloudphoneContext.instance().wizardDone.set(true);
        // With wizardDone set, the same unprovisioned start skips the wizard.
        start(null, false, false);
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void provisionedAndDownloadedOpensHomeWithTheData() throws Exception {
        start("demo-cloud", true, false);
        Intent home = next();
        assertEquals("cz.dorvezo.softphone.app.HomeActivity", home.getComponent().getClassName());
        assertEquals(DATA, home.getData());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void relaunchAsksAboutAnUntrustedSipServerOnceHomeIsInFront() {
        Xml.parse(new java.io.ByteArrayInputStream(("<provisioning id=\"demo-cloud\"><account id=\"a1\"><title>demo</title>"
                + "<transport>tls</transport><host>sip.example.org</host></account></provisioning>").getBytes()))
                .save(CloudphoneApplication.instance().getProvisioningFile());
        CloudphoneContext.instance().provisioned.set(true);
        // As on a device, the start screen that finishes in onCreate is never resumed; the engine's
        // report comes while no screen is in front.
        assertTrue(Robolectric.buildActivity(InitialActivity.class).create().get().isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        // Home is built from the intent that the finished start screen left behind.
        Robolectric.buildActivity(HomeActivity.class, next()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prompt().contains("sip.example.org"));
        click(DialogInterface.BUTTON_POSITIVE);
        // Accepting the prompt lets the account with the tls transport register.
        assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState("a1"));
    }

    @Test
    public void downloadUnzipsTheThemeReprovisionsAndOpensHome() throws Exception {
        CloudphoneContext.instance().cloudUser.set("demo");
        CloudphoneContext.instance().cloudPassword.set("secret");
        // The saved cloud login is what lets the later reprovisioning log in again.
        start("demo-cloud", false, false);
        assertEquals(mActivity.getString(R.string.download_rationale), prompt());
        click(DialogInterface.BUTTON_POSITIVE);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.downloading), shadowOf(progress).getTitle().toString());
        // Only the presence of the progress dialog's status view is checked, not its text.
        assertTrue(progress.findViewById(R.id.status) != null);

        Intent[] home = new Intent[1];
        CloudTest.await(() -> (home[0] = next()) != null);
        assertEquals("cz.dorvezo.softphone.app.HomeActivity", home[0].getComponent().getClassName());
        // The unzipped theme must leave theme.xml in the application's theme path.
        assertTrue(new File(CloudphoneApplication.instance().getThemePath(), "theme.xml").isFile());
        assertTrue(CloudphoneContext.wasProvisioned());
        // reprovision() logs in again with the saved login and tells the result.
        String success = mActivity.getString(R.string.reprovisioning_success);
        // The toast comes from background work, so the check waits for it rather than reading it
        // once.
        CloudTest.await(() -> success.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void failedDownloadOffersRetryAndCancelExits() throws Exception {
        // With the id nobody, the download starts no screen and leaves the retry prompt; the
        // stopped server below gives the same outcome.
        start("nobody", false, false);
        assertEquals(null, download());
        assertEquals(mActivity.getString(R.string.download_retry), prompt());

        mServer.stop();
        assertEquals(null, download());
        assertEquals(mActivity.getString(R.string.download_retry), prompt());

        // The retry prompt's negative button exits through ExitActivity and finishes the start
        // screen.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ExitActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void refusedCertificateIsAskedAndTrustRetries() throws Exception {
        // With https true the server uses TLS, and the download is answered with a certificate
        // prompt naming the loopback host, which the test awaits.
        start("demo-cloud", false, true);
        click(DialogInterface.BUTTON_POSITIVE);
        CloudTest.await(() -> prompt().contains("127.0.0.1"));
        assertEquals(mActivity.getString(R.string.certificate_invalid_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Trusting the certificate brings back the retry prompt, and the next download then
        // reaches home.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(mActivity.getString(R.string.download_retry), prompt());
        assertEquals("cz.dorvezo.softphone.app.HomeActivity", download().getComponent().getClassName());
    }
}
