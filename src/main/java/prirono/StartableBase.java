package prirono;

/**
 * Something that can be started.
 */
public interface StartableBase {
    void start();
}
