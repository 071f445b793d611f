package prirono;

/**
 * Marks the local context of a session's settings.
 */
public interface LocalContext {
}
