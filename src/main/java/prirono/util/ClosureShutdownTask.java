package prirono.util;

import prirono.Action;
import prirono.syncexec2.DisposableRunnable;

/** An action that was scheduled to execute on shutdown handling. */
public final class ClosureShutdownTask implements DisposableRunnable {
    /**
     * Equality and hash code come only from this closure.
     */
    private final Action closure;

    public ClosureShutdownTask(final Action closure) {
	this.closure = closure;
    }

    public void run() {
	closure.run();
    }

    public String toString() {
	return "ClosureShutdown of " + closure;
    }

    public int hashCode() {
	return closure.hashCode();
    }

    /** Implements value semantics for easy removal. */
    public boolean equals(Object other) {
	if (!(other instanceof ClosureShutdownTask))
	    return false;
	return closure.equals(((ClosureShutdownTask) other).closure);
    }
}
