/*
 * Schedules the limiter's timeout task on the stream's component at two seconds past the limiter's
 * saved time, and does nothing once the limiter's stream is shut down.
 */
package prirono;

/** Schedules the limiter's timeout unless its owner is closed. */
public class ConnectLimitTimer implements Runnable {

   final ReadyWatcher limiter;

   ConnectLimitTimer(final ReadyWatcher limiter) { this.limiter = limiter; }

   @Override public void run() {
      if(ReadyWatcher.getStream(limiter).isShutdown()) { return; }
      Log.log("TcpConnectorLimiter schedules a timeout for " + ReadyWatcher.getStream(limiter),15,"TCPConLimt");
      ReadyWatcher.getStream(limiter).getComponent().schedule(ReadyWatcher.getSavedTime(limiter) + 2000L,0,ReadyWatcher.getTimeoutTask(limiter));
   }

}
