package prirono;

/**
 * An OctoThread whose work is given by overriding runTask. It runs on a pooled thread like any
 * other OctoThread once started.
 */
public abstract class OctoThread extends LogBase {

    /** The last runtime error recorded on this thread, or null. */
    private Throwable lastError;

    public OctoThread(String name) {
        super(name);
    }

    /**
     * The work of this thread.
     */
    public abstract void runTask();

    @Override
    public final void run() {
        runTask();
    }

    /**
     * Sleeps for the given number of milliseconds.
     */
    protected final void pause(long millis) {
        sleep(millis);
    }

    /**
     * Records a runtime error caught while this thread ran a task.
     */
    public final void recordError(Throwable error) {
        lastError = error;
        Log.log("Runtime error recorded in " + getName() + ": " + lastError, 15, "octothread");
    }

    /**
     * The OctoThread running the calling thread, or null if there is none.
     */
    public static OctoThread current() {
        LogBase cur = LogBase.current();
        return (cur instanceof OctoThread) ? (OctoThread) cur : null;
    }
}
