/*
 * When run, logs the socket's shutdown with its bytes read and bytes written counts at level 15.
 */
package prirono;

public class ShutdownLogger2 implements Runnable {

   final Http10Socket owner;

   ShutdownLogger2(final Http10Socket owner) { this.owner = owner; }

   @Override public void run() {
      Log.log(this.owner + " shutdown. Bytes read: "
             + Http10Socket.getBytesRead(this.owner) + ", bytes written: "
             + Http10Socket.getBytesWritten(this.owner), 15, "http10sc");

   }

}
