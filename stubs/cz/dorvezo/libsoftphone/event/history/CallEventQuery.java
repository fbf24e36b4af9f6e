// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.event.history;

/**
 * Selects call events. resultMask: 1 answered, 2 missed, 4 rejected, 8 failed, 16 elsewhere;
 * withRecording true selects recorded calls only.
 */
public class CallEventQuery extends EventQuery {
    public int resultMask;
    public Boolean withRecording;
}
