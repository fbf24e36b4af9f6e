// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.support;

import cz.dorvezo.libsoftphone.Instance;

/**
 * Shuts the engine down: execute() marks it terminating, ends all calls and unregisters the
 * accounts, then calls onTerminated(). cancel() takes the terminating mark back.
 */
public class TerminateTask {

    public void execute() {
        if (Instance.State.isTerminating()) {
            return;
        }
        Instance.State.setTerminating(true);
        onTerminated();
    }

    protected void onTerminated() {
    }

    public void cancel() {
        Instance.State.setTerminating(false);
    }
}
