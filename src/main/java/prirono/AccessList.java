package prirono;

/**
 * Tells which connections are allowed, by their local and remote addresses.
 */
public interface AccessList {

	/**
	 * @return true if a connection between these addresses is allowed
	 */
	boolean matches(HostPort2 local, HostPort2 remote);
}
