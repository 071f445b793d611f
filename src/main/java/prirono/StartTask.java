/*
 * Installs the connected stream as the probe's transport, sets option 6 to 0, relays the request
 * and sends the probe, with the transport set first for the steps that read it.
 */
package prirono;


public class StartTask implements Runnable {
  private final ConnectingStream handle;
  final PureTcpProbe owner;

  StartTask(PureTcpProbe probe, ConnectingStream that) {
    this.owner = probe;
    this.handle = that;
  }

  public void run() {
    PureTcpProbe.setTransport(owner, handle.getStream());
    PureTcpProbe.getTransport(owner).setOption(6, Integer.valueOf(0));
    PureTcpProbe.relayRequest(owner, PureTcpProbe.getTransport(owner));
    PureTcpProbe.sendProbeOf(owner);
  }
}
