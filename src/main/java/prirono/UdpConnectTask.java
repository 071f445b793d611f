package prirono;

/**
 * Runs when the datagram socket of a payload probe is ready: the probe receives on it and starts
 * sending test packets. Without a socket the probe fails.
 */
public class UdpConnectTask implements Runnable {

    final UdpPayloadProbe probe;
    private final SocketCallback sender;

    UdpConnectTask(UdpPayloadProbe probe, SocketCallback sender) {
        this.probe = probe;
        this.sender = sender;
    }

    public void run() {
        if (probe.isShutdown()) return;
        final SocksChannelBase socket = sender.getSocket();
        if (socket == null) {
            Log.log("Could not open UDP socket for payload test: " + sender, 15, "pe.UdpPay");
            probe.failWithStatus(40102);
            return;
        }
        UdpPayloadProbe.setDatagramSocket(probe, socket);
        socket.setOutput(probe);
        UdpPayloadProbe.sendProbePacketsOf(probe);
    }
}
