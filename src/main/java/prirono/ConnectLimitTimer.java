package prirono;

/** Schedules the limiter's timeout unless its owner is closed. */
public class ConnectLimitTimer implements Runnable {

   final TcpConnectorLimiter limiter;

   ConnectLimitTimer(final TcpConnectorLimiter limiter) { this.limiter = limiter; }

   @Override public void run() {
      // A closed owner schedules nothing.
      if(TcpConnectorLimiter.getOwner(limiter).isClosed()) { return; }
      Log.log((Object)("TcpConnectorLimiter schedules a timeout for " + TcpConnectorLimiter.getOwner(limiter)),15,"TCPConLimt");
      // The timeout is due 2000 ms after the last start, not 2000 ms from now.
      TcpConnectorLimiter.getOwner(limiter).getScheduler().schedule(TcpConnectorLimiter.getLastStart(limiter) + 2000L,0,TcpConnectorLimiter.getTimeoutTask(limiter));
   }

}
