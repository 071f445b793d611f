/*
 * Something that can be released; release takes no arguments and returns nothing.
 */
package prirono;

public interface StreamLink {
    void release();
}
