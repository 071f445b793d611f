package prirono;

/**
 * Told through cancel() when the stream it listens on can be read.
 */
public interface ReadListener extends Cancellable {
}
