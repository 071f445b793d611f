package prirono;

/**
 * Something that holds resources which its user releases when done with it.
 */
public interface Releasable {

    void release();
}
