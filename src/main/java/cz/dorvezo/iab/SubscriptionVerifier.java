/*
 * Checks paid subscription add-ons against a verification service and keeps their cached expiry
 * times and enabled flags current. verify sends a request only for add-ons that match a current
 * purchase and whose saved expiry is missing or less than two days away. It records each one in
 * mAddonsToCheck. Each result removes one entry, saves the expiry on success and enables the
 * add-on only if that expiry is in the future. The listener is told once, when the list empties.
 * If nothing needed checking, it is told success at once.
 */
package cz.dorvezo.iab;

import com.android.billingclient.api.Purchase;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.iab.verifier.PurchaseVerifier;
import cz.dorvezo.iab.verifier.VerifierResult;
import cz.dorvezo.libsoftphone.Instance;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import lombok.NonNull;

public class SubscriptionVerifier {

    private final static Log LOG = new Log(SubscriptionVerifier.class);

    public static final String HIVE_SUBSCRIPTION_EXPIRY_TIME = "addon_expiry_time";

    public interface SubscriptionVerificationListener {
        void onSubscriptionVerificationCompleted(boolean success);
    }

    private SubscriptionVerificationListener mListener;
    /**
     * Add-on IDs whose verification is still pending. An ID appears once for each request sent, so
     * repeated purchases of one add-on each need their own result before completion.
     */
    private ArrayList<String> mAddonsToCheck = new ArrayList<>();
    private boolean mSomeCheckFailed;

    public SubscriptionVerifier(SubscriptionVerificationListener listener) {
        mListener = listener;
    }

    protected void verify(Purchase.PurchasesResult purchaseResult) {
        // Resets the state left by an earlier run, so results from this run decide completion and
        // success.
        mAddonsToCheck.clear();
        mSomeCheckFailed = false;

        for (Purchase p : purchaseResult.getPurchasesList()) {

            for (IabManager.Addon addon : Application.instance().getPayedAddons()) {

                if (addon.isSubscription()) {

                    String sku = IabManager.getFullyQualifiedAddonId(addon.getAddonId());
                    if (!sku.equals(p.getSku())) {
                        continue;
                    }

                    Date expiryTime = getExpiryTime(sku);
                    // A saved expiry more than two days away skips the server call. For example,
                    // an expiry five days from now is not rechecked.
                    if (expiryTime != null && !isInTwoDaysOrEarlier(expiryTime)) {
                        continue;
                    }

                    mAddonsToCheck.add(addon.getAddonId());

                    PurchaseVerifier purchaseVerifier = new PurchaseVerifier();
                    purchaseVerifier.setCallback(verifierResult -> {
                        onVerifierResult(addon.getAddonId(), verifierResult);
                    });
                    purchaseVerifier.verifyPurchase(p.getSku(), true,p.getPurchaseToken());
                }
            }
        }

        if(mAddonsToCheck.isEmpty()) {
            mListener.onSubscriptionVerificationCompleted(true);
        }
    }

    protected Date getExpiryTime(@NonNull String addonID) {
        if(addonID == null) {
            throw new NullPointerException("addonID");
        }
        String expiryValue = Instance.Settings.getPrivateValue(HIVE_SUBSCRIPTION_EXPIRY_TIME, trimAddonId(addonID));
        // The setting stores the expiry as epoch milliseconds in text form. A missing value gives
        // null, which forces a check.
        return expiryValue == null ? null : new Date(Long.parseLong(expiryValue));
    }

    protected void saveExpiryTime(@NonNull String addonID, long expiresTime) {
        if(addonID == null) {
            throw new NullPointerException("addonID");
        }
        Instance.Settings.setPrivateValue(HIVE_SUBSCRIPTION_EXPIRY_TIME, trimAddonId(addonID), String.valueOf(expiresTime));
    }

    protected boolean isInTwoDaysOrEarlier(Date date) {
        Calendar twoDaysFromNow = Calendar.getInstance();
        twoDaysFromNow.setTimeInMillis(System.currentTimeMillis());
        // Any earlier date counts, including dates already past.
        twoDaysFromNow.add(Calendar.DAY_OF_MONTH, 2);
        return date.before(twoDaysFromNow.getTime());
    }

    public void onVerifierResult(String addonID, VerifierResult verificationResult) {
        mAddonsToCheck.remove(addonID);


        // A failed request leaves the saved expiry and the enabled flag unchanged and marks the
        // whole run as unsuccessful.
        if (verificationResult.getResponseStatus() == VerifierResult.STATUS_OK) {
            long expiresTime = verificationResult.getExpireTime();
            Date expires = new Date(expiresTime);
            saveExpiryTime(addonID, expiresTime);
            boolean isOk = expires.after(new Date());
            Instance.Settings.setAddonEnabled(addonID, isOk);

        } else {
            mSomeCheckFailed = true;
        }

        if(mAddonsToCheck.isEmpty() && mListener!=null){
            mListener.onSubscriptionVerificationCompleted(!mSomeCheckFailed);
        }

    }



    public String trimAddonId(@NonNull String addonId) {
        if(addonId == null) {
            throw new NullPointerException("addonId");
        }
        // Keeps the text after the last dot, so "a.b.c" becomes "c", and an ID without a dot is
        // kept whole. Because of this, the fully qualified SKU and the plain add-on ID map to the
        // same stored key.
        return addonId.substring(addonId.lastIndexOf(".") + 1);
    }

}
