package prirono;

import prirono.syncexec2.ShutdownTarget;
import prirono.syncexec2.ShutdownableComponent;
import prirono.syncexec2.SyncTSComponent;

/**
 * The server end of an HTTP/1.0 stream connection. It lives as long as its essential object: when
 * that ends without success, the connection shuts down with the essential object's status.
 */
public class Http10Connection extends ShutdownableComponent {

    private final ShutdownTarget essential;

    public Http10Connection(SyncTSComponent component, ShutdownTarget essential) {
        super(component);
        this.essential = essential;
    }

    static ShutdownTarget getEssential(Http10Connection connection) {
        return connection.essential;
    }

    static void shutdownBecauseOf(Http10Connection connection, ShutdownTarget essential) {
        connection.shutdownWithStatusOf(essential, "essential");
    }

    @Override
    public String toString() {
        return "HTTP/1.0 server connection for " + essential;
    }
}
