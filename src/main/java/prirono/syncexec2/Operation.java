package prirono.syncexec2;

/**
 * An operation on a component: it is started once, and runs the runnables registered with it
 * when it is done.
 */
public interface Operation extends Startable, PendingResult
{
  /**
   * Runs the runnable once the operation is done, or at once if it is; false in the latter case.
   */
  boolean whenDone( Runnable runnable );

  /**
   * True once the operation has shut down.
   */
  boolean isFinished();

  boolean registerRunnable( Runnable runnable );
}
