/*
 * Tests the subscription check against a local CloudServer, whose /verify path setUp installs as
 * PurchaseVerifier.verifierUrl. Each test hands a store purchase to SubscriptionVerifier or
 * IabManager and collects the completion flag in mDone. It then reads the saved expiry from
 * private settings and the addon flag from the "sdk_settings" preferences. Results can arrive
 * through the main looper, so verify waits with await, which pumps that looper until the callback
 * fires or five seconds pass. The server, the verifier URL and mDone are shared across a test's
 * steps, so mDone must be cleared before a second verify.
 */
package cz.dorvezo.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import cloud.CloudServer;
import cz.dorvezo.app.Application;
import cz.dorvezo.iab.verifier.PurchaseVerifier;
import cz.dorvezo.libsoftphone.Instance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionVerifierTest {
    /**
     * The short addon id: sku() qualifies it through IabManager, and enabled() reads the
     * preference "addon/" + ADDON, while the expiry is kept under the separate key
     * "wififinderautorenew".
     */
    private static final String ADDON = "addon.wififinderautorenew";
    /**
     * One day in milliseconds, 24 * 3600 * 1000 = 86,400,000; the long literal makes the later
     * multiples such as 30 * DAY long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private CloudServer mServer;
    /**
     * Each completion flag in arrival order; comparing it with a one-element list proves that
     * exactly one callback came per check.
     */
    private final List<Boolean> mDone = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A fresh server per test; pointing the verifier at it keeps every request inside the
        // test.
        mServer = new CloudServer(false);
        PurchaseVerifier.verifierUrl.set(mServer.getBaseUrl() + "/verify");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static String sku() {
        return IabManager.getFullyQualifiedAddonId(ADDON);
    }

    private static List<Purchase> purchase(String token) throws Exception {
        // Store purchase JSON carrying only the qualified product id and the given token, with an
        // empty signature.
        return Collections.singletonList(new Purchase("{\"productId\":\"" + sku() + "\",\"purchaseToken\":\"" + token + "\"}", ""));
    }

    private void verify(String token) throws Exception {
        // Result code 0 wraps the single purchase; mDone::add receives the verifier's boolean
        // outcome.
        new SubscriptionVerifier(mDone::add).verify(new Purchase.PurchasesResult(0, purchase(token)));
        // A timeout ends the wait without failing; the assertions that follow then report the
        // missing callback.
        await(() -> !mDone.isEmpty());
    }

    private static void await(java.util.function.BooleanSupplier done) throws Exception {
        // The condition is checked before each sleep, so a finished check returns at once;
        // otherwise it sleeps 10 ms and runs the main looper's posted work until the 5000 ms
        // deadline.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String savedExpiry() {
        // Null while nothing has been saved, which the unreachable-server test relies on.
        return Instance.Settings.getPrivateValue(SubscriptionVerifier.HIVE_SUBSCRIPTION_EXPIRY_TIME, "wififinderautorenew");
    }

    private static boolean enabled() {
        // Defaults to false, so an addon that was never written counts as disabled.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sdk_settings", Context.MODE_PRIVATE)
                .getBoolean("addon/" + ADDON, false);
    }

    @Test
    public void verifiedPurchaseSavesExpiryAndEnablesUntilItExpires() throws Exception {
        long expires = System.currentTimeMillis() + 30 * DAY;
        mServer.addPurchase(sku(), "paid", expires, true);
        verify("paid");
        assertEquals(Collections.singletonList(true), mDone);
        assertEquals(String.valueOf(expires), savedExpiry());
        assertTrue(enabled());

        // Due within two days and lapsed since: the re-check saves the past expiry and disables.
        Instance.Settings.setPrivateValue(SubscriptionVerifier.HIVE_SUBSCRIPTION_EXPIRY_TIME, "wififinderautorenew",
                String.valueOf(System.currentTimeMillis() + DAY));
        // The same token is now reported as expired a day ago and inactive; the re-check must see
        // this record.
        long expired = System.currentTimeMillis() - DAY;
        mServer.addPurchase(sku(), "paid", expired, false);
        mDone.clear();
        verify("paid");
        assertEquals(String.valueOf(expired), savedExpiry());
        assertFalse(enabled());
    }

    @Test
    public void onlyExpiriesWithinTwoDaysAreRechecked() throws Exception {
        // Three days ahead lies outside the two-day window, so the unknown token is never sent and
        // the saved value stays as it was.
        String later = String.valueOf(System.currentTimeMillis() + 3 * DAY);
        Instance.Settings.setPrivateValue(SubscriptionVerifier.HIVE_SUBSCRIPTION_EXPIRY_TIME, "wififinderautorenew", later);
        verify("unknown");
        assertEquals(Collections.singletonList(true), mDone);
        assertEquals(later, savedExpiry());

        // A day away: checked, and a token the server does not know enables nothing.
        Instance.Settings.setPrivateValue(SubscriptionVerifier.HIVE_SUBSCRIPTION_EXPIRY_TIME, "wififinderautorenew",
                String.valueOf(System.currentTimeMillis() + DAY));
        mDone.clear();
        verify("unknown");
        assertEquals(Collections.singletonList(true), mDone);
        // An unknown token is saved as "0" and the addon stays off, yet the check itself still
        // reports true.
        assertEquals("0", savedExpiry());
        assertFalse(enabled());
    }

    @Test
    public void unreachableServerFailsTheCheckAndChangesNothing() throws Exception {
        // Stopping first makes the request fail: the callback gets false and neither the expiry
        // nor the flag is written.
        mServer.stop();
        verify("paid");
        assertEquals(Collections.singletonList(false), mDone);
        assertNull(savedExpiry());
        assertFalse(enabled());
    }

    @Test
    public void theAppsStartRechecksTheOwnedSubscriptions() throws Exception {
        mServer.addPurchase(sku(), "paid", System.currentTimeMillis() + 30 * DAY, true);
        // Seeds the store's owned list for the start-up check; the finally block empties it again
        // so later tests see no purchase.
        BillingClient.setOwnedForTest(purchase("paid"));
        try {
            Application.start();
            // Start-up checks in the background, so the test waits for the flag instead of
            // asserting right away.
            await(SubscriptionVerifierTest::enabled);
            assertTrue(enabled());
        } finally {
            BillingClient.setOwnedForTest(Collections.emptyList());
        }
    }

    @Test
    public void unpaidStoreEnablesNothing() {
        // With nothing seeded as owned, the callback runs before the call returns (no await),
        // reports true and saves nothing.
        new IabManager().verifySubscriptions(mDone::add);
        assertEquals(Collections.singletonList(true), mDone);
        assertNull(savedExpiry());
        assertFalse(enabled());
    }
}
