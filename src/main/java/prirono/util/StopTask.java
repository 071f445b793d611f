/*
 * Delivers a fixed stop reason to a notifier when run; both the notifier and the reason are
 * captured at construction, and toString names both.
 */
package prirono.util;

import prirono.syncexec2.ShutdownNotifier;
import prirono.syncexec2.Signal;

public class StopTask implements Runnable {
    private final ShutdownNotifier stopTarget;
    private final Signal reason;

    StopTask(ShutdownNotifier stopTarget, Signal reason) {
        this.stopTarget = stopTarget;
        this.reason = reason;
    }

    public void run() {
        stopTarget.stop(reason);
    }

    public String toString() {
        return "arStop for " + stopTarget + " with reason " + reason;
    }
}
