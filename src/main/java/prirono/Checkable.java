package prirono;

/**
 * Marks a receiver of accepted sockets or connections that can be asked whether it still takes
 * them; each kind has its own deliver and check methods.
 */
public interface Checkable {
}
