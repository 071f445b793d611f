package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.IMapIterator;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.BaseCodec;
import prirono.util.CharArrayBuilder;
import prirono.util.ContextException;
import prirono.util.OffsetDateTime;

/**
 * Static helpers for HTTP: reason phrases of status codes, the expiry time of a response, and
 * reading and writing the query part of a URI.
 */
public final class HttpUtil {

	private HttpUtil() {
	}

	/**
	 * The reason phrase of an HTTP status code, e.g. "Not Found" for 404; "Unknown" for a code
	 * that has none.
	 */
	public static String getStatusText(int code) {
		switch (code) {
		case 100: return "Continue";
		case 101: return "Switching Protocols";
		case 200: return "OK";
		case 201: return "Created";
		case 202: return "Accepted";
		case 203: return "Non-Authoritative Information";
		case 204: return "No Content";
		case 205: return "Reset Content";
		case 206: return "Partial Content";
		case 300: return "Multiple Choices";
		case 301: return "Moved Permanently";
		case 302: return "Found";
		case 303: return "See Other";
		case 304: return "Not Modified";
		case 305: return "Use Proxy";
		case 307: return "Temporary Redirect";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 402: return "Payment Required";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 406: return "Not Acceptable";
		case 407: return "Proxy Authentication Required";
		case 408: return "Request Timeout";
		case 409: return "Conflict";
		case 410: return "Gone";
		case 411: return "Length Required";
		case 412: return "Precondition Failed";
		case 413: return "Request Entity Too Large";
		case 414: return "Request-URI Too Long";
		case 415: return "Unsupported Media Type";
		case 416: return "Requested Range Not Satisfiable";
		case 417: return "Expectation Failed";
		case 500: return "Internal Server Error";
		case 501: return "Not Implemented";
		case 502: return "Bad Gateway";
		case 503: return "Service Unavailable";
		case 504: return "Gateway Timeout";
		case 505: return "HTTP Version Not Supported";
		default: return "Unknown";
		}
	}

	/**
	 * The component time until which the response may be kept. "Cache-Control: no-cache" or
	 * "no-store" gives now; "max-age=N" gives now plus N seconds; otherwise an Expires header
	 * gives now plus its distance from the response's Date (or from now when it has no Date).
	 * A response with none of these, or with values that cannot be read, expires now.
	 */
	public static long computeExpiry(SyncTSComponent component, HttpResponseHeader rs) {
		final long now = component.getTime();
		final String cacheControl = rs.getHeader(HeaderName.CACHE_CONTROL);
		if (cacheControl != null) {
			final String[] directives = cacheControl.split(",");
			for (int i = 0; i < directives.length; i++) {
				final String d = directives[i].trim().toLowerCase();
				if (d.equals("no-cache") || d.equals("no-store")) {
					return now;
				}
			}
			for (int i = 0; i < directives.length; i++) {
				final String d = directives[i].trim().toLowerCase();
				if (d.startsWith("max-age=")) {
					try {
						final long seconds = Long.parseLong(d.substring("max-age=".length()).trim());
						return seconds <= 0 ? now : now + seconds * 1000L;
					} catch (NumberFormatException e) {
						return now;
					}
				}
			}
		}
		final String expires = rs.getHeader(HeaderName.intern("Expires"));
		if (expires == null) {
			return now;
		}
		try {
			final long expiresAt = OffsetDateTime.parse(expires, 0).instantMillis;
			final String date = rs.getHeader(HeaderName.DATE);
			final long sentAt = (date != null)
				? OffsetDateTime.parse(date, 0).instantMillis
				: SystemClock3.wallClockMillis();
			return (expiresAt <= sentAt) ? now : now + (expiresAt - sentAt);
		} catch (ContextException e) {
			return now;
		}
	}

	/**
	 * Reads a query such as "a=1&b=x%20y" into a map of decoded names to decoded values. A name
	 * without '=' gets the empty value; empty parts are skipped.
	 */
	public static HashMap parseQuery(String query) {
		final HashMap result = new HashMap(3);
		int start = 0;
		while (start <= query.length()) {
			int end = query.indexOf('&', start);
			if (end < 0) {
				end = query.length();
			}
			if (end > start) {
				final String part = query.substring(start, end);
				final int eq = part.indexOf('=');
				if (eq < 0) {
					result.put(decode(part), "");
				} else {
					result.put(decode(part.substring(0, eq)), decode(part.substring(eq + 1)));
				}
			}
			start = end + 1;
		}
		return result;
	}

	/**
	 * Writes the map as a query, "name=value" pairs joined by '&', each name and value
	 * percent-encoded. The pairs come in the map's iteration order.
	 */
	public static void writeQuery(HashMap query, CharArrayBuilder out) {
		final IMapIterator it = query.mapIterator_2();
		boolean first = true;
		while (it.hasNext()) {
			final Object key = it.next();
			final Object value = it.value();
			if (!first) {
				out.appendChar('&');
			}
			first = false;
			encode(String.valueOf(key), out);
			out.appendChar('=');
			if (value != null) {
				encode(String.valueOf(value), out);
			}
		}
	}

	private static String decode(String text) {
		return BaseCodec.decodePercent(text.replace('+', ' '));
	}

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Appends the text with every byte of its UTF-8 form that is not a letter, digit or one of
	 * "-_.~" written as %XX.
	 */
	private static void encode(String text, CharArrayBuilder out) {
		final byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 is missing");
		}
		for (int i = 0; i < bytes.length; i++) {
			final int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '~') {
				out.appendChar((char) b);
			} else {
				out.appendChar('%');
				out.appendChar(HEX[b >> 4]);
				out.appendChar(HEX[b & 15]);
			}
		}
	}
}
