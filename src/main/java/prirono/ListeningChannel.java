package prirono;

/**
 * A channel that listens on an address; events about the listening name that address.
 */
public interface ListeningChannel {

    /**
     * The address listened on.
     */
    ConfigNode getAddress();
}
