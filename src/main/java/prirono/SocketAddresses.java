package prirono;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/** Utility around socket addresses. */
public final class SocketAddresses {

   /** Returns a SocketAddress equivalent to @addr. */
   public static SocketAddress toSocketAddress(final ServerAddress addr) {
      return new InetSocketAddress(addr.getAddress(),addr.getPort());
   }

   /** Returns a ServerAddress equivalent to @addr, which must be an InetSocketAddress. */
   public static ServerAddress toEndpoint(final SocketAddress addr) {
      // Any SocketAddress that is not an InetSocketAddress causes a ClassCastException here.
      final InetSocketAddress inet = (InetSocketAddress)addr;
      return new ServerAddress(inet.getAddress(),inet.getPort());
   }

}
