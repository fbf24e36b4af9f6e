/*
 * A started service that is never bound; it exists to pass the removal of the app's task from
 * recents on to the application object.
 */
package cz.dorvezo.softphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.app.Application;

public class ExitService extends Service {
	@Nullable
	@Override
	public IBinder onBind(@NonNull Intent intent) {
		return null;
	}

	@Override
	public void onTaskRemoved(@NonNull Intent rootIntent) {
		Application.instance().onTaskRemoved();
	}
}
