package prirono;

/**
 * An object usable to wait until an event happens.
 */
public abstract class Waitable {
    public static Waitable create(Object me) {
        return new NamedLock(me);
    }

    public static Waitable create(Object me, String type) {
        return new LabeledObject(me, type);
    }

    /**
     * Waits without a time limit for the event in question.
     */
    public final void waitForever() {
        waitFor(0);
    }

    /**
     * Waits for the event in question.
     *
     * @param timeout The number of milliseconds to wait; 0 waits without a limit.
     */
    public final void waitFor(long timeout) {
        // A negative timeout fails the check instead of reaching Object.wait.
        if (timeout < 0) Assert.ensure(false, "Negative wait parameter");
        try {
            // The caller must hold this object's monitor, or Object.wait throws
            // IllegalMonitorStateException.
            wait(timeout);
        } catch (InterruptedException e) {
            // An interrupt is logged and the method returns as if the wait had ended.
            Log.logThrowable(e, null, 5, "Unexpected interrupt");
        }
    }

    /**
     * Signals that this event has occurred.
     */
    public final void notifyAllWaiters() {
        notifyAll();
    }

    public final void notifyOneWaiter() {
        notify();
    }
}
