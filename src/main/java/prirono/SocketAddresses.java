package prirono;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/** Utility around socket addresses. */
public final class SocketAddresses {

   /** Returns a SocketAddress equivalent to @addr. */
   public static SocketAddress toSocketAddress(final HostPort2 addr) {
      return new InetSocketAddress(addr.getInetAddress(),addr.getPort());
   }

   /** Returns a HostPort2 equivalent to @addr, which must be an InetSocketAddress. */
   public static HostPort2 toEndpoint(final SocketAddress addr) {
      // Any SocketAddress that is not an InetSocketAddress causes a ClassCastException here.
      final InetSocketAddress inet = (InetSocketAddress)addr;
      return new HostPort2(new Address(inet.getAddress()),inet.getPort());
   }

}
