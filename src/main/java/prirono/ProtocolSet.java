package prirono;

/**
 * The set of transport protocols a platform offers to the socket systems; a platform backend
 * hands out its own set as the server connection it makes for a configuration.
 */
public final class ProtocolSet implements ServerConnection {
    /** The protocols of a plain Java platform. */
    public static final ProtocolSet DEFAULT = new ProtocolSet("tcp,udp");

    private final String names;

    private ProtocolSet(String names) {
        this.names = names;
    }

    @Override
    public String toString() {
        return "protocols " + names;
    }
}
