package cz.dorvezo.softphone.push;

import com.google.firebase.iid.FirebaseInstanceId;

import cz.dorvezo.ali.Log;
import cz.dorvezo.push.PushHandler;

/**
 * Pushes through FCM. The app is registered while FCM has issued a token; a new token arrives
 * through {@link FirebaseInstanceIdService}.
 */
public class FirebasePushHandler implements PushHandler {
    private static final Log LOG = new Log(FirebasePushHandler.class);

    private volatile String mToken;

    @Override
    public void register() {
        mToken = FirebaseInstanceId.getInstance().getToken();
        LOG.info("FCM token %s", mToken == null ? "not issued yet" : "present");
    }

    @Override
    public boolean isRegistered() {
        return mToken != null;
    }

    public void onTokenRefresh() {
        register();
    }
}
