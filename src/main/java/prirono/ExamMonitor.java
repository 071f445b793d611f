package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeBase;

/**
 * The UDP part of a proxy examination: a UdpExamOperation sends test datagrams from a socket of
 * its own to each UDP port of the examined address and waits for their echoes. As a rule it
 * tells which ports answered: flags 11, 12, 13 and 14 for the ports 554, 5060, 6970 and another
 * port (8247), flag 1 for UDP at all, and as priority the largest payload to use (1464 bytes when
 * UDP works, 0 when it does not).
 */
public final class ExamMonitor extends TimedOperation implements ProxyRule {

    /** The UDP ports examined. */
    private static final int[] PORTS = { 554, 5060, 6970, 8247 };

    /** The flag of the first port; the others follow. */
    private static final int FIRST_PORT_FLAG = 11;

    /** Payload size that UDP works with. */
    private static final int PAYLOAD = 1464;

    private final Address address;
    private final boolean[] reachable = new boolean[PORTS.length];
    private UdpExamOperation udp;
    private XmlNode config;

    ExamMonitor(SyncTSComponent component, Address address) {
        super(component);
        this.address = address;
    }

    @Override
    protected void doStart() {
        final SocketSystem system = getSink();
        final AbstractMessage[] ports = new AbstractMessage[PORTS.length];
        final SocksChannelBase[] sockets = new SocksChannelBase[PORTS.length];
        for (int i = 0; i < PORTS.length; i++) {
            ports[i] = new UdpEndpoint(new HostPort2(address, PORTS[i]));
            sockets[i] = system.system.dispatcher.create(system, address);
            // The sockets close with the examination.
            attachChild(sockets[i]);
        }
        udp = new UdpExamOperation(component, ports, sockets);
        final Runnable done = new UdpDoneTask(this);
        startOperation(udp, done, done);
    }

    /**
     * Takes the result of the UDP examination and ends.
     */
    void onUdpDone() {
        final boolean[] connected = UdpExamOperation.getConnected(udp);
        final XmlNode node = new XmlNode("udp");
        node.setAttribute("address", address.toString());
        for (int i = 0; i < PORTS.length; i++) {
            reachable[i] = connected[i];
            node.setAttribute("port" + PORTS[i], connected[i] ? "open" : "closed");
        }
        config = node;
        if (ProxyExaminer.isDebugMode()) {
            Log.log("UDP examination of " + address + ": " + node, 15, "pe.UdpExO");
        }
        complete(40001);
    }

    /**
     * Runs the listener once the result is known.
     */
    public boolean addListener(Runnable listener) {
        return registerRunnable(listener);
    }

    /**
     * @return true once the result is known
     */
    public boolean isReady() {
        return isShutdown();
    }

    public HostPort2 getServer() {
        return null;
    }

    public boolean supports(int option) {
        if (option == 1) {
            return isActive();
        }
        final int port = option - FIRST_PORT_FLAG;
        return port >= 0 && port < PORTS.length && reachable[port];
    }

    /**
     * @return true if any port answered
     */
    @Override
    public boolean isActive() {
        for (int i = 0; i < reachable.length; i++) {
            if (reachable[i]) {
                return true;
            }
        }
        return false;
    }

    public XmlNodeBase getConfig() {
        return config;
    }

    public int getPriority() {
        return isActive() ? PAYLOAD : 0;
    }

    @Override
    public String toString() {
        return "UDP examination of " + address + " (" + describeStatus() + ")";
    }

    /**
     * Runs when the UDP examination is over.
     */
    static final class UdpDoneTask implements Runnable {
        private final ExamMonitor owner;

        UdpDoneTask(ExamMonitor owner) {
            this.owner = owner;
        }

        public void run() {
            owner.onUdpDone();
        }
    }
}
