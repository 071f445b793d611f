package prirono.util;

/**
 * A buffer passed along with queued data so that the receiver can reuse it.
 */
public interface BufferChain {
}
