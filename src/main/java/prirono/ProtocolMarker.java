package prirono;

/**
 * Marks a sink for protocol errors.
 */
public interface ProtocolMarker {
}
