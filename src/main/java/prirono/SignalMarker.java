package prirono;

/**
 * Marker interface.
 */
public interface SignalMarker { }
