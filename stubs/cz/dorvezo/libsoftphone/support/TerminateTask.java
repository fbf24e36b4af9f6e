// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.support;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;

/**
 * Shuts the engine down: execute() marks it terminating, ends all calls and unregisters the
 * accounts, then calls onTerminated(). cancel() takes the terminating mark back.
 * On a device the process ends once the engine has shut down; here onTerminated() ends what that
 * would end, after the events already posted: the status notification goes, and the engine's books
 * start afresh for the next start.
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
        AndroidUtil.handler.post(Instance::processEnded);
    }

    public void cancel() {
        Instance.State.setTerminating(false);
    }
}
