package prirono.syncexec2;

/**
 * The status part of a shutdown handler: the status code, the final result and the signal that
 * stopped it. Codes 1xxxx are running states (10003:
 * created, not started yet), codes 4xxxx final ones. The shutdown itself, performShutdown, is left
 * to the subclass, which also guards the fields with its lock.
 */
public abstract class ShutdownStatus implements ShutdownComponent
{
  /**
   * The current code; a running code until the shutdown sets the final one.
   */
  protected int statusCode = 10000;

  /**
   * The final result, set together with the final code.
   */
  private Object result;

  /**
   * The signal the handler was stopped with, or null.
   */
  protected Signal stopSignal;

  public int getStatusCode()
  {
    return statusCode;
  }

  public final boolean isShutdown()
  {
    return StatusCodes.isShutdown( statusCode );
  }

  /**
   * True while the status is still a running one and may change.
   */
  public boolean isStillRunning()
  {
    return StatusCodes.isRunning( statusCode );
  }

  public boolean isStarted()
  {
    return statusCode != 10003;
  }

  public boolean isSuccessful()
  {
    return statusCode == 40001;
  }

  /**
   * A closed handler takes no more work: it is shut down.
   */
  public boolean isClosed()
  {
    return isShutdown();
  }

  public boolean testStatus( int code )
  {
    return statusCode == code;
  }

  public String describeStatus()
  {
    if( isShutdown() && result != null && result != Reasons.DEFAULT )
      return StatusCodes.describe( statusCode ) + ": " + result;
    return StatusCodes.describe( statusCode );
  }

  public Object getResult()
  {
    return result;
  }

  /**
   * Sets the final code and result; only performShutdown calls it.
   */
  protected final void setShutdownState( int code, Object finalResult )
  {
    this.statusCode = code;
    this.result = finalResult;
  }

  /**
   * Wakes every thread that waits on this status for the shutdown.
   */
  protected void wakeAll()
  {
    synchronized( this )
    {
      notifyAll();
    }
  }

  /**
   * Shuts down with the code and result; false if already shut down.
   */
  protected abstract boolean performShutdown( int code, Object finalResult );

  /**
   * Stops with the signal: the first signal is kept, then handleStopped acts on it.
   */
  public final void stop( Signal signal )
  {
    if( stopSignal == null )
      stopSignal = signal;
    handleStopped( signal );
  }

  public final void stopWith( Signal signal )
  {
    stop( signal );
  }

  /**
   * An orderly stop.
   */
  public final void stop()
  {
    stop( Signal.NORMAL );
  }

  /**
   * Finishing with a signal is stopping with it.
   */
  public final void finish( Signal signal )
  {
    stop( signal );
  }

  /**
   * The owner shuts down, so this does too.
   */
  public final void notifyShutdown()
  {
    stop( Signal.NORMAL );
  }

  /**
   * What a stop does; by default the signal completes the handler.
   */
  public void handleStopped( Signal signal )
  {
    complete( signal );
  }

  /**
   * Shuts down with the code and value of the result.
   */
  public boolean complete( CompletionResult r )
  {
    return performShutdown( r.getStatusCode(), r );
  }

  public boolean shutdown( int code )
  {
    return performShutdown( code, Reasons.DEFAULT );
  }

  /**
   * Shuts down because the target did, with the target's final state labelled by phase.
   */
  public boolean shutdownDueTo( ShutdownTarget target, String phase )
  {
    return complete( Reasons.reasonOf( target, phase ) );
  }
}
