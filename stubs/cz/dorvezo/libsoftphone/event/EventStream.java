// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.event;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A conversation with its parties, or the call history. Streams live in History.
 */
public class EventStream {
    public final String key;
    final List<StreamParty> mParties = new ArrayList<>();
    final Map<String, String> mAttributes = new HashMap<>();
    long mLastSeen;

    EventStream(String key) {
        this.key = key;
    }

    public StreamParty getStreamParty(int index) {
        return mParties.get(index);
    }

    public int getStreamPartyCount() {
        return mParties.size();
    }

    public Timestamp getLastSeenTimestamp() {
        return new Timestamp(mLastSeen);
    }

    /**
     * "notification" (ringtone or sound; "0" or null = default), "notify", "vibrate".
     */
    @Nullable
    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    /**
     * The stream with that key; a new empty one if there is none yet.
     */
    public static EventStream load(String streamKey) {
        return History.stream(streamKey);
    }

    /**
     * The conversation with that address; made when there is none yet.
     */
    public static EventStream forAddress(String uri) {
        StreamParty party = new StreamParty(uri);
        party.match(null);
        return History.messageStream(uri, party);
    }

    public void setLastSeenNow() {
        mLastSeen = History.now();
    }

    public void save() {
        History.saveStream(this);
    }
}
