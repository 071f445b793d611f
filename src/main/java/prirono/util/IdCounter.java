package prirono.util;

/**
 * Hands out increasing ids, safe to use from several threads.
 */
public final class IdCounter {

    private int last;

    public IdCounter() {
    }

    /** Advances the counter by step and returns the new id. */
    public synchronized int next(int step) {
        last += step;
        return last;
    }
}
