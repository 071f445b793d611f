package prirono;

public class RegisterRunnable implements Runnable {
  final DispatchListener owner;

  public void run() {
    // Clears the listener, registers under the transport identity only if there is a manager and
    // the transport is open, and then activates in either case.
    DispatchListener.setListener(this.owner, null);
    if (this.owner.manager != null && this.owner.transport.isOpen())
      this.owner.manager.identity.put(this.owner.transport.getEndpoint().getIdentity(), this.owner);
    DispatchListener.activate(this.owner);
  }

  RegisterRunnable(DispatchListener owner1) {
    this.owner = owner1;
  }
}
