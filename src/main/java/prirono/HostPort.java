/*
 * Holds a host and port pair that compares, hashes and prints as host:port. Hosts containing ':'
 * are kept in brackets: the two-argument constructor adds them, and the string constructors parse
 * [host]:port. The string constructors reject unbracketed hosts with several colons and ports
 * outside 0..65535.
 */
package prirono;

import prirono.util.AttributeParser;
import prirono.util.ContextException;
import prirono.util.Renderable;
import prirono.util.TextAppender;

/**
 * Address representing hostname:port
 */
public final class HostPort implements MarkerInterface2, Renderable {
    
    private final String host;
    private final int port;

    public static String withBracketsIfIpv6(String host) {
        // Only a host that has a colon and no leading '[' is wrapped: "::1" becomes "[::1]", while
        // "example" and "[::1]" stay as they are.
        if (!host.startsWith("[") && host.indexOf(':') >= 0)
            return "[" + host + "]";
        return host;
    }
    
    public HostPort(final String host, final int port) {
        this.host = withBracketsIfIpv6(host);
        this.port = port;
    }
    
    /**
     * @param host must contain a port; could contain [], and if present must use the form [xyz]:port.
     */
    public HostPort(final String host) throws ContextException {
        // A port of -1 makes the port in the string mandatory, because the other constructor
        // throws when it finds no colon and the port is negative.
        this(-1, host);
    }

    /**
     * @param port used when hostnamePort contains no port.
     * @param hostnamePort could contain [], and if present may use the form [xyz]:port.
     */
     public HostPort(final int port, final String hostnamePort) throws ContextException {
        int lastColonPos;
        // For "[::1]:80", ']' is at 4 and ':' at 5, so lastColonPos ends at 5. For "[::1]" it
        // becomes -1 and the port argument is used. The brackets stay in the stored host.
        if (hostnamePort.startsWith("[")) {
            lastColonPos = hostnamePort.indexOf(']');
            if (lastColonPos < 0)
                throw new ContextException("No matching ] found in hostnamePort: "
                                           + hostnamePort);
            if (lastColonPos == hostnamePort.length() - 1) {
                lastColonPos = -1;
            } else {
                if (hostnamePort.charAt(lastColonPos + 1) != ':')
                    throw new ContextException("Must have : after ] in hostnamePort: "
                                           + hostnamePort);
                ++lastColonPos;
            }
        } else {
            lastColonPos = hostnamePort.lastIndexOf(':');
            // A last colon that differs from the first means two or more colons, as in "a:b:80".
            if (lastColonPos > 0 && lastColonPos != hostnamePort.indexOf(':'))
                throw new ContextException("Hostname without [] must not contain ':': "
                                           + hostnamePort);
        }
        if (lastColonPos < 0) {
            if (port < 0)
                throw new ContextException("No colon found hostnamePort: "
                                           + hostnamePort);
            this.host = hostnamePort;
            this.port = port;
        } else {
            this.port = AttributeParser.parseInt(hostnamePort.substring(lastColonPos + 1));
            // The char cast keeps the low 16 bits, so only 0..65535 compare equal: 70000 becomes
            // 4464 and -1 becomes 65535, and both are rejected.
            if (this.port != (char) this.port)
                throw new ContextException("Port " + this.port
                                           + " does not fit in 16 bits");
            this.host = hostnamePort.substring(0, lastColonPos);
        }
     }

    @Override
    public boolean equals(final Object o) {
        if(!(o instanceof HostPort)) {
            return false;
        }
        if(this.host.equals(((HostPort)o).host) &&
           this.port == ((HostPort)o).port) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal addresses hash alike; the host comparison
        // is case-sensitive.
        return this.host.hashCode() + this.port;
    }
    
    public String getHost() {
        return this.host;
    }
    
    public int getPort() {
        return this.port;
    }
    
    @Override
    public String toString() {
        return this.host + ":" + this.port;
    }

    public TextAppender renderTo(TextAppender buf) {
        return buf.appendText(this.host).appendChar(':').appendInt(port);
    }
}
