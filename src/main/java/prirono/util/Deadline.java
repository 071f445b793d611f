/*
 * Contract for a timed limit: its length, start, expiry test and restart.
 */
package prirono.util;

public interface Deadline {
    long getTimeoutMillis();
    long getStartTime();
    boolean isExpired();
    void reset();
}
