/*
 * Passes each received datagram to the owner, along with a packet count fixed at construction.
 */
package prirono;

public class ConnectorCallback implements Binder {

    final DatagramConnector owner;

    private final int packetCount;

    ConnectorCallback(final DatagramConnector owner, final int packetCount) {
        this.owner = owner;
        this.packetCount = packetCount;
    }

    public void onResult(final ReceivedDatagram curRemoved) {

        DatagramConnector.handleReceived(this.owner, curRemoved, this.packetCount);

    }
}
