package prirono;

/**
 * Marker for the owner of an AddressListRunnable, the object on whose behalf a list of server
 * entries is resolved.
 */
public interface AddressLookup {
}
