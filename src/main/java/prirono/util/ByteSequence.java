package prirono.util;

/**
 * A run of bytes that a buffer can take in with {@link OctoBuffer#writeFrom(ByteStream)}.
 */
public interface ByteSequence extends ByteStream {
}
