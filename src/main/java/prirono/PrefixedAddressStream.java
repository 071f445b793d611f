/*
 * Stream connector for a ConnectMessage route that takes part in the two-byte prefix exchange on
 * connect. It forwards the address actually in use, taking the current prefix from a shared
 * one-element array.
 */
package prirono;

import prirono.util.OctoBuffer;

/**
 * Stream connection for a prefixed address; when the address is prefixed it answers
 * with the two-byte prefix before continuing.
 */
public class PrefixedAddressStream extends StreamConnector
  {
  final ConnectMessage prefixAddress;
  final boolean prefixed;
  /**
   * Element 0 holds the prefix in effect; the caller supplies the array, so the value can change
   * after construction.
   */
  private final int[] prefixValues;


  PrefixedAddressStream(final ConnectMessage prefixAddress, final SocketSystem socketMonitor, final ComponentMapper target,
      final int[] echoPrefix)
    {
    super(socketMonitor, target);
    this.prefixAddress = prefixAddress;
    prefixValues = echoPrefix;
    prefixed = prefixAddress.isCounted();
    }


  @Override
  public void handleAddress(final ConfigNode mech)
    {
    // Forwards an address only when it differs from the configured one, by prefix or by inner
    // address. It rebuilds the ConnectMessage with the current prefix and the configured counted
    // flag.
    final int oldPrefix = prefixValues[0];
    if (oldPrefix != prefixAddress.prefix || !mech.equals(prefixAddress.inner))
      super.handleAddress(new ConnectMessage(oldPrefix, (ComponentMapper) mech, prefixAddress.isCounted()));
    }


  /**
   * Writes the two-byte prefix response when prefixed, then continues as the superclass does.
   */
  @Override
  public void onConnected(OctoBuffer response, final ConnectionContext2 stream)
    {
    if (prefixed)
      {
      if (response == null)
        {
        response = new OctoBuffer(2);
        response.writeShort(prefixAddress.prefix);
        }
      else
        {
        // A given response must hold exactly 2 bytes and is written directly. A short write logs,
        // flushes and returns without calling the superclass.
        if (response.remaining() != 2)
          Assert.ensure(false, "prirono.socket3.stream.SocketAddressPrefixstream.java(SocketAddressPrefixstream.java:227)");
        if (stream.write(response.readableView()) != 2)
          {
          Log.log("Could not write 2 bytes of prefix response on " + stream, 12, "socksys");
          stream.flush();
          return;
          }
        }
      }
    super.onConnected(response, stream);
    }
  }
