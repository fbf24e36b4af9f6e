// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.event;

import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;

import org.json.JSONObject;

import java.util.List;

/**
 * A call. Its live state is kept by Instance.Calls; the history part (result, duration,
 * recording) is filled when the call ends.
 */
public class CallEvent extends Event {
    final String mAccountId;
    final String mAccountName;
    final int mType;
    int mResult;
    long mDuration;
    boolean mRecorded;

    /**
     * Values of the running call: "notifyUser", "netInterfaceName", "codecs".
     */
    public Json.Dict transients = new Json.Dict(new JSONObject());

    CallEvent(long id, String streamKey, long timestamp, int direction, List<RemoteUser> remoteUsers,
              String accountId, String accountName, int type) {
        super(id, streamKey, timestamp, direction, remoteUsers);
        mAccountId = accountId;
        mAccountName = accountName;
        mType = type;
    }

    public RemoteUser getRemoteUser() {
        return getRemoteUser(0);
    }

    public String getAccountName() {
        return mAccountName;
    }

    @Nullable
    public String getAccountId() {
        return mAccountId;
    }

    /**
     * 1 answered, 2 missed, 4 rejected, 8 failed, 16 answered elsewhere or forwarded; 0 while
     * running.
     */
    public int getResult() {
        return mResult;
    }

    /**
     * Seconds the call was established.
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * 0 GSM, 1 SIP.
     */
    public int getType() {
        return mType;
    }
}
