/*
 * Package-visible, changeable pair of a source handle and a long offset.
 */
package prirono;

public final class SourceOffset {

    prirono.util.Handle2 source;
    long offset;

    public SourceOffset(final prirono.util.Handle2 source, final long offset) {
        this.source = source;
        this.offset = offset;
    }
}
