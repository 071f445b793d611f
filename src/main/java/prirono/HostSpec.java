package prirono;

/**
 * A host given as "host" or "host:port" (IPv6 hosts in brackets); the port is 80 when not given.
 */
public final class HostSpec {

	/**
	 * The host name or address, without brackets.
	 */
	public final String host;

	public final int port;

	public HostSpec(String spec) {
		String h = spec.trim();
		int p = 80;
		int colon;
		if (h.startsWith("[")) {
			int close = h.indexOf(']');
			colon = close >= 0 && close + 1 < h.length() && h.charAt(close + 1) == ':' ? close + 1 : -1;
			if (colon > 0) p = parsePort(h.substring(colon + 1), p);
			h = h.substring(1, close >= 0 ? close : h.length());
		} else {
			colon = h.lastIndexOf(':');
			// A single colon separates the port; more colons make a bare IPv6 address.
			if (colon > 0 && h.indexOf(':') == colon) {
				p = parsePort(h.substring(colon + 1), p);
				h = h.substring(0, colon);
			}
		}
		this.host = h;
		this.port = p;
	}

	private static int parsePort(String s, int def) {
		try {
			int p = Integer.parseInt(s.trim());
			return (p >= 0 && p <= 65535) ? p : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * "host:port", with an IPv6 host in brackets.
	 */
	public String toAddressString() {
		return HostPort.withBracketsIfIpv6(host) + ":" + port;
	}

	public String toString() {
		return toAddressString();
	}
}
