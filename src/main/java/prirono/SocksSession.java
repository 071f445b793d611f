package prirono;

/**
 * A SOCKS session tunnelled through HTTP/1.0: the connection of the reply to the session's
 * request carries the stream of the session, which is known by its id.
 */
public final class SocksSession extends ForwardingChannel {
    final Http10Transport owner;
    private final SocketSystem system;
    private final HttpAddress url;
    private final String target;
    private final String id;

    SocksSession(Http10Transport owner, SocketSystem system, HttpAddress url, ConnectionContext2 reply, String target, String id) {
        super(reply);
        this.owner = owner;
        this.system = system;
        this.url = url;
        this.target = target;
        this.id = id;
    }

    /**
     * The id the session is known by.
     */
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "SOCKS session " + id + " to " + target + " through " + url + " in " + system.component;
    }
}
