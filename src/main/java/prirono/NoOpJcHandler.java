package prirono;

/**
 * Placeholder for a console handler of the log that does nothing; the log keeps an unset
 * reference of this type.
 */
public final class NoOpJcHandler {
}
