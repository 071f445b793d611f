/*
 * Removes the key's stream from the owner's map, closes it if one was there, and always asks the
 * owner to check whether it is now idle.
 */
package prirono;

public class UnregisterTask implements Runnable {
  final DispatchListener owner;
  private final Host key;

  UnregisterTask(DispatchListener owner,Host key) {
    this.owner=owner;
    this.key=key;
  }

  public void run() {
    final OctoStreamSocket socket=(OctoStreamSocket)owner.streams.remove(key);
    if(socket != null) {
      socket.close();
    }
    DispatchListener.checkIdle(owner);
  }
}
