package prirono;

/**
 * Something that can report whether it is ready.
 */
public interface ReadyState {
    boolean ready();
}
