package prirono;

/**
 * Marker interface.
 */
public interface ObserverMarker { }
