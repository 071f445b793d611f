package prirono;

/**
 * Follows the bytes a shaped stream lets through, for reporting how much it was throttled.
 */
public interface ThrottleTracker {
}
