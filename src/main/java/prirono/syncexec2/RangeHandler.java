package prirono.syncexec2;

/**
 * Runs once the response of a ConnectOperation has been read: the connect is no longer waiting,
 * so its timeout is taken off the schedule.
 */
public final class RangeHandler implements Runnable
{
  final ConnectOperation owner;

  RangeHandler( ConnectOperation owner )
  {
    this.owner = owner;
  }

  public void run()
  {
    final Runnable timeout = ConnectOperation.getTimeoutRunnable( owner );
    if( timeout != null )
      owner.cancelScheduled( timeout );
  }

  @Override
  public String toString()
  {
    return "RangeHandler of " + owner;
  }
}
