package prirono;

/**
 * A handle to a stream listener whose receiver can be replaced.
 */
public interface StreamHandle {
    void setReceiver(ResultListener receiver);
}
