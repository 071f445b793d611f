package prirono.util;

/**
 * Binary data that a request streams as its body.
 */
public interface DataSource extends BinaryData {
}
