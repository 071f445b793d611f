package prirono;

/**
 * Marker for the static IP address utilities.
 */
public interface MarkerInterface4 {
}
