package prirono;

/**
 * This is a marker interface.
 */
public interface MarkerInterface2 {
}
