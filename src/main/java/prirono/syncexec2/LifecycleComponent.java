package prirono.syncexec2;

/**
 * A component with a lifecycle of its own: it is started once, sets up its children in onStart,
 * takes them down with it when it ends, and ends with a failure code, the final state of
 * something that failed under it, or a scheduled result.
 */
public abstract class LifecycleComponent extends CancellableOperation
{
  protected LifecycleComponent( SyncTSComponent component )
  {
    super( component );
  }

  /**
   * Sets the component up; called once, by start.
   */
  @Override
  protected abstract void onStart();

  /**
   * True once the component has ended.
   */
  public final boolean isStopped()
  {
    return isShutdown();
  }

  /**
   * Runs the handler once the component has ended and everything under it is over, or at once if
   * it has.
   */
  public final void addCompletionHandler( Runnable handler )
  {
    addRunnable( handler );
  }

  /**
   * Attaches a child: it is told to shut down when this ends, and this ends only after it.
   * False if this is no longer running.
   */
  protected final boolean addChild( Completable child )
  {
    return attachChild( child );
  }

  /**
   * Ends the component with the code; false if it has ended already.
   */
  protected final boolean failWith( int code )
  {
    return performShutdown( code, Reasons.reasonFor( code ) );
  }

  /**
   * Ends the component with the final state of the target, labelled with the phase in which the
   * target failed; false if it has ended already.
   */
  protected final boolean reportFailure( ShutdownTarget target, String phase )
  {
    return shutdownWithStatusOf( target, phase );
  }

  /**
   * A runnable that ends the component with the result.
   */
  protected final Runnable finishTask( CompletionResult result )
  {
    return deliverRunnable( result );
  }

  /**
   * Runs the runnable after the delay, unless the component has ended by then.
   */
  protected final void schedule( long delay, Runnable runnable )
  {
    scheduleAfter( delay, runnable );
  }
}
