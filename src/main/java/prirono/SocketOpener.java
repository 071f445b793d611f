/*
 * Opens a channel to a host and port, secure or not.
 */
package prirono;

import java.net.SocketException;

public interface SocketOpener extends Action {

    Channel3 open(final HostPort2 addr2, boolean secure) throws SocketException;
}
