package prirono;

/**
 * Told when the stream it listens on can be written.
 */
public interface WriteListener {

    void writeReady();
}
