/*
 * When run, passes the stored channel to the connector's onSocketReady, so that call happens on
 * whichever executor runs this task.
 */
package prirono;

/** Hands a channel to its connector. */
public class ConnectTask6 implements Runnable {

   final ChannelConnector owner;
   private final SocksChannelBase task;

   /*package*/ ConnectTask6(final ChannelConnector owner, final SocksChannelBase task) {
      this.owner = owner;
      this.task = task;
   }

   @Override public void run() { owner.onSocketReady(task); }





}
