/*
 * Creates UDP sockets through a SocketOpener. Both create methods open a channel and turn a
 * SocketException into a failed UdpSocketBase through failure. Otherwise they wrap the channel in
 * a UdpReceiver that gets the channel as a close hook and a started WorkerThread named after the
 * endpoint.
 */
package prirono;

import java.net.BindException;
import java.net.SocketException;

import prirono.util.RunnableFactory;

public final class UdpSocketFactory implements ConnectionFactory {
   public UdpSocketFactory(SocketOpener opener) {
      this.opener = opener;
   }

   public UdpSocketBase create(SocketSystem sys, UdpEndpoint endpoint) {
      Channel3 channel;
      try {
         channel = this.opener.open(endpoint.address, endpoint.direct);
      } catch (SocketException e) {
         Log.log(new StringBuilder().append("Cannot listen on ").append(endpoint).append(": ").append(e.getMessage()).toString(), 15, "odsf2udp");
         return this.failure(sys, endpoint, e);
      }

      return wrap(sys, channel, endpoint);
   }

   public UdpSocketBase create(SocketSystem sys, Address remote) {
      // Client sockets use port 0 with the direct flag off. The receiver's endpoint comes from the
      // opened channel's session, not from the requested address.
      HostPort2 address = new HostPort2(remote, 0);

      Channel3 channel;
      try {
         channel = this.opener.open(address, false);
      } catch (SocketException e) {
         Log.log(e, "Could not create client UDP socket on " + remote, 10, "odsf2udp");
         return this.failure(sys, new UdpEndpoint(address), e);
      }

      return wrap(sys, channel, new UdpEndpoint(channel.getSession()));
   }

   private UdpSocketBase failure(SocketSystem sys, UdpEndpoint e, SocketException error) {
      // A BindException gives code 40106 with a "cannot bind: " prefix; any other SocketException
      // gives 40102 with the plain message.
      return error instanceof BindException?UdpSocketBase.create(sys, e, 40106, new StringBuilder().append("cannot bind: ").append(error.getMessage()).toString()):UdpSocketBase.create(sys, e, 40102, error.getMessage());
   }

   private static UdpReceiver wrap(SocketSystem sys, Channel3 csys, UdpEndpoint ep) {
      UdpReceiver receiver = new UdpReceiver(sys.component, ep, csys);
      // A null channel gives back a receiver terminated with 40025 instead of throwing.
      if (csys == null) {
         Log.log("Attempt to wrap null underlying socket", 5, "odsf2udp");
         receiver.terminate(40025);
      } else {
         // The channel is added as a close hook before the worker thread starts.
         receiver.addCloseHook(RunnableFactory.toCloseHook(csys));
         receiver.buffer = new WorkerThread(ep.toString(), receiver);
         receiver.buffer.start();
      }

      return receiver;
   }

   @Override
   public String toString() {
      return new StringBuilder().append("UDPSocketFactory from ").append(this.opener).toString();
   }

   final SocketOpener opener;
}
