/*
 * Base for connection components on a SyncTSComponent, with a helper that decides whether a packet
 * handler is ready.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public abstract class ConnectionComponent extends SyncListenerBase implements ReadyState {

  protected ConnectionComponent(SyncTSComponent ancestor) {
    super(ancestor);
  }

  public static boolean isReady(PacketHandler handler) {
    // A null handler counts as ready. A non-null one is ready only if it implements ReadyState and
    // ready() returns true.
    if ((handler == null) || ((handler instanceof ReadyState) && ((ReadyState)handler).ready())) {
      return true;
    } else {
      return false;
    }
  }

}
