package prirono;

/**
 * Copies the owner's ready state and then reports the owner to its connection as open or closed.
 */
public final class ConnectionStateHandler extends ComponentTask2 {

   final MovedConnectionHandler owner;

   ConnectionStateHandler(final MovedConnectionHandler owner) { super(owner.connection,owner); this.owner = owner; }

   @Override void runTask() { }

   @Override void onComplete() {
      // The open state is copied in onComplete, before onFinish reads it.
      owner.open = owner.ready;
   }

   @Override void onFinish() {
      // No event is sent while the owner has no peer.
      if (owner.peer == null) { return; }
      if (owner.open) {
         owner.connection.onOpen(owner);
      } else {
         owner.connection.onClose(owner);
      }
   }


}
