package prirono;

/**
 * Has no members of its own.
 */
public interface DataChannel2 extends ReadableSocket {
    // Marker interface.
}
