package prirono;

import javax.net.ssl.SSLContext;

import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.OctoBuffer;

/**
 * The accepting side of SSL: each connection it is handed gets a server-mode SSL engine and an
 * SSL handshake; once that is done, the listener gets the SSL stream. A connection that comes
 * in after the server stopped is closed.
 */
public final class SslServer extends TimedOperation implements PacketHandler {

    private final SSLContext context;
    private final PacketHandler listener;
    private final String name;

    /**
     * @param component the component the handshakes run on
     * @param context the SSL context holding the server's key
     * @param listener gets each SSL stream once its handshake is done
     * @param name the name of the server, for logging
     */
    public SslServer(SyncTSComponent component, SSLContext context, PacketHandler listener, String name) {
        super(component);
        this.context = context;
        this.listener = listener;
        this.name = name;
    }

    /**
     * Takes a new connection, with the bytes already read from it, and starts its handshake.
     */
    public void handle(OctoBuffer data, ConnectionContext2 socket) {
        if (!isActive()) {
            Log.log("SSL server " + this.name + " is stopped; closing " + socket, 15, "SSLServer");
            socket.close();
            return;
        }
        SslCore core = new SslCore(this.context, true);
        if (data != null && !data.isEmpty3()) {
            core.initHandshake(data);
        }
        SshHandshake handshake = new SshHandshake(core, socket, this.name);
        handshake.addRunnable(new ReadyNotifier(this, handshake, socket));
        handshake.start();
    }

    @Override
    public String toString() {
        return "SslServer " + this.name;
    }

    static PacketHandler getListener(SslServer server) {
        return server.listener;
    }
}
