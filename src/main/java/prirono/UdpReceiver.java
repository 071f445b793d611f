package prirono;

import java.io.IOException;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

/**
 * A UDP socket over a datagram channel: datagrams are sent straight through the channel, and a
 * worker thread (buffer) receives, running this receiver once per datagram, and hands each
 * datagram to the socket's component. When receiving fails, the worker stops and the socket fails.
 */
public final class UdpReceiver extends UdpSocketBase implements Runnable {

    /**
     * How long one receive waits before the worker checks whether it should stop, in ms.
     */
    private static final int RECEIVE_TIMEOUT = 1000;

    private final Channel3 channel;

    /**
     * The thread that receives.
     */
    WorkerThread buffer;

    UdpReceiver(SyncTSComponent component, UdpEndpoint endpoint, Channel3 channel) {
        super(component, endpoint);
        this.channel = channel;
    }

    @Override
    protected boolean sendDatagram(AddressedBuffer packet, OctoBuffer data, int timeout, HostPort2 peer) {
        final byte[] bytes = data.toByteArray();
        packet.setData(bytes);
        packet.setLength(bytes.length);
        packet.setAddress(peer);
        try {
            channel.writeData(packet, timeout);
            return true;
        } catch (IOException e) {
            Log.log("Cannot send " + bytes.length + " bytes to " + peer + " from " + this + ": " + e, 12, "odsf2udp");
            return false;
        }
    }

    /**
     * Receives one datagram, waiting at most a second, and passes it to the component.
     */
    public void run() {
        final ReceivedDatagram datagram = ReceivedDatagram.obtain();
        final AddressedBuffer input = datagram.getInput();
        try {
            if (!channel.receive(input, RECEIVE_TIMEOUT)) {
                datagram.recycle();
                return;
            }
        } catch (IOException e) {
            datagram.recycle();
            buffer.stop();
            component.post(new ReceiveFailed(this, e));
            return;
        }
        receive(datagram, component.readClock(), datagram.data, input.getLength(), input.getAddress());
    }

    /**
     * Fails the socket on its component after receiving failed.
     */
    static final class ReceiveFailed implements Runnable {
        private final UdpReceiver receiver;
        private final IOException error;

        ReceiveFailed(UdpReceiver receiver, IOException error) {
            this.receiver = receiver;
            this.error = error;
        }

        public void run() {
            if (receiver.isShutDown()) return;
            Log.log("Receiving failed on " + receiver + ": " + error, 12, "odsf2udp");
            receiver.terminate(40102);
        }
    }
}
