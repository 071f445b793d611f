package prirono;

import prirono.util.ContextException;
import prirono.util.Described;
import prirono.util.StringUtil;
import prirono.util.xml.XmlResolver;

/**
 * A URL made of scheme, host, port and path.
 */
final public class OctoURL implements XmlResolver {
	
	/**
	 * shortcut to Uri.getPath
	 */
	public String getPath() {
		return path.getPath();
	}
	
	/**
	 * @return the Ip-Address or host
	 */
	public String getHost() {
		return host;
	}
	
	public void setHost(String newHost) {
		host = HostPort.withBracketsIfIpv6(newHost);
	}
	
	public HostPort getHostPort() {
		return new HostPort(host,port);
	}
	
	final public String toString() {
		// Without a scheme the output starts with "/".
		String newAuthority = scheme.length() == 0 ? "/" : scheme + "://";
		String authorityText = getHostWithPort();
		String cds = path.toString();
		// For schemes without a host, such as file and dir, no slash is inserted before the path.
		if (authorityText.length() == 0 && defaultPort() == -1) {
			return newAuthority + authorityText + cds;
		} else {
			if (cds.length() != 0 && cds.charAt(0) == '/') {
				return newAuthority + authorityText + cds;
			} else {
				return newAuthority + authorityText + "/" + cds;
			}
		}
	}
	
	public String getHostWithPort() {
		// The port is omitted when it equals the scheme default. For file and dir both values are
		// -1, so only the host is printed.
		return port != defaultPort() ? host + ":" + port : host;
	}
	
	/**
	 * Returns the default port of the scheme, or -1 for schemes without a host.
	 */
	public int defaultPort() {
		// Comparison by identity works because every constructor stores an interned or literal
		// scheme.
		if (scheme == "http")
			return 80;
		else if (scheme == "https")
			return 443;
		else if (scheme == "file" || scheme == "dir") {
			return -1;
		} else if (scheme.startsWith("rtmp")) {
			// rtmpe, rtmpt, rtmpte
			return 1935;
		} else if (scheme == "rtsp") {
			return 554;
		} else
			return 80;
	}
	
	final public boolean equals(Object o) {
		if (o instanceof OctoURL) {
			OctoURL other = (OctoURL) o;
			boolean samePort = port == other.port;
			return samePort
					&& scheme.equalsIgnoreCase(other.scheme)
					&& host.equalsIgnoreCase(other.host)
					&& path.equals(other.path)
					;
		} else
			return false;
	}
	
	public int hashCode() {
		return scheme.hashCode() + host.toLowerCase(java.util.Locale.ROOT).hashCode() + port + path.hashCode();
	}
	
	public boolean isKnownEntity(String name) {
		return path.isKnownEntity(name);
	}
	
	public String resolveEntity(String name) throws ContextException {
		return path.resolveEntity(name);
	}
	
	public String resolveEntityOrDefault(String name, String defaultValue) {
		return path.resolveEntityOrDefault(name, defaultValue);
	}
	
	public Described getNode(String nodeName) {
		// no nodes are provided
		return null;
	}
	
	public OctoURL(OctoURL source) {
		this(source, source.path);
	}
	
	/**
	 * This Copy Constructor uses the scheme, host and port of source.
	 */
	public OctoURL(OctoURL source, Uri target2) {
		scheme = source.scheme;
		host = source.host;
		port = source.port;
		path = new Uri(target2);
	}
	
	/**
	 * Builds a new URL from its parts.
	 * 
	 * @param newScheme
	 * @param host2
	 * @param port2
	 * @param target2
	 */
	public OctoURL(String newScheme, String host2, int port2, Uri target2) {
		if ((newScheme == null) || (host2 == null))
			Assert
					.check(false, "prirono.net.OctoURL.java(OctoURL.java:46)");
		// The scheme is interned so that defaultPort() can compare it by identity.
		scheme = StringUtil.lowerCase(newScheme).intern();
		host = HostPort.withBracketsIfIpv6(host2);
		port = port2;
		path = new Uri(target2);
	}
	
	/**
	 * Builds a new URL from a scheme, a host-port pair and a path.
	 * 
	 * @param newScheme
	 * @param hp
	 * @param target2
	 */
	public OctoURL(String newScheme, HostPort hp, Uri target2) {
		this(newScheme, hp.getHost(), hp.getPort(), target2);
	}
	
	/**
	 * Parses a URL; a missing scheme defaults to http.
	 * 
	 * @param filepart
	 *            the text to parse
	 * @throws ContextException
	 */
	public OctoURL(String filepart) throws ContextException {
		this(filepart, false);
	}
	
	public OctoURL(String source, boolean expectComplete) throws ContextException {
		if (source == null) {
			throw new ContextException("Null is not a valid url");
		}
		// Spaces are rejected; they must be encoded as %20.
		if (source.indexOf(' ') != -1) {
			throw new ContextException("Urls cannot contain spaces (use %20) '" + source + "'");
		}
		int schemePartEnd = source.indexOf("://");
		int defaultPort;
		int pathBegin;
		if (schemePartEnd < 0) {
			// Without "://", the scheme defaults to http on port 80, and parsing of the authority
			// starts at position 0.
			if (expectComplete) { // No scheme part specified
				throw new ContextException("Not a strictly valid url \"" + source + "\"");
			}
			scheme = "http";
			defaultPort = 80;
			pathBegin = 0;
		} else {
			scheme = StringUtil.lowerCase(source.substring(0, -0 + schemePartEnd));
			// The scheme must be assigned and interned before defaultPort() reads it.
			scheme = scheme.intern();
			defaultPort = defaultPort();
			pathBegin = schemePartEnd + 3;
		}
		if (defaultPort != -1) {
			int firstProt = source.indexOf((int) '/', pathBegin);
			// skip leading slashes
			while (firstProt == pathBegin) {
				pathBegin++;
				firstProt = source.indexOf((int) '/', pathBegin);
			}
			// A '?' before the first '/' ends the authority. For example, "host?a=1" gives
			// authority "host" and path "?a=1".
			int firstPart = source.indexOf((int) '?', pathBegin);
			// A question mark after a slash is not a part marker
			if (firstPart != -1 && (firstProt < 0 || firstPart < firstProt)) {
				// we assume this is the part marker
				firstProt = firstPart;
			}
			if (firstProt < 0) {
				firstProt = source.length();
			}
			String authorityString;
			//A host may not extend to the right of the slash or question mark
			authorityString = source.substring(pathBegin, firstProt);
			// The scheme default port applies when the authority gives none.
			HostPort hp = new HostPort(defaultPort, authorityString);
			host = hp.getHost();
			port = hp.getPort();
			pathBegin = firstProt;
		} else {
			// For file and dir, host stays empty and everything after "://" is the path.
			port = -1;
		}
		// When nothing follows the authority, the path is empty.
		if (pathBegin == source.length()) {
			path = new Uri();
		} else {
			String absoluteSourceResource = source.substring(pathBegin);
			path = new Uri(absoluteSourceResource);
		}
	}
	
	/**
	 * Scheme (e.g. http)
	 */
	private String scheme = "";
	
	/**
	 * Host name or address.
	 */
	private String host = "";
	
	/**
	 * -1 for schemes without a host (file, dir).
	 */
	private int port = 0;
	
	/**
	 * This is the part of the URL that locates the resource on the Host.
	 */
	private final Uri path;
	
}
