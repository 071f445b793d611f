package prirono;

/**
 * Marker interface.
 */
public interface TransportMarker { }
