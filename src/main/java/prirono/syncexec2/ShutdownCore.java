package prirono.syncexec2;

/**
 * The core of a single-threaded shutdown: a status code, the final result and a description.
 * Codes 1xxxx are running states (10003: created, not started yet), codes 4xxxx final ones, 40001
 * the successful one. Everything runs on the thread of the owning component, so nothing here is
 * locked.
 *
 * A subclass implements the shutdown itself in one of shutdown(int, Object) or
 * performShutdown(int, Object); each of the two defaults to the other.
 */
public abstract class ShutdownCore implements ShutdownTarget, SyncTask, Subcomponent, SyncOperation
{
  /**
   * The current code; a running code until the shutdown sets the final one.
   */
  protected int status = 10000;

  /**
   * The final result, set together with the final code.
   */
  protected Object result;

  /**
   * What the operation works on; cleared once it shuts down.
   */
  protected Object context;

  /**
   * Text that describes the operation, or null.
   */
  private String description;

  //---------------------------------------------------------------- state

  public final int getStatusCode()
  {
    return status;
  }

  public final boolean isShutdown()
  {
    return StatusCodes.isShutdown( status );
  }

  public final boolean isRunning()
  {
    return StatusCodes.isRunning( status );
  }

  /**
   * True while the status is still a running one and may change.
   */
  public final boolean isStillRunning()
  {
    return StatusCodes.isRunning( status );
  }

  public final boolean isSuccessful()
  {
    return status == 40001;
  }

  /**
   * True once the operation has ended by being cancelled.
   */
  public final boolean isCancelled()
  {
    return status == 40036;
  }

  /**
   * True once the start has happened, or if there was none to wait for.
   */
  public boolean isStarted()
  {
    return status != 10003;
  }

  /**
   * True once the shutdown has happened.
   */
  public final boolean isFinished()
  {
    return isShutdown();
  }

  /**
   * True once the shutdown and everything that waits for it is over.
   */
  public boolean isShutdownComplete()
  {
    return isShutdown();
  }

  /**
   * True while the operation runs and takes work.
   */
  public boolean isActive()
  {
    return isRunning();
  }

  /**
   * True until the operation has shut down.
   */
  public boolean isAlive()
  {
    return !isShutdown();
  }

  public boolean isShutDown()
  {
    return isShutdown();
  }

  public boolean isStopped()
  {
    return isShutdown();
  }

  public boolean isSuccess()
  {
    return isSuccessful();
  }

  public boolean isSucceeded()
  {
    return isSuccessful();
  }

  /**
   * The reason the operation ended with: its final result.
   */
  public Object getReason()
  {
    return result;
  }

  /**
   * The state as text.
   */
  public String statusText()
  {
    return describeStatus();
  }

  public final boolean isPendingClose()
  {
    return status == 40001;
  }

  public Object getResult()
  {
    return result;
  }

  public String describeStatus()
  {
    if( isShutdown() && result != null && result != Reasons.DEFAULT )
      return StatusCodes.describe( status ) + ": " + result;
    return StatusCodes.describe( status );
  }

  protected final void setDescription( String text )
  {
    this.description = text;
  }

  /**
   * The result a shutdown with the code gets when no other is given.
   */
  protected final Object defaultReason( int code )
  {
    return Reasons.DEFAULT;
  }

  /**
   * Sets the final code and result; only the shutdown calls it.
   */
  protected final void storeStatus( int code, Object finalResult )
  {
    this.status = code;
    this.result = finalResult;
  }

  protected final void setShutdown( int code, Object finalResult )
  {
    storeStatus( code, finalResult );
  }

  /**
   * The signal that stands for the current state.
   */
  protected final Signal currentSignal()
  {
    return Signal.fromResult( this, result != null ? result : Reasons.DEFAULT ).forSource( this );
  }

  //---------------------------------------------------------------- shutdown

  protected boolean shutdown( int code, Object finalResult )
  {
    return performShutdown( code, finalResult );
  }

  protected boolean performShutdown( int code, Object finalResult )
  {
    return shutdown( code, finalResult );
  }

  /**
   * Shuts down with the code and value of the result.
   */
  public final boolean finish( CompletionResult r )
  {
    return shutdown( r.getStatusCode(), r );
  }

