package prirono.util;

/**
 * A long value that several threads may count up, read and swap.
 */
public final class LongCounter {

    private long value;

    public LongCounter(long initial) {
        value = initial;
    }

    public LongCounter() {
        this(0L);
    }

    public synchronized long get() {
        return value;
    }

    /** Adds delta and returns the new value. */
    public synchronized long addAndGet(long delta) {
        value += delta;
        return value;
    }

    /** Sets the new value and returns the old one. */
    public synchronized long getAndSet(long newValue) {
        long old = value;
        value = newValue;
        return old;
    }

    /** Counts one up and returns the new value. */
    public synchronized long increment() {
        return ++value;
    }

    /** Counts one up and returns the new value. */
    public synchronized long b() {
        return ++value;
    }

    @Override
    public String toString() {
        return String.valueOf(get());
    }
}
