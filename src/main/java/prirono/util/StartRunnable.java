package prirono.util;

import prirono.Startable;

/**
 * A runnable used by arStart.
 */
public class StartRunnable implements Runnable {
    /**
     * Startable whose start() is called when this runnable runs.
     */
    private final Startable starter;

    /**
     * Creates a new StartRunnable.
     *
     * @param starter the Startable to invoke start() on.
     */
    StartRunnable(Startable starter) {
        this.starter = starter;
    }

    /**
     * Invokes the start method on the Startable.
     */
    public void run() {
        // Runs on whatever thread executes this runnable.
        starter.start();
    }

    /**
     * Returns a string representation for Startable.
     *
     * @return a string representation of the Startable.
     */
    @Override
    public String toString() {
        return "arStart of " + starter;
    }
}
