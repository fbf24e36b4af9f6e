package cz.dorvezo.iab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import cz.dorvezo.ali.AndroidUtil;

/**
 * In-app billing: the paid add-ons and their subscription re-check.
 */
public class IabManager {

    private final BillingClient mBillingClient;

    public IabManager() {
        mBillingClient = new BillingClient(AndroidUtil.getApplicationContext());
    }

    /**
     * @return the store SKU of an add-on: the application id, a dot and the add-on id
     */
    public static String getFullyQualifiedAddonId(String addonId) {
        return AndroidUtil.getApplicationId() + "." + addonId;
    }

    /**
     * Asks the store for the owned subscriptions and re-checks them with the verification server.
     */
    public void verifySubscriptions(SubscriptionVerifier.SubscriptionVerificationListener listener) {
        Purchase.PurchasesResult purchases = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        new SubscriptionVerifier(listener).verify(purchases);
    }

    /**
     * A paid add-on listed in assets/addons.xml.
     */
    public static class Addon {
        private final String mAddonId;
        private final boolean mSubscription;

        public Addon(String id, boolean isSubscription) {
            mAddonId = id;
            mSubscription = isSubscription;
        }

        public String getAddonId() {
            return mAddonId;
        }

        public boolean isSubscription() {
            return mSubscription;
        }
    }
}
