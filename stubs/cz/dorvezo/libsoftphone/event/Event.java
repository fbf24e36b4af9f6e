// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.event;

import java.util.List;

/**
 * An entry of the history: a call or a message in a stream.
 */
public class Event {
    final long mId;
    final String mStreamKey;
    final Timestamp mTimestamp;
    final int mDirection;
    final List<RemoteUser> mRemoteUsers;

    Event(long id, String streamKey, long timestamp, int direction, List<RemoteUser> remoteUsers) {
        mId = id;
        mStreamKey = streamKey;
        mTimestamp = new Timestamp(timestamp);
        mDirection = direction;
        mRemoteUsers = remoteUsers;
    }

    public long getEventId() {
        return mId;
    }

    public EventStream getStream() {
        return EventStream.load(mStreamKey);
    }

    public Timestamp getTimestamp() {
        return mTimestamp;
    }

    /**
     * 1 incoming, 2 outgoing.
     */
    public int getDirection() {
        return mDirection;
    }

    public RemoteUser getRemoteUser(int index) {
        return mRemoteUsers.get(index);
    }

    public int getRemoteUserCount() {
        return mRemoteUsers.size();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Event && ((Event) other).mId == mId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mId);
    }
}
