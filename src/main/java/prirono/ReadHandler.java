package prirono;

/**
 * Run when a connection has data to read; cancel is the callback.
 */
public interface ReadHandler extends Cancellable {
}
