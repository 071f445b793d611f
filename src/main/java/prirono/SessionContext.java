package prirono;

/**
 * A connection context that takes part in a session; a stream socket keeps the listener it is
 * given only when the listener is one.
 */
public interface SessionContext {
}
