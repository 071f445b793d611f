package prirono;

/**
 * Extra options of an HTTP request sent by a ConnectOperation; null means the defaults.
 */
public interface RequestOptions {
}
