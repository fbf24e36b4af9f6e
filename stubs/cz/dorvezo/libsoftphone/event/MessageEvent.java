// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.event;

import java.util.List;

/**
 * A text message of a conversation stream.
 */
public class MessageEvent extends Event {
    final String mAccountId;
    final String mText;

    MessageEvent(long id, String streamKey, long timestamp, int direction, List<RemoteUser> remoteUsers,
                 String accountId, String text) {
        super(id, streamKey, timestamp, direction, remoteUsers);
        mAccountId = accountId;
        mText = text;
    }

    public String getStreamKey() {
        return mStreamKey;
    }

    public String getText() {
        return mText;
    }
}
