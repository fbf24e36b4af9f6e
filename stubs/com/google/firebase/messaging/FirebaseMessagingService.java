// Stands in for firebase-messaging's FirebaseMessagingService: no FCM server reaches this machine,
// so a message arrives only when a test hands one to onMessageReceived, as FCM would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
