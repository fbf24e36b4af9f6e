/*
 * Checks that a push handed in from a background thread starts the application and is handled
 * once, and that a later push, once the app is running, is handled on its own.
 */
package cz.dorvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApplicationPushTest {

    /**
     * Builds a minimal push: the pushTest type, and an origin that tells the two pushes apart.
     */
    private static Map<String, String> pushTest(String origin) {
        Map<String, String> push = new java.util.HashMap<>();
        push.put("type", "pushTest");
        push.put("origin", origin);
        return push;
    }

    @Test
    public void pushesQueuedFromAnotherThreadStartTheAppAndAreHandledOnce() throws Exception {
        Thread sender = new Thread(() -> {
            Application.handlePush(pushTest("a"));
        });
        sender.start();
        // The main looper is idled while the sender thread lives, so work that the push posts to
        // the main thread runs and the thread can end.
        while (sender.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(Application.isRunning());
        // The app tells each push test that arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // One more idle lets the posted toast show; the count is one for push a.
        assertEquals(1, ShadowToast.shownToastCount());

        // Started already: a later push is drained alone, the earlier one is not handled again.
        Application.handlePush(pushTest("b"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(3, Application.instance().getPayedAddons().size());
    }
}
