package prirono;

/**
 * Makes a set of addresses out of a single address, e.g. when resolving or rewriting addresses.
 */
public interface AddressTransformer {

	/**
	 * @return the addresses made of the entry, or null to drop it
	 */
	AddressSet transform(ConfigNode entry);
}
