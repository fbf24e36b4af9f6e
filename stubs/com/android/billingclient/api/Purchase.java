// Stands in for the Play Billing Library's Purchase (3.x form: getSku, PurchasesResult). There is
// no store here: a Purchase exists only when a test builds one itself.
package com.android.billingclient.api;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final JSONObject mParsedJson;

    /**
     * @param jsonPurchaseInfo the store's purchase JSON, with "productId" and "purchaseToken"
     */
    public Purchase(@NonNull String jsonPurchaseInfo, @NonNull String signature) throws JSONException {
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return mParsedJson.optString("productId");
    }

    public String getPurchaseToken() {
        return mParsedJson.optString("purchaseToken");
    }

    /**
     * The result of a purchases query: a response code and the owned purchases.
     */
    public static class PurchasesResult {
        private final List<Purchase> mPurchaseList;

        public PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            mPurchaseList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }
    }
}
