package prirono;

/**
 * Marker interface.
 */
public interface Tagged {
}
