/*
 * Hands a pending connecting stream to the system's socket factory, either through the configured
 * proxy or straight to the destination.
 */
package prirono;

public class DeliveryTask implements Runnable {

  private final SocketSystem owner;
  private final ConnectingStream request;
  private final ConnectOptions source;
  private final TcpAddress2 destination;

  DeliveryTask(SocketSystem sys, ConnectingStream req, ConnectOptions opt, TcpAddress2 adr) {
    owner = sys;
    request = req;
    source = opt;
    destination = adr;
  }

  public void run() {
    owner.component.checkThread();
    // A request that has already finished is left alone, so no connection is opened for it.
    if (request.isFinished()) {
      return;
    }
    if (source.proxyHost != null) {
      owner.system.factory.connect(source.proxyHost, source.proxyTunnel, destination, request);
    } else {
      // Without a proxy host, no proxy is passed and the tunnel flag is always false.
      owner.system.factory.connect(null, false, destination, request);
    }
  }

}
