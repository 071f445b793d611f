package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.ByteUtils;
import prirono.util.EndOfBufferException;
import prirono.util.OctoBuffer;

/**
 * Finds out which UDP ports of a proxy examination server can be reached: a test datagram goes
 * to each port from its own socket and is sent again at the offsets of retryDelays until the
 * server's echo of it arrives. The operation ends when every port has answered or the last retry
 * is over; getConnected then tells which ports answered.
 */
public final class UdpExamOperation extends TimedOperation implements Binder {

    /** When the datagrams are sent again, in milliseconds from the first send. */
    private static final int[] RETRY_DELAYS = { 500, 1000, 2000, 4000 };

    private final AbstractMessage[] ports;
    private final SocksChannelBase[] sockets;
    private final boolean[] connected;
    private final int nonce = ByteUtils.random.nextInt();
    private int attempt;
    private int pending;
    private final Runnable retryTask = new RetrySendTask(this);

    /**
     * @param component the component the operation runs on
     * @param ports the destinations, one per UDP port of the server
     * @param sockets the datagram socket for each destination; null where none could be opened
     */
    UdpExamOperation(SyncTSComponent component, AbstractMessage[] ports, SocksChannelBase[] sockets) {
        super(component);
        this.ports = ports;
        this.sockets = sockets;
        this.connected = new boolean[ports.length];
    }

    @Override
    protected void doStart() {
        this.pending = this.ports.length;
        this.attempt = 0;
        for (int i = 0; i < this.ports.length; i++) {
            if (this.sockets[i] == null) {
                continue;
            }
            this.sockets[i].setOutput(this);
            send(i);
        }
        scheduleRunnable(RETRY_DELAYS[0], this.retryTask);
    }

    /**
     * Takes the echo of a test datagram: its port counts as reachable.
     */
    public void onResult(ReceivedDatagram datagram) {
        if (isShutdown()) {
            return;
        }
        OctoBuffer buffer = datagram.getBuffer();
        int index;
        try {
            if (buffer.readInt2() != this.nonce) {
                Log.log("Discarding udp echo with wrong nonce", 15, "pe.UdpExO");
                return;
            }
            index = buffer.readInt2();
        } catch (EndOfBufferException e) {
            Log.log("Discarding too short udp echo", 15, "pe.UdpExO");
            return;
        }
        if (index < 0 || index >= this.ports.length || this.connected[index]) {
            return;
        }
        this.connected[index] = true;
        if (isDebug()) {
            Log.log("Got udp echo from " + this.ports[index], 15, "pe.UdpExO");
        }
        this.pending--;
        if (this.pending <= 0) {
            complete(40001);
        }
    }

    /**
     * Sends the test datagram of the port with the given index.
     */
    private void send(int index) {
        OctoBuffer buffer = new OctoBuffer(8);
        buffer.writeInt(this.nonce);
        buffer.writeInt(index);
        if (!this.sockets[index].sendTo(buffer, 1, this.ports[index])) {
            Log.log("Failed to send udp test datagram to " + this.ports[index], 15, "pe.UdpExO");
        }
    }

    public String status() {
        return describeStatus();
    }

    @Override
    public String toString() {
        return "UdpExamOperation(" + this.ports.length + " ports, " + this.pending + " pending)";
    }

    static boolean isDebug() {
        return ProxyExaminer.isDebugMode();
    }

    static int[] retryDelays() {
        return RETRY_DELAYS;
    }

    static int getAttempt(UdpExamOperation op) {
        return op.attempt;
    }

    static void setAttempt(UdpExamOperation op, int attempt) {
        op.attempt = attempt;
    }

    static int getPending(UdpExamOperation op) {
        return op.pending;
    }

    static void setPending(UdpExamOperation op, int pending) {
        op.pending = pending;
    }

    static AbstractMessage[] getPorts(UdpExamOperation op) {
        return op.ports;
    }

    static SocksChannelBase[] getSockets(UdpExamOperation op) {
        return op.sockets;
    }

    static boolean[] getConnected(UdpExamOperation op) {
        return op.connected;
    }

    static Runnable getRetryTask(UdpExamOperation op) {
        return op.retryTask;
    }

    static void fail(UdpExamOperation op, int code) {
        op.complete(code);
    }

    static void schedule(UdpExamOperation op, int delay, Runnable task) {
        op.scheduleRunnable(delay, task);
    }

    static void sendTo(UdpExamOperation op, int index) {
        op.send(index);
    }
}
