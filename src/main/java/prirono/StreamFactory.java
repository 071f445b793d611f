/*
 * Declares how a socket system gets streams: listening at an address, connecting through a relay,
 * or connecting with a request.
 */
package prirono;

import prirono.util.DataReader;

/** Creates listeners and connecting streams. */
public interface StreamFactory {

Listener listen(SocketSystem system, TcpAddress2 address);

void connect(HostPort2 target, boolean persist, TcpAddress2 relay, ConnectingStream responder);

public ConnectingStream connectWith(SocketSystem ss, HostPort address, DataReader request);
}
