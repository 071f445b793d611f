package prirono.util;

/**
 * The addresses a connector may try, kept by the connector for its connect tasks.
 */
public interface AddressList {
}
