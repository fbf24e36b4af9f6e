// Stands in for the Play Billing Library's BillingClient (3.x queryPurchases). No store is reached:
// every query answers OK with no purchases, so nothing here is ever paid for, unless a test's own
// call says that the user owns one.
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    private static final List<Purchase> sOwnedForTest = new ArrayList<>();

    public static final class BillingResponseCode {
        public static final int OK = 0;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    public BillingClient(Context context) {
    }

    /**
     * For a test only: the purchases that queries answer from now on; an empty list for none.
     */
    public static void setOwnedForTest(List<Purchase> purchases) {
        sOwnedForTest.clear();
        sOwnedForTest.addAll(purchases);
    }

    /**
     * @return the purchases the user owns of that type: none, unless a test has set some
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>(sOwnedForTest));
    }
}
