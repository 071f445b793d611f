package prirono;

import prirono.collections.util.HashMap;

/**
 * The name of an HTTP header. Names compare without regard to case, and intern gives one shared
 * instance per name, so the well-known names below can be compared by sameName.
 */
public final class HeaderName {

	private static final HashMap names = new HashMap();

	public static final HeaderName CACHE_CONTROL = intern("Cache-Control");
	public static final HeaderName CONNECTION = intern("Connection");
	public static final HeaderName CONTENT_ENCODING = intern("Content-Encoding");
	public static final HeaderName CONTENT_LENGTH = intern("Content-Length");
	public static final HeaderName CONTENT_RANGE = intern("Content-Range");
	public static final HeaderName CONTENT_TYPE = intern("Content-Type");
	public static final HeaderName DATE = intern("Date");
	public static final HeaderName EXPECT = intern("Expect");
	public static final HeaderName HOST = intern("Host");
	public static final HeaderName LOCATION = intern("Location");
	public static final HeaderName PRAGMA = intern("Pragma");
	public static final HeaderName PROXY_AUTHENTICATE = intern("Proxy-Authenticate");
	public static final HeaderName PROXY_AUTHORIZATION = intern("Proxy-Authorization");
	public static final HeaderName PROXY_CONNECTION = intern("Proxy-Connection");
	public static final HeaderName SERVER = intern("Server");
	public static final HeaderName TRANSFER_ENCODING = intern("Transfer-Encoding");
	public static final HeaderName USER_AGENT = intern("User-Agent");

	/**
	 * The name as first interned, e.g. "Content-Length".
	 */
	public final String text;

	private final String key;

	private HeaderName(String text) {
		this.text = text;
		this.key = text.toLowerCase();
	}

	/**
	 * Gets the shared instance of a header name, made at the first call for the name.
	 */
	public static HeaderName intern(String text) {
		String key = text.trim().toLowerCase();
		synchronized (names) {
			HeaderName name = (HeaderName) names.get(key);
			if (name == null) {
				name = new HeaderName(text.trim());
				names.put(key, name);
			}
			return name;
		}
	}

	/**
	 * Gets the header name of a name read from a message; the same as intern.
	 */
	public static HeaderName find(String text) {
		return intern(text);
	}

	/**
	 * @return true if the other name is the same without regard to case
	 */
	public boolean sameName(HeaderName other) {
		return other != null && key.equals(other.key);
	}

	public boolean equals(Object other) {
		return other instanceof HeaderName && key.equals(((HeaderName) other).key);
	}

	public int hashCode() {
		return key.hashCode();
	}

	public String toString() {
		return text;
	}
}
