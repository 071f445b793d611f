package prirono.syncexec2;

import prirono.Log;

/**
 Runnable that shuts the owner down with the status of another component.
 Note that if logTag is non-null it will call Log.log, otherwise not.
 */

public class ShutdownWithStatusRunnable implements Runnable {
    final ComponentOperation owner;
    private final String logTag;
    private final ShutdownTarget status;
    private final String reason;

    ShutdownWithStatusRunnable(ComponentOperation owner,
                               String logTag,
                               ShutdownTarget status,
                               String reason) {
        this.owner = owner;
        this.logTag = logTag;
        this.status = status;
        this.reason = reason;
    }

    public void run() {
        if (logTag != null) {
            // Note that status is read here without a null check, so a null status fails even when
            // logging is skipped.
            Log.log("Shutsdown " + owner +
                    " because " + status +
                    " shutdown with status " + status.describeStatus(),
                    15, logTag);
        }
        owner.shutdownWithStatusOf(status, reason);
    }

    public String toString() {
        return "arShutdownWithStatusOf(" + status + ") on " + owner;
    }
}
