package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.InitialActivity;
import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.libsoftphone.Instance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** Leaving the app, and the reset a later start carries out. */
@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest {

    @Test
    public void exitFinishesEveryActivityAndRunsTheTerminatedListeners() {
        Application.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        boolean[] terminated = new boolean[1];
        Application.OnTerminated listener = () -> terminated[0] = true;
        Application.onTerminated.add(listener);

        ExitActivity.invoke();
        Intent exit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        // It finishes in onCreate, so Android takes it no further.
        ExitActivity activity = Robolectric.buildActivity(ExitActivity.class, exit).create().get();
        assertTrue(login.isFinishing());
        assertTrue(activity.isFinishing());
        assertTrue(terminated[0]);
        assertTrue(Instance.State.isTerminating());

        // Once termination has finished, the status notification is gone and a new start starts
        // the app again.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(1));
        assertFalse(Robolectric.buildActivity(InitialActivity.class).setup().get().isFinishing());
        assertTrue(Application.isRunning());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void requestedResetWipesTheProvisioningOnce() throws Exception {
        File provisioning = CloudphoneApplication.instance().getProvisioningFile();
        new FileWriter(provisioning).append("<provisioning id=\"demo-cloud\"/>").close();
        Application.loadLibrary();
        CloudphoneApplication.resetIfRequested();
        assertTrue(provisioning.exists());

        CloudphoneApplication.requestReset();
        assertTrue(provisioning.exists());
        CloudphoneApplication.resetIfRequested();
        assertFalse(provisioning.exists());
    }
}
