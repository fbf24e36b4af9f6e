/*
 * Holds the outcome of one purchase verification: a response status code, whether the purchase is
 * valid, the expiry time in epoch milliseconds and whether it renews automatically. The fields are
 * set only in the constructor and have no setters, so a result does not change after it is
 * created.
 */
package cz.dorvezo.iab.verifier;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VerifierResult {

    public static final int STATUS_OK = 0;
    public static final int STATUS_HTTP_ERROR = 1;
    public static final int STATUS_RESPONSE_ERROR = 2;

    /**
     * Restricts status arguments to the three constants through source-level lint checks. With
     * SOURCE retention, the annotation leaves no trace at runtime.
     */
    @IntDef({STATUS_OK, STATUS_HTTP_ERROR, STATUS_RESPONSE_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResponseStatus {}


    private int mResponseStatus;
    private boolean mPurchaseValid;
    private long mExpireTime;
    private boolean mAutoRenew;

    public VerifierResult(@ResponseStatus int responseStatus, boolean purchaseStatus, long expiresTime, boolean autoRenew){
        mResponseStatus = responseStatus;
        mPurchaseValid = purchaseStatus;
        mExpireTime = expiresTime;
        mAutoRenew = autoRenew;
    }

    @ResponseStatus
    public int getResponseStatus() {
        return mResponseStatus;
    }

    public boolean isPurchaseValid() {
        return mPurchaseValid;
    }

    public long getExpireTime() {
        return mExpireTime;
    }

    public boolean isAutoRenew() {
        return mAutoRenew;
    }
}
