package prirono;

/**
 * Marks a factory that extends the client protocol with messages of its own.
 */
public interface ExtensionMarker {
}
