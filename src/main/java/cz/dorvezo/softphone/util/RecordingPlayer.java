package cz.dorvezo.softphone.util;

import android.media.MediaPlayer;
import android.support.annotation.MainThread;

/**
 * Plays back a call recording from the history, one at a time.
 */
public class RecordingPlayer {

    private static RecordingPlayer sInstance;

    private MediaPlayer mPlayer;

    @MainThread
    public static RecordingPlayer getInstance() {
        if (sInstance == null) {
            sInstance = new RecordingPlayer();
        }
        return sInstance;
    }

    /**
     * Stops and releases the playback, if any.
     */
    @MainThread
    public void stopRecording() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }
}
