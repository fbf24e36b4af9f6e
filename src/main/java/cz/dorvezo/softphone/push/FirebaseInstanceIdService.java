package cz.dorvezo.softphone.push;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.softphone.app.SoftphoneApplication;

public class FirebaseInstanceIdService extends com.google.firebase.iid.FirebaseInstanceIdService
{
	@Override
	public void onTokenRefresh()
	{
		// Forward the refresh to the Firebase push handler shortly afterwards on the main handler.
		AndroidUtil.handler.postDelayed(() -> {
			// The callback runs after a delay, so it checks that the application is still running
			// before fetching its push handler.
			if (SoftphoneApplication.isRunning()) {
				PushHandler pushHandler = SoftphoneApplication.instance().getPushHandler();
				if (pushHandler instanceof FirebasePushHandler) {
					((FirebasePushHandler) pushHandler).onTokenRefresh();
				}
			}
		}, 100);
	}
}
