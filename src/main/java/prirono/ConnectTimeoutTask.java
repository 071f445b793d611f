/*
 * When run, builds a sequential attempt for the owner's session target using the owner's timer. It
 * starts the attempt as a child of the owner with the value 10000 and a ConnectTimeoutCallback
 * that refers back to this task.
 */
package prirono;

import prirono.syncexec2.OperationAttemptSequential;

public class ConnectTimeoutTask implements Runnable {
   final SslConnector owner;

   ConnectTimeoutTask(SslConnector c) {
      this.owner = c;
   }

   public void run() {
      OperationAttemptSequential attempt = new OperationAttemptSequential(SslConnector.getSession(this.owner).getTarget(), SslConnector.getTimer(this.owner));
      SslConnector.startChild(this.owner, attempt, new ConnectTimeoutCallback(this), 10000);
   }

   static SslConnector getOwner(ConnectTimeoutTask t) {
      return t.owner;
   }
}
