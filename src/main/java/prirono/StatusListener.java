package prirono;

/**
 * Hears the buffer status of a stream in permille (1000 means full).
 */
public interface StatusListener {
    void onPermille(int permille);
}
