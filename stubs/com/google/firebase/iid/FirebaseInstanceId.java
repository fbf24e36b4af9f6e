// Stands in for firebase-iid's FirebaseInstanceId, the source of the FCM token. No FCM server is
// reachable here: the token stays null until a test issues one with setToken, as FCM would, and
// then tells the app through FirebaseInstanceIdService.onTokenRefresh.
package com.google.firebase.iid;

import android.support.annotation.Nullable;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private volatile String mToken;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * @return the current token, or null while none has been issued
     */
    @Nullable
    public String getToken() {
        return mToken;
    }

    /**
     * Issues a token, as FCM does on its own (a test's call here).
     */
    public void setToken(@Nullable String token) {
        mToken = token;
    }
}
