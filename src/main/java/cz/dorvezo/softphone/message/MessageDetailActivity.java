package cz.dorvezo.softphone.message;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.event.EventStream;

/**
 * One conversation, named by the extra "streamKey".
 */
public class MessageDetailActivity extends Activity {

    public static final String EXTRA_STREAM_KEY = "streamKey";

    @Nullable
    private EventStream mEventStream;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String streamKey = getIntent().getStringExtra(EXTRA_STREAM_KEY);
        if (streamKey != null) {
            mEventStream = EventStream.load(streamKey);
        }
    }

    /**
     * The conversation shown, or null when none was named.
     */
    @Nullable
    public EventStream getEventStream() {
        return mEventStream;
    }
}
