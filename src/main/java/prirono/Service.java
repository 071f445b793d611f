package prirono;

/**
 * A share of a resource handed out by a supplier: the capacity granted, which may change, and the
 * tasks to run when it does.
 */
public interface Service {
    /**
     * The capacity currently granted, in bits per second.
     */
    long getCapacity();

    /**
     * Runs the task each time the granted capacity changes.
     */
    void attach(Runnable onChange);
}
