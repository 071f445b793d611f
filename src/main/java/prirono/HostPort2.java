package prirono;

import java.net.InetAddress;
import java.net.UnknownHostException;

import prirono.util.ContextException;

/**
 * An IP socket address: an IP address and a port. One made from a host name keeps the name and
 * resolves it when its address is asked for.
 */
public final class HostPort2 {

	/**
	 * Any address, any port (0.0.0.0:0).
	 */
	public static final HostPort2 ANY = new HostPort2(Address.ANY_ADDRESS, 0);

	/**
	 * The same as ANY.
	 */
	public static final HostPort2 anyAddress = ANY;

	/**
	 * No address: any address with port -1.
	 */
	public static final HostPort2 NONE = new HostPort2(Address.ANY_ADDRESS, -1);

	private Address address;

	private final String host;

	private final int port;

	public HostPort2(Address address, int port) {
		this.address = address;
		this.host = null;
		this.port = port;
	}

	/**
	 * @param ip the IPv4 address packed in an int
	 */
	public HostPort2(int ip, int port) {
		this(new Address(ip), port);
	}

	/**
	 * Makes the address of a host and port; a host name is kept and resolved later.
	 */
	public HostPort2(HostPort hostPort) {
		String name = hostPort.getHost();
		if (name.startsWith("[") && name.endsWith("]")) name = name.substring(1, name.length() - 1);
		Address literal = literalAddress(name);
		this.address = literal;
		this.host = literal == null ? name : null;
		this.port = hostPort.getPort();
	}

	/**
	 * Parses "host:port" or "[v6]:port".
	 *
	 * @throws ContextException if the text has no port or a bad one
	 */
	public HostPort2(String text) throws ContextException {
		this(new HostPort(text));
	}

	private static Address literalAddress(String name) {
		// Only a text that looks like an address literal is parsed, so names are never resolved here.
		boolean literal = name.indexOf(':') >= 0;
		if (!literal) {
			literal = name.length() > 0;
			for (int i = 0; i < name.length() && literal; i++) {
				char c = name.charAt(i);
				literal = (c >= '0' && c <= '9') || c == '.';
			}
		}
		if (!literal) return null;
		try {
			return new Address(name);
		} catch (ContextException e) {
			return null;
		}
	}

	/**
	 * Gets the IP address; a host name is resolved at the first call. Null if it cannot be resolved.
	 */
	public synchronized Address getAddress() {
		if (address == null && host != null) {
			try {
				address = Address.resolve(host);
			} catch (UnknownHostException e) {
				Log.log("Cannot resolve " + host + ": " + e.getMessage(), 12, "socksys");
			}
		}
		return address;
	}

	/**
	 * Gets the IP address as a JDK address; null if a host name cannot be resolved.
	 */
	public InetAddress getInetAddress() {
		Address a = getAddress();
		return a == null ? null : a.toInetAddress();
	}

	public int getPort() {
		return port;
	}

	/**
	 * Gets the host: its name if it was given by name, else its address.
	 */
	public String getHostString() {
		if (host != null) return host;
		return address.toString();
	}

	/**
	 * Gets the host and port in the form of a HostPort.
	 */
	public HostPort getHostPort() {
		return new HostPort(getHostString(), port);
	}

	/**
	 * @return true if the other has the same host (address or name) and port
	 */
	public boolean isSameAs(HostPort2 other) {
		if (other == null || other.port != port) return false;
		if (host != null || other.host != null) return getHostString().equalsIgnoreCase(other.getHostString());
		return address.sameAddress(other.address);
	}

	public boolean equals(Object other) {
		return other instanceof HostPort2 && isSameAs((HostPort2) other);
	}

	public int hashCode() {
		return (host != null ? host.toLowerCase().hashCode() : address.hashCode()) * 31 + port;
	}

	/**
	 * "1.2.3.4:80", "[::1]:80" or "name:80".
	 */
	public String toString() {
		String h = host != null ? HostPort.withBracketsIfIpv6(host) : address.toUrlHost();
		return h + ":" + port;
	}

	/**
	 * The binary form: the address bytes (4 or 16, network order) followed by the port in two
	 * bytes, high byte first. A host name is resolved first; null if it cannot be.
	 */
	public byte[] getBytes() {
		Address a = getAddress();
		if (a == null) return null;
		byte[] result = new byte[a.bytes.length + 2];
		System.arraycopy(a.bytes, 0, result, 0, a.bytes.length);
		result[a.bytes.length] = (byte) (port >> 8);
		result[a.bytes.length + 1] = (byte) port;
		return result;
	}
}