  public final void finish( Signal signal )
  {
    finish( (CompletionResult) signal );
  }

  public final void stop( Signal signal )
  {
    finish( (CompletionResult) signal );
  }

  public void stopWith( Signal signal )
  {
    finish( (CompletionResult) signal );
  }

  /**
   * An orderly stop.
   */
  public final void stop()
  {
    finish( (CompletionResult) Signal.NORMAL );
  }

  /**
   * The owner shuts down, so this does too.
   */
  public final void notifyShutdown()
  {
    shutdown( 40001, Reasons.DEFAULT );
  }

  /**
   * Runs the runnable once the shutdown is over, or at once if it is; false in the latter case.
   */
  public abstract boolean addRunnable( Runnable runnable );

  public abstract boolean removeRunnable( Runnable runnable );

  public boolean registerRunnable( Runnable runnable )
  {
    return addRunnable( runnable );
  }

  public final boolean whenDone( Runnable runnable )
  {
    return addRunnable( runnable );
  }

  public final void onComplete( Runnable runnable )
  {
    addRunnable( runnable );
  }

  /**
   * Ends with the code and the default result.
   */
  protected boolean complete( int code )
  {
    return shutdown( code, Reasons.DEFAULT );
  }

  /**
   * Fails with the code; a code that is no failure becomes 40029.
   */
  public void failWithStatus( int code )
  {
    if( !StatusCodes.isFailure( code ) )
      code = 40029;
    shutdown( code, Reasons.reasonFor( code ) );
  }

  /**
   * Runs the runnable once the operation is over.
   */
  public final boolean addCleanup( Runnable runnable )
  {
    return registerRunnable( runnable );
  }

  /**
   * This operation ends when the child does; see attachChild.
   */
  protected boolean addChild( Completable child )
  {
    return attachChild( child );
  }

  protected boolean removeChild( Completable child )
  {
    return detachChild( child );
  }

  protected abstract boolean attachChild( Completable child );

  protected abstract boolean detachChild( Completable child );

  //---------------------------------------------------------------- hooks

  /**
   * Called as the shutdown starts; returns the result to keep, by default what onShutdown gives.
   */
  protected Object onClose( int code, Object finalResult )
  {
    return onShutdown( code, finalResult );
  }

  /**
   * Called as the shutdown starts; returns the result to keep, by default the one given.
   */
  protected Object onShutdown( int code, Object finalResult )
  {
    return finalResult;
  }

  /**
   * Called when the shutdown has begun, before what waits for it runs.
   */
  protected void onStop()
  {
  }

  /**
   * Called once the shutdown is over; by default calls onClose.
   */
  protected void onShutdown()
  {
    onClose();
  }

  /**
   * Called once the shutdown is over, by onShutdown.
   */
  protected void onClose()
  {
  }

  /**
   * Shuts down with the final state of the target, labelled with the phase.
   */
  protected final boolean shutdownWithStatusOf( ShutdownTarget target, String phase )
  {
    CompletionResult r = Reasons.reasonOf( target, phase );
    return shutdown( r.getStatusCode(), r );
  }

  protected final boolean shutdownBecause( ShutdownTarget target, String phase )
  {
    return shutdownWithStatusOf( target, phase );
  }

  /**
   * A runnable that shuts this down with the result's code and the result.
   */
  protected final Runnable shutdownRunnable( CompletionResult r )
  {
    return new ShutdownRunnable( (ComponentOperation) this, r.getStatusCode(), r );
  }

  /**
   * A runnable that shuts this down with the final state of the target.
   */
  protected final Runnable followStatus( ShutdownTarget target )
  {
    return new ShutdownWithStatusRunnable( (ComponentOperation) this, null, target, null );
  }

  /**
   * Like followStatus, labelled with the phase and logged.
   */
  protected final Runnable followStatusLogged( ShutdownTarget target, String phase )
  {
    return new ShutdownWithStatusRunnable( (ComponentOperation) this, "StdShtdn", target, phase );
  }

  /**
   * A runnable that shuts this down with 40001.
   */
  protected final Runnable getShutdownRunnable()
  {
    return new ShutdownRunnable( (ComponentOperation) this, 40001, Reasons.DEFAULT );
  }

  @Override
  public String toString()
  {
    if( description != null )
      return description;
    return super.toString();
  }
}
