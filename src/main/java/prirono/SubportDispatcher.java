/*
 * Runs after a two-byte read on an incoming socket and hands the socket to the listener registered
 * for that subport. It closes the socket on read failure, on an unknown subport, or on a mismatch
 * with an auto-greeted subport.
 */
package prirono;

import prirono.syncexec2.ReadTask;
import prirono.util.OctoBuffer;

public class SubportDispatcher implements Runnable {

  final PrefixDispatcher owner;
  private final ReadTask reader;
  private final StreamSocket peer;
  private final int autoGreetSubport;

  SubportDispatcher(PrefixDispatcher dp, ReadTask task, StreamSocket socket, int autogreet) {
    owner = dp;
    reader = task;
    peer = socket;
    autoGreetSubport = autogreet;
  }

  public void run() {
    boolean ok = reader.succeeded();
    if (!ok) {
      // Failures are logged only when the owner's logging is enabled, but the socket is closed
      // either way.
      if (PrefixDispatcher.getOwner(owner).config.logEnabled) {
        Log.log(peer.getName() + " --> " + PrefixDispatcher.getPrefix(owner) + ": couldn't read port number: " + reader.statusText(), 15, "socksys");
      }
      peer.close();
      return;
    }
    OctoBuffer buf = reader.getData();
    // The subport is the first two bytes as a signed short. Registrations are looked up under the
    // dispatcher's lock.
    short port = buf.getShort(0);
    Object dest;
    synchronized (PrefixDispatcher.getLock(owner)) {
      dest = PrefixDispatcher.getRegistrations(owner).get(new Short(port));
    }
    // Anything but a ConnectionComponent, including no registration, is rejected.
    if (dest instanceof ConnectionComponent) {
      ConnectionComponent i = (ConnectionComponent)dest;
      if (autoGreetSubport >= 0) {
        // Masking compares the subport as unsigned. Example: bytes 0xffff read as -1 but compare
        // as 65535.
        if ((port & 0xffff) != autoGreetSubport) {
          Log.log("Aborting " + peer.getName() + " --> " + PrefixDispatcher.getPrefix(owner) + ": We autogreeted " + autoGreetSubport + " but they sent " + port, 15, "socksys");
          peer.close();
          return;
        }
        // With auto-greet the read bytes are not passed on to the listener.
        buf = null;
      }
      peer.attach(i.component, buf, i);
    } else {
      if (PrefixDispatcher.getOwner(owner).config.logEnabled) {
        Log.log(dest, "Rejecting " + peer.getName() + " --> " + PrefixDispatcher.getPrefix(owner) + ": no listener bound on subport " + port, 15, "socksys");
      }
      peer.close();
    }
  }

}
