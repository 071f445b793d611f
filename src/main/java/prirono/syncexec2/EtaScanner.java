package prirono.syncexec2;

/**
 * Watches a read for progress: once watched with a period, it checks after each period that the
 * read has taken in data since the last check, and ends a read that has stalled with TIMEOUT.
 */
public final class EtaScanner implements Runnable
{
  private final ReadOperation read;
  private int period;
  /**
   * How far the read's buffer had been written at the last check.
   */
  private long lastPosition;

  public EtaScanner( ReadOperation read )
  {
    this.read = read;
  }

  /**
   * Starts checking every period milliseconds.
   */
  public void watch( int period )
  {
    this.period = period;
    this.lastPosition = read.getBuffer().getEndPosition();
    read.component.scheduleAfter( period, this );
  }

  public void run()
  {
    if( read.isShutdown() )
      return;
    final long position = read.getBuffer().getEndPosition();
    if( position == lastPosition )
    {
      read.shutdown( Outcome.TIMEOUT.getStatusCode(), Outcome.TIMEOUT );
      return;
    }
    lastPosition = position;
    read.component.scheduleAfter( period, this );
  }

  @Override
  public String toString()
  {
    return "EtaScanner(" + period + " ms) of " + read;
  }
}
