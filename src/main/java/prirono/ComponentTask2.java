package prirono;

/**
 * A task on a shared state: runTask and onComplete run under the lock of the state, onFinish runs
 * after the lock is released. Once released, the task does nothing.
 */
public abstract class ComponentTask2 implements Runnable {

    final Object target;
    private final Object lock;
    boolean released;

    /**
     * @param target what the task works for
     * @param lock the object whose monitor guards the shared state
     */
    ComponentTask2(Object target, Object lock) {
        this.target = target;
        this.lock = lock;
    }

    abstract void runTask();

    abstract void onComplete();

    abstract void onFinish();

    public final void run() {
        synchronized (this.lock) {
            if (this.released) {
                return;
            }
            runTask();
            onComplete();
        }
        onFinish();
    }

    @Override
    public String toString() {
        return getClass().getName() + " for " + this.target;
    }
}
