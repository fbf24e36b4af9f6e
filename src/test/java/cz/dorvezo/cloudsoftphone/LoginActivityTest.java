/*
 * Drives the login screen in Robolectric against a local CloudServer. Each test fills the user and
 * password fields, clicks the login button and reads the message view. It then checks whether a
 * provisioning file was written, whether the activity is finishing and which activity it started
 * next. setUp points the shared cloud URL at a freshly built server before the activity exists,
 * and tearDown stops that server after every test. The empty-field message is read straight after
 * the click, while the server-dependent outcomes are polled with CloudTest.await.
 */
package cz.dorvezo.cloudsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import cloud.CloudServer;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private CloudServer mServer;
    private LoginActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = new CloudServer(false);
        // The URL must be set before the activity is built so that its login request goes to this
        // test's server.
        CloudphoneContext.instance().cloudUrl.set(mServer.getBaseUrl());
        // The success test expects this app:open data to be carried on to the activity started
        // after login.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("app:open"));
        mActivity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Returns the message view rather than its text, so async tests can keep polling the same
     * view.
     */
    private TextView login(String user, String password) {
        ((EditText) mActivity.findViewById(R.id.login_user)).setText(user);
        ((EditText) mActivity.findViewById(R.id.login_password)).setText(password);
        mActivity.findViewById(R.id.login_button).performClick();
        return mActivity.findViewById(R.id.login_message);
    }

    @Test
    public void emptyFieldIsTold() {
        // Only one field is empty here, which is enough to get the login_empty message at once,
        // and nothing is provisioned.
        assertEquals(mActivity.getString(R.string.login_empty), login("demo", "").getText().toString());
        assertFalse(CloudphoneApplication.instance().getProvisioningFile().exists());
    }

    @Test
    public void wrongLoginIsTold() throws Exception {
        TextView message = login("demo", "wrong");
        String wrong = mActivity.getString(R.string.login_wrong);
        // The wrong-login text appears only after the server has answered, so it is polled; the
        // screen must stay open.
        CloudTest.await(() -> wrong.contentEquals(message.getText()));
        assertFalse(CloudphoneApplication.instance().getProvisioningFile().exists());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void loginSavesProvisioningAndGoesOn() throws Exception {
        login("demo", "secret");
        // Finishing is the sign that login succeeded; only after it is the provisioning file read,
        // and its id must be the server's demo-cloud.
        CloudTest.await(mActivity::isFinishing);
        Xml provisioning = Xml.load(CloudphoneApplication.instance().getProvisioningFile());
        assertEquals("demo-cloud", provisioning.getAttribute("id"));
        // The activity started next is InitialActivity, still carrying the app:open data the login
        // screen was opened with, and the user name is stored in the shared context.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("cz.dorvezo.cloudsoftphone.InitialActivity", next.getComponent().getClassName());
        assertEquals(Uri.parse("app:open"), next.getData());
        assertEquals("demo", CloudphoneContext.instance().cloudUser.get());
    }
}
