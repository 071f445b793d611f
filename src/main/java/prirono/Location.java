package prirono;

import prirono.util.ByteUtils;
import prirono.util.ContextException;

/**
 * A location is a normalized target for an HTTP request: the scheme,
 * the host, the connection it maps to and the absolute path.
 * Locations without a scheme only carry a path and possibly a connection.
 */

public class Location {
    /** Null for sockets, otherwise 'http://' or 'https://' */
    final String scheme;
    /** Null for sockets, the host part of a URL */
    final String host;
    /** The mapped connect target, if any */
    ComponentMapper connection;
    /** The absolute local path, e.g. "/dir/foo.html" */
    final String path;
    /** Hash value, precomputed */
    final int hash;
    Location fallback;

    /**
     * Builds a location from an HTTP address portion and a request; the path is the portion's tag
     * followed by the request file.
     */
    Location(HttpAddress portion, HttpRequestHeader hrh) {
        if (portion.isPlain()) {
            scheme="http://";
            host = portion.hostName;
            try {
                // Plain addresses always connect on port 80; if the mapping fails the connection
                // stays null.
                connection = new TcpAddress2(new HostPort2(new HostPort(80, host)));
            } catch (ContextException ex) {
            }
        } else {
            connection = portion.connection;
            if (connection instanceof TcpAddress2) {
                scheme="http://";
                if (portion.hostName != null) {
                    host = portion.hostName;
                } else {
                    final HostPort2 hp = ((TcpAddress2)connection).endpoint;
                    // The default port is dropped from the host text, so port 80 gives "host" but
                    // port 8080 gives "host:8080".
                    host = (hp.getPort()==80) ? hp.getHostPort().toString() : hp.toString();
                }
            } else
            if (connection instanceof SslAddress && ((SslAddress)connection).inner instanceof TcpAddress2) {
                scheme="https://";
                if (portion.hostName != null) {
                    host = portion.hostName;
                } else {
                    final HostPort2 hp = ((TcpAddress2)((SslAddress)connection).inner).endpoint;
                    // Same rule for https, where 443 is the default port that is left out.
                    host = (hp.getPort()==443) ? hp.getHostPort().toString() : hp.toString();
                }
            } else {
                // Neither TCP nor SSL over TCP: this is a socket location, identified by
                // connection and path only.
                scheme = null;
                host = null;
            }
        }
        // Example: tag "/proxy" and file "/a.html" give path "/proxy/a.html".
        path = portion.tag + hrh.getFile();
        hash = computeHash();
    }

    /**
     * Parses an absolute http or https URL; the scheme is one of the two literals so that equals()
     * can compare it with ==.
     */
    Location(String url) throws ContextException {
        if (url==null) throw new ContextException("No location given");
        if (url.startsWith("http://")) {
            scheme = "http://";
        } else
        if (url.startsWith("https://")) {
            scheme = "https://";
        } else
            throw new ContextException( "Cannot parse \"" + url + "\" as URL");

        // locate the end of the host name part; without a slash
        // the path is empty
        int p = url.indexOf('/', scheme.length());
        if (p == -1) p = url.length();
        // Interned so equal host names share one string.
        host = url.substring(scheme.length(), p).intern();
        path = url.substring(p);

        hash = computeHash();
    }

    Location(HttpRequestHeader hrh) {
        scheme = null;
        path = hrh.getFile();
        host = hrh.getHeader(HeaderName.HOST);
        connection = null;
        // Only the path is hashed here, unlike computeHash(), so such a location never equals one
        // built by the other constructors unless the hashes collide.
        hash = path.hashCode();
    }

    private int computeHash() {
        // Scheme-less locations need a non-null connection here, or this throws.
        return (scheme!=null) ?
                scheme.hashCode() + host.hashCode() + path.hashCode() * 17
              : connection.hashCode() + path.hashCode() * 65
              ;
    }

    /**
     * Returns true if this location has neither a scheme nor a connection.
     */
    final boolean isNullTarget() {
        return connection == null && scheme ==null;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof Location)) return false;
        final Location other = (Location)obj;

        // Cheap precheck; the hash covers every field compared below.
        if (hash != other.hash) return false;

        // NOTE: All scheme-strings MUST be ==
        if (scheme != other.scheme || !path.equals(other.path)) return false;
        return (scheme==null) ?
                        ByteUtils.equalObjects(connection, other.connection) // for sockets
                      : host.equals(other.host) // for http
                      ;
    }

    /**
     * Computes an appropriate HostPort instance for this location.
     * This works only for locations with an http or https scheme.
     *
     * @throws ContextException if this location type cannot express
     *      a host name.
     */
    final HostPort toHostPort() throws ContextException {
        // Identity comparison works only because schemes are always the string literals set in the
        // constructors.
        if (scheme == "http://") {
            return new HostPort(80, host);
        } else
        if (scheme == "https://") {
            return new HostPort(443, host);
        } else
            throw new ContextException("cannot express " + connection + " as hostname:port");
    }

    /**
     * Much like toString(), but puts a text before, such as "fetching".
     *
     * @param prefix A prefix for the URLs, usually "fetching".
     * @param text Any additional text after the prefix.
     */
    final String describe(String prefix, String text) {
        if ( scheme != null) {
            return prefix + text +" " + scheme + host + path;
        } else
        if (connection == null) {
            return prefix + text + " "+ path;
        } else {
            // Scheme-less but connected: the connection describes itself in front of the path.
            return prefix + text + " "+ connection.describe() + path;
        }
    }

    public final String toString() {
        return (scheme != null)? scheme + host + path :
               (connection == null)? path : connection.describe() + path;
    }

}
