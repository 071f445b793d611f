package prirono;

/**
 * The pending click of a ControlledTask: it runs once on the task's component, where it stops
 * being pending and lets the task handle the click. Until then the task reports the retry's
 * proxy stamp as its state, and further clicks are ignored.
 */
public final class ProxyRetry implements Runnable {

    final ControlledTask owner;

    /** The stamp of the proxy state the retry was asked for. */
    final LongPair2 proxy;

    ProxyRetry(ControlledTask owner) {
        this.owner = owner;
        this.proxy = ControlledTask.getKind(owner);
        owner.component.post(this);
    }

    public void run() {
        // A retry that was replaced or cleared meanwhile does nothing.
        if (ControlledTask.getPendingOp(this.owner) != this) {
            return;
        }
        ControlledTask.setPendingOp(this.owner, null);
        if (!this.owner.isRunning()) {
            return;
        }
        Log.log(ControlledTask.getPayload(this.owner) + ": retrying on request", 15,
                ControlledTask.getLabel(this.owner));
        this.owner.onClick();
    }
}
