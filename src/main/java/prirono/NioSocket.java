/*
 * TCP socket built on an NIO SocketChannel, with a connected flag that connect, finishConnect and
 * bind3 set on success and close clears. Reads and writes copy between the library's buffer types
 * and NIO ByteBuffers. On an IOException they close the socket and rethrow. Option setters log
 * failures instead of throwing. A static name registry, guarded by registryLock, holds named
 * channels, and close removes this socket's entry.
 */
package prirono;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;

import prirono.collections.util.HashMap;
import prirono.platform2.PlatformBase;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/** TCP socket on top of an NIO {@link SocketChannel}. */
public final class NioSocket extends SelectableChannelWrapper implements ConnectionRequest {

    // Fields:
    private SocketChannel channel;
    /**
     * Set once connect, finishConnect or bind3 succeeds and cleared by close; getLocalAddress
     * returns null while it is false.
     */
    private boolean connected;

    /** Channels registered by name. */
    private static final HashMap openChannels = new HashMap();

    /** Guards {@link #openChannels}. */
    private static final Waitable registryLock = Waitable.create("NIOSocketChannel");

    // Instance variables
    private String registeredName = null;

    /**
     * b gives the starting connected state, so a channel that is already connected can report its
     * local address at once.
     */
    NioSocket(final SocketChannel a, final boolean b) { connected = b; channel = a; }


public boolean connect(final HostPort2 address) throws IOException {
  try {
    // On a non-blocking channel connect may return false while the connection is still pending;
    // connected then stays false until finishConnect succeeds.
    final boolean a = channel.connect(new InetSocketAddress(address.getInetAddress(), address.getPort()));
    if (a) connected = true;
    return a;
  } catch (final IOException a) {
    // A failed attempt closes the socket before rethrowing, so it does not leave the channel open.
    close();
    throw a;
  }
}

        /** Writes as much of the reader's data as the channel accepts and skips the written bytes.
            Returns the number of bytes written. Closes the socket on error. */
       public int write(final DataReader a) throws IOException {
        ByteBuffer a1, a2 = null;
        // A split reader's data wraps around the backing array. For an array of 10 with offset 7
        // and splitLength 3, the first buffer covers indexes 7 to 9 and the second covers 0 to 2,
        // and both go out in one gathering write.
        if (a.isSplit()) {
          final byte[] a1t = a.backingArray();
          a1 = ByteBuffer.wrap(a1t, a.offset(), a1t.length - a.offset());
          a2 = ByteBuffer.wrap(a1t, 0, a.splitLength());
        } else {
          a1 = ByteBuffer.wrap(a.backingArray(), a.offset(), a.length());
        }

        try {
          final int b = a2 == null? channel.write(a1): (int) channel.write(new ByteBuffer[]{a1, a2});
          // Only the bytes the channel actually took are skipped, so the rest stays in the reader
          // for the next call; a non-blocking channel may take zero.
          if (b > 0) a.skip((long) b);
          return b;
        } catch (final IOException b){
          close();
          throw b;
        }
      }

        /** Reads at most b bytes into a. Returns -1 if the stream
           has ended. Closes the socket on error. */
       public int read(final OctoBuffer a, final int b) throws IOException {
        // A shared scratch array is borrowed here and always handed back in the finally block,
        // even when the read throws.
        final byte[] buf = PlatformBase.DEFAULT_LOCK.acquire();
        try {
          // The request is capped at the scratch array's length: asking for 100000 bytes with an
          // 8192-byte array reads at most 8192.
          final ByteBuffer a1 = ByteBuffer.wrap(buf, 0, b < buf.length? b: buf.length);
          final int a3;
          try {
            a3 = channel.read(a1);
          } catch (final IOException a2) {
            close();
            throw a2;
          }

          if (a3 != -1) a.writeBytesRange(buf, 0, a3);
          return a3;
        } finally {
          PlatformBase.DEFAULT_LOCK.release(buf);
        }
      }

      @Override public void bind3(final HostPort2 addr) throws IOException {
        channel.socket().bind(SocketAddresses.toSocketAddress(addr));
        // Marking the socket connected after binding lets getLocalAddress report the bound
        // address.
        connected = true;
      }

       @Override public void setReuseAddress3(final boolean a) {
        try {
          channel.socket().setReuseAddress(a);
        } catch (final IOException a1) {
          // Failures here are only logged, so setting an option never throws to the caller.
          Log.log("When setting setReuseAddress: " + a1, null, 138, "nio");
        }
      }

       @Override public void setSoLinger2(final boolean a, final int b) {
        try {
          channel.socket().setSoLinger(a, b);
        } catch (final IOException a1) {
          Log.log("When setting soLinger: " + a1, null, 138, "nio");
        }
      }

       @Override public void setTcpNoDelay2(final boolean a) {
        try {
          channel.socket().setTcpNoDelay(a);
        } catch (final IOException a1) {
          Log.log("When setting tcpNoDelay: " + a1, null, 138, "nio");
        }
      }

        /** @return The remote address, or null if there is no channel or it is not connected. */
       @Override public HostPort2 getRemoteAddress() {
        if (channel == null) return null;

        final InetSocketAddress addr = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
        if (addr == null) return null;
        return new HostPort2(new Address(addr.getAddress()), addr.getPort());
      }

       @Override public HostPort2 getLocalAddress() {
        if (!connected) return null;
        final SocketAddress addr0 = channel.socket().getLocalSocketAddress();
        return addr0 == null? null: SocketAddresses.toEndpoint(addr0);
      }

      // Platform methods:

       @Override AbstractSelectableChannel getChannel() { return channel; }

        @Override public boolean finishConnect() throws IOException {
          try {
            final boolean a = channel.finishConnect();
            if (a) connected = true;
            return a;
          } catch (final IOException e) {
            // Rethrown as is only when the message has an 'r' at index 11; otherwise reported as interrupted.
            final String message = e.getMessage();
            if (message != null && message.length() > 11 && message.charAt(11) == 'r') throw e;
            throw new InterruptedIOException(e.getMessage() + "");
          }
        }

       @Override public void shutdownOutput2() throws IOException {
        channel.socket().shutdownOutput();
      }

       @Override public void setKeepAlive2(final boolean a1) {
        try {
          channel.socket().setKeepAlive(a1);
        } catch (final IOException a) {
          Log.log("When setting keepAlive: " + a, null, 138, "nio");
        }
      }
        
      @Override public void close() {
        super.close();
        connected = false;
        // The name is checked again inside the lock, so two concurrent closes remove the registry
        // entry only once.
        if (registeredName != null) synchronized (registryLock) {
          if (registeredName != null) {
            openChannels.remove(registeredName);
            registeredName = null;
          }
        }
      }

public Object setOption(final int option, final Object value) {
    switch (option) {
    // Codes 1 (keep-alive) and 2 (no-delay) take a Boolean. Code 6 takes an Integer linger time,
    // or null to turn lingering off. Other codes are ignored, and null is always returned.
    case 1:
      setKeepAlive2(((Boolean) value).booleanValue());
      break;
    case 2:
      setTcpNoDelay2(((Boolean) value).booleanValue());
      break;
    case 6:
      if (value == null) setSoLinger2(false, 0);
      else setSoLinger2(true, ((Integer) value).intValue());
      break;
    default:
      break;
    }
    return null;
  }
}
