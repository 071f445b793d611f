package prirono;

public class StartRunnable implements Runnable {
  final SocketSystem2 owner;

  public void run() {
    SocketSystem2.triggerUdpCheck(this.owner);
    // Replaces owner.pending with a new manager and starts it, after the UDP check has been
    // triggered.
    this.owner.pending = new IntercomManager(this.owner.component, SocksConfig.getPool(this.owner.settings));
    this.owner.pending.start();
  }

  StartRunnable(SocketSystem2 owner1) {
    this.owner = owner1;
  }
}
