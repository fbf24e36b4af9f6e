package cz.dorvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ApplicationPushTest {

    private static Map<String, String> pushTest(String origin) {
        Map<String, String> push = new java.util.HashMap<>();
        push.put("type", "pushTest");
        push.put("origin", origin);
        return push;
    }

    @Test
    public void pushesQueuedFromAnotherThreadStartTheAppAndAreHandledOnce() throws Exception {
        TestApplication app = (TestApplication) RuntimeEnvironment.getApplication();
        Thread sender = new Thread(() -> {
            Application.handlePush(pushTest("a"));
        });
        sender.start();
        while (sender.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(Application.isRunning());
        assertEquals(Collections.singletonList("a"), app.pushTests);

        // Started already: a later push is drained alone, the earlier one is not handled again.
        Application.handlePush(pushTest("b"));
        assertEquals(Arrays.asList("a", "b"), app.pushTests);
        assertEquals(3, app.getPayedAddons().size());
    }
}
