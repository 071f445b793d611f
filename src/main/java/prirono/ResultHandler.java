package prirono;

/**
 * Waits on the examiner's component for an examination that started at or after the barrier:
 * given the event of the waiting thread, it runs a ProxyExamTask that starts one if needed.
 */
public final class ResultHandler implements Callback {

    final ProxyExaminer3 owner;
    private final long barrier;

    ResultHandler(ProxyExaminer3 owner, long barrier) {
        this.owner = owner;
        this.barrier = barrier;
    }

    public void accept(Object event) {
        new ProxyExamTask(this, barrier, (prirono.syncexec2.MTEvent) event).run();
    }

    static ProxyExaminer3 getOwner(ResultHandler handler) {
        return handler.owner;
    }

    @Override
    public String toString() {
        return "Wait for proxy examination from " + barrier;
    }
}
