package cz.dorvezo.softphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while a call has video; the call screen starts it and a call's end stops it.
 */
public class VideoService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
