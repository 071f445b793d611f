package prirono.syncexec2;

import prirono.ConnectionList;

/**
 * An HTTP request to a named host. The name is resolved into a list of addresses, which are
 * attempted in turn: the first attempt that succeeds finishes the operation, and once every
 * attempt failed (or the name did not resolve) it fails with the code of the last one.
 */
public abstract class HttpOperation extends TimedOperation
{
  /**
   * The addresses the host name resolved to; null before.
   */
  ConnectionList addresses;
  private final String hostname;
  /**
   * Attempts that have not ended yet.
   */
  private int attemptsLeft = 0;

  protected HttpOperation( SyncTSComponent component, String hostname )
  {
    super( component );
    this.hostname = hostname;
  }

  /**
   * Sets how many addresses there are to attempt; none at all fails the operation with 40017.
   */
  public void setAddressCount( int count )
  {
    attemptsLeft = count;
    if( count <= 0 )
      endAttempt( 40017 );
  }

  /**
   * The runnable runs once the operation is over.
   */
  public final void setCompletion( Runnable completion )
  {
    registerRunnable( completion );
  }

  /**
   * Ends the operation at once with the abort signal.
   */
  public final void abort()
  {
    shutdown( Signal.ABORT.getStatusCode(), Signal.ABORT );
  }

  private void endAttempt( int code )
  {
    if( isShutdown() )
      return;
    if( code == 40001 )
    {
      shutdown( 40001, Reasons.DEFAULT );
      return;
    }
    // A failed attempt ends the operation only when it was the last one.
    if( --attemptsLeft > 0 )
      return;
    shutdown( code, Reasons.reasonFor( code ) );
  }

  static String hostnameOf( HttpOperation op )
  {
    return op.hostname;
  }

  static void attemptCompleted( HttpOperation op, int code )
  {
    op.endAttempt( code );
  }

  @Override
  public String toString()
  {
    return "HTTP operation on " + hostname;
  }
}
