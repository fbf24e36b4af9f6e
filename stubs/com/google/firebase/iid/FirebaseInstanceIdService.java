// Stands in for firebase-iid's legacy FirebaseInstanceIdService (not in the libraries at hand): the
// service FCM starts through the intent-filter com.google.firebase.INSTANCE_ID_EVENT when the token
// changes. Here nothing starts it but a test, which calls onTokenRefresh itself.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public FirebaseInstanceIdService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called when the token from FirebaseInstanceId has changed.
     */
    public void onTokenRefresh() {
    }
}
