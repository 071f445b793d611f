package prirono;

/**
 * Wraps a configuration node into the address set that stands for it.
 */
public interface NodeWrapper {

    AddressSet wrap(ConfigNode node);
}
