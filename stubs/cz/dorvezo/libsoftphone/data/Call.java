// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.data;

/**
 * Holder of the call types.
 */
public class Call {

    /**
     * The life of a call. The incoming ones start at IncomingTrying or IncomingRinging.
     */
    public enum State {
        Trying,
        Established,
        IncomingTrying,
        IncomingRinging,
        IncomingIgnored,
        IncomingAnsweredElsewhere,
        IncomingForwarded,
        IncomingRejected,
        IncomingMissed,
        Unauthorized,
        Error,
        Terminated,
        Busy;

        public boolean isTerminal() {
            return ordinal() >= IncomingAnsweredElsewhere.ordinal();
        }
    }

    public enum DesiredMedia {
        Audio,
        Video
    }

    public enum HoldState {
        None,
        Held
    }

    /**
     * Hold on this side (local) and by the far end (remote).
     */
    public static class HoldStates {
        public final HoldState local;
        public final HoldState remote;

        public HoldStates(HoldState local, HoldState remote) {
            this.local = local;
            this.remote = remote;
        }
    }

    public enum RecordingStatus {
        Off,
        Recording
    }

    /**
     * Media statistics; no media flows here, so they stay at zero, and the round trip is -1 while
     * the call is not established.
     */
    public static class Statistics {
        public int jitterBufferPacketLossPercentage;
        public double maxJitter;
        public double avgJitter;
        public int avgRoundTripTimeInMilliseconds = -1;
    }
}
