package prirono;

/**
 * The selection of a proxy examination server.
 */
final class ServerSelection {
}
