package prirono;

import prirono.syncexec2.Signal;

/** Passes a completed connect result on to the owning ConnectingStream. */
public class ConnectCompletion implements Runnable {

   final StreamAddress owner;
   private final ConnectingStream connection;
   private final ErrorResult result;

   /* package */ ConnectCompletion(final StreamAddress owner, final ConnectingStream connection, final ErrorResult result) {
      this.owner = owner;
      this.connection = connection;
      this.result = result;
   }

   /***********************************************************************************************
    * Cancels the result if the connection no longer waits for it, passes on a failure, or creates
    * a packet stream out of the successful result.
    **********************************************************************************************/
   @Override public void run() {
      // A connection that stopped waiting gets the result cancelled rather than dropped silently.
      if (!connection.isRunning()) {
         result.signal(Signal.CANCEL);
      } else if (!result.isSuccess()) {
         connection.failWithSocket(result,"packetbase");
      } else {
         final ErrorSink base = result.getSink();
         // The stream is labelled with the description of the base's address.
         connection.attachStream(PacketStream.create(base,base.getAddress().toString(),owner));
      }
   }

}
