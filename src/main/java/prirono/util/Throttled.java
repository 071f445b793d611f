package prirono.util;

/**
 * Marker interface; it declares no methods.
 */
public interface Throttled {
}
