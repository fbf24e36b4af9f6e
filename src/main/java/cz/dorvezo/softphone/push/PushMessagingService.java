package cz.dorvezo.softphone.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.dorvezo.app.Application;

/**
 * Hands each FCM message's data to the engine through {@link Application#handlePush}.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Application.handlePush(message.getData());
    }
}
