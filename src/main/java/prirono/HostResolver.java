package prirono;

import java.net.UnknownHostException;

/**
 * Resolves host names to IP addresses.
 */
public interface HostResolver {

	/**
	 * Looks up the addresses of a host.
	 *
	 * @param host a host name or a literal address
	 * @return the addresses, at least one
	 * @throws UnknownHostException if the host has no address
	 */
	Address[] resolve(String host) throws UnknownHostException;
}
