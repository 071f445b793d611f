/*
 * Runs the owner's UDP check, then creates and starts an IntercomManager from the owner's
 * component and configured pool.
 */
package prirono;

public class StartRunnable implements Runnable {
  final Context owner;

  public void run() {
    Context.triggerUdpCheck(this.owner);
    this.owner.pending = new IntercomManager(this.owner.component, SocksConfig.getPool(this.owner.config));
    this.owner.pending.start();
  }

  StartRunnable(Context owner1) {
    this.owner = owner1;
  }
}
