package prirono.util;

/**
 * Binary data that can serve as the body of a message.
 */
public interface ByteSource extends BinaryData {
}
