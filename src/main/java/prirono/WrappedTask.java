package prirono;

/**
 * Pairs a readiness check with a result handler for the owner's port. isSatisfied asks the manager
 * whether that port accepts. onResult delivers the given sink to the port, then posts the action
 * on the error sink's scheduler.
 */
public class WrappedTask implements Checkable, ResultListener {
    final IntercomAddress2 owner;
    private final IntercomManager manager;
    private final ErrorSink errors;
    private final Runnable action;

    WrappedTask(IntercomAddress2 wrapper, IntercomManager manager, ErrorSink errors, Runnable object) {
        owner = wrapper;
        this.manager = manager;
        this.errors = errors;
        action = object;
    }

    public void onResult(ErrorSink errorSink) {
        manager.deliverToPort(errorSink, owner.port);
        errors.scheduler().post(action);
    }

    public boolean isSatisfied() {
        return manager.portAccepts(owner.port);
    }
}
