/*
 * Node matcher that accepts only TcpAddress2 or UdpEndpoint config nodes and rejects every other
 * kind.
 */
package prirono;

public class TransportMatcher extends NodeMatcher{
    TransportMatcher(String name, int octalIndex) {
        super(name, octalIndex);
    }

    @Override
    public boolean accepts(ConfigNode x) {
        if (!(x instanceof TcpAddress2) && !(x instanceof UdpEndpoint))
            return false;
        return true;
    }
}
