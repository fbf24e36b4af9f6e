// Stands in for the Play Billing Library's BillingClient (3.x queryPurchases). No store is reached:
// every query answers OK with no purchases, so nothing here is ever paid for.
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    public BillingClient(Context context) {
    }

    /**
     * @return the purchases the user owns of that type: none
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>());
    }
}
