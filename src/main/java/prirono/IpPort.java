package prirono;

import prirono.util.ContextException;

/**
 * Parses the ip:port text that servers report, such as a Host header, into a HostPort2.
 */
public final class IpPort {

    private IpPort() {
    }

    /**
     * @param ipp the text, "address:port"
     * @return the endpoint
     * @throws ContextException if the text is not an address and port
     */
    public static HostPort2 parse(String ipp) throws ContextException {
        if (ipp == null) {
            throw new ContextException("Missing ip:port");
        }
        return new HostPort2(ipp.trim());
    }
}
