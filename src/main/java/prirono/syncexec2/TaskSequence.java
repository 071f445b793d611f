package prirono.syncexec2;

import prirono.AbstractSettings;

/**
 * Runs operations one after the other as its children: each step continues when an operation
 * succeeds, and a failure either ends the sequence or runs a fallback.
 */
public abstract class TaskSequence extends TimedOperation
{
  /**
   * The settings the sequence runs with.
   */
  protected final AbstractSettings context;

  protected TaskSequence( SyncTSComponent component )
  {
    super( component );
    this.context = component.getEnvironment();
  }

  /**
   * Runs the first step.
   */
  protected abstract void launch();

  @Override
  protected final void doStart()
  {
    launch();
  }

  /**
   * The sequence ends when the child does.
   */
  protected final boolean tryAttach( Completable child )
  {
    return attachChild( child );
  }

  /**
   * Runs the operation; then runs once it has succeeded, a failure ends the sequence.
   */
  protected final void runThen( Operation operation, Runnable then )
  {
    startOperationWith( operation, then );
  }

  /**
   * Runs the operation; onSuccess runs once it has succeeded, onFailure if it has not.
   */
  protected final void runWithFallback( Operation operation, Runnable onSuccess, Runnable onFailure )
  {
    startOperation( operation, onSuccess, onFailure );
  }

  /**
   * Runs the hook once the sequence is over.
   */
  protected final boolean addShutdownHook( Runnable hook )
  {
    return registerRunnable( hook );
  }
}
